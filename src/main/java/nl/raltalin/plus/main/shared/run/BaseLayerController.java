/*
 * Shows one layer of an item as a grid of widgets through a single child GridController created
 * with the view. displayItem looks up this layer's widgets in the given item and hands them to the
 * grid. It then hides the whole layer when the item lacks the layer or when this controller is the
 * home layer controller.
 */
package nl.raltalin.plus.main.shared.run;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.Widget;

@SuppressWarnings({ "unused", "UnusedDeclaration" })
public class BaseLayerController extends AbstractLayerController
{

    private GridController _gridController = null;

    public BaseLayerController( Context context, String type, int layerGuid, GridSize size, int zIndex )
    {
        super( context, type, layerGuid, size, zIndex );
    }

    @Override
    public void displayItem( Item displayItem )
    {
        // The grid controller is null before the view is created and after it is destroyed, so
        // calls in those windows do nothing.
        if ( _gridController != null )
        {
            boolean layerFound = false;

            for ( Layer layer : displayItem.getLayers() )
            {
                if ( layer.getGuid() == getLayerGuid() )
                {
                    layerFound = true;
                    _gridController.setWidgets( layer.getWidgets() );

                    break;
                }
            }

            if ( !layerFound )
            {
                // An empty array clears the grid, so widgets from the previous item do not stay on
                // screen.
                _gridController.setWidgets( new Widget[0] );
            }

            boolean showLayer = layerFound && ( this != getHomeLayerController() );

            if ( showLayer )
            {
                getView().setVisibility( View.VISIBLE );
            }
            else
            {
                // INVISIBLE keeps the layer's space in the parent layout, unlike the GONE used by
                // the panel layer.
                getView().setVisibility( View.INVISIBLE );
            }
        }
    }

    @Override
    protected View _onCreateView( LayoutInflater inflater )
    {
        _gridController = new GridController( getContext(), getSize() );
        addChildController( _gridController );

        return _gridController.getView();
    }

    @Override
    protected void _onDestroyView()
    {
        super._onDestroyView();

        removeChildController( _gridController );
        _gridController = null;
    }

}
