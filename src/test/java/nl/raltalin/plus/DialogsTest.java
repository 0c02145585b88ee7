/*
 * Drives the main screen through the about, login and help dialogs and the leave-app dialog,
 * checking texts, the last analytics event and which browser intent, if any, gets started. Each
 * link click or button press that leaves the app is answered by _leave, which finds the leave-app
 * dialog by its tag, so a link must have raised that dialog first. The second test builds
 * LeaveAppDialogFragment directly and records its listener calls for each button.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.comscore.analytics.DAx;

import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class DialogsTest {

	@Test
	public void aboutAndHelpShowTheAppAndTheirLinksAskBeforeLeaving() {
		MainActivity main = (MainActivity) AppDriver.start();
		main.selectMenuItem(MenuItem.MenuAction.ABOUT, null);
		AppDriver.settle(100);
		DialogFragment about = AppDriver.fragment(main, "aboutDialog");
		TextView message = (TextView) about.getDialog().findViewById(R.id.message);
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals("Plus versie 1.0\n\u00a9 " + year + " SBS6\n\nMeer informatie op www.sbs6.example.", message.getText().toString());
		List<DAx.Event> events = DAx.getInstance().getEvents();
		// Only the last recorded event is read, so opening the about dialog must be the most
		// recent tracked action.
		assertEquals("about.index", events.get(events.size() - 1).labels.get("name"));

		// The message's clickable span should raise the leave-app dialog, and confirming it should
		// start an intent whose data is the website address.
		_clickLink(message);
		assertEquals("http://www.sbs6.example/", _leave(main, true).getDataString());
		about.getDialog().findViewById(R.id.egeniq).performClick();
		AppDriver.settle(100);
		// The developer link carries referral query parameters; the expected string also checks
		// their order.
		assertEquals("http://www.developer.example/?utm_source=sbs6&utm_medium=referral&utm_campaign=about", _leave(main, true).getDataString());

		main.selectMenuItem(MenuItem.MenuAction.LOGIN, null);
		AppDriver.settle(100);
		AppDriver.fragment(main, "loginDialog").getDialog().findViewById(R.id.help).performClick();
		AppDriver.settle(100);
		TextView help = (TextView) AppDriver.fragment(main, "helpDialog").getDialog().findViewById(R.id.dialog_message);
		assertTrue(help.getText().toString().startsWith("Met Plus (versie 1.0) log je in"));
		_clickLink(help);
		// Declining the leave dialog must start nothing, so no next started activity remains.
		assertNull(_leave(main, false));
	}

	@Test
	public void leaveAppTellsItsListenerOnceAndOpensTheBrowserOnlyOnConfirm() {
		FragmentActivity main = (FragmentActivity) AppDriver.start();
		final List<String> calls = new ArrayList<String>();
		// Each pass uses a fresh dialog and one of three buttons, in the order negative, close,
		// positive, which the expected call list below mirrors.
		for (int button : new int[] { R.id.dialog_negativeButton, R.id.dialog_close, R.id.dialog_positiveButton }) {
			LeaveAppDialogFragment leave = new LeaveAppDialogFragment();
			leave.setUrl("http://www.tvstation.example/");
			leave.setOnConfirmListener(new LeaveAppDialogFragment.OnConfirmListener() {
				public void onConfirm() {
					calls.add("confirm");
				}

				public void onCancel() {
					calls.add("cancel");
				}
			});
			leave.show(main.getSupportFragmentManager(), "leaveAppDialog");
			AppDriver.settle(50);
			leave.getDialog().findViewById(button).performClick();
			AppDriver.settle(50);
			// After any of the buttons the dialog is either gone or hidden.
			assertTrue(leave.getDialog() == null || !leave.getDialog().isShowing());
		}
		// Close reports a cancel just as the negative button does; only the positive button
		// confirms.
		assertEquals(java.util.Arrays.asList("cancel", "cancel", "confirm"), calls);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals("http://www.tvstation.example/", browser.getDataString());
		// Exactly one browser start across all three passes, since the two cancels open nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private void _clickLink(TextView text) {
		Spanned spanned = (Spanned) text.getText();
		// Only the first clickable span is clicked; an array index exception follows if the text
		// has none.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		AppDriver.settle(100);
	}

	/**
	 * Answers the leave-app dialog and gives the activity it started.
	 */
	private Intent _leave(FragmentActivity main, boolean confirm) {
		DialogFragment leave = AppDriver.fragment(main, "leaveAppDialog");
		leave.getDialog().findViewById(confirm ? R.id.dialog_positiveButton : R.id.dialog_negativeButton).performClick();
		AppDriver.settle(100);
		// getNextStartedActivity consumes the recorded start, so each call gives the next intent
		// in order, or null when none remain.
		return shadowOf(main).getNextStartedActivity();
	}
}
