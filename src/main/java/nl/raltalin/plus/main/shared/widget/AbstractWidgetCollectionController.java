/*
 * Base for controllers that hold a set of widgets and keep one child controller per widget in a
 * SparseArray. setWidgets stores the array and, when the inner view already exists, asks the
 * subclass to set up the widget controllers in that view at once. The OwnerType tells child widget
 * controllers whether they sit on a page or an item, and it defaults to ITEM.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.egeniq.support.app.Controller;

import nl.raltalin.plus.data.model.entity.Widget;

public abstract class AbstractWidgetCollectionController extends Controller {
    /**
     * Starts as an empty array rather than null, so code can loop over it before setWidgets is
     * called.
     */
    protected Widget[] _widgets = new Widget[0];
    protected OwnerType _ownerType = OwnerType.ITEM;
    protected SparseArray<AbstractWidgetController> _widgetControllers;

    public AbstractWidgetCollectionController(Context context) {
        super(context);
        _widgetControllers = new SparseArray<AbstractWidgetController>();
    }

    public static enum OwnerType {
        PAGE, ITEM
    }

    public void setOwnerType(OwnerType ownerType) {
        _ownerType = ownerType;
    }

    public OwnerType getOwnerType() {
        return _ownerType;
    }

    public void setWidgets(Widget[] widgets) {
        _widgets = widgets;

        // Without an inner view there is nowhere to put the controllers yet, so only the array is
        // stored.
        if (getInnerView() != null) {
            _setupWidgetControllers((ViewGroup) getInnerView());
        }
    }

    protected abstract void _setupWidgetControllers(ViewGroup parent);
}
