/*
 * Base for controllers that each render one layer of an item, identified by a layer guid, with a
 * type, grid size and z-index fixed at construction. Subclasses implement displayItem and may
 * adjust their grid cell through modifyLayoutParams. An optional home layer controller is linked
 * in from outside, and a subclass compares itself with it to tell whether it is that home layer.
 */
package nl.raltalin.plus.main.shared.run;

import android.content.Context;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.GridLayout;

import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Layer;

public abstract class AbstractLayerController extends Controller
{

    private final String   _type;
    private final int      _layerGuid;
    private final GridSize _size;
    private final int      _zIndex;

    private AbstractLayerController _homeLayerController = null;

    public AbstractLayerController( Context context, String type, int layerGuid, GridSize size, int zIndex )
    {
        super( context );

        _type = type;
        _layerGuid = layerGuid;
        _size = size;
        _zIndex = zIndex;
    }

    public String getType()
    {
        return _type;
    }

    public int getLayerGuid()
    {
        return _layerGuid;
    }

    public GridSize getSize()
    {
        return _size;
    }

    public int getZIndex()
    {
        return _zIndex;
    }

    /**
     * Empty by default, so a layer keeps its grid parameters unless a subclass overrides this.
     */
    public void modifyLayoutParams( GridLayout.LayoutParams params )
    {

    }

    public AbstractLayerController getHomeLayerController()
    {
        return _homeLayerController;
    }

    public void setHomeLayerController( AbstractLayerController homeLayerController )
    {
        _homeLayerController = homeLayerController;
    }

    /**
     * Does a linear scan of the item's layers for this guid; an item with no layers gives false.
     */
    public boolean isVisibleForItem( Item item )
    {
        boolean isVisible = false;

        for ( Layer layer : item.getLayers() )
        {
            if ( layer.getGuid() == getLayerGuid() )
            {
                isVisible = true;
                break;
            }
        }

        return isVisible;
    }

    public abstract void displayItem( Item displayItem );

}
