/*
 * Shows one layer of a run's open items as swipeable pages, one page per item carrying the layer,
 * with page indicator, share and home controls. displayItem picks which open items become pages,
 * swaps the list into the pager adapter and moves to the displayed item's page. Swiping feeds the
 * choice back by selecting that page's item in the state model. The inner adapter builds each page
 * as a FluidPanelController or a GridController, depending on the layer type, wrapped in a phone
 * or tablet view. Phones drop the share and home controls and the pager's left margins.
 */
package nl.raltalin.plus.main.shared.run;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.GridLayout;
import com.egeniq.widget.TextView;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.dialog.TwitterShareDialog;
import nl.raltalin.plus.main.shared.social.FacebookUtils;
import nl.raltalin.plus.service.BroadcastService;

import org.brickred.socialauth.AuthProvider;

@SuppressWarnings({ "unused", "UnusedDeclaration" })
public class PanelLayerController extends AbstractLayerController
{

    // These are layer type names: in the adapter, TYPE_FLUIDPANEL selects a vertical fluid page,
    // and any other type gets a grid page.
    public static final String TYPE_PANEL      = "panel";
    public static final String TYPE_FLUIDPANEL = "fluidpanel";

    private final ItemAdapter _itemAdapter    = new ItemAdapter();
    private ViewPager         _pager          = null;
    private CirclePageIndicator  _pageIndicator  = null;
    // This is the page list read by the adapter and the scroll listener; displayItem replaces it
    // whole and never edits it in place.
    private ArrayList<Item>   _items          = new ArrayList<Item>();
    // True only during the synchronous notifyDataSetChanged call in displayItem.
    private boolean           _updating       = false;

    public PanelLayerController( Context context, String type, int layerGuid, GridSize size, int zIndex )
    {
        super( context, type, layerGuid, size, zIndex );
    }

