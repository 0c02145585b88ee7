/*
 * Builds a login panel with one ViewSwitcher per available service, where child 0 offers a login
 * button and child 1 shows the user's avatar and name with a logout button. The constructor picks
 * the services from the station code, _onCreateView wires the buttons of each listed switcher, and
 * _updateState flips every switcher to match UserStateModel. The listener is added on resume and
 * removed on pause, so model changes only reach the UI while the controller is resumed. Login runs
 * through LoginHelper with the current activity, while logouts go to the user model from
 * ServiceContainer.
 */
package nl.raltalin.plus.main.shared.more;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.Button;
import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.dialog.HelpDialogFragment;
import nl.raltalin.plus.main.shared.LoginHelper;

/**
 * Controller that lets a user log in or logout with several services:
 *
 * - Facebook
 * - Twitter
 * - SBS (own user account)
 *
 * This implementation is shared between phone and tablet versions.
 */
public class LoginController extends Controller {

    /** List containing available services to log in with and their respective view ID's. */
    private final SparseArray<UserStateModel.Service> _services      = new SparseArray<>();

    /** Model to read the current login state. */
    private final UserStateModel                      _userStateModel = ServiceContainer.getInstance().getUserStateModel();

    /** Listener to automatically update the UI when the login state changes. */
    private final UserStateModel.OnChangeListener     _userListener = new UserStateModel.OnChangeListener() {
                                                                    @Override
                                                                    public void onLogout(UserStateModel.Service service) {
                                                                        // Both callbacks ignore which service changed and
                                                                        // re-sync every switcher, which is harmless because
                                                                        // _updateState only flips a switcher whose shown
                                                                        // child disagrees with the model.
                                                                        _updateState();
                                                                    }

                                                                    @Override
                                                                    public void onLogin(UserStateModel.Service service, ServiceUser user) {
                                                                        _updateState();
                                                                    }
                                                                };

    /**
     * Creates a new controller with the given context.
     */
    public LoginController(Context context) {
        super(context);
        String stationCode = ServiceContainer.getInstance().getConfig().getStationCode();
        // Case is ignored, so "NET5" or "Veronica" also select the Twitter-only set.
        if (stationCode.equalsIgnoreCase("net5") || stationCode.equalsIgnoreCase("veronica") ) {
            // Net5 and Veronica: only log in with Twitter
            _services.put(R.id.twitter, UserStateModel.Service.TWITTER);
        } else {
            // Keys are view IDs, so SparseArray iterates these in ascending ID order, not in this
            // put order.
            _services.put(R.id.facebook, UserStateModel.Service.FACEBOOK);
            _services.put(R.id.twitter, UserStateModel.Service.TWITTER);
            _services.put(R.id.sbs, UserStateModel.Service.SBS);
        }
    }

    @Override
    protected View _onCreateView(LayoutInflater layoutInflater) {
        Config.Platform uiMode = ServiceContainer.getInstance().getConfig().getPlatform();
            // Each layout needs a ViewSwitcher under every ID in _services, a login and logout
            // view inside each, and help and fullLogout buttons, or the lookups below return null
            // and the calls on them fail.
            View rootView = layoutInflater.inflate(uiMode == Config.Platform.PHONE ? R.layout.dialog_login_phone : R.layout.dialog_login_tablet, null);
            for (int i = 0; i < _services.size(); i++) {
                final int resId = _services.keyAt(i);
                final UserStateModel.Service service = _services.valueAt(i);
                ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(resId);
                // Only configured services are made visible; for Net5 or Veronica the Facebook and
                // SBS switchers keep whatever visibility the layout gives them.
                switcher.setVisibility(View.VISIBLE);
                // Looking up login and logout inside this switcher lets every switcher reuse the
                // same child IDs; the final service captured here is what each click passes on.
                switcher.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _login(service);
                    }
                });
                switcher.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _logout(service);
                    }
                });
            }
            Button help = (Button) rootView.findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
                    helpDialogFragment.show(getFragmentManager(), "helpDialog");
                }
            });
            Button fullLogout = (Button) rootView.findViewById(R.id.fullLogout);
            fullLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _logoutAll();
                }
            });
        return rootView;
    }

    @Override
    protected void _onResume() {
        super._onResume();

        // Initial update
        _updateState();

        // And make sure we keep updating on future changes
        _userStateModel.addOnChangeListener(_userListener);
    }

    @Override
    protected void _onPause() {
        super._onPause();

        // Update state before we stop listening
        _updateState();

        // No longer listen to login state changes
        _userStateModel.removeOnChangeListener(_userListener);
    }

    /**
     * Updates UI to reflect current login state.
     */
    private void _updateState() {
        for (int i = 0; i < _services.size(); i++) {
            final int resId = _services.keyAt(i);
            final UserStateModel.Service service = _services.valueAt(i);
            ViewSwitcher switcher = (ViewSwitcher) getInnerView().findViewById(resId);
            // Flips only on a mismatch: logged in while child 0 shows loads avatar and name and
            // moves to child 1; logged out while child 1 shows moves back to 0. Already matching
            // switchers are left alone, so the avatar is not reloaded on each listener callback.
            if (_userStateModel.isLoggedIn(service) && switcher.getDisplayedChild() == 0) {
                ServiceUser user = ServiceContainer.getInstance().getUserStateModel().getUser(service);
                ImageView avatar = (ImageView) switcher.findViewById(R.id.avatar);
                // Picasso loads the avatar URL asynchronously, so the image may appear after the
                // switcher has already moved to child 1.
                Picasso.with(getContext()).load(user.getAvatarURL()).into(avatar);
                TextView credentials = (TextView) switcher.findViewById(R.id.username);
                credentials.setText(user.getDisplayName());
                switcher.showNext();
            } else if (!_userStateModel.isLoggedIn(service) && switcher.getDisplayedChild() == 1) {
                switcher.showPrevious();
            }
        }
        // Both lines use the no-argument isLoggedIn(), so exactly one of intro and fullLogout is
        // visible at any time.
        getInnerView().findViewById(R.id.intro).setVisibility(_userStateModel.isLoggedIn() ? View.GONE : View.VISIBLE);
        getInnerView().findViewById(R.id.fullLogout).setVisibility(_userStateModel.isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void _login(UserStateModel.Service service) {
        // Only starts the login flow; the switcher changes once the model reports the login to the
        // listener.
        LoginHelper.login(service, this.getActivity());
    }

    private void _logout(UserStateModel.Service service) {
        ServiceContainer.getInstance().getUserModel().logout(service);
    }

    private void _logoutAll() {
        // Logs out of all three services whether or not they are in _services, so on Net5 or
        // Veronica Facebook and SBS are logged out too.
        ServiceContainer.getInstance().getUserModel().logout(UserStateModel.Service.SBS);
        ServiceContainer.getInstance().getUserModel().logout(UserStateModel.Service.FACEBOOK);
        ServiceContainer.getInstance().getUserModel().logout(UserStateModel.Service.TWITTER);
    }
}
