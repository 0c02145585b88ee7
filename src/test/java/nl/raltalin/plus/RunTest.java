/*
 * Robolectric tests that drive the running app through AppDriver and its local test server to
 * check run screens. They cover the phone and tablet pagers over a run's items, layer stacking by
 * zIndex, and a run whose details fail to load, which must end the load. They also cover tablet
 * sharing by email, Twitter and Facebook. Every test reads the selected item from the shared
 * ServiceContainer state model through _selected, which _waitForPager polls. Each test starts the
 * app, opens the PLUS menu on the phone or tablet MainActivity, then lets the main looper settle
 * before it taps or asserts.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.shared.LoginHelper;

@RunWith(AppTestRunner.class)
public class RunTest {

	@Test
	public void phoneRunShowsTheTappedItemWithItsBarWhoseHomeGoesToTheRunsHome() {
		// AppDriver.start hands back the app's activity; the cast to FragmentActivity gives access
		// to support fragments and views, and the next cast picks the phone MainActivity to open
		// the PLUS menu.
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		// Letting posted work run for 300 ms fills the run list before position 1 is clicked.
		AppDriver.settle(300);
		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
		// Returns only once the pager exists and the selected item is the tapped one, so the
		// checks below see that item's page and not an earlier selection.
		ViewPager pager = _waitForPager(activity, "Terugkijken");
		// The texts under the container are compared in order as a list's toString, so any change
		// in the order or count of visible labels on the page and its bar fails this line.
		assertEquals("[Quizavond aflevering 1, Terugkijken, Home, Terugkijken]", AppDriver.texts(activity.findViewById(R.id.container)).toString());
		// The phone hides the page indicator; the tablet test expects it VISIBLE.
		assertEquals(View.GONE, activity.findViewById(R.id.pageIndicator).getVisibility());

		// The Home button is looked up inside the pager, so it is the one on the shown page's bar.
		AppDriver.tap(pager.findViewById(R.id.home));
		AppDriver.settle(300);
		// Home selects the run's home item, guid 111, in the state model.
		assertEquals(111, _selected().getGuid());
		assertEquals("[Quizavond aflevering 1, Aflevering 1]", AppDriver.texts(activity.findViewById(R.id.container)).toString());

		// a swipe displays another item: every page's bar keeps its Home
		activity.onBackPressed();
		// Back returns to the run list so a fifth row (position 4) can be tapped.
		AppDriver.settle(300);
		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 4, 4);
		pager = _waitForPager(activity, "Meerkeuze");
		// A smooth scroll to page 0 must move the selection to that page's item, which the name
		// check confirms.
		_swipeTo(pager, 0);
		assertEquals("Stemmen", _selected().getName());
		// ViewPager keeps the current page plus one on each side by default; on page 0 there is no
		// left neighbour, so 2 children (pages 0 and 1) are attached.
		assertEquals(2, pager.getChildCount());
		// Each attached page is checked, so a bar that lost its Home on any neighbour page fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertTrue(AppDriver.texts(pager.getChildAt(i)).contains("Home"));
		}

		// an item of the run's next group of pages shows that group
		ServiceContainer.getInstance().getStateModel().selectItem(ServiceContainer.getInstance().getStateModel().getItem(128), false);
		// Item 128 is selected through the state model, not the UI; the pager must follow it to
		// the other group of pages.
		AppDriver.settle(300);
		assertTrue(AppDriver.texts(pager).contains("Nieuws"));
	}

	@Test
	public void layersStackByZIndexWhateverTheirGuids() throws Exception {
		// Reset restores the server's default data, so the edits below start from the same runs
		// every time.
		AppDriver.server().reset();
		// The second run (index 1) is the one whose items get new zIndex values.
		JSONObject runs = new JSONObject(AppDriver.server().data("runs"));
		JSONArray items = runs.getJSONArray("runs").getJSONObject(1).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject layer = items.getJSONObject(i).getJSONArray("layers").getJSONObject(0);
			// The first layer of each item gets zIndex 2 if its id is 1, 1 if its id is 3, else 0;
			// for example, id 2 gets 0. This puts the layers in a z order that differs from their
			// id order.
			layer.put("zIndex", layer.getInt("id") == 1 ? 2 : layer.getInt("id") == 3 ? 1 : 0);
		}
		// The edited runs are stored before launch so the load chain reads them.
		AppDriver.server().setData("runs", runs);
		FragmentActivity activity = (FragmentActivity) AppDriver.launch();
		// Idle lets the whole launch load finish before item 127 is looked up.
		AppDriver.idle();
		ServiceContainer.getInstance().getStateModel().selectItem(ServiceContainer.getInstance().getStateModel().getItem(127), false);
		((nl.raltalin.plus.main.phone.MainActivity) activity).showRun();
		AppDriver.settle(500);
		// the media panel (z 1) lies between the home grid (z 0) and the content panel (z 2)
		ViewGroup grid = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.grid);
		// With the layers stacked as z 0, 1, 2, the grid's child at index 1 is the z 1 layer, so
		// its visibility checks the stacking.
		assertEquals(View.VISIBLE, grid.getChildAt(1).getVisibility());
	}

	@Test
	public void runWhoseDetailsFailToLoadEndsTheLoad() {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(300);
		// The runs are emptied only after the menu loaded, so the tapped run's details request
		// finds no run and takes the failure path.
		AppDriver.server().setData("runs", "{\"runs\": []}");
		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
		AppDriver.idle();
		AppDriver.settle(300);
		// The failure path must clear both the model's loading flag and the progress view; either
		// one left set fails.
		assertFalse(ServiceContainer.getInstance().getStateModel().isLoading());
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void tabletPanelPagesThroughOpenItemsAndSharesOrAsksToLogIn() {
		// Qualifiers are set before the app starts so the tablet layouts and the tablet
		// MainActivity are chosen.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		FragmentActivity activity = _tabletPlus();
		ViewPager pager = _waitForPager(activity, "Meerkeuze");
		// the open items of run 12 with the panel layer
		assertEquals(6, pager.getAdapter().getCount());
		// Unlike on the phone, the tablet shows the page indicator.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pageIndicator).getVisibility());

		_swipeTo(pager, 0);
		assertEquals("Stemmen", _selected().getName());
		// the pages lie on screen, beside the buttons
		int[] at = new int[2];
		pager.getLocationOnScreen(at);
		// The pager's right edge must not pass the window width, so pages stay on screen beside
		// the buttons.
		assertTrue(at[0] + pager.getWidth() <= activity.getWindow().getDecorView().getWidth());

		AppDriver.tap(activity.findViewById(R.id.share));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sharePanel).getVisibility());
		AppDriver.tap(activity.findViewById(R.id.shareEmail));
		// The email share starts a chooser; its EXTRA_INTENT holds the real ACTION_SEND intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// logged out: Twitter asks first, and yes opens the login dialog
		AppDriver.tap(activity.findViewById(R.id.shareTwitter));
		AppDriver.settle(200);
		// The confirm dialog is found by its tag; pressing its positive button is the yes answer.
		DialogFragment confirm = (DialogFragment) AppDriver.plusDialogs(activity).findFragmentByTag("confirmLoginDialog");
		confirm.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		AppDriver.settle(300);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).dismiss();

		AppDriver.tap(activity.findViewById(R.id.home));
		AppDriver.settle(300);
		// Home on the tablet selects the run's home item, guid 121, and hides the pager's parent
		// panel.
		assertEquals(121, _selected().getGuid());
		assertEquals(View.GONE, ((View) pager.getParent()).getVisibility());
	}

	@Test
	public void loggedInShareTweetsWithTheRunsHashtagsAndPostsToFacebook() {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		FragmentActivity activity = _tabletPlus();
		_waitForPager(activity, "Meerkeuze");
		// Both services are logged in directly, and the wait polls until the user state model
		// reports both, before any share button is pressed.
		LoginHelper.login(UserStateModel.Service.TWITTER, activity);
		LoginHelper.login(UserStateModel.Service.FACEBOOK, activity);
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				UserStateModel users = ServiceContainer.getInstance().getUserStateModel();
				return users.isLoggedIn(UserStateModel.Service.TWITTER) && users.isLoggedIn(UserStateModel.Service.FACEBOOK);
			}
		});

		activity.findViewById(R.id.shareTwitter).performClick();
		AppDriver.settle(200);
		DialogFragment tweet = (DialogFragment) AppDriver.plusDialogs(activity).findFragmentByTag("twitterShareDialog");
		String text = ((EditText) tweet.getDialog().findViewById(R.id.tweetText)).getText().toString();
		// The tweet text is passed as the message, so a failure shows what the dialog held.
		assertTrue(text, text.contains("Quizavond aflevering 2") && text.contains("#quizavond #sbs6"));
		tweet.dismiss();

		activity.findViewById(R.id.shareFacebook).performClick();
		// The Facebook post goes to the test server; the wait ends once it has recorded exactly
		// one share.
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppDriver.server().shares().size() == 1;
			}
		});
		// The Java literal matches a backslash before the slash, as the path appears in the
		// recorded share body.
		assertTrue(AppDriver.server().shares().get(0), AppDriver.server().shares().get(0).contains("quizavond\\/123"));
	}

	/**
	 * Casts to the tablet MainActivity; both callers set the tablet qualifiers before calling it.
	 */
	private FragmentActivity _tabletPlus() {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		return activity;
	}

	private nl.raltalin.plus.data.model.entity.Item _selected() {
		// May return null before anything is selected; _waitForPager tests for that before reading
		// the name.
		return ServiceContainer.getInstance().getStateModel().getSelectedItem();
	}

	private ViewPager _waitForPager(final FragmentActivity activity, final String selected) {
		return AppDriver.waitFor(new Callable<ViewPager>() {
			@Override
			public ViewPager call() {
				ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
				// The callable answers null until the pager exists and the selected item carries
				// the expected name.
				return pager != null && _selected() != null && _selected().getName().equals(selected) ? pager : null;
			}
		});
	}

	/**
	 * Scrolls the pager the way a swipe ends: settling, then idle.
	 */
	private void _swipeTo(ViewPager pager, int page) {
		// Passing true starts an animated scroll instead of jumping, as a released swipe does.
		pager.setCurrentItem(page, true);
		// 50 steps of 20 ms give one second of looper time; computeScroll is called by hand each
		// step to move the scroller, since nothing draws the pager here.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
		// After the scroll ends, settling lets the page-change work, such as selecting the page's
		// item, run before callers assert.
		AppDriver.settle(300);
	}
}
