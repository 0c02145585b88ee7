/*
 * Runs quizzes end to end: questions answered one by one, the answer overview with its ticks,
 * submitting through the conditions and profile checks, and a live quiz driven by realtime
 * messages. Each quiz is opened through PollTest._openPoll, and _quizView then climbs to the
 * layout that holds both the progress text and the thank-you view. Live messages go through
 * _publish on the detail.quiz:502 channel, which first waits for the app's subscription. Votes and
 * submissions are read back from the test server through AppDriver.server().
 */
package nl.raltalin.plus;

import static nl.raltalin.plus.PollTest._button;
import static nl.raltalin.plus.PollTest._texts;
import static nl.raltalin.plus.PollTest._waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class QuizTest {

	@Test
	public void quizIsAnsweredAndSubmitted() {
		Activity activity = AppDriver.start();
		AppDriver.login("kijker@example.nl");
		View quiz = _openQuiz(activity, 125, "Wat is de hoofdstad van Nederland?");
		// The progress line reads "Vraag n van m". Each _answer call taps an option, presses next
		// and waits for the following number, so the two calls move the quiz from question 1 to
		// question 3.
		assertEquals(Arrays.asList("Vraag 1 van 3"), _texts(quiz, R.id.progress));
		_answer(quiz, "Amsterdam", "Vraag 2 van 3");
		_answer(quiz, "Ja", "Vraag 3 van 3");
		_button(quiz, "14").performClick();
		// On the last question, the next button takes the quiz_send text, and pressing it shows
		// the overview.
		AppDriver.waitText(quiz, R.id.next, activity.getString(R.string.quiz_send));
		quiz.findViewById(R.id.next).performClick();
		_waitShown(quiz, R.id.answeroverview);
		// AppDriver.idle is called before the server's votes for poll 513 are read. The last
		// answer, 14, is recorded there as option 5133.
		AppDriver.idle();
		assertEquals("{user:1=5133}", AppDriver.server().votes(513).toString());

		((CheckBox) quiz.findViewById(R.id.conditions_checkbox)).setChecked(true);
		quiz.findViewById(R.id.submit_quiz).performClick();
		_waitShown(quiz, R.id.thank_you);
		// Exactly one submission is expected for quiz 501, and its body must carry
		// acceptConditions set to true from the ticked checkbox.
		assertEquals(1, AppDriver.server().quizSubmissions(501).size());
		assertTrue(AppDriver.server().quizSubmissions(501).get(0).contains("\"acceptConditions\":true"));
		// The overview lists each question with its number and a colon in front, followed by the
		// chosen answer.
		assertEquals(Arrays.asList("1:Wat is de hoofdstad van Nederland?", "Amsterdam", "2:Is Utrecht een provincie?", "Ja", "3:Hoeveel provincies heeft Nederland?", "14"),
				AppDriver.texts(quiz.findViewById(R.id.answeroverview)));
		// The first two answers get green ticks and the third a red one. _ticks reads which
		// drawable resource each row's result icon was made from.
		assertEquals(Arrays.asList(R.drawable.quiz_tick_green, R.drawable.quiz_tick_green, R.drawable.quiz_tick_red), _ticks(quiz));

		// Back later: the quiz shows as sent
		((MainActivity) activity).selectMenuItem(MenuItem.MenuAction.HOME, null);
		// Reopening the quiz after going home shows the thank-you view, since it has already been
		// sent.
		quiz = _openQuiz(activity, 125, "Wat is de hoofdstad van Nederland?");
		_waitShown(quiz, R.id.thank_you);
	}

	@Test
	public void submitChecksConditionsExtraConditionAndProfileFields() {
		Activity activity = AppDriver.start();
		AppDriver.login("leeg@example.nl");
		View quiz = _openQuiz(activity, 126, "Hoeveel vragen telt de finale?");
		// A close message ends the quiz before any answer is given, which brings up the overview
		// where the submit checks can be tried.
		_publish("{\"type\": \"close\", \"params\": {}}");
		_waitShown(quiz, R.id.answeroverview);

		// The submit checks come in order: first the conditions box, then the extra conditions
		// box, then the profile fields. Each alert is dismissed before the next press.
		quiz.findViewById(R.id.submit_quiz).performClick();
		_dismiss(activity, "alertDialog", R.string.quiz_accept_condition_required);
		((CheckBox) quiz.findViewById(R.id.conditions_checkbox)).setChecked(true);
		quiz.findViewById(R.id.submit_quiz).performClick();
		_dismiss(activity, "alertDialog", R.string.quiz_accept_extra_condition_required);
		((CheckBox) quiz.findViewById(R.id.extra_conditions_checkbox)).setChecked(true);
		quiz.findViewById(R.id.submit_quiz).performClick();
		DialogFragment missing = AppDriver.dialog(activity, "confirmMissingFieldsDialog");
		// The missing profile fields, here first name and last name, each end with a newline
		// inside the quiz_missing_field_dialog_message text.
		assertTrue(AppDriver.texts(missing.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.quiz_missing_field_dialog_message, "Voornaam\nAchternaam\n")));
		missing.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		AppDriver.dialog(activity, "profileDialog");
		// Confirming opens the profile dialog instead of sending, so quiz 502 has no submission.
		assertTrue(AppDriver.server().quizSubmissions(502).isEmpty());
	}

	@Test
	public void liveQuizFollowsRealtimeMessages() {
		Activity activity = AppDriver.start();
		AppDriver.login("kijker@example.nl");
		View quiz = _openQuiz(activity, 126, "Hoeveel vragen telt de finale?");
		// Until a next message names a poll, the live quiz shows its waiting view.
		_waitShown(quiz, R.id.wait_for_next_question);
		_publish("{\"type\": \"next\", \"params\": {\"pollId\": 521}}");
		AppDriver.waitText(quiz, R.id.progress, "Vraag 1 van 2");
		assertEquals(View.GONE, quiz.findViewById(R.id.wait_for_next_question).getVisibility());
		// The current question's poll layout is the parent of its question text.
		View poll = (View) PollTest._find(quiz, "Welk team wint vanavond?").getParent();
		_button(poll, "Team Rood").performClick();
		AppDriver.waitText(poll, R.id.your_answer, "Jij koos Team Rood");

		// The 15sec message starts the countdown and carries counts of 1 and 1, so each option
		// reads 50%.
		_publish("{\"type\": \"15sec\", \"params\": {\"pollId\": 521, \"results\": [{\"id\": 5211, \"votes\": 1}, {\"id\": 5212, \"votes\": 1}]}}");
		_waitShown(quiz, R.id.countdown);
		assertTrue(_texts(quiz, R.id.countdown).get(0).startsWith("Nog "));
		assertTrue(AppDriver.texts(poll).contains("50%"));
		// The reveal names option 5211 as correct, and the user chose Team Rood, so the answer
		// line changes to the correct-answer wording.
		_publish("{\"type\": \"reveal\", \"params\": {\"pollId\": 521, \"correctAnswer\": [{\"optionId\": 5211, \"answer\": \"Team Rood\"}]}}");
		AppDriver.waitText(poll, R.id.your_answer, "Goed! Het was Team Rood");
		// Counts of 3 and 1 give 75% and 25%. The closing counts of 4 and 1 that follow give 80%
		// and 20%.
		_publish("{\"type\": \"resultupdate\", \"params\": {\"pollId\": 521, \"results\": [{\"id\": 5211, \"votes\": 3}, {\"id\": 5212, \"votes\": 1}]}}");
		AppDriver.waitFor(() -> AppDriver.texts(poll).containsAll(Arrays.asList("75%", "25%")));
		_publish("{\"type\": \"pollclose\", \"params\": {\"pollId\": 521, \"results\": [{\"id\": 5211, \"votes\": 4}, {\"id\": 5212, \"votes\": 1}]}}");
		AppDriver.waitFor(() -> AppDriver.texts(poll).containsAll(Arrays.asList("80%", "20%")));

		_publish("{\"type\": \"next\", \"params\": {\"pollId\": 522}}");
		AppDriver.waitText(quiz, R.id.progress, "Vraag 2 van 2");
		_button(quiz, "10").performClick();
		// A single vote for poll 522 confirms the tap on 10 before the quiz is closed.
		AppDriver.waitFor(() -> AppDriver.server().votes(522).size() == 1);
		_publish("{\"type\": \"close\", \"params\": {}}");
		_waitShown(quiz, R.id.answeroverview);
		// An open message after a close returns to the question flipper, and a second close brings
		// the overview back, so close and open can alternate.
		_publish("{\"type\": \"open\", \"params\": {}}");
		_waitShown(quiz, R.id.flipper);
		_publish("{\"type\": \"close\", \"params\": {}}");
		_waitShown(quiz, R.id.answeroverview);

		((CheckBox) quiz.findViewById(R.id.conditions_checkbox)).setChecked(true);
		((CheckBox) quiz.findViewById(R.id.extra_conditions_checkbox)).setChecked(true);
		quiz.findViewById(R.id.submit_quiz).performClick();
		_waitShown(quiz, R.id.thank_you);
		assertTrue(AppDriver.server().quizSubmissions(502).get(0).contains("\"acceptExtraCondition\":true"));
		assertEquals(Arrays.asList("1:Welk team wint vanavond?", "Team Rood", "2:Hoeveel vragen telt de finale?", "10"), AppDriver.texts(quiz.findViewById(R.id.answeroverview)));
		// Both live answers get green ticks.
		assertEquals(Arrays.asList(R.drawable.quiz_tick_green, R.drawable.quiz_tick_green), _ticks(quiz));

		// A quiz closed before all its questions are answered shows the overview with the gaps
		quiz = _openQuiz(activity, 125, "Wat is de hoofdstad van Nederland?");
		// Quiz 501 has its own channel, so its close is published directly rather than through
		// _publish, which only serves quiz 502.
		AppDriver.waitFor(() -> AppDriver.server().hasSubscriber("detail.quiz:501"));
		AppDriver.server().publish("detail.quiz:501", "{\"type\": \"close\", \"params\": {}}");
		_waitShown(quiz, R.id.answeroverview);
		// When the quiz is closed with nothing answered, the overview holds only the numbered
		// questions and no answer lines.
		assertEquals(Arrays.asList("1:Wat is de hoofdstad van Nederland?", "2:Is Utrecht een provincie?", "3:Hoeveel provincies heeft Nederland?"),
				AppDriver.texts(quiz.findViewById(R.id.answeroverview)));
	}

	@Test
	public void guidedSliderShowsTheUsersOwnWrongAnswer() throws Exception {
		AppDriver.server().reset();
		JSONObject runs = new JSONObject(AppDriver.server().data("runs"));
		// Before AppDriver.launch, the first question of the quiz in item 5 of run 1 is turned
		// into a slider that runs to 10 in steps of 0.5.
		runs.getJSONArray("runs").getJSONObject(1).getJSONArray("items").getJSONObject(5).getJSONArray("layers").getJSONObject(0).getJSONArray("widgets").getJSONObject(0)
			.getJSONObject("params").getJSONArray("questions").getJSONObject(0).put("type", "slider").put("rangeEnd", 10).put("rangeIncrement", 0.5);
		AppDriver.server().setData("runs", runs);
		Activity activity = AppDriver.launch();
		AppDriver.idle();
		AppDriver.login("kijker@example.nl");
		View quiz = _openQuiz(activity, 126, "Hoeveel vragen telt de finale?");
		_publish("{\"type\": \"next\", \"params\": {\"pollId\": 521}}");
		View poll = PollTest._pollView(activity, "Welk team wint vanavond?");
		SeekBar seek = (SeekBar) poll.findViewById(R.id.seekbar);
		// At 0.5 per step, progress 13 is 6.5, which becomes the user's answer.
		seek.setProgress(13);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		AppDriver.waitFor(() -> AppDriver.server().votes(521).size() == 1);
		// Slider results arrive as an object holding an average and a vote count, not as a list
		// per option.
		_publish("{\"type\": \"15sec\", \"params\": {\"pollId\": 521, \"results\": {\"average\": 3, \"votes\": 2}}}");
		_waitShown(quiz, R.id.countdown);
		// The correct answer, 2.0, differs from the user's 6.5, so the line starts with Helaas and
		// repeats the user's own value.
		_publish("{\"type\": \"reveal\", \"params\": {\"pollId\": 521, \"correctAnswer\": [{\"answer\": \"2.0\"}]}}");
		AppDriver.waitFor(() -> _texts(poll, R.id.your_answer).get(0).startsWith("Helaas"));
		assertEquals(Arrays.asList("Helaas, jij koos 6.5"), _texts(poll, R.id.your_answer));
	}

	@Test
	public void countdownEndingAfterTheQuizIsGoneChangesNothing() {
		Activity activity = AppDriver.start();
		View quiz = _openQuiz(activity, 126, "Hoeveel vragen telt de finale?");
		_publish("{\"type\": \"next\", \"params\": {\"pollId\": 521}}");
		_publish("{\"type\": \"15sec\", \"params\": {\"pollId\": 521}}");
		_waitShown(quiz, R.id.countdown);
		StateModel state = ServiceContainer.getInstance().getStateModel();
		state.selectItem(state.getItem(112), false);
		AppDriver.settle(300);
		// The quiz has been left for item 112 while its countdown runs. Idling the main looper for
		// 16 seconds runs any delayed countdown work after the quiz is gone. No assertion follows,
		// so the test passes if nothing throws.
		shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
	}

	private static void _publish(String message) {
		// Messages are sent only once the app has subscribed to the quiz 502 channel.
		AppDriver.waitFor(() -> AppDriver.server().hasSubscriber("detail.quiz:502"));
		AppDriver.server().publish("detail.quiz:502", message);
	}

	private static void _dismiss(Activity activity, String tag, int message) {
		DialogFragment dialog = AppDriver.dialog(activity, tag);
		assertTrue(AppDriver.texts(dialog.getDialog().getWindow().getDecorView()).contains(activity.getString(message)));
		dialog.dismiss();
		// Waiting until the tag is gone keeps the next AppDriver.dialog call with the same tag
		// from returning this dismissed dialog.
		AppDriver.waitFor(() -> AppDriver.fragment(activity, tag) == null);
	}

	private static void _answer(View quiz, String option, String progress) {
		_button(quiz, option).performClick();
		// The next button is awaited as shown after the option is tapped, before it is pressed.
		_waitShown(quiz, R.id.next);
		quiz.findViewById(R.id.next).performClick();
		AppDriver.waitText(quiz, R.id.progress, progress);
	}

	private static List<Integer> _ticks(View quiz) {
		List<Integer> ticks = new java.util.ArrayList<Integer>();
		android.view.ViewGroup overview = (android.view.ViewGroup) quiz.findViewById(R.id.answeroverview);
		for (int i = 0; i < overview.getChildCount(); i++) {
			TextView result = (TextView) overview.getChildAt(i).findViewById(R.id.quiz_result);
			// Each row's tick is the left compound drawable, at index 0, of its quiz_result text.
			// The shadow reports which resource id that drawable was created from.
			ticks.add(shadowOf(result.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		return ticks;
	}

	/**
	 * Opens the item holding the quiz and returns the quiz layout (the question text is in it).
	 */
	static View _openQuiz(Activity activity, int itemId, String question) {
		return _quizView(PollTest._openPoll(activity, itemId, question));
	}

	private static View _quizView(View view) {
		// Climbs through the parents until one contains both progress and thank_you. The starting
		// view must lie inside such a layout.
		while (view.findViewById(R.id.progress) == null || view.findViewById(R.id.thank_you) == null) {
			view = (View) view.getParent();
		}
		return view;
	}
}
