/*
 * Base for controllers that render one Widget, which can be replaced through setWidget.
 * _getOwnerType asks the parent controller for its owner type when that parent is a widget
 * collection, and otherwise returns ITEM, the same value a collection starts with.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;

import com.egeniq.support.app.Controller;

import nl.raltalin.plus.data.model.entity.Widget;

public abstract class AbstractWidgetController extends Controller {
    private Widget _widget;

    public AbstractWidgetController(Context context, Widget widget) {
        super(context);
        setWidget(widget);
    }

    public Widget getWidget() {
        return _widget;
    }

    public void setWidget(Widget widget) {
        _widget = widget;
    }

    protected AbstractWidgetCollectionController.OwnerType _getOwnerType() {
        return (getParentController() instanceof AbstractWidgetCollectionController) ?
                ((AbstractWidgetCollectionController) getParentController()).getOwnerType() :
                AbstractWidgetCollectionController.OwnerType.ITEM;
    }
}
