/*
 * Tests that host screens directly in the running app's activity and drive them against the test
 * server. They cover the More tab's login, profile and guide flow, the tablet side menus (guide,
 * links, Facebook posts, news, sliding and dragging), and news articles with the forecast. They
 * also check edge cases: late link responses, unknown feed types, empty server data and failing
 * Facebook searches. _host swaps a fragment into a container and runs the transaction at once,
 * _shown waits for a fragment type in R.id.container, _drag sends a touch sequence, and _run
 * advances the main looper's clock so animations finish.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nl.raltalin.plus.main.phone.GuideFragment;
import nl.raltalin.plus.main.phone.LoginFragment;
import nl.raltalin.plus.main.phone.MainActivity;
import nl.raltalin.plus.main.phone.MoreFragment;
import nl.raltalin.plus.main.phone.NewsFragment;
import nl.raltalin.plus.main.phone.ProfileFragment;
import nl.raltalin.plus.main.shared.news.NewsController;
import nl.raltalin.plus.main.shared.social.FacebookController;
import nl.raltalin.plus.main.shared.station.LinkController;
import nl.raltalin.plus.main.tablet.LeftMenuFragment;
import nl.raltalin.plus.main.tablet.RightMenuFragment;

/**
 * The screens nothing in the app opens, hosted in the running app's activity as a host would.
 */
@RunWith(AppTestRunner.class)
public class ScreensTest {
	/**
	 * Width 1280dp, height 800dp, xlarge, landscape; set before AppDriver.start so tablet
	 * resources are picked.
	 */
	private static final String TABLET = "w1280dp-h800dp-xlarge-land";

