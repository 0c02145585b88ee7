/*
 * Shows the tablet's right-hand panel, which slides in from the right edge by moving its root
 * view's translationX between 0 (open) and 340 pixels (closed). Its button toggles the panel on a
 * tap, follows the finger on a drag and swaps its icon to match the state. Inside, the LOGIN,
 * PROFILE and GUIDE sections behave as an accordion. _currentMenu and _currentController record
 * the one open section, and _toggleMenu closes that section before it builds the next section's
 * controller by reflection and expands its details area. While resumed, the fragment listens for
 * login changes, which show or hide the profile section, and for broadcasts that open the login or
 * profile section or close the panel.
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
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.egeniq.support.app.Controller;
import com.egeniq.support.app.Fragment;
import com.tjerkw.slideexpandable.ExpandCollapseAnimation;

import java.util.HashMap;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.main.shared.more.GuideController;
import nl.raltalin.plus.main.shared.more.LoginController;
import nl.raltalin.plus.main.shared.more.ProfileController;
import nl.raltalin.plus.service.BroadcastService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RightMenuFragment extends Fragment {

    /**
     * Each section needs an entry in both MENU_TO_VIEW and MENU_TO_CLASS, because onCreateView and
     * _toggleMenu look it up by this key.
     */
    private enum Menu {
        LOGIN,
        PROFILE,
        GUIDE
    }

    /**
     * AUTO opens a section unless it is already the open one, in which case it closes it. EXPAND
     * only opens and COLLAPSE only closes.
     */
    private enum ToggleMode {
        AUTO,
        COLLAPSE,
        EXPAND
    }

    /* --- Members --- */

    private static final String TAG = RightMenuFragment.class.getName();

    private static final boolean DEBUG = false;

    /**
     * These are translationX values in pixels. The positive COLLAPSED value pushes the panel off
     * the right edge, and unlike the left menu it is a fixed pixel count with no dp conversion.
     */
    private static final float EXPANDED = 0;
    private static final float COLLAPSED = 340;

    private static final HashMap<Menu, Integer> MENU_TO_VIEW;
    /**
     * Each class needs a constructor that takes just a Context, because _toggleMenu creates
     * instances through it by reflection.
     */
    private static final HashMap<Menu, Class<?>> MENU_TO_CLASS;

    static {
        MENU_TO_VIEW = new HashMap<Menu, Integer>();
        MENU_TO_VIEW.put(Menu.LOGIN, R.id.login);
        MENU_TO_VIEW.put(Menu.PROFILE, R.id.profile);
        MENU_TO_VIEW.put(Menu.GUIDE, R.id.guide);

        MENU_TO_CLASS = new HashMap<Menu, Class<?>>();
        MENU_TO_CLASS.put(Menu.LOGIN, LoginController.class);
        MENU_TO_CLASS.put(Menu.PROFILE, ProfileController.class);
        MENU_TO_CLASS.put(Menu.GUIDE, GuideController.class);
    }

    /**
     * Null means no section is open. This field and _currentController are set and cleared
     * together.
     */
    private Menu _currentMenu = null;
    private Controller _currentController = null;

    private final UserStateModel _userStateModel = ServiceContainer.getInstance().getUserStateModel();
    private final BroadcastService _broadcastService = ServiceContainer.getInstance().getBroadcastService();

    /* --- Public methods --- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.right_menu, container, false);

        final View button = v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _toggle(true);
            }
        });

        // Uses the same scheme as the left menu's drag handle. Taps fall through to the click
        // listener, drags past the touch slop move the panel, and a released drag is consumed and
        // snapped to one end.
        button.setOnTouchListener(new View.OnTouchListener() {

            private float _prevX = 0;
            private boolean _isDragging = false;
            private int _touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean ret = false;
                float curX = event.getRawX();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    _prevX = curX;
                    _isDragging = false;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (_isDragging) {
                        button.setPressed(false);
                        // With the range 0 to 340 the midpoint is 170, so a release at 200 closes
                        // the panel and one at 100 opens it.
                        if (getView().getTranslationX() > (COLLAPSED - EXPANDED) / 2) {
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
                    if (_isDragging || Math.abs(deltaX) >= _touchSlop) {
                        _isDragging = true;
                        _prevX = curX;
                        // The panel is clamped between EXPANDED and COLLAPSED. Here the closed end
                        // is the larger value, so min and max are in the reverse order from the
                        // left menu.
                        float x = Math.min(Math.max(getView().getTranslationX() + deltaX, EXPANDED), COLLAPSED);
                        getView().setTranslationX(x);
                        ret = true;
                    }
                    else {
                        ret = true;
                    }
                    break;
                }
                }

                return ret;
            }
        });

        // Each section's toggle header opens or closes only that section. Each listener captures
        // its own final menu value from the loop.
        for (final Menu menu : MENU_TO_VIEW.keySet()) {
            final View menuView = v.findViewById(MENU_TO_VIEW.get(menu));
            menuView.findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    _toggleMenu(menu, ToggleMode.AUTO, true);
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts with the panel shut and the menu icon shown, without animation.
        _collapse(false);

        _updateState();

        _broadcastService.registerReceiver(_broadcastReceiver, BroadcastService.Action.SHOW_LOGIN, BroadcastService.Action.SHOW_PROFILE, BroadcastService.Action.CLOSE_MENU);
        _userStateModel.addOnChangeListener(_userStateListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        _userStateModel.removeOnChangeListener(_userStateListener);
        _broadcastService.unregisterReceiver(_broadcastReceiver);
    }

    private void _updateState() {
        // The profile section is shown only while the user state model reports a logged-in user.
        // This needs the view to exist.
        getView().findViewById(R.id.profile).setVisibility(_userStateModel.isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void _toggleMenu(final Menu menu, ToggleMode mode, boolean animated) {
        _toggleMenu(menu, mode, animated, null);
    }

    private void _toggleMenu(final Menu menu, ToggleMode mode, boolean animated, Bundle arguments) {
        final boolean open;
        // For example, with LOGIN open, AUTO on LOGIN gives open false and closes it. AUTO on
        // GUIDE gives open true, so LOGIN closes and GUIDE opens.
        if (mode == ToggleMode.EXPAND || (mode == ToggleMode.AUTO && menu != _currentMenu)) {
            open = true;
        }
        else {
            open = false;
        }

        // && binds tighter than ||. The method returns when the wanted section is already open, or
        // when it is asked to close a section that is not the open one.
        if (open && menu == _currentMenu || !open && menu != _currentMenu) {
            return;
        }

        if (_currentMenu != null) {
            final View menuView = getView().findViewById(MENU_TO_VIEW.get(_currentMenu));
            // Copied to a local because the fields are cleared below, before the closing animation
            // ends, and the listener still needs the controller.
            final Controller controller = _currentController;
            final ViewGroup detailsView = (ViewGroup)menuView.findViewById(R.id.details);
            // Removes the highlight background that opening a section sets.
            menuView.setBackgroundDrawable(null);
            // Duration is 180 when animated and 0 otherwise, and cleanup goes through
            // onAnimationEnd either way. Closing passes type 1 and opening passes type 0.
            Animation animation = new ExpandCollapseAnimation(detailsView, animated ? 180 : 0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only once the collapse finishes are the details area hidden, the
                    // controller's view detached and the controller unregistered from the
                    // fragment.
                    detailsView.setVisibility(View.GONE);
                    detailsView.removeView(controller.getView());
                    removeController(controller);
                }
            });
            detailsView.startAnimation(animation);

            // Cleared at once, so a new section can become current before the old section's
            // animation ends.
            _currentMenu = null;
            _currentController = null;
        }

        if (open) {
            try {
                final View menuView = getView().findViewById(MENU_TO_VIEW.get(menu));
                menuView.setBackgroundColor(getResources().getColor(R.color.gray_white));
                Class<?> clazz = MENU_TO_CLASS.get(menu);
                Controller controller = (Controller)clazz.getDeclaredConstructor(Context.class).newInstance(getActivity());
                // arguments is null except when SHOW_PROFILE opens the profile section.
                controller.setArguments(arguments);
                // Registered with the fragment before its view is attached. It is removed again in
                // the closing listener above.
                addController(controller);
                final ViewGroup detailsView = (ViewGroup)menuView.findViewById(R.id.details);
                detailsView.addView(controller.getView());
                detailsView.startAnimation(new ExpandCollapseAnimation(detailsView, animated ? 180 : 0, 0));

                // Set only after every step above has succeeded. If any step throws, the empty
                // catch leaves no section recorded as open.
                _currentMenu = menu;
                _currentController = controller;
            }
            catch (Exception exception) {
            }
        }
    }

    private void _expand(boolean animated) {
        // Not skipped when already open: a drag can leave the panel there with the menu icon.
        if (getView() == null) {
            return;
        }

        ((ImageButton)getView().findViewById(R.id.button)).setImageResource(R.drawable.menu_close_icon);
        if (animated) {
            ObjectAnimator.ofFloat(getView(), "translationX", getView().getTranslationX(), EXPANDED).start();
        }
        else {
            getView().setTranslationX(EXPANDED);
        }

        // Opening this panel asks the timeline to close.
        ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.CLOSE_TIMELINE, null);
    }

    private void _collapse(boolean animated) {
        // Not skipped when already shut: a drag can leave the panel there with the close icon.
        if (getView() == null) {
            return;
        }

        ((ImageButton)getView().findViewById(R.id.button)).setImageResource(R.drawable.right_menu_icon);
        if (animated) {
            ObjectAnimator.ofFloat(getView(), "translationX", getView().getTranslationX(), COLLAPSED).start();
        }
        else {
            getView().setTranslationX(COLLAPSED);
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

    /* --- Handlers --- */

    private final UserStateModel.OnChangeListener _userStateListener = new UserStateModel.OnChangeListener() {

        @Override
        public void onLogout(UserStateModel.Service service) {
            _updateState();
        }

        @Override
        public void onLogin(UserStateModel.Service service, ServiceUser user) {
            _updateState();
        }
    };

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_LOGIN)) {
                // When the panel is already in, the section animates open. Otherwise the section
                // opens instantly and the panel's slide is the only animation.
                if (_isExpanded()) {
                    _toggleMenu(Menu.LOGIN, ToggleMode.EXPAND, true);
                }
                else {
                    _toggleMenu(Menu.LOGIN, ToggleMode.EXPAND, false);
                    _expand(true);
                }
            }
            else if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_PROFILE)) {
                Bundle arguments = new Bundle();
                // Passes the intent's highlighted field names on to ProfileController through the
                // arguments Bundle.
                arguments.putStringArray(ProfileController.HIGHLIGHTED_FIELDS_KEY, intent.getStringArrayExtra(BroadcastService.HIGHLIGHTED_FIELDS_KEY));
                if (_isExpanded()) {
                    _toggleMenu(Menu.PROFILE, ToggleMode.EXPAND, true, arguments);
                }
                else {
                    _toggleMenu(Menu.PROFILE, ToggleMode.EXPAND, false, arguments);
                    _expand(true);
                }
            }
            else if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.CLOSE_MENU)) {
                _collapse(true);
            }
        }
    };
}
