/*
 * Runs the phone main screen: a sliding side menu over one content container whose fragment is
 * swapped between web pages, the timeline, the run view and the social feed. Menu taps, logo
 * clicks and login broadcasts go through selectMenuItem. That method either swaps the container
 * through selectPage, selectPlus, selectSocial or showRun, or shows a dialog. The broadcast
 * receiver and the state model listener are attached only between onResume and onPause. When the
 * model's current item changes while the timeline is on screen, the activity either switches the
 * selection itself or asks first with a confirm dialog.
 */
package nl.raltalin.plus.main.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.egeniq.support.app.Activity;
import com.egeniq.widget.TextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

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
import nl.raltalin.plus.main.shared.run.RunFragment;
import nl.raltalin.plus.service.BroadcastService;

import org.json.JSONObject;

public class MainActivity extends Activity {
	public final static boolean DEBUG = false;
	public static final String TAG = MainActivity.class.getName();

	/**
	 * These tags double as back stack entry names, which lets selectPlus and selectSocial find the
	 * fragment on top of the stack by the top entry's name.
	 */
	private static final String RUN_FRAGMENT_TAG = "run";
	private static final String PLUS_FRAGMENT_TAG = "plus";

	private static final String SOCIAL_FRAGMENT_TAG = "social";

	/**
	 * Tag of the switch-to-current-run dialog; _handleCurrentItemChange looks it up to tell
	 * whether such a dialog is already showing.
	 */
	private static final String SELECT_CURRENT_ITEM_DIALOG_TAG = "selectCurrentItemDialog";

