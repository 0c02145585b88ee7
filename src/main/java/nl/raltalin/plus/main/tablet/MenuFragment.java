/*
 * Shows the tablet's left-hand menu as a panel that slides sideways by setting its root view's
 * translationX, from an open offset of 0 to a closed offset of -250dp in pixels. Its items come
 * from the station model and are refreshed through a menu-update listener while the fragment is
 * resumed. Tapping an item or the logo, or receiving a SHOW_LOGIN or SHOW_PROFILE broadcast,
 * passes the chosen item to MainActivity and then closes the panel. The drag handle toggles the
 * panel on a tap, follows the finger on a drag and snaps to the nearer end on release. _expand
 * broadcasts CLOSE_TIMELINE, and _expand and _collapse both report to the tracker service.
 */
package nl.raltalin.plus.main.tablet;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.egeniq.support.app.Fragment;

import java.util.ArrayList;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.shared.menu.MenuAdapter;
import nl.raltalin.plus.service.BroadcastService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MenuFragment extends Fragment {

    /* --- Members --- */

    private static final String TAG = MenuFragment.class.getName();

    /**
     * Offsets are in pixels, as translationX expects, and are computed once when the class loads.
     * The closed offset is negative, so the panel slides off the left edge.
     */
    private static final float EXPANDED = ServiceContainer.getInstance().getUtils().getIntPxFromDp(  0f);
    private static final float COLLAPSED = ServiceContainer.getInstance().getUtils().getIntPxFromDp(-250f);
    private static final boolean DEBUG = false;

    private MenuAdapter _adapter;
    private final BroadcastService _broadcastService = ServiceContainer.getInstance().getBroadcastService();

    /* --- Public methods --- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu, null);

        _adapter = new MenuAdapter(getActivity());
        // The adapter starts with the model's current items. Later changes arrive only through
        // _onUpdateMenuListener, which is registered between onResume and onPause.
        _adapter.setItems(ServiceContainer.getInstance().getStationModel().getMenuItems());

        final ListView listView = (ListView)v.findViewById(R.id.list);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _selectMenuItem(_adapter.getItem(position));
            }
        });

        final View dragHandle = v.findViewById(R.id.dragHandle);
        dragHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _toggle(true);
            }
        });

        // ACTION_DOWN returns false, so the view runs its own press and click tracking, and a tap
        // without a drag still reaches the click listener above. Once a drag starts, ACTION_UP is
        // consumed and the click never fires.
        dragHandle.setOnTouchListener(new View.OnTouchListener() {

            private float _prevX = 0;
            private boolean _isDragging = false;
            // Movement smaller than the system touch slop does not count as a drag, so a slightly
            // shaky tap still counts as a click.
            private int _touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean ret = false;
                // Raw screen coordinates are used because the handle moves with the panel during a
                // drag, which would shift coordinates measured relative to the view.
                float curX = event.getRawX();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    _prevX = curX;
                    _isDragging = false;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (_isDragging) {
                        // The view never receives this ACTION_UP, so its pressed state has to be
                        // cleared here.
                        dragHandle.setPressed(false);
                        // Snaps to the nearer end. If COLLAPSED works out to -500px, the midpoint
                        // is -250, so a release at -300 closes the panel and one at -200 opens it.
                        if (getView().getTranslationX() < (COLLAPSED - EXPANDED) / 2) {
                            _collapse(true);
                        }
                        else {
                            _expand(true);
                        }
                        ret = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = curX - _prevX;
                    // Once past the slop the flag stays set, so later moves follow the finger even
                    // when each step is smaller than the slop.
                    if (_isDragging || Math.abs(deltaX) >= _touchSlop) {
                        _isDragging = true;
                        _prevX = curX;
                        // Adds only the movement since the last event and clamps the result to the
                        // range COLLAPSED to EXPANDED, so the panel cannot be dragged past either
                        // end.
                        float x = Math.min(Math.max(getView().getTranslationX() + deltaX, COLLAPSED), EXPANDED);
                        getView().setTranslationX(x);
                        ret = true;
                    }
                    else {
                        // Moves within the slop are consumed too, so the view's own touch handling
                        // never sees any ACTION_MOVE.
                        ret = true;
                    }
                    break;
                }
                }

                return ret;
            }
        });

        v.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _selectMenuItem(ServiceContainer.getInstance().getStationModel().getMenuItem(MenuItem.MenuAction.HOME));
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ServiceContainer.getInstance().getStationModel().addOnMenuUpdateListener(_onUpdateMenuListener);

        // Closes the panel without animation on every resume. Unlike _collapse, it sends no
        // menu-close event to the tracker service.
        _collapseInitial(false);
        // Registered here and unregistered in onPause, so these broadcasts are handled only while
        // the fragment is resumed.
        _broadcastService.registerReceiver(_broadcastReceiver, BroadcastService.Action.SHOW_LOGIN, BroadcastService.Action.SHOW_PROFILE, BroadcastService.Action.CLOSE_MENU);
    }

    @Override
    public void onPause() {
        super.onPause();

        ServiceContainer.getInstance().getStationModel().removeOnMenuUpdateListener(_onUpdateMenuListener);
        _broadcastService.unregisterReceiver(_broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // _updateMenu checks for this null before it touches the adapter.
        _adapter = null;
    }

    private void _updateMenu(ArrayList<MenuItem> menuItems) {
        if (_adapter != null) {
            _adapter.setItems(menuItems);
        }
    }

    private void _selectMenuItem(MenuItem menuItem) {
        ((MainActivity)getActivity()).selectMenuItem(menuItem.getAction(), menuItem.getParams());
        _collapse(true);
    }

    /**
     * LONG shows the bar filler view and SHORT removes it from the layout with GONE. The
     * fragment's view must already exist.
     */
    public void updateBarType(MenuItem.MenuBarType barType) {
        View barFillerView = getView().findViewById(R.id.barFiller);
        switch (barType) {
        case SHORT: {
            barFillerView.setVisibility(View.GONE);
            break;
        }
        case LONG: {
            barFillerView.setVisibility(View.VISIBLE);
            break;
        }
        }
    }

    public boolean isMenuShowing() {
        // A partly dragged panel counts as showing: any offset to the right of COLLAPSED returns
        // true. The second test calls getView() directly, so it needs the view to exist.
        return _isExpanded() || getView().getTranslationX() > COLLAPSED;
    }

    public void closeMenu(boolean animated) {
        if (isMenuShowing()) {
            _collapse(animated);
        }
    }

    private boolean _isExpanded() {
        return getView() != null && getView().getTranslationX() == EXPANDED;
    }

    private void _toggle(boolean animated) {
        if (_isExpanded()) {
            _collapse(animated);
        }
        else {
            _expand(animated);
        }
    }

    private void _expand(boolean animated) {
        // Returns early when the panel is already fully open, so no duplicate broadcast or
        // tracking event is sent. A panel in the middle of an animation is not at EXPANDED, so it
        // gets a new animator that starts from its current offset.
        if (getView() == null || getView().getTranslationX() == EXPANDED) {
            return;
        }

        if (animated) {
            ObjectAnimator.ofFloat(getView(), "translationX", getView().getTranslationX(), EXPANDED).start();
        }
        else {
            getView().setTranslationX(EXPANDED);
        }

        // Asks the timeline to close whenever the menu opens, whether by a tap or by a drag
        // release.
        ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.CLOSE_TIMELINE, null);
        ServiceContainer.getInstance().getTrackerService().trackMenuOpenView();
    }

    private void _collapse(boolean animated) {
        if (getView() == null || getView().getTranslationX() == COLLAPSED) {
            return;
        }

        if (animated) {
            ObjectAnimator.ofFloat(getView(), "translationX", getView().getTranslationX(), COLLAPSED).start();
        }
        else {
            getView().setTranslationX(COLLAPSED);
        }

        ServiceContainer.getInstance().getTrackerService().trackMenuCloseView();
    }

    private void _collapseInitial(boolean animated) {
        if (getView() == null || getView().getTranslationX() == COLLAPSED) {
            return;
        }

        if (animated) {
            ObjectAnimator.ofFloat(getView(), "translationX", getView().getTranslationX(), COLLAPSED).start();
        }
        else {
            getView().setTranslationX(COLLAPSED);
        }
    }

    /* --- Handlers --- */

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action selects the matching model menu item as if it had been tapped, and that
            // also collapses the panel. CLOSE_MENU only collapses the panel.
            if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_LOGIN)) {
                _selectMenuItem(ServiceContainer.getInstance().getStationModel().getMenuItem(MenuItem.MenuAction.LOGIN));
            }
            else if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_PROFILE)) {
                _selectMenuItem(ServiceContainer.getInstance().getStationModel().getMenuItem(MenuItem.MenuAction.PROFILE));
            }
            else if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.CLOSE_MENU)) {
                _collapse(true);
            }
        }
    };

    private final StationModel.OnUpdateMenuListener _onUpdateMenuListener = new StationModel.OnUpdateMenuListener() {

        @Override
        public void onUpdateMenu(ArrayList<MenuItem> menuItems) {
            _updateMenu(menuItems);
        }
    };
}
