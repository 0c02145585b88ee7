/*
 * Runs the tablet main screen, which swaps pages, the plus screen and the social screen in one
 * fragment container and dispatches menu actions. Each content fragment is committed under a tag
 * that also names its back-stack entry, so the select methods can find the fragment on top of the
 * stack and skip reselecting it. While resumed, the activity listens to the state model for
 * changes of the current item. When the plus screen is showing, it either follows the new item
 * directly or asks through a confirm dialog. Every touch also goes to the idle timer, which
 * decides whether that question is skipped.
 */
package nl.raltalin.plus.main.tablet;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.egeniq.support.app.Activity;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.dialog.AboutDialogFragment;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;
import nl.raltalin.plus.dialog.LoginDialogFragment;
import nl.raltalin.plus.dialog.ProfileDialogFragment;
import nl.raltalin.plus.main.shared.page.PageFragment;
import nl.raltalin.plus.main.shared.plus.PlusFragment;

import org.json.JSONObject;

@TargetApi(11)
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getName();

    private static final boolean DEBUG = false;
    private static final String SOCIAL_FRAGMENT_TAG = "social";
    private static final String PLUS_FRAGMENT_TAG = "plus";
    private static final String SELECT_CURRENT_ITEM_DIALOG_TAG = "selectCurrentItemDialog";

    /**
     * Taken from the container once, at construction; the same model is also read through the
     * container further down.
     */
    private StateModel _stateModel = ServiceContainer.getInstance().getStateModel();
    /**
     * Registered in onResume and removed in onPause, so changes made while the activity is not
     * resumed are not handled.
     */
    private StateModel.OnChangeListener _onStateChangeListener = new StateModel.SimpleOnChangeListener() {
        @Override
        public void onCurrentItemChange(Item currentItem, Item oldItem) {
            _handleCurrentItemChange(currentItem, oldItem);
        }
    };

    /**
     * Cached instances refreshed by selectPlus and selectSocial. When the top back-stack entry is
     * some other fragment, the instance cached by an earlier call is reused.
     */
    private PlusFragment _plusFragment;
    private SocialFragment _socialFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tablet);

        // A current item left in the state model is reselected on every creation, including a
        // recreation.
        if (_stateModel.getCurrentItem() != null) {
            _stateModel.selectItem(_stateModel.getCurrentItem(), true);
        }
        // Home is not put on the back stack. The stack starts empty, and Back from this page falls
        // through to the activity. A recreated activity keeps the pages restored with its stack.
        if (savedInstanceState == null) {
            selectPage(MenuItem.MenuAction.HOME.toString().toLowerCase(), false);
        }
    }

    /**
     * Actions without a case here do nothing. For link actions, null data is ignored, and any
     * other data must be a JSONObject or the cast throws.
     */
    public void selectMenuItem(MenuItem.MenuAction menuAction, Object data) {
        switch (menuAction) {
            case HOME:
                selectPage("home");
                break;

            case PLUS:
                selectPlus();
                ServiceContainer.getInstance().getTrackerService().trackPlusView();
                break;

            case KIJK:
                selectPage("kijk");
                break;

            case GUIDE:
                selectPage("guide");
                break;

            case SOCIAL:
                selectSocial();
                break;

            case LOGIN:
            // All three login actions open the same dialog. The bar type comes from the station
            // model's menu item for the given action.
            case LOGIN_LOGOUT:
            case LOGOUT:
                    LoginDialogFragment dialog = new LoginDialogFragment();
                    dialog.show(getSupportFragmentManager(), "loginDialog");
                    updateBarType(ServiceContainer.getInstance().getStationModel().getMenuItem(menuAction).getBarType());
                break;

            case PROFILE:
                ProfileDialogFragment profileDialog = new ProfileDialogFragment();
                profileDialog.show(getSupportFragmentManager(), "profileDialog");
                updateBarType(ServiceContainer.getInstance().getStationModel().getMenuItem(menuAction).getBarType());
                break;

            case ABOUT:
                AboutDialogFragment aboutDialog = new AboutDialogFragment();
                aboutDialog.show(getSupportFragmentManager(), "aboutDialog");
                updateBarType(ServiceContainer.getInstance().getStationModel().getMenuItem(menuAction).getBarType());
                break;

            case LINK_PLUS:
                if (data != null) {
                    // itemId defaults to 0 when absent. An id that the state model does not know
                    // leaves both the selection and the screen unchanged.
                    int itemId = SBSAPIUtils.getInt((JSONObject)data, "itemId", 0);
                    Item item = _stateModel.getItem(itemId);
                    if (item != null) {
                        _stateModel.selectItem(item, false);
                        selectPlus();
                    }
                }
                break;

            case LINK_KIJK:
                if (data != null) {
                    String kijkId = SBSAPIUtils.getString((JSONObject)data, "kijkId", null);
                    if (kijkId != null) {
                        // The id is carried in the page URL: kijkId 42 gives
                        // kijkdetail?videoId=42. Going through selectPage means it is tracked and
                        // put on the back stack.
                        selectPage("kijkdetail?videoId="+kijkId);
                    }
                }
                break;

            case LINK_EXTERNAL:
                if (data != null) {
                    String url = SBSAPIUtils.getString((JSONObject)data, "url", null);
                    // A missing or empty URL shows no dialog.
                    if (url != null && !url.isEmpty()) {
                        LeaveAppDialogFragment leaveDialog = new LeaveAppDialogFragment();
                        leaveDialog.setUrl(url);
                        leaveDialog.show(getSupportFragmentManager(), "leaveAppDialog");
                    }
                }
                break;
        }
    }

    public void selectPage(String url) {
        selectPage(url, true);
    }

    public void selectPage(String url, boolean addToBackStack) {
        // The tracker's return value becomes the fragment tag, the back-stack name and the page
        // name. The view is tracked even when the check below finds the page already showing.
        String pageTag = ServiceContainer.getInstance().getTrackerService().trackPageView(url);

        Fragment activeFragment = null;
        // The top entry's name is the tag of the fragment it added. With an empty stack, the
        // showing page was committed without the stack, as home is, so it is looked up by this
        // tag.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1);
            activeFragment = getSupportFragmentManager().findFragmentByTag(entry.getName());

        } else {
            activeFragment = getSupportFragmentManager().findFragmentByTag(pageTag);
        }

        // Only a PageFragment whose pageName argument matches counts as already active; plus or
        // social on top never blocks a page.
        if (activeFragment != null && activeFragment instanceof PageFragment) {
            String activeUrl = activeFragment.getArguments().getString("pageName");
            if (pageTag.equals(activeUrl)) {
                // Selected page already active: Stop!
                return;
            }
        }

        PageFragment page = PageFragment.newInstance(pageTag);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (addToBackStack) {
            ft.addToBackStack(pageTag);
        }
        ft.replace(R.id.fragmentContainer, page, pageTag);
        ft.commit();
    }

    public void selectPlus() {
        selectPlus(true);
    }

    public void selectPlus(boolean addToBackStack) {
        // If the plus screen is already on top, only the cached reference is updated and no
        // transaction is committed.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1);
            Fragment activePlus = getSupportFragmentManager().findFragmentByTag(entry.getName());
            if (activePlus != null && activePlus instanceof PlusFragment) {
                _plusFragment = (PlusFragment) activePlus;
                return;
            }
        } else {
            // With an empty stack, an existing fragment tagged plus is reused, and it is still
            // committed again below.
            _plusFragment = (PlusFragment) getSupportFragmentManager().findFragmentByTag(PLUS_FRAGMENT_TAG);
        }

        if (_plusFragment == null) {
            _plusFragment = new PlusFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            ft.addToBackStack(PLUS_FRAGMENT_TAG);
        }
        ft.replace(R.id.fragmentContainer, _plusFragment, PLUS_FRAGMENT_TAG);
        ft.commit();
    }

    public void selectSocial() {
        selectSocial(true);
    }

    public void selectSocial(boolean addToBackStack) {
        // Tracked before the check below, so choosing social while it is already on top is still
        // counted.
        ServiceContainer.getInstance().getTrackerService().trackSocialView();

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1);
            Fragment activeSocial = getSupportFragmentManager().findFragmentByTag(entry.getName());
            if (activeSocial != null && activeSocial instanceof SocialFragment) {
                _socialFragment = (SocialFragment) activeSocial;
                return;
            }
        } else {
            _socialFragment = (SocialFragment) getSupportFragmentManager().findFragmentByTag(SOCIAL_FRAGMENT_TAG);
        }

        if (_socialFragment == null) {
            _socialFragment = new SocialFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            ft.addToBackStack(SOCIAL_FRAGMENT_TAG);
        }
        ft.replace(R.id.fragmentContainer, _socialFragment, SOCIAL_FRAGMENT_TAG);
        ft.commit();
    }

    public void updateBarType(MenuItem.MenuBarType barType) {
        // The menu fragment has its own container outside the swapped content. When it is absent,
        // the update is dropped.
        MenuFragment menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu);
        if (menuFragment != null) {
            menuFragment.updateBarType(barType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen counts as activity for the idle timer.
        ServiceContainer.getInstance().getIdleTimer().reset();
        _stateModel.addOnChangeListener(_onStateChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        _stateModel.removeOnChangeListener(_onStateChangeListener);
    }

    @Override
    public void onBackPressed() {
        MenuFragment menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu);
        // Back first closes an open menu. Only when the menu is closed does it pop the back stack
        // or leave the activity.
        if (menuFragment != null && menuFragment.isMenuShowing()) {
            menuFragment.closeMenu(true);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the idle timer before normal dispatch, whichever view then consumes
        // it.
        ServiceContainer.getInstance().getIdleTimer().registerTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    protected void _handleCurrentItemChange(Item currentItem, Item oldItem) {
        // Nothing happens unless the plus screen is the fragment in the container. The dialog is
        // shown under a fixed tag, so a later call can find it while it is still open.
        if (currentItem != null && getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PlusFragment) {
            ConfirmDialogFragment dialog = (ConfirmDialogFragment)getSupportFragmentManager().findFragmentByTag(SELECT_CURRENT_ITEM_DIALOG_TAG);
            // An open dialog or an idle screen means the new item is followed without asking.
            boolean skipConfirmation = (dialog != null) || ServiceContainer.getInstance().getIdleTimer().isIdle();
            Run selectedRun = ServiceContainer.getInstance().getStateModel().getSelectedRun();

            // Runs are compared by reference. The user is asked only when something is selected
            // and the new current item belongs to a different run than the selected one.
            if (ServiceContainer.getInstance().getStateModel().getSelectedItem() != null && currentItem.getRun() != selectedRun && !skipConfirmation) {
                if (dialog == null || oldItem == null || oldItem.getRun() != currentItem.getRun()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    // The subtitle names the show of the new item's run. The chain has no null
                    // checks, so a run without an episode or show throws here.
                    fragment.setSubtitle(getString(R.string.confirm_switch_to_current_run_subtitle, currentItem.getRun().getEpisode().getShow().getName()));
                    fragment.setMessage(getString(R.string.confirm_switch_to_current_run_message));
                    fragment.setPositiveButtonTitle(getString(R.string.confirm_switch_to_current_run_yes));
                    fragment.setNegativeButtonTitle(getString(R.string.confirm_switch_to_current_run_no));
                    fragment.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The current item is read again at confirmation, so it reflects any
                            // later change. selectPlus then returns early if plus is still on top.
                            _stateModel.selectItem(ServiceContainer.getInstance().getStateModel().getCurrentItem(), false);
                            selectPlus();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    fragment.show(getSupportFragmentManager(), SELECT_CURRENT_ITEM_DIALOG_TAG);
                }
            } else {
                // Following the current item directly also closes any confirm dialog still open.
                if (dialog != null) {
                    dialog.dismiss();
                }
                _stateModel.selectItem(ServiceContainer.getInstance().getStateModel().getCurrentItem(), true);
            }
        }
    }
}