	private TextView _pageTitle;
	/**
	 * Timeline and social fragments from earlier calls; selectPlus and selectSocial add them again
	 * when the back stack's top holds another screen.
	 */
	private TimelineFragment _plusFragment;
	private RunFragment _runFragment;
	private SocialFragment _socialFragment;
	private SlidingMenu _menu;
	private final BroadcastService _broadcastService = ServiceContainer.getInstance().getBroadcastService();
	/**
	 * Maps SHOW_LOGIN to the login dialog through selectMenuItem, which also closes the menu, and
	 * SHOW_PROFILE to a profile dialog; any other action is ignored.
	 */
	private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_LOGIN)) {
				selectMenuItem(MenuItem.MenuAction.LOGIN, null);
			}
			else if (ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.SHOW_PROFILE)) {
				Bundle arguments = new Bundle();
				// Forwards the fields to highlight from the intent; when the extra is absent the
				// array is null and null is stored.
				arguments.putStringArray(ProfileDialogFragment.HIGHLIGHTED_FIELDS_KEY, intent.getStringArrayExtra(BroadcastService.HIGHLIGHTED_FIELDS_KEY));
				ProfileDialogFragment profileDialog = new ProfileDialogFragment();
				profileDialog.setArguments(arguments);
				profileDialog.show(getSupportFragmentManager(), "profileDialog");
			}
			
		}
	};
	private StateModel _stateModel = ServiceContainer.getInstance().getStateModel();
	/**
	 * Only current-item changes are handled; the simple listener base supplies the other
	 * callbacks.
	 */
	private StateModel.OnChangeListener _onStateChangeListener = new StateModel.SimpleOnChangeListener() {
		@Override
		public void onCurrentItemChange(Item currentItem, Item oldItem) {
			_handleCurrentItemChange(currentItem, oldItem);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_phone);

		_pageTitle = (TextView) findViewById(R.id.title);

		// configure the SlidingMenu
		_menu = new SlidingMenu(this);
		// Margin mode lets the menu be dragged open only from the screen edge, so swipes inside
		// pages still reach the content.
		_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		_menu.setFadeEnabled(false);
		_menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// A scale of 0 keeps the menu still while the content slides off it.
		_menu.setBehindScrollScale(0);
		_menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		_menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		// SLIDING_CONTENT slides the content view rather than the whole window.
		_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		_menu.setMenu(R.layout.menu_frame);
		
		// Opening and closing the menu, by drag or by _toggleMenu, are reported to the tracker.
		_menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				ServiceContainer.getInstance().getTrackerService().trackMenuOpenView();
			}
		});
		
		_menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				ServiceContainer.getInstance().getTrackerService().trackMenuCloseView();
			}
		});

        findViewById(R.id.menuHandle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleMenu();
			}
		});

		// The logo goes home through selectMenuItem, which closes the menu; selectPage returns
		// early when home is already on top.
		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuItem.MenuAction.HOME, null);
			}
		});

		// An item already current at start is selected right away, with the same flag as the
		// silent switch in _handleCurrentItemChange.
		if (_stateModel.getCurrentItem() != null) {
			_stateModel.selectItem(_stateModel.getCurrentItem(), true);
		}
		
		// Home is added without a back stack entry, so Back from the first page leaves the
		// activity. The name is derived from the enum, e.g. HOME gives "home". A recreated
		// activity keeps the pages restored with its stack.
		if (savedInstanceState == null) {
			selectPage(MenuItem.MenuAction.HOME.toString().toLowerCase(), false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and removed in onPause, so no dialog or fragment
		// transaction is started from a broadcast or model change while the activity is paused.
		_broadcastService.registerReceiver(_broadcastReceiver, new BroadcastService.Action[] { BroadcastService.Action.SHOW_LOGIN, BroadcastService.Action.SHOW_PROFILE });
		_stateModel.addOnChangeListener(_onStateChangeListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_stateModel.removeOnChangeListener(_onStateChangeListener);
		_broadcastService.unregisterReceiver(_broadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first; only with the menu closed does it pop the back stack or
		// finish.
		if (_menu.isMenuShowing()) {
			_menu.showContent();

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Closes the menu, then runs the action. params is only read for the LINK_ actions and must
	 * then be a JSONObject, as it is cast directly.
	 */
	public void selectMenuItem(MenuItem.MenuAction action, Object params) {
		if (_menu.isMenuShowing()) {
			_menu.showContent();
		}

		switch (action) {
		case HOME:
			selectPage("home");
			break;
		case PLUS:
			selectPlus();
			ServiceContainer.getInstance().getTrackerService().trackPlusView();
			break;
		// Makes the model's current item the selected one and opens the run view, which always
		// adds a back stack entry.
		case PLUS_CURRENT:
			_stateModel.selectItem(_stateModel.getCurrentItem(), false);
			showRun();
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
		// All three login actions open the same dialog.
		case LOGIN_LOGOUT:
		case LOGOUT:
			LoginDialogFragment loginDialog = new LoginDialogFragment();
			loginDialog.show(getSupportFragmentManager(), "loginDialog");
			break;
		case PROFILE:
			ProfileDialogFragment profileDialog = new ProfileDialogFragment();
			profileDialog.show(getSupportFragmentManager(), "profileDialog");
			break;
		case ABOUT:
			AboutDialogFragment aboutDialog = new AboutDialogFragment();
			aboutDialog.show(getSupportFragmentManager(), "aboutDialog");
			break;
		case LINK_PLUS:
			if (params != null) {
				// A missing itemId becomes 0; when the model has no item for the id, nothing is
				// shown.
				int itemId = SBSAPIUtils.getInt((JSONObject) params, "itemId", 0);

				Item item = _stateModel.getItem(itemId);
				if (item != null) {
					_stateModel.selectItem(item, false);
					selectPlus();
				}
			}
			break;
		case LINK_KIJK:
			if (params != null) {
				String kijkId = SBSAPIUtils.getString((JSONObject) params, "kijkId", null);

				if (kijkId != null) {
					// The id goes into the page name as a query, e.g. kijkId 42 gives the page
					// "kijkdetail?videoId=42", which is also its tag and back stack name.
					selectPage("kijkdetail?videoId=" + kijkId);
				}
			}
			break;
		case LINK_EXTERNAL:
			if (params != null) {
				String url = SBSAPIUtils.getString((JSONObject) params, "url", null);

				// Null or empty URLs are dropped; otherwise the app-leaving dialog, not this
				// activity, handles the URL.
				if (url != null && !url.isEmpty()) {
					LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
					dialog.setUrl(url);
					dialog.show(getSupportFragmentManager(), "leaveAppDialog");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Menu navigation adds to the back stack so Back returns to the previous screen.
	 */
	public void selectPage(String pageName) {
		selectPage(pageName, true);
	}

	public void selectPage(String pageName, boolean addToBackStack) {
		// The tracker's return value replaces the name, and that result is used for the tag, the
		// back stack entry and the page lookup below.
		pageName = ServiceContainer.getInstance().getTrackerService().trackPageView(pageName);
		
		// The screen on top is found by the last back stack entry's name; with an empty stack (the
		// first page, added without an entry) the lookup uses the requested name. If it is a
		// PageFragment for the same name, e.g. home tapped while home is shown, nothing is added.
		Fragment currentPage = null;
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
			currentPage = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
		} else {
			currentPage = getSupportFragmentManager().findFragmentByTag(pageName);
		}
		if (currentPage != null && currentPage instanceof PageFragment) {
			String currentPageName = currentPage.getArguments().getString("pageName");
			if (pageName.equals(currentPageName)) {
				return;
			}
		}
		
		// Cleared so the previous screen's title doesn't stay above the new page.
		setPageTitle("");

		PageFragment pageFragment = PageFragment.newInstance(pageName);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The entry is named like the fragment's tag, which the top-of-stack lookups rely on.
		if (addToBackStack) {
			transaction.addToBackStack(pageName);
		}
		transaction.replace(R.id.container, pageFragment, pageName);

		transaction.commit();
	}

	public void selectPlus() {
		selectPlus(true);

	}

	/**
	 * If the timeline is already on top, it is only remembered and no transaction is made. With an
	 * empty stack the tagged timeline is reused; when the top is another screen, the instance held
	 * from an earlier call is added again, else a new one is made.
	 */
	public void selectPlus(boolean addToBackStack) {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
			if (fragment != null && fragment instanceof TimelineFragment) {
				_plusFragment = (TimelineFragment) fragment;
				return;
			}
		} else {
			_plusFragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(PLUS_FRAGMENT_TAG);
		}
		if (_plusFragment == null) {
			_plusFragment = new TimelineFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		if (addToBackStack) {
			transaction.addToBackStack(PLUS_FRAGMENT_TAG);
		}
		transaction.replace(R.id.container, _plusFragment, PLUS_FRAGMENT_TAG);

		transaction.commit();

		// The title is set straight away; the commit itself runs later on the main thread.
		setPageTitle(getString(R.string.menu_plus));
	}

	public void selectSocial() {
		selectSocial(true);
	}

	public void selectSocial(boolean addToBackStack) {
		// Tracking and title happen before the top check, so they also run when social is already
		// shown.
		ServiceContainer.getInstance().getTrackerService().trackSocialView();
		
		setPageTitle(getString(R.string.menu_social));
		
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
			if (fragment != null && fragment instanceof SocialFragment) {
				_socialFragment = (SocialFragment) fragment;
				return;
			}
		} else {
			_socialFragment = (SocialFragment) getSupportFragmentManager().findFragmentByTag(SOCIAL_FRAGMENT_TAG);
		}
		if (_socialFragment == null) {
			_socialFragment = new SocialFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		if (addToBackStack) {
			transaction.addToBackStack(SOCIAL_FRAGMENT_TAG);
		}
		transaction.replace(R.id.container, _socialFragment, SOCIAL_FRAGMENT_TAG);

		transaction.commit();
	}

	public void setPageTitle(String title) {
		_pageTitle.setText(title);
	}

	private void _toggleMenu() {
		if (_menu.isMenuShowing()) {
			_menu.showContent();
		} else {
			_menu.showMenu(true);
		}
	}

	/**
	 * Reuses a tagged run fragment if one is found. The fragment is added with no tag and no back
	 * stack name, so each call pushes another entry.
	 */
	public void showRun() {
		_runFragment = (RunFragment) getSupportFragmentManager().findFragmentByTag(RUN_FRAGMENT_TAG);
		if (_runFragment == null) {
			_runFragment = new RunFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.replace(R.id.container, _runFragment);

		transaction.commit();

		setPageTitle(getString(R.string.menu_plus_current));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch anywhere in the window is reported to the idle timer before normal dispatch;
		// _handleCurrentItemChange reads its idle state.
		ServiceContainer.getInstance().getIdleTimer().registerTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Acts only when a new item exists and the timeline fills the container, and counts an open
	 * switch dialog as idle. Without a selection, when the new item is on the selected run, or
	 * when idle, it closes any dialog and selects the current item at once, and when idle it calls
	 * selectPlus. Otherwise the user is asked. Example: run A is selected, the user is touching
	 * the screen, and the current item moves to run B, so the dialog appears. If the item moves
	 * again before an answer, the open dialog counts as idle, so it is closed and the switch
	 * happens without asking.
	 */
	protected void _handleCurrentItemChange(Item item, Item oldItem) {
		if (item != null && getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimelineFragment) {
			ConfirmDialogFragment current = (ConfirmDialogFragment) getSupportFragmentManager().findFragmentByTag(SELECT_CURRENT_ITEM_DIALOG_TAG);
			boolean isIdle = (current != null || ServiceContainer.getInstance().getIdleTimer().isIdle());
			
			Run selectedRun = ServiceContainer.getInstance().getStateModel().getSelectedRun();
			// Runs are compared by reference, so only the very same Run object counts as the
			// selected run.
			if (ServiceContainer.getInstance().getStateModel().getSelectedItem() == null || item.getRun() == selectedRun || isIdle) {
				if (current != null) {
					current.dismiss();
				}
				_stateModel.selectItem(ServiceContainer.getInstance().getStateModel().getCurrentItem(), true);
				if (isIdle) {
					selectPlus();
				}
			} else if (current == null || oldItem == null || oldItem.getRun() != item.getRun()) {
				if (current != null) {
					current.dismiss();
				}
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				// The subtitle names the show of the new item's run, reached through run, episode
				// and show.
				dialog.setSubtitle(getString(R.string.confirm_switch_to_current_run_subtitle, item.getRun().getEpisode().getShow().getName()));
				dialog.setMessage(getString(R.string.confirm_switch_to_current_run_message));
				dialog.setPositiveButtonTitle(getString(R.string.confirm_switch_to_current_run_yes));
				dialog.setNegativeButtonTitle(getString(R.string.confirm_switch_to_current_run_no));
				dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener() {
					@Override
					public void onConfirm() {
						// Confirming selects the item that is current at click time, read again
						// here, and calls selectPlus.
						_stateModel.selectItem(ServiceContainer.getInstance().getStateModel().getCurrentItem(), false);
						selectPlus();
					}

					@Override
					public void onCancel() {
					}
				});

				dialog.show(getSupportFragmentManager(), SELECT_CURRENT_ITEM_DIALOG_TAG);
			}
		}
	}
}
