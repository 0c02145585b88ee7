/*
 * Robolectric tests of the phone and tablet social screens against the test server's tweets. They
 * check hashtag and celebrity lists, the stream login switchers, paging with the more footer and
 * pull-to-refresh, and that a newer query or a resume during a fetch leaves only the newest
 * result. They also check composing a tweet. _filled waits for a list that holds tweets, _tweets
 * reads the Tweet items from its adapter, _more and _pull page and refresh, and _tweet checks and
 * sends the compose dialog. Several tests lock the server to hold its responses while they act,
 * then idle to release them.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.TwitterSearch;

@RunWith(AppTestRunner.class)
public class SocialTest {

	/**
	 * Tablet qualifiers, set before AppDriver.start so tablet layouts are used.
	 */
	private static final String TABLET = "w1280dp-h800dp-xlarge-land";

	@Test
	public void phoneSocialShowsTheHashtagTweetsAndPostsATweet() {
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		View list = _filled(main, R.id.tweetListView);
		// The header controls live outside the list, so they are found from its root view.
		View root = list.getRootView();
		assertEquals("#quizavond #sbs6", ((TextView) root.findViewById(R.id.hashtag)).getText().toString());
		assertEquals("Bedankt voor het meespelen! #quizavond", _tweets(list).get(0).getText());

		root.findViewById(R.id.stream).performClick();
		// Logged out, the stream mode shows the switcher's login child (1); logging in swaps it to
		// the list child (0).
		assertEquals(1, ((ViewSwitcher) root.findViewById(R.id.loginSwitcher)).getDisplayedChild());
		root.findViewById(R.id.loginSwitcher).findViewById(R.id.login).performClick();
		AppDriver.waitFor(() -> ((ViewSwitcher) root.findViewById(R.id.loginSwitcher)).getDisplayedChild() == 0);

		root.findViewById(R.id.twitterCompose).performClick();
		// The counter reads 119 for this 21-character text; _tweet then checks it drops by 15 for
		// the added words.
		_tweet(main, "#quizavond #sbs6 #sbs", "119");
	}

	@Test
	public void tabletSocialShowsItsListsAndPostsATweet() {
		RuntimeEnvironment.setQualifiers(TABLET);
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		View hashtags = _filled(main, R.id.hashtagListView);
		View root = hashtags.getRootView();
		// The subtitle is the format string filled with the station name.
		assertEquals(main.getString(R.string.social_subtitle, "SBS6"), ((TextView) root.findViewById(R.id.tagLineLabel)).getText().toString());
		assertEquals("#quizavond #sbs6", ((Spinner) root.findViewById(R.id.hashtagSpinner)).getSelectedItem());
		assertEquals("Bedankt voor het meespelen! #quizavond", _tweets(hashtags).get(0).getText());
		for (TwitterSearch.Tweet tweet : _tweets(_filled(main, R.id.extraListView))) {
			assertTrue(tweet.getUsername().equals("SBS6") || tweet.getUsername().equals("quizmaster"));
		}

		// The stream switcher shows its login child (0) until login; after login the stream list
		// fills and child 1 shows.
		assertEquals(0, ((ViewSwitcher) root.findViewById(R.id.streamSwitcher)).getDisplayedChild());
		root.findViewById(R.id.streamSwitcher).findViewById(R.id.login).performClick();
		assertEquals("Zo meteen de laatste vraag #quizavond", _tweets(_filled(main, R.id.streamListView)).get(0).getText());
		assertEquals(1, ((ViewSwitcher) root.findViewById(R.id.streamSwitcher)).getDisplayedChild());

		root.findViewById(R.id.twitterCompose).performClick();
		_tweet(main, "#quizavond #sbs6 #sbs", "119");
	}

	@Test
	public void phoneModesPageAndRefresh() {
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		final PullToRefreshListView list = _filled(main, R.id.tweetListView);
		View root = list.getRootView();

		// Celebrity mode asks for from:@SBS6 OR from:@quizmaster.
		root.findViewById(R.id.celebrity).performClick();
		// Every tweet in celebrity mode must come from one of the two station accounts.
		for (TwitterSearch.Tweet tweet : _tweets(_filled(main, R.id.tweetListView))) {
			assertTrue(tweet.getUsername().equals("SBS6") || tweet.getUsername().equals("quizmaster"));
		}

		// Hashtag pressed twice opens the list of the station's social items.
		root.findViewById(R.id.hashtag).performClick();
		_filled(main, R.id.tweetListView);
		root.findViewById(R.id.hashtag).performClick();
		ListView items = (ListView) root.findViewById(R.id.hashtags);
		assertEquals(View.VISIBLE, items.getVisibility());
		assertEquals(2, items.getAdapter().getCount());
		// Picking the second item hides the list, shows its hashtag, and loads its three tweets.
		items.performItemClick(null, 1, 1);
		assertEquals(View.GONE, items.getVisibility());
		assertEquals("#voetbalpraat", ((TextView) root.findViewById(R.id.hashtag)).getText().toString());
		List<TwitterSearch.Tweet> voetbal = _tweets(_filled(main, R.id.tweetListView));
		assertEquals(3, voetbal.size());
		for (TwitterSearch.Tweet tweet : voetbal) {
			assertTrue(tweet.getText().contains("#voetbalpraat"));
		}

		// "More" adds the next page; pulling starts again from the first.
		root.findViewById(R.id.hashtag).performClick();
		items.performItemClick(null, 0, 0);
		// One page holds 10 tweets, so after more the list holds 20 with no repeated ids, and a
		// pull starts over at 10.
		assertEquals(10, _tweets(_filled(main, R.id.tweetListView)).size());
		_more(list);
		AppDriver.waitFor(() -> _tweets(list).size() == 20);
		_assertNoRepeats(_tweets(list));
		_pull(list);
		AppDriver.waitFor(() -> _tweets(list).size() == 10);

		// A logged-out stream asks for login and blocks no later load.
		root.findViewById(R.id.stream).performClick();
		root.findViewById(R.id.hashtag).performClick();
		// After the logged-out stream, going back to hashtags must still load a page.
		assertEquals(10, _tweets(_filled(main, R.id.tweetListView)).size());

		// Logged in, the stream shows the home timeline; "more" goes on below its last tweet.
		root.findViewById(R.id.stream).performClick();
		root.findViewById(R.id.loginSwitcher).findViewById(R.id.login).performClick();
		_pull(list);
		List<TwitterSearch.Tweet> stream = _tweets(_filled(main, R.id.tweetListView));
		assertEquals("Zo meteen de laatste vraag #quizavond", stream.get(0).getText());
		_more(list);
		AppDriver.settle(1000);
		// The home timeline has no further page here, so more adds nothing once it settles.
		assertEquals(stream.size(), _tweets(list).size());
	}

	@Test
	public void tabletSpinnerFollowsTheSocialItemAndListsPage() {
		RuntimeEnvironment.setQualifiers(TABLET);
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		final PullToRefreshListView hashtags = _filled(main, R.id.hashtagListView);
		final PullToRefreshListView extra = _filled(main, R.id.extraListView);
		View root = hashtags.getRootView();
		Spinner spinner = (Spinner) root.findViewById(R.id.hashtagSpinner);

		// An item picked while the fetches of the one before run shows its own tweets.
		AppDriver.idle();
		// While the lock holds the server's responses, item 1 and then item 0 are picked; only
		// item 0's tweets may show once they are released.
		synchronized (AppDriver.server()) {
			spinner.setSelection(1);
			AppDriver.settle(100);
			spinner.setSelection(0);
			AppDriver.settle(100);
		}
		AppDriver.idle();
		assertEquals("Bedankt voor het meespelen! #quizavond", _tweets(hashtags).get(0).getText());
		// The extra list follows the same item, so its first tweet comes from the station's quiz
		// account.
		assertEquals("quizmaster", _tweets(extra).get(0).getUsername());

		_more(hashtags);
		AppDriver.waitFor(() -> _tweets(hashtags).size() == 20);
		_assertNoRepeats(_tweets(hashtags));
		_pull(hashtags);
		AppDriver.waitFor(() -> _tweets(hashtags).size() == 10);

		AppDriver.idle();
		spinner.setSelection(1);
		// Picking item 1 loads its three hashtag tweets.
		AppDriver.waitFor(() -> _tweets(hashtags).size() == 3 && _tweets(hashtags).get(0).getText().contains("#voetbalpraat"));
		// That item names no accounts, so the station's own (@SBS6) fills the extra list.
		AppDriver.waitFor(() -> _tweets(extra).size() == 4 && _tweets(extra).get(3).getUsername().equals("SBS6"));

		root.findViewById(R.id.streamSwitcher).findViewById(R.id.login).performClick();
		final PullToRefreshListView stream = _filled(main, R.id.streamListView);
		int shown = _tweets(stream).size();
		_more(stream);
		AppDriver.settle(1000);
		// As on the phone, more on the stream adds no tweets.
		assertEquals(shown, _tweets(stream).size());
	}

	@Test
	public void phoneNewQueryOrResumeWhileAFetchRunsShowsOnlyTheNewResult() {
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		final PullToRefreshListView list = _filled(main, R.id.tweetListView);
		View root = list.getRootView();
		ListView items = (ListView) root.findViewById(R.id.hashtags);
		AppDriver.idle();
		// The server holds the requests until the block ends.
		synchronized (AppDriver.server()) {
			// Two queries are made while the first fetch is held; after release only the last
			// query's tweets may show.
			root.findViewById(R.id.hashtag).performClick();
			items.performItemClick(null, 1, 1);
			root.findViewById(R.id.hashtag).performClick();
			items.performItemClick(null, 0, 0);
		}
		AppDriver.idle();
		assertEquals("Bedankt voor het meespelen! #quizavond", _tweets(list).get(0).getText());

		// Paused and resumed twice while the fetches run: one page, not two.
		synchronized (AppDriver.server()) {
			// Two pause and resume rounds each start a fetch while the first is held; the list
			// must end with one page of 10, not two.
			for (int i = 0; i < 2; i++) {
				ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
				ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
				AppDriver.settle(50);
			}
		}
		AppDriver.idle();
		assertEquals(10, _tweets(list).size());
	}

	@Test
	public void phoneFailedRefreshStopsTheSpinner() {
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		final PullToRefreshListView list = _filled(main, R.id.tweetListView);
		AppDriver.idle();
		// A tweet of an unknown account makes the search fail.
		AppDriver.server().setData("twitter", "{\"tweets\": [{\"id\": 1, \"user\": \"x\", \"text\": \"#quizavond\"}]}");
		_pull(list);
		AppDriver.idle();
		// The first ProgressBar inside the list is the refresh spinner, which must stop after the
		// failed search.
		assertEquals(View.GONE, AppDriver.views(list, ProgressBar.class).get(0).getVisibility());
	}

	@Test
	public void phoneStationWithoutSocialItemsBlocksNoLaterLoad() throws Exception {
		AppDriver.server().reset();
		// The station is given an empty social list before launch.
		AppDriver.server().setData("station", new JSONObject(AppDriver.server().data("station")).put("social", new JSONArray()));
		final Activity main = AppDriver.launch();
		AppDriver.idle();
		((nl.raltalin.plus.main.phone.MainActivity) main).selectMenuItem(MenuItem.MenuAction.SOCIAL, null);
		// The wait polls for the list view itself, since it holds no tweets to wait for.
		View root = AppDriver.<View>waitFor(() -> main.findViewById(R.id.tweetListView)).getRootView();
		AppDriver.idle();
		root.findViewById(R.id.stream).performClick();
		root.findViewById(R.id.loginSwitcher).findViewById(R.id.login).performClick();
		AppDriver.waitFor(() -> ((ViewSwitcher) root.findViewById(R.id.loginSwitcher)).getDisplayedChild() == 0);
		root.findViewById(R.id.hashtag).performClick();
		root.findViewById(R.id.stream).performClick();
		// Back in stream mode after the other actions, the logged-in home timeline must still
		// load.
		assertEquals("Zo meteen de laatste vraag #quizavond", _tweets(_filled(main, R.id.tweetListView)).get(0).getText());
	}

	/** Checks the tweet dialog's text and counter, adds to the text and sends it. */
	private static void _tweet(Activity main, String text, String left) {
		View dialog = AppDriver.dialogView(main, "twitterShareDialog");
		TextView tweetText = (TextView) dialog.findViewById(R.id.tweetText);
		assertEquals(text, tweetText.getText().toString());
		assertEquals(left, ((TextView) dialog.findViewById(R.id.tweetCharactersLeft)).getText().toString());
		tweetText.append(" Wat een avond!");
		// Appending " Wat een avond!" (15 characters) must lower the counter by 15, for example
		// from 119 to 104.
		assertEquals(String.valueOf(Integer.parseInt(left) - 15), ((TextView) dialog.findViewById(R.id.tweetCharactersLeft)).getText().toString());
		dialog.findViewById(R.id.dialog_positiveButton).performClick();
		// The tweet counts as sent once the server's first recorded tweet holds the full text.
		AppDriver.waitFor(() -> AppDriver.server().tweets().get(0).contains(text + " Wat een avond!"));
	}

	private static PullToRefreshListView _filled(final Activity main, final int id) {
		return AppDriver.waitFor(() -> {
			PullToRefreshListView list = (PullToRefreshListView) main.findViewById(id);
			// Answers null until the list exists and holds at least one tweet.
			return list != null && !_tweets(list).isEmpty() ? list : null;
		});
	}

	private static List<TwitterSearch.Tweet> _tweets(View list) {
		// The pull-to-refresh view wraps a ListView, whose adapter may still be null, which gives
		// an empty list.
		ListAdapter adapter = ((PullToRefreshListView) list).getRefreshableView().getAdapter();
		List<TwitterSearch.Tweet> tweets = new ArrayList<TwitterSearch.Tweet>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Only Tweet items are collected, so footer or other rows are skipped.
			if (adapter.getItem(i) instanceof TwitterSearch.Tweet) {
				tweets.add((TwitterSearch.Tweet) adapter.getItem(i));
			}
		}
		return tweets;
	}

	private static void _assertNoRepeats(List<TwitterSearch.Tweet> tweets) {
		HashSet<Long> ids = new HashSet<Long>();
		for (TwitterSearch.Tweet tweet : tweets) {
			// HashSet.add returns false for an id already seen, which fails the assertion.
			assertTrue(ids.add(tweet.getTweetId()));
		}
	}

	/** Taps the list's "more" footer, which shows once a page is in. */
	private static void _more(PullToRefreshListView list) {
		// The adapter's last position is the footer; getView with no view to reuse builds a fresh
		// one each call, and the wait ends once it is visible.
		AppDriver.waitFor(() -> list.getRefreshableView().getAdapter().getView(list.getRefreshableView().getAdapter().getCount() - 1, null, list).getVisibility() == View.VISIBLE);
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		// A fresh footer view is built and its more button clicked, which reaches the listener the
		// adapter sets on it.
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.more).performClick();
	}

	/** Scrolls to the top and pulls the list down. */
	private static void _pull(PullToRefreshListView list) {
		// Scrolling to the top first is needed, since the list only pulls down to refresh from the
		// top.
		list.getRefreshableView().setSelection(0);
		AppDriver.settle(100);
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// The finger goes down at y 10, moves to 60 and then 600, and lifts at 600, all at x 50
		// with one shared timestamp.
		int[] ys = {10, 60, 600, 600};
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 50, ys[i], 0));
		}
	}
}
