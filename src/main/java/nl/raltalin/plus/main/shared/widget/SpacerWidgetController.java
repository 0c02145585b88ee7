/*
 * Builds an empty gap in a widget list, with its height read from the widget's params in _onCreate
 * and applied when the view is created.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Widget;

import org.json.JSONObject;

public class SpacerWidgetController extends AbstractWidgetController {

    /**
     * Stays WRAP_CONTENT until _onCreate reads the params.
     */
    private int _height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Creation:

    public SpacerWidgetController(Context context, Widget widget) {

        super(context, widget);
    }

    @Override
    protected void _onCreate() {

        super._onCreate();

        JSONObject params = (JSONObject)this.getWidget().getParams();

        // The value is used directly as a pixel height, so a height of 20 gives a spacer 20 pixels
        // tall; without the key the height stays WRAP_CONTENT.
        _height = SBSAPIUtils.getInt(params, "height", ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {

        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View spacerView = new View(this.getContext());
        // Only the height comes from the params; the width always wraps the spacer's content.
        spacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _height));

        layout.addView(spacerView);

        return layout;
    }
}
