/*
 * Checks the profile dialog on phone and tablet. The dialog loads the logged-in user's fields from
 * the test server, saves edits back, and shows the server's errors in its status line. _loaded
 * takes an enabled Save button as the sign that the profile has loaded. _save presses Save, waits
 * for the given status text and expects Save to be enabled again afterwards.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class ProfileTest {

	@Test
	public void profileShowsTheUserAndSavesTheChanges() throws Exception {
		Activity main = AppDriver.start();
		AppDriver.login("kijker@example.nl");
		((MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		View profile = _loaded(main);
		assertEquals("Karin", AppDriver.text(profile, R.id.firstName));
		assertEquals("17-05-1980", AppDriver.text(profile, R.id.birthDate));
		assertEquals(R.id.female, ((RadioGroup) profile.findViewById(R.id.gender)).getCheckedRadioButtonId());

		((TextView) profile.findViewById(R.id.firstName)).setText("Kees");
		((TextView) profile.findViewById(R.id.birthDate)).setText("01-02-1990");
		((RadioGroup) profile.findViewById(R.id.gender)).check(R.id.male);
		_save(profile, main.getString(R.string.profile_saved));
		// The dialog shows dates as day-month-year while the server stores year-month-day, so
		// 01-02-1990 is saved as 1990-02-01. The male radio button is sent as M.
		JSONObject user = new JSONObject(AppDriver.server().user("kijker@example.nl"));
		assertEquals("Kees", user.getString("firstName"));
		assertEquals("1990-02-01", user.getString("birthday"));
		assertEquals("M", user.getString("gender"));
	}

	@Test
	public void profileKeepsAnUnreadableBirthDateAndShowsTheServersErrors() throws Exception {
		// The tablet qualifiers give a tablet MainActivity, which is why the cast below is to the
		// tablet class.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity main = AppDriver.start();
		AppDriver.login("kijker@example.nl");
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		View profile = _loaded(main);
		((TextView) profile.findViewById(R.id.birthDate)).setText("17 mei");
		_save(profile, main.getString(R.string.profile_saved));
		// A birth date that cannot be read does not overwrite the stored one: the server still
		// holds 1980-05-17 after the save.
		assertEquals("1980-05-17", new JSONObject(AppDriver.server().user("kijker@example.nl")).getString("birthday"));

		((TextView) profile.findViewById(R.id.postalCode)).setText("12");
		// The server refuses a two-character postal code. Its error text appears in the status
		// line, and Save is enabled again.
		_save(profile, main.getString(R.string.sbs_error_invalid_postalcode));
		((TextView) profile.findViewById(R.id.postalCode)).setText("1234 AB");
		((TextView) profile.findViewById(R.id.birthDate)).setText("01-01-2999");
		_save(profile, main.getString(R.string.sbs_error_invalid_birthday));

		// A session the server no longer knows: the profile can't load, so Save stays off.
		AppDriver.fragment(main, "profileDialog").dismiss();
		AppDriver.server().reset();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		// After the server reset, the reopened dialog ends on sbs_error_unknown.
		final View refused = AppDriver.dialogView(main, "profileDialog");
		AppDriver.waitText(refused, R.id.status, main.getString(R.string.sbs_error_unknown));
		assertFalse(refused.findViewById(R.id.save).isEnabled());
	}

	private static View _loaded(Activity main) {
		final View profile = AppDriver.dialogView(main, "profileDialog");
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Save is enabled only once the profile has loaded, so this condition is the wait
				// for the loaded form.
				return profile.findViewById(R.id.save).isEnabled();
			}
		});
		return profile;
	}

	private static void _save(View profile, String status) {
		profile.findViewById(R.id.save).performClick();
		AppDriver.waitText(profile, R.id.status, status);
		// Save must come back enabled whether the server accepted the edit or refused it.
		assertTrue(profile.findViewById(R.id.save).isEnabled());
	}
}