	@Test
	public void moreTabOpensLoginProfileAndGuide() {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		MoreFragment more = new MoreFragment();
		_host(activity, R.id.container, more);
		// While logged out the More screen hides its profile entry.
		assertEquals(View.GONE, more.getView().findViewById(R.id.profile).getVisibility());

		more.getView().findViewById(R.id.login).performClick();
		// _shown waits until the container holds a LoginFragment whose view exists, since the tap
		// only schedules the switch.
		Fragment login = _shown(activity, LoginFragment.class);
		// The login button is the one inside the sbs block of the login screen; it opens the
		// loginDialog.
		login.getView().findViewById(R.id.sbs).findViewById(R.id.login).performClick();
		final DialogFragment sbs = AppDriver.dialog(activity, "loginDialog");
		((EditText) sbs.getDialog().findViewById(R.id.email)).setText("kijker@example.nl");
		((EditText) sbs.getDialog().findViewById(R.id.password)).setText("geheim123");
		sbs.getDialog().findViewById(R.id.login).performClick();
		// The wait ends once the user state model reports a logged-in user, after the dialog's
		// login request returns.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceContainer.getInstance().getUserStateModel().isLoggedIn();
			}
		});
		// The login screen must show the user's display name before back is pressed.
		AppDriver.waitForText(login.getView(), "Kijker");
		// Back returns to the More screen, which now shows the profile entry.
		activity.onBackPressed();

		more = _shown(activity, MoreFragment.class);
		more.getView().findViewById(R.id.profile).performClick();
		AppDriver.waitForText(_shown(activity, ProfileFragment.class).getView(), "Karin");
		activity.onBackPressed();

		_shown(activity, MoreFragment.class).getView().findViewById(R.id.guide).performClick();
		AppDriver.waitForText(_shown(activity, GuideFragment.class).getView(), "Hart van Nederland");
	}

	@Test
	public void tabletRightMenuGuideShowsEachStation() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		RightMenuFragment menu = new RightMenuFragment();
		// Hosting in android.R.id.content places the menu over the whole window; replace only
		// removes fragments added to that same container.
		_host(activity, android.R.id.content, menu);
		View guide = menu.getView().findViewById(R.id.guide);
		// The toggle opens the guide, which loads the current station's listings.
		guide.findViewById(R.id.toggle).performClick();
		AppDriver.waitForText(guide, "Hart van Nederland");

		// Switching to the second station's button must replace the listings, not add to them,
		// which the assertFalse checks.
		guide.findViewById(R.id.buttonNet5).performClick();
		AppDriver.waitForText(guide, "Grey's Anatomy");
		assertFalse(AppDriver.texts(guide).contains("Hart van Nederland"));

		guide.findViewById(R.id.completeGuide).performClick();
		// The complete guide link asks before leaving the app; the url travels in the dialog's
		// arguments.
		assertEquals("http://www.guide.example/tv-gids/complete-tv-gids", AppDriver.dialog(activity, "leaveAppToGuideDialog").getArguments().getString("url"));
	}

	@Test
	public void guideOfANet5BuildShowsNet5AgainAfterAResume() throws Exception {
		// The app's metaData bundle is changed in place, so the finally block must restore the
		// default station code, or later tests would start with the second station.
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		meta.putString("stationCode", "net5");
		try {
			AppDriver.server().reset();
			// The server's station data is given the same code, so the app and the server agree.
			AppDriver.server().setData("station", new JSONObject(AppDriver.server().data("station")).put("code", "net5"));
			AppDriver.launch();
			AppDriver.idle();
			// A separate MainActivity is built and taken through setup, so pause and resume can be
			// driven on it.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			GuideFragment guide = new GuideFragment();
			_host(main.get(), R.id.container, guide);
			AppDriver.waitForText(guide.getView(), "Grey's Anatomy");
			// After pause and resume the guide must still show the second station and not fall
			// back to the first.
			main.pause().resume();
			AppDriver.idle();
			assertTrue(AppDriver.texts(guide.getView()).contains("Grey's Anatomy"));
			assertFalse(AppDriver.texts(guide.getView()).contains("Hart van Nederland"));
		} finally {
			meta.putString("stationCode", "sbs6");
		}
	}

	@Test
	public void newsExpandsOneArticleAtATimeAndShowsTheForecast() {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		NewsFragment news = new NewsFragment();
		_host(activity, R.id.container, news);
		// The forecast label appearing means the news list has loaded.
		AppDriver.waitForText(news.getView(), "Weer");
		ListView list = (ListView) news.getView().findViewById(R.id.list);
		// The list's first row holds the articles under R.id.content, the second row the forecast.
		ViewGroup articles = (ViewGroup) list.getChildAt(0).findViewById(R.id.content);
		View first = articles.getChildAt(0).findViewById(R.id.details);
		View second = articles.getChildAt(1).findViewById(R.id.details);
		assertEquals(View.GONE, first.getVisibility());

		// Opening the first article, then the second, must shut the first; tapping the second
		// again shuts it, so at most one is open.
		articles.getChildAt(0).findViewById(R.id.toggle).performClick();
		// Advancing the looper 500 ms lets the expand and collapse animations end before
		// visibility is read.
		_run(500);
		assertEquals(View.VISIBLE, first.getVisibility());
		articles.getChildAt(1).findViewById(R.id.toggle).performClick();
		_run(500);
		assertEquals(View.GONE, first.getVisibility());
		assertTrue(AppDriver.texts(second).contains("Vanaf volgende week presenteert een bekend gezicht het programma."));
		articles.getChildAt(1).findViewById(R.id.toggle).performClick();
		_run(500);
		assertEquals(View.GONE, second.getVisibility());

		ViewGroup forecast = (ViewGroup) list.getChildAt(1).findViewById(R.id.content);
		// The forecast row holds 9 entries; the first shows temperature 12 and wind ZW 3.
		assertEquals(9, forecast.getChildCount());
		assertEquals("12", ((TextView) forecast.getChildAt(0).findViewById(R.id.temperature)).getText().toString());
		assertEquals("ZW 3", ((TextView) forecast.getChildAt(0).findViewById(R.id.wind)).getText().toString());
		assertEquals(R.drawable.weather_icon_03, shadowOf(((ImageView) forecast.getChildAt(2).findViewById(R.id.type)).getDrawable()).getCreatedFromResId());

		// The first row's more button asks before leaving the app for the news site, with the url
		// in the dialog's arguments.
		list.getChildAt(0).findViewById(R.id.more).performClick();
		assertEquals("http://www.tvstation.example/nieuws", AppDriver.dialog(activity, "leaveAppDialog").getArguments().getString("url"));
	}

	@Test
	public void tabletLeftMenuHostsStationLinksAndFacebookPosts() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// The menu is built for a controller class; each createInstance below hosts a different
		// one in the same container.
		LeftMenuFragment links = LeftMenuFragment.createInstance(LinkController.class, true);
		_host(activity, android.R.id.content, links);
		AppDriver.waitForText(links.getView(), "Kijk gemist");
		((ListView) links.getView().findViewById(R.id.list)).getChildAt(1).performClick();
		assertEquals("http://www.net5.example/", AppDriver.dialog(activity, "leaveAppDialog").getArguments().getString("url"));

		LeftMenuFragment facebook = LeftMenuFragment.createInstance(FacebookController.class, true);
		_host(activity, android.R.id.content, facebook);
		AppDriver.waitForText(facebook.getView(), "Anna de Vries");
		final TextView post = (TextView) facebook.getView().findViewById(R.id.post);
		// Logged out, the post button reads the login label; the first click logs in and turns it
		// into the share label, and the second click posts.
		assertEquals(activity.getString(R.string.facebook_login), post.getText().toString());
		post.performClick();
		AppDriver.waitForText(post, activity.getString(R.string.facebook_share));
		post.performClick();
		// The post counts once the server has recorded exactly one share.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.server().shares().size() == 1;
			}
		});

		LeftMenuFragment news = LeftMenuFragment.createInstance(NewsController.class, true);
		_host(activity, android.R.id.content, news);
		AppDriver.waitForText(news.getView(), "Quizavond trekt record aantal kijkers");
	}

	@Test
	public void linksArrivingAfterTheirViewIsGoneAreDropped() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// The server holds the links request until the links screen is replaced.
		synchronized (AppDriver.server()) {
			// Both fragments are hosted while the lock is held, so the links response can only
			// arrive after the links view was replaced; the idle below lets it arrive, and the
			// test passes if nothing fails.
			_host(activity, android.R.id.content, LeftMenuFragment.createInstance(LinkController.class, true));
			_host(activity, android.R.id.content, new Fragment());
		}
		AppDriver.idle();
	}

	@Test
	public void tabletRightMenuSlidesAndOpensLoginOnRequest() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		RightMenuFragment menu = new RightMenuFragment();
		_host(activity, android.R.id.content, menu);
		// Shut, the right menu is shifted 340 px off to the right; open, its translation is 0.
		assertEquals(340f, menu.getView().getTranslationX(), 0);
		assertEquals(View.GONE, menu.getView().findViewById(R.id.profile).getVisibility());
		menu.getView().findViewById(R.id.button).performClick();
		_run(500);
		assertEquals(0f, menu.getView().getTranslationX(), 0);
		menu.getView().findViewById(R.id.button).performClick();
		_run(500);
		assertEquals(340f, menu.getView().getTranslationX(), 0);

		// The SHOW_LOGIN broadcast must slide the menu open and show the login details with the
		// Facebook option.
		ServiceContainer.getInstance().getBroadcastService().sendBroadcast(nl.raltalin.plus.service.BroadcastService.Action.SHOW_LOGIN, null);
		_run(500);
		assertEquals(0f, menu.getView().getTranslationX(), 0);
		View login = menu.getView().findViewById(R.id.login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.details).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.details).findViewById(R.id.facebook).getVisibility());
	}

	@Test
	public void feedsSkipUnknownTypesAndUnknownWeatherCodesShowTheFirstIcon() {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// Of the two feed items only one row remains, the one named Weer, and its forecast type of
		// 2 must get the first weather icon.
		AppDriver.server().setData("feeds", "{\"items\": [{\"type\": \"video\", \"name\": \"Video\", \"data\": {}},"
			+ " {\"type\": \"piet\", \"name\": \"Weer\", \"data\": {\"forecast\": [{\"day\": \"now\", \"type\": 2, \"high\": 5, \"wind\": \"W 1\"}]}}]}");
		NewsFragment news = new NewsFragment();
		_host(activity, R.id.container, news);
		AppDriver.waitForText(news.getView(), "Weer");
		ListView list = (ListView) news.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(R.drawable.weather_icon_01, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void facebookPostsFollowTheSelectedItemElseItsRunAndNoLinksEndTheSpinner() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// a post shows its message with its age after it
		final LeftMenuFragment facebook = LeftMenuFragment.createInstance(FacebookController.class, true);
		_host(activity, android.R.id.content, facebook);
		// The wait polls until the posts have loaded, since they arrive after the header.
		AppDriver.waitFor(() -> AppDriver.texts(facebook.getView()).toString().contains("Vanavond weer Quizavond op SBS6!"));
		assertTrue(AppDriver.texts(facebook.getView()).contains("Praat mee over Quizavond aflevering 2"));
		assertFalse(AppDriver.texts(facebook.getView()).toString().contains("Straks Voetbalpraat kijken"));

		// With item 122 selected, a new Facebook menu shows that item's posts and not the run's.
		ServiceContainer.getInstance().getStateModel().selectItem(ServiceContainer.getInstance().getStateModel().getItem(122), false);
		final LeftMenuFragment itemFacebook = LeftMenuFragment.createInstance(FacebookController.class, true);
		_host(activity, android.R.id.content, itemFacebook);
		AppDriver.waitForText(itemFacebook.getView(), "Praat mee over Stemmen");
		AppDriver.waitFor(() -> AppDriver.texts(itemFacebook.getView()).toString().contains("Team Rood wint de quizavond!"));
		assertFalse(AppDriver.texts(itemFacebook.getView()).toString().contains("Vanavond weer Quizavond op SBS6!"));

		// With an empty links list the menu must still hide its progress spinner, which the wait
		// checks.
		AppDriver.server().setData("links", "{\"items\": []}");
		final LeftMenuFragment links = LeftMenuFragment.createInstance(LinkController.class, true);
		_host(activity, android.R.id.content, links);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return links.getView().findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void menusFollowADragAndSnapOpenOrShutOnRelease() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		RightMenuFragment right = new RightMenuFragment();
		_host(activity, android.R.id.content, right);
		// Each drag starts at x 500, so -200 pulls the menu left to open (0), +100 is too short to
		// shut it and it snaps back open, and +200 shuts it again (340).
		_drag(right.getView().findViewById(R.id.button), -200);
		assertEquals(0f, right.getView().getTranslationX(), 0);
		_drag(right.getView().findViewById(R.id.button), 100);
		assertEquals(0f, right.getView().getTranslationX(), 0);
		_drag(right.getView().findViewById(R.id.button), 200);
		assertEquals(340f, right.getView().getTranslationX(), 0);
		// dragged to its very ends, it still swaps its icon
		ImageView button = (ImageView) right.getView().findViewById(R.id.button);
		// Drags of 400 go past both ends; the menu is clamped at 0 or 340, and the icon still
		// swaps between close and menu.
		_drag(button, -400);
		assertEquals(0f, right.getView().getTranslationX(), 0);
		assertEquals(R.drawable.menu_close_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
		_drag(button, 400);
		assertEquals(340f, right.getView().getTranslationX(), 0);
		assertEquals(R.drawable.right_menu_icon, shadowOf(button.getDrawable()).getCreatedFromResId());

		LeftMenuFragment left = LeftMenuFragment.createInstance(LinkController.class, true);
		_host(activity, android.R.id.content, left);
		// The left menu is measured against its parent's width; for a 1200 px parent, a 400 px
		// drag leaves it open at 0 and an 800 px drag shuts it at -1200.
		int width = ((View) left.getView().getParent()).getWidth();
		_drag(left.getView().findViewById(R.id.button), -width / 3);
		assertEquals(0f, left.getView().getTranslationX(), 0);
		_drag(left.getView().findViewById(R.id.button), -width * 2 / 3);
		assertEquals(-width, left.getView().getTranslationX(), 0);
	}

	@Test
	public void guideWithoutAStationsListReportsNoGuides() {
		AppDriver.start();
		AppDriver.server().setData("guides", "{\"sbs6\": [], \"net5\": []}");
		final boolean[] done = {false};
		// The callback sets done only when guides come back null; any other result leaves the wait
		// running.
		ServiceContainer.getInstance().getGuideModel().fetchGuides(guides -> done[0] = guides == null);
		AppDriver.waitFor(() -> done[0]);
	}

	@Test
	public void linksAndFeedsWithoutTheirItemsReportNone() {
		AppDriver.start();
		AppDriver.server().setData("links", "{}");
		AppDriver.server().setData("feeds", "{}");
		final int[] done = {0};
		// Each null result adds 1 and any other adds 10, so done reaching exactly 2 proves both
		// callbacks ran once with null; one non-null answer would make 11.
		ServiceContainer.getInstance().getLinkModel().fetchLinks(links -> done[0] += links == null ? 1 : 10);
		ServiceContainer.getInstance().getFeedModel().fetchFeeds(feeds -> done[0] += feeds == null ? 1 : 10);
		AppDriver.waitFor(() -> done[0] == 2);
	}

	@Test
	public void facebookSearchThatFailsReportsNoPosts() {
		RuntimeEnvironment.setQualifiers(TABLET);
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// The property redirects the search to a path under the test server that fails; the
		// finally clears it so later tests use the normal address.
		System.setProperty("standin.url", AppDriver.server().url() + "missing/");
		try {
			final boolean[] done = {false};
			// done turns true only when the failing search reports null.
			ServiceContainer.getInstance().getFacebookModel().fetchFacebookPosts(new String[] {"SBS"}, search -> done[0] = search == null);
			AppDriver.waitFor(() -> done[0]);
			// The Facebook menu is then hosted against the same failing search; settling must pass
			// without error.
			_host(activity, android.R.id.content, LeftMenuFragment.createInstance(FacebookController.class, true));
			AppDriver.settle(500);
		} finally {
			System.clearProperty("standin.url");
		}
	}

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------
	private static void _host(FragmentActivity activity, int container, Fragment fragment) {
		// Running the pending transactions at once makes the fragment's view exist when _host
		// returns; the settle then lets its first loads start.
		activity.getSupportFragmentManager().beginTransaction().replace(container, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		AppDriver.settle(50);
	}

	private static void _drag(View view, int distance) {
		long time = android.os.SystemClock.uptimeMillis();
		// All four events share one down time; the finger moves from x 500 in two equal steps 10
		// ms apart, then lifts where it ended.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 500 + distance / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 500 + distance, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 500 + distance, 10, 0));
		// The looper runs 500 ms so the snap animation after release completes.
		_run(500);
	}

	private static void _run(long millis) {
		// Advances the paused main looper's clock, running every message due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T _shown(final FragmentActivity activity, final Class<T> type) {
		return (T) AppDriver.waitFor(new Callable<Fragment>() {
			public Fragment call() {
				Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
				return type.isInstance(fragment) && fragment.getView() != null ? fragment : null;
			}
		});
	}
}
