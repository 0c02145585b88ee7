/*
 * Drives the app through its polls with Robolectric and checks both what the screen shows and the
 * votes the test server records. Each test starts the app through AppDriver, opens a timeline item
 * with _openPoll and acts on the poll's widgets. It then waits with _waitShown or
 * AppDriver.waitText before asserting on AppDriver.server(). Realtime changes are sent by
 * publishing JSON on the poll's channel, such as detail.poll:401, after waiting until the app has
 * subscribed. The static helpers at the bottom find views by exact text or by id, and QuizTest
 * reuses them.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.phone.MainActivity;
import nl.raltalin.plus.main.shared.widget.poll.PollController;
import nl.raltalin.plus.main.shared.widget.poll.UnknownPollController;

@RunWith(AppTestRunner.class)
public class PollTest {

	@Test
	public void voteReachesServerAndResultsShow() {
		Activity activity = AppDriver.start();
		View poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		poll.findViewById(R.id.buttonB).performClick();
		_waitShown(poll, R.id.resultView);
		// Poll 401 sits behind item 122. The tap on buttonB is recorded as option 4012, under a
		// key starting with ANONYMOUS_USER_ because no one is logged in.
		assertEquals("[4012]", AppDriver.server().votes(401).values().toString());
		assertTrue(AppDriver.server().votes(401).keySet().iterator().next().startsWith("ANONYMOUS_USER_"));
		// With the single vote on B, the results read 0% and 100%. The screen texts go into the
		// failure message so that a failing run shows what was displayed.
		assertTrue(AppDriver.texts(poll).toString(), AppDriver.texts(poll).containsAll(Arrays.asList("Team Rood", "Team Blauw", "0%", "100%")));
	}

	@Test
	public void eachTypeShowsItsResults() {
		Activity activity = AppDriver.start();
		// hotornot: results show before the vote; the bar to the left votes for A
		View hot = _openPoll(activity, 122, "Welke jurk is mooier?");
		assertEquals(Arrays.asList("0%", "0%"), _texts(hot, R.id.resultA, R.id.resultB));
		SeekBar bar = (SeekBar) hot.findViewById(R.id.seekbar);
		bar.setProgress(10);
		// Setting the progress from code does not call onStopTrackingTouch. The test therefore
		// takes the listener from the Robolectric shadow and calls it the way the end of a drag
		// would, and that call is what sends the vote.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		AppDriver.waitText(hot, R.id.resultA, "100%");
		assertEquals("[4021]", AppDriver.server().votes(402).values().toString());

		// rating: the stars send a whole number and lock once voted
		View rating = _openPoll(activity, 123, "Hoeveel sterren geef je deze aflevering?");
		RatingBar stars = (RatingBar) rating.findViewById(R.id.rating);
		stars.setRating(4);
		// The listener is called directly with fromUser true, as a tap would report it. The wait
		// that follows ends only once the bar has been disabled after the vote.
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true);
		AppDriver.waitFor(() -> !stars.isEnabled());
		assertEquals("[4]", AppDriver.server().votes(404).values().toString());

		// slider: range 0-10 by 0.5; the answer and the average show
		View slider = _openPoll(activity, 124, "Hoe spannend vind je het (0-10)?");
		SeekBar seek = (SeekBar) slider.findViewById(R.id.seekbar);
		// With the 0.5 step, progress 13 means 13 × 0.5 = 6.5. That is the value the server
		// records and the value both result lines show.
		seek.setProgress(13);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		_waitShown(slider, R.id.result);
		assertEquals("[6.5]", AppDriver.server().votes(406).values().toString());
		assertEquals(Arrays.asList("Jouw antwoord: 6.5", "Gemiddelde: 6.5"), _texts(slider, R.id.your_answer, R.id.others_answer));
	}

	@Test
	public void pollNeedingLoginAsksForItThenVotes() {
		Activity activity = AppDriver.start();
		View multi = _openPoll(activity, 123, "Welk onderdeel vind je het leukst?");
		_button(multi, "De muziekronde").performClick();
		// Voting on this poll while logged out first brings up the confirmLoginDialog. Its
		// positive button leads on to loginDialog, and no vote reaches poll 403 before a login.
		DialogFragment confirm = AppDriver.dialog(activity, "confirmLoginDialog");
		assertTrue(AppDriver.texts(confirm.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.confirm_login_message)));
		confirm.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		AppDriver.dialog(activity, "loginDialog");
		assertTrue(AppDriver.server().votes(403).isEmpty());

		AppDriver.login("kijker@example.nl");
		// The same option, tapped again after logging in, is stored under user:1 as option 4032.
		_button(multi, "De muziekronde").performClick();
		_waitShown(multi, R.id.results);
		assertEquals("{user:1=4032}", AppDriver.server().votes(403).toString());
		assertTrue(AppDriver.texts(multi).toString(), AppDriver.texts(multi).containsAll(Arrays.asList("De muziekronde", "100%", "De finale", "0%")));

		View open = _openPoll(activity, 124, "Welke vraag wil jij in de quiz?");
		((EditText) open.findViewById(R.id.answer)).setText("Wie presenteert?");
		// The open question sends the typed text itself as the answer for poll 405, and the
		// thank-you line repeats that text.
		open.findViewById(R.id.submit).performClick();
		_waitShown(open, R.id.answerContainer);
		assertEquals("{user:1=Wie presenteert?}", AppDriver.server().votes(405).toString());
		assertEquals(Arrays.asList("Wie presenteert?"), _texts(open, R.id.thankyou_answer));
	}

	@Test
	public void answerIsKeptPerUser() {
		Activity activity = AppDriver.start();
		View poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		poll.findViewById(R.id.buttonA).performClick();
		_waitShown(poll, R.id.resultView);

		// Back later, logged out: the answer shows again
		activity = AppDriver.start();
		poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		_waitShown(poll, R.id.resultView);

		// Another user has not answered it
		AppDriver.login("kijker@example.nl");
		// Once the login takes effect, the answer buttons come back, because the stored answer is
		// kept per user.
		_waitShown(poll, R.id.buttonsView);
		poll.findViewById(R.id.buttonB).performClick();
		_waitShown(poll, R.id.resultView);
		// The logged-in user's vote is stored under its own key, user:1.
		assertEquals("4012", AppDriver.server().votes(401).get("user:1"));

		// Back later, logged in: this user's answer shows again
		((MainActivity) activity).selectMenuItem(MenuItem.MenuAction.HOME, null);
		poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		_waitShown(poll, R.id.resultView);
	}

	@Test
	public void realtimeOpensClosesAndUpdatesThePoll() {
		Activity activity = AppDriver.start();
		final View poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		// Publishing only makes sense once the app listens on the poll's channel, so the test
		// waits for that subscriber first.
		AppDriver.waitFor(() -> AppDriver.server().hasSubscriber("detail.poll:401"));
		AppDriver.server().publish("detail.poll:401", "{\"type\": \"close\", \"params\": {}}");
		// The closed overlay is found as the parent of the text view showing poll_closed. The
		// search starts one level above the poll layout.
		final View overlay = (View) _find((View) poll.getParent(), activity.getString(R.string.poll_closed)).getParent();
		// A close message must both show the overlay and hide the answer buttons.
		AppDriver.waitFor(() -> overlay.getVisibility() == View.VISIBLE && poll.findViewById(R.id.buttonsView).getVisibility() != View.VISIBLE);

		AppDriver.server().publish("detail.poll:401", "{\"type\": \"open\", \"params\": {}}");
		_waitShown(poll, R.id.buttonsView);
		assertEquals(View.GONE, overlay.getVisibility());

		poll.findViewById(R.id.buttonA).performClick();
		_waitShown(poll, R.id.resultView);
		// The update carries absolute vote counts. Option 4011 with 1 vote and option 4012 with 3
		// votes give 1/4 = 25% and 3/4 = 75%, replacing the single vote the tap has just made.
		AppDriver.server().publish("detail.poll:401", "{\"type\": \"update\", \"params\": [{\"id\": 4011, \"votes\": 1}, {\"id\": 4012, \"votes\": 3}]}");
		AppDriver.waitText(poll, R.id.resultAPercentage, "25%");
		assertEquals(Arrays.asList("25%", "75%"), _texts(poll, R.id.resultAPercentage, R.id.resultBPercentage));
	}

	@Test
	public void optionPollWithoutOptionsIsAnUnknownPoll() throws Exception {
		Activity activity = AppDriver.start();
		// PollController.create returns an UnknownPollController for a poll of type vote that has
		// no options list.
		assertTrue(PollController.create(activity, new JSONObject("{\"id\": 409, \"type\": \"vote\", \"name\": \"Zonder opties\"}")) instanceof UnknownPollController);
	}

	@Test
	public void aResultsOnlyHotOrNotTakesNoVote() throws Exception {
		AppDriver.server().reset();
		// The runs data is edited on the test server before the app is launched. Counting from
		// zero, the showResults key is dropped from the params of widget 2 in layer 0 of item 1 of
		// run 1.
		JSONObject runs = new JSONObject(AppDriver.server().data("runs"));
		runs.getJSONArray("runs").getJSONObject(1).getJSONArray("items").getJSONObject(1).getJSONArray("layers").getJSONObject(0).getJSONArray("widgets").getJSONObject(2)
			.getJSONObject("params").remove("showResults");
		AppDriver.server().setData("runs", runs);
		View hot = _openPoll(AppDriver.launch(), 122, "Welke jurk is mooier?");
		_waitShown(hot, R.id.resultA);
		// Without showResults, this hot-or-not poll still shows its results, but its seek bar is
		// disabled so no vote can be cast.
		assertFalse(hot.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void discardedPollsLeaveTheUserState() throws Exception {
		Activity activity = AppDriver.start();
		_openPoll(activity, 122, "Welk team wint vanavond?");
		// The listener count is taken after the first open. Leaving for item 112 and coming back
		// to 122 must end at the same count, so the discarded poll must not leave a listener
		// behind on the user state.
		int listeners = _userListeners();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		state.selectItem(state.getItem(112), false);
		AppDriver.settle(300);
		state.selectItem(state.getItem(122), false);
		// _pollView waits until the question text is on screen again before the state is settled
		// and the count is compared.
		_pollView(activity, "Welk team wint vanavond?");
		AppDriver.settle(300);
		assertEquals(listeners, _userListeners());
	}

	// --------------------------------------------------------------------------------

	private static int _userListeners() throws Exception {
		// Reads the private _changeListeners field of UserStateModel by reflection, and casts it
		// to a List to take its size.
		java.lang.reflect.Field field = UserStateModel.class.getDeclaredField("_changeListeners");
		field.setAccessible(true);
		return ((List<?>) field.get(ServiceContainer.getInstance().getUserStateModel())).size();
	}

	/**
	 * Opens the plus timeline from the menu, taps the item (or the main item before it, then swipes
	 * on to it) and returns the poll layout holding the question text.
	 */
	static View _openPoll(final Activity activity, int itemId, final String body) {
		((MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		// The lambda yields null until the list view exists and has rows. The non-null list it
		// finally yields becomes list.
		final ListView list = AppDriver.waitFor(() -> {
			ListView found = (ListView) activity.findViewById(R.id.list);
			return found != null && found.getCount() > 0 ? found : null;
		});
		// Picks the Item row with the highest guid that is not above itemId. For example, with
		// rows 112 and 120 and itemId 122, it taps 120. At least one such row must exist, or
		// position stays -1.
		int position = -1;
		int tapped = 0;
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Item && ((Item) row).getGuid() <= itemId && ((Item) row).getGuid() > tapped) {
				position = i;
				tapped = ((Item) row).getGuid();
			}
		}
		list.performItemClick(null, position, position);
		// When itemId has no row of its own, the tapped row must be the page just before it in the
		// pager, because exactly one step forward is taken.
		if (tapped != itemId) {
			final View root = activity.getWindow().getDecorView();
			final ViewPager pager = AppDriver.waitFor(() -> _pager(root));
			AppDriver.settle(200);
			// After the page is moved from code, the page indicator, cast to a page-change
			// listener, is told that scrolling has settled to idle. The wait that follows then
			// needs the state model's selected item to have the guid itemId.
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			((ViewPager.OnPageChangeListener) activity.findViewById(R.id.pageIndicator)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
			AppDriver.waitFor(() -> ServiceContainer.getInstance().getStateModel().getSelectedItem().getGuid() == itemId);
		}
		return _pollView(activity, body);
	}

	/**
	 * The poll layout holding the question text, once shown.
	 */
	static View _pollView(Activity activity, final String body) {
		final View root = activity.getWindow().getDecorView();
		// Returns the parent of the first text view whose text equals body exactly, waiting until
		// such a view appears.
		return AppDriver.waitFor(() -> {
			TextView title = _find(root, body);
			return title == null ? null : (View) title.getParent();
		});
	}

	private static ViewPager _pager(View view) {
		for (ViewPager pager : AppDriver.views(view, ViewPager.class)) {
			// Only the pager with the id pager counts. The method returns null while none is
			// found.
			if (pager.getId() == R.id.pager) {
				return pager;
			}
		}
		return null;
	}

	static TextView _find(View view, String text) {
		for (TextView found : AppDriver.views(view, TextView.class)) {
			// Matches the whole text exactly and returns the first match in the order
			// AppDriver.views yields the views, or null if none matches.
			if (text.equals(found.getText().toString())) {
				return found;
			}
		}
		return null;
	}

	static View _button(final View view, final String text) {
		return AppDriver.waitFor(() -> _find(view, text));
	}

	static void _waitShown(final View view, final int id) {
		// The id must be found inside view, and the condition holds only once that view is
		// VISIBLE, not merely present.
		AppDriver.waitFor(() -> view.findViewById(id).getVisibility() == View.VISIBLE);
	}

	static List<String> _texts(View view, int... ids) {
		List<String> texts = new java.util.ArrayList<String>();
		for (int id : ids) {
			// Each id must name a TextView inside view. The texts come back in the same order as
			// the ids.
			texts.add(((TextView) view.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
