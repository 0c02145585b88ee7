/*
 * Places widget views in a GridLayout whose column and row counts come from the grid size given at
 * construction. Each widget sits at the row, column and spans of its position. A rebuild reuses
 * controllers by widget guid, keeps reused views in the layout and only updates their layout
 * params, and adds views for new guids. For guids that are gone, it removes both the view and the
 * child controller before replacing the guid map.
 */
package nl.raltalin.plus.main.shared.run;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.widget.GridLayout;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetCollectionController;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetController;

public class GridController extends AbstractWidgetCollectionController
{

    private final GridSize _size;

    public GridController( Context context, GridSize size )
    {
        super( context );

        _size = size;
    }

    @Override
    protected View _onCreateView( LayoutInflater inflater )
    {
        GridLayout layout = new GridLayout( getContext() );
        layout.setColumnCount( _size.getColumns() );
        layout.setRowCount( _size.getRows() );

        _setupWidgetControllers( layout );

        return layout;
    }

    @Override
    protected void _setupWidgetControllers( ViewGroup layout )
    {
        SparseArray<AbstractWidgetController> widgetControllers = new SparseArray<AbstractWidgetController>();

        for ( Widget widget : _widgets )
        {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                widget.getPosition().getRow(),
                widget.getPosition().getRowSpan(),
                widget.getPosition().getColumn(),
                widget.getPosition().getColumnSpan()
            );

            AbstractWidgetController controller = _widgetControllers.get( widget.getGuid() );

            if ( controller == null )
            {
                controller = ServiceContainer.getInstance().newWidgetController( getContext(), widget );
                addChildController( controller );

                // Only new controllers are added to the layout, because a reused view is already
                // its child and only needs the new position.
                layout.addView( controller.getView(), params );
            }
            else
            {
                controller.getView().setLayoutParams( params );
            }

            controller.setWidget( widget );

            widgetControllers.put( widget.getGuid(), controller );
        }

        for ( int i = 0; i < _widgetControllers.size(); i++ )
        {
            int guid = _widgetControllers.keyAt( i );

            if ( widgetControllers.get( guid ) == null )
            {
                // The stale view must leave the layout here, since, unlike the fluid panel, this
                // rebuild never clears the layout first.
                layout.removeView( _widgetControllers.get( guid ).getView() );
                removeChildController( _widgetControllers.get( guid ) );
            }
        }

        _widgetControllers = widgetControllers;
    }

}