    @Override
    protected View _onCreateView( LayoutInflater inflater )
    {
        View view = inflater.inflate( R.layout.run_panel, null );

        _pager = ( ViewPager ) view.findViewById( R.id.pager );
        _pager.setAdapter( _itemAdapter );
        // Keeps one page on each side of the current one built; pages further away are torn down
        // through destroyItem.
        _pager.setOffscreenPageLimit( 1 );

        _pageIndicator = ( CirclePageIndicator ) view.findViewById( R.id.pageIndicator );
        _pageIndicator.setViewPager( _pager, 0 );
        // The listener is registered on the indicator, which receives the pager's page events once
        // setViewPager has run and passes them on.
        _pageIndicator.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged( int scrollState )
            {
                // A scroll cut short while the pages are rebuilt reports idle on the new list's
                // page at the old index, which is not the user's choice.
                if ( scrollState == ViewPager.SCROLL_STATE_IDLE && !_updating )
                {
                    if ( _pager != null )
                    {
                        Item item = _items.get( _pager.getCurrentItem() );

                        // The comparison is by identity, so settling on the page of the already
                        // selected item triggers no new selection.
                        if ( item != ServiceContainer.getInstance().getStateModel().getSelectedItem() )
                        {
                            ServiceContainer.getInstance().getStateModel().selectItem( item, false );
                        }
                    }
                }
            }

        } );

        final View sharePanel = view.findViewById( R.id.sharePanel );

        final View shareButton = view.findViewById( R.id.share );
        // The button's selected state alone decides whether the share panel shows, so each tap
        // flips both.
        shareButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                shareButton.setSelected( !shareButton.isSelected() );
                sharePanel.setVisibility( shareButton.isSelected() ? View.VISIBLE : View.GONE );
            }

        } );

        view.findViewById( R.id.shareEmail ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                _shareViaEmail();
            }

        } );

        view.findViewById( R.id.shareTwitter ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                _shareViaTwitter();
            }

        } );

        view.findViewById( R.id.shareFacebook ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                _shareViaFacebook();
            }

        } );

        View homeButton = view.findViewById( R.id.home );
        homeButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                StateModel model = ServiceContainer.getInstance().getStateModel();
                // Jumps to the home item of the run that owns the currently selected item.
                model.selectItem( model.getSelectedItem().getRun().getHomeItem(), false );
            }

        } );

        // On phones, the share and home controls are hidden and the pager and indicator lose their
        // left margins. Each params object is set again so the changed margin is applied.
        if ( ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE )
        {
            shareButton.setVisibility( View.GONE );
            sharePanel.setVisibility( View.GONE );
            homeButton.setVisibility( View.GONE );
            ( ( RelativeLayout.LayoutParams ) _pager.getLayoutParams() ).leftMargin = 0;
            _pager.setLayoutParams( _pager.getLayoutParams() );
            ( ( RelativeLayout.LayoutParams ) _pageIndicator.getLayoutParams() ).leftMargin = 0;
            _pageIndicator.setLayoutParams( _pageIndicator.getLayoutParams() );
        }

        return view;
    }

    @Override
    public void modifyLayoutParams( GridLayout.LayoutParams params )
    {
        // Only tablets shift the panel's grid cell; phones keep the params as given.
        if ( ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.TABLET )
        {
            params.setAdjustments( -170, 0, 170, 0 );
        }
    }

    @Override
    protected void _onDestroyView()
    {
        // With the pager cleared, displayItem does nothing until a new view is created.
        _pager = null;
        _pageIndicator = null;
    }

    @Override
    public void displayItem( Item displayItem )
    {
        if ( _pager != null )
        {
            boolean itemFound = false;
            // Pages are the block of open items carrying this layer that contains displayItem,
            // plus every later open item that carries it; if displayItem lacks the layer, the list
            // ends up empty. Example: open items A (has the layer), B (lacks it), C (has), D =
            // displayItem (has), E (lacks), F (has). A is added, B clears the list, C and D are
            // added, E is passed over and F is added, giving [C, D, F].
            ArrayList<Item> items = new ArrayList<Item>();

            for ( Item item : displayItem.getRun().getOpenItems() )
            {
                boolean layerFound = false;

                if ( item == displayItem )
                {
                    itemFound = true;
                }

                for ( Layer layer : item.getLayers() )
                {
                    if ( layer.getGuid() == getLayerGuid() )
                    {
                        items.add( item );
                        layerFound = true;

                        break;
                    }
                }

                // displayItem without this layer leaves no pages, and itemFound is reset so the
                // layer is hidden below.
                if ( ( itemFound && item == displayItem ) && !layerFound )
                {
                    items.clear();
                    itemFound = false;

                    break;
                }

                // This reduces to: displayItem not reached yet and this item lacks the layer,
                // which restarts the block. After displayItem, such items are simply skipped.
                if ( ( !itemFound || layerFound ) && !layerFound )
                {
                    items.clear();
                }
            }

            _items = items;
            _updating = true;
            _itemAdapter.notifyDataSetChanged();
            _updating = false;

            if ( itemFound && _pager != null )
            {
                // itemFound still true means displayItem was added and never cleared afterwards,
                // so indexOf is not negative here.
                _pager.setCurrentItem( items.indexOf( displayItem ) );
            }

            if ( _pageIndicator != null )
            {
                // The indicator only appears with two or more pages.
                _pageIndicator.setVisibility( items.size() > 1 ? View.VISIBLE : View.GONE );
            }

            if ( getInnerView() != null )
            {
                // The inner view's home button shows when the run's home item is one of the pages.
                boolean showHome = items.contains( displayItem.getRun().getHomeItem() );
                getInnerView().findViewById( R.id.home ).setVisibility( showHome ? View.VISIBLE : View.GONE );
            }

            // The layer is removed from layout when displayItem is not a page or when this
            // controller is the run's home layer controller.
            boolean showLayer = itemFound && ( this != getHomeLayerController() );

            if ( showLayer )
            {
                getView().setVisibility( View.VISIBLE );
            }
            else
            {
                getView().setVisibility( View.GONE );
            }

            Item homeItem = displayItem.getRun().getHomeItem();

            // On tablets the home button shows whenever the run has a home item other than the
            // displayed one; otherwise, and on every phone, it is hidden.
            if ( ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.TABLET && homeItem != null && homeItem != displayItem )
            {
                findViewById( R.id.home ).setVisibility( View.VISIBLE );
            }
            else
            {
                findViewById( R.id.home ).setVisibility( View.GONE );
            }
        }
    }

    private void _shareViaEmail()
    {
        // Builds a send intent of type text/html and lets the user pick the handling app through a
        // system chooser.
        Intent intent = new Intent( android.content.Intent.ACTION_SEND );
        intent.setType( "text/html" );

        getContext().startActivity( Intent.createChooser( intent, "" ) );
    }

    private void _shareViaTwitter()
    {
        UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();

        // Logged-in users get a prefilled tweet dialog; others are asked to log in first.
        if ( userStateModel.isLoggedIn( UserStateModel.Service.TWITTER ) )
        {
            TwitterShareDialog dialog = new TwitterShareDialog();
            String             appName = ServiceContainer.getInstance().getUtils().getAppName();
            String             runName = ServiceContainer.getInstance().getStateModel().getSelectedRun().getEpisode().getName();
            String             hashtags = TextUtils.join( " ", ServiceContainer.getInstance().getStateModel().getCurrentRun().getTwitterHashtags() );

            // The format arguments, in order, are the app name, the selected run's episode name,
            // the app name with every plus sign removed, and the current run's hashtags joined by
            // single spaces.
            dialog.setMessage(
                String.format(
                    getContext().getResources().getString( R.string.twitter_share_message ),
                    appName,
                    runName,
                    appName.replace( "+", "" ),
                    hashtags
                )
            );
            dialog.show( getFragment().getFragmentManager(), "twitterShareDialog" );
        }
        else
        {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setMessage( getContext().getResources().getString( R.string.confirm_login_message ) );
            dialog.setOnConfirmListener( new ConfirmDialogFragment.onConfirmListener()
            {

                @Override
                public void onConfirm()
                {
                    // Confirming broadcasts SHOW_LOGIN with no extras; cancelling leaves
                    // everything as it is.
                    ServiceContainer.getInstance().getBroadcastService().sendBroadcast( BroadcastService.Action.SHOW_LOGIN, null );
                }

                @Override
                public void onCancel()
                {
                    // do nothing
                }

            } );
            dialog.show( getFragment().getFragmentManager(), "confirmLoginDialog" );
        }
    }

    private void _shareViaFacebook()
    {
        UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();

        // The Facebook object gets the access token from the social-auth grant for this service
        // before the feed dialog opens.
        if ( userStateModel.isLoggedIn( UserStateModel.Service.FACEBOOK ) )
        {
            Facebook     facebook = ServiceContainer.getInstance().getFacebook();
            AuthProvider facebookAuthAdapter = userStateModel.getAuthProvider( UserStateModel.Service.FACEBOOK );
            facebook.setAccessToken( facebookAuthAdapter.getAccessGrant().getKey() );
            // Every callback of the feed dialog is empty, so nothing follows its completion,
            // cancellation or errors.
            facebook.dialog( getContext(), "feed", FacebookUtils.getSharingParams( getContext() ), new Facebook.DialogListener()
            {

                @Override
                public void onFacebookError( FacebookError e )
                {
                }

                @Override
                public void onError( DialogError e )
                {
                }

                @Override
                public void onComplete( Bundle values )
                {
                }

                @Override
                public void onCancel()
                {
                }

            } );
        }
        else
        {
            // Shows the same login prompt as the Twitter path when Facebook is not logged in.
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setMessage( getContext().getResources().getString( R.string.confirm_login_message ) );
            dialog.setOnConfirmListener( new ConfirmDialogFragment.onConfirmListener()
            {

                @Override
                public void onConfirm()
                {
                    ServiceContainer.getInstance().getBroadcastService().sendBroadcast( BroadcastService.Action.SHOW_LOGIN, null );
                }

                @Override
                public void onCancel()
                {
                    // do nothing
                }

            } );
            dialog.show( getFragment().getFragmentManager(), "confirmLoginDialog" );
        }
    }

    // Builds one page per entry of _items; each page is keyed by a Holder that ties together its
    // view, its controller and its item.
    private class ItemAdapter extends PagerAdapter
    {

        @Override
        public Object instantiateItem( ViewGroup container, int position )
        {
            Item   item = _items.get( position );
            // Starts empty, so an item without this layer still gets a page with no widgets.
            Widget widgets[] = new Widget[0];

            for ( Layer layer : item.getLayers() )
            {
                if ( layer.getGuid() == getLayerGuid() )
                {
                    widgets = layer.getWidgets();

                    break;
                }
            }
            final Controller controller;

            if ( getType().equals( TYPE_FLUIDPANEL ) )
            {
                FluidPanelController fluidPanelController = new FluidPanelController( getContext() );
                // The controller is added as a child here and removed again in destroyItem, so
                // each page's controller lives as long as its page.
                addChildController( fluidPanelController );
                fluidPanelController.getInnerView().setPadding( 0, 0, 0, 50 );
                fluidPanelController.setWidgets( widgets );
                controller = fluidPanelController;
            }
            else
            {
                GridController gridController = new GridController( getContext(), getSize() );
                addChildController( gridController );
                gridController.setWidgets( widgets );
                controller = gridController;
            }

            Holder holder = new Holder();
            holder.controller = controller;
            holder.item = item;

            // Phone pages may get an item bar and a scroll wrapper decided by controller kind;
            // tablet pages get a scroll wrapper decided by layer type.
            if ( ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE )
            {
                holder.view = _createPhoneView( item, controller );
                container.addView( holder.view );
            }
            else
            {
                holder.view = _createTabletView( item, controller );
                container.addView( holder.view );
            }

            return holder;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object )
        {
            Holder holder = ( Holder ) object;

            // Undoes instantiateItem by removing the page view and detaching its controller.
            container.removeView( holder.view );
            removeChildController( holder.controller );
        }

        @Override
        public int getCount()
        {
            return _items.size();
        }

        /**
         * A page stays where its item is in the new list; a page whose item left it is rebuilt.
         */
        @Override
        public int getItemPosition( Object object )
        {
            int position = _items.indexOf( ( ( Holder ) object ).item );
            return position < 0 ? POSITION_NONE : position;
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            // The Holder, not the view, is the page key, so a page matches only the view it was
            // built with.
            return ( ( Holder ) object ).view == view;
        }

        private View _createPhoneView( Item item, Controller controller )
        {
            LinearLayout linearLayout = new LinearLayout( getContext() );
            linearLayout.setOrientation( LinearLayout.VERTICAL );
            // Adds bottom padding only around non-grid content.
            linearLayout.setPadding( 0, 0, 0, ( controller instanceof GridController ) ? 0 : 50 );

            // The item bar appears only on items that are neither HOME nor PREVIEW, and only when
            // the run has a home item or the home layer shows for this item.
            if ( ( item.getType() != Item.Type.HOME ) && ( item.getType() != Item.Type.PREVIEW ) )
            {
                if ( ( item.getRun().getHomeItem() != null ) || ( ( getHomeLayerController() != null ) && getHomeLayerController().isVisibleForItem( item ) ) )
                {
                    linearLayout.addView( _createItemBarView( item ), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                }
            }

            // Fluid content takes its own height, while a grid fills the page.
            if ( getType().equals( TYPE_FLUIDPANEL ) )
            {
                linearLayout.addView( controller.getView(), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            }
            else
            {
                linearLayout.addView( controller.getView(), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
            }

            View view;

            // Non-grid pages are wrapped so they can scroll; a grid page is used as it is.
            if ( !( controller instanceof GridController ) )
            {
                ScrollView scrollView = new ScrollView( getContext() );
                scrollView.addView( linearLayout );
                view = scrollView;
            }
            else
            {
                view = linearLayout;
            }

            return view;
        }

        private View _createItemBarView( final Item item )
        {
            View view = LayoutInflater.from( getContext() ).inflate( R.layout.run_panel_itembar, null );

            TextView nameView = ( TextView ) view.findViewById( R.id.name );
            nameView.setText( item.getName() );

            View homeButton = view.findViewById( R.id.home );
            homeButton.setOnClickListener( new View.OnClickListener()
            {

                @Override
                public void onClick( View view )
                {
                    // With a home layer, the button only reveals that layer and leaves the
                    // selection unchanged; otherwise it selects the run's home item.
                    if ( getHomeLayerController() != null )
                    {
                        getHomeLayerController().getView().setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        StateModel stateModel = ServiceContainer.getInstance().getStateModel();
                        stateModel.selectItem( item.getRun().getHomeItem(), false );
                    }
                }

            } );

            return view;
        }

        private View _createTabletView( Item item, Controller controller )
        {
            View view;

            // On tablets only the exact panel type goes in unwrapped; every other type, fluid
            // panels included, is put in a ScrollView.
            if ( getType().equals( TYPE_PANEL ) )
            {
                view = controller.getView();
            }
            else
            {
                ScrollView scrollView = new ScrollView( getContext() );
                scrollView.addView( controller.getView() );
                view = scrollView;
            }

            return view;
        }

        private class Holder
        {

            public View       view;
            public Controller controller;
            /**
             * getItemPosition uses this item to find the page's index in a newly swapped list.
             */
            public Item       item;

        }

    }

}
