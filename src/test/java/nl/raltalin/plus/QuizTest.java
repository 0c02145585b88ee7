package nl.raltalin.plus;

import static nl.raltalin.plus.PollTest._button;
import static nl.raltalin.plus.PollTest._dialog;
import static nl.raltalin.plus.PollTest._texts;
import static nl.raltalin.plus.PollTest._waitShown;
import static nl.raltalin.plus.PollTest._waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class QuizTest {

	@Test
	public void quizIsAnsweredAndSubmitted() {
		Activity activity = AppDriver.start();
		PollTest._login("kijker@example.nl");
		View quiz = _openQuiz(activity, 125, "Wat is de hoofdstad van Nederland?");
		assertEquals(Arrays.asList("Vraag 1 van 3"), _texts(quiz, R.id.progress));
		_answer(quiz, "Amsterdam", "Vraag 2 van 3");
		_answer(quiz, "Ja", "Vraag 3 van 3");
		_button(quiz, "14").performClick();
		_waitText(quiz, R.id.next, activity.getString(R.string.quiz_send));
		quiz.findViewById(R.id.next).performClick();
		_waitShown(quiz, R.id.answeroverview);
		assertEquals("{user:1=5133}", AppDriver.server().votes(513).toString());

		((CheckBox) quiz.findViewById(R.id.conditions_checkbox)).setChecked(true);
		quiz.findViewById(R.id.submit_quiz).performClick();
		_waitShown(quiz, R.id.thank_you);
		assertEquals(1, AppDriver.server().quizSubmissions(501).size());
		assertTrue(AppDriver.server().quizSubmissions(501).get(0).contains("\"acceptConditions\":true"));
		assertEquals(Arrays.asList("1:Wat is de hoofdstad van Nederland?", "Amsterdam", "2:Is Utrecht een provincie?", "Ja", "3:Hoeveel provincies heeft Nederland?", "14"),
				AppDriver.texts(quiz.findViewById(R.id.answeroverview)));
		assertEquals(Arrays.asList(R.drawable.quiz_tick_green, R.drawable.quiz_tick_green, R.drawable.quiz_tick_red), _ticks(quiz));

		// Back later: the quiz shows as sent
		((MainActivity) activity).selectMenuItem(MenuItem.MenuAction.HOME, null);
		quiz = _openQuiz(activity, 125, "Wat is de hoofdstad van Nederland?");
		_waitShown(quiz, R.id.thank_you);
	}

	private static void _answer(View quiz, String option, String progress) {
		_button(quiz, option).performClick();
		_waitShown(quiz, R.id.next);
		quiz.findViewById(R.id.next).performClick();
		_waitText(quiz, R.id.progress, progress);
	}

	private static List<Integer> _ticks(View quiz) {
		List<Integer> ticks = new java.util.ArrayList<Integer>();
		for (int id : new int[] {1, 3, 5}) {
			TextView result = (TextView) ((android.view.ViewGroup) quiz.findViewById(R.id.answeroverview)).getChildAt(id / 2).findViewById(R.id.quiz_result);
			ticks.add(shadowOf(result.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		return ticks;
	}

	/**
	 * Opens the item holding the quiz and returns the quiz layout (the question text is in it).
	 */
	static View _openQuiz(Activity activity, int itemId, String question) {
		View view = PollTest._openPoll(activity, itemId, question);
		while (view.findViewById(R.id.progress) == null || view.findViewById(R.id.thank_you) == null) {
			view = (View) view.getParent();
		}
		return view;
	}
}
