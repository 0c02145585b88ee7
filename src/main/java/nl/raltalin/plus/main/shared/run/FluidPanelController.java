/*
 * Stacks widget views vertically in list order, one full-width row of content height per widget.
 * Each rebuild reuses the child controller already held for a widget's guid and creates one
 * through the ServiceContainer factory for a new guid. It detaches controllers whose guid no
 * longer appears, then replaces the inherited guid map with the new one.
 */
package nl.raltalin.plus.main.shared.run;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetCollectionController;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetController;

public class FluidPanelController extends AbstractWidgetCollectionController
{

    public FluidPanelController( Context context )
    {
        super( context );
    }

    @Override
    protected View _onCreateView( LayoutInflater inflater )
    {
        LinearLayout layout = new LinearLayout( getContext() );
        layout.setOrientation( LinearLayout.VERTICAL );

        _setupWidgetControllers( layout );

        return layout;
    }

    @Override
    protected void _setupWidgetControllers( ViewGroup layout )
    {
        SparseArray<AbstractWidgetController> widgetControllers = new SparseArray<AbstractWidgetController>();
        // All views are removed and re-added, so the row order always follows the current widget
        // list, even for reused controllers.
        layout.removeAllViews();

        for ( Widget widget : _widgets )
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            AbstractWidgetController controller = _widgetControllers.get( widget.getGuid() );

            if ( controller == null )
            {
                controller = ServiceContainer.getInstance().newWidgetController( getContext(), widget );
                addChildController( controller );
            }

            controller.setWidget( widget );
            layout.addView( controller.getView(), params );

            widgetControllers.put( widget.getGuid(), controller );
        }

        // Controllers absent from the new map are detached. For example, old guids {1, 2} and a
        // new list [2, 3] reuse 2, create 3 and detach 1.
        for ( int i = 0; i < _widgetControllers.size(); i++ )
        {
            int guid = _widgetControllers.keyAt( i );

            if ( widgetControllers.get( guid ) == null )
            {
                removeChildController( _widgetControllers.get( guid ) );
            }
        }

        _widgetControllers = widgetControllers;
    }

}
