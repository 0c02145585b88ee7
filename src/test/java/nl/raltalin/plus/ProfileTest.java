package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class ProfileTest {

	@Test
	public void profileShowsTheUserAndSavesTheChanges() throws Exception {
		Activity main = AppDriver.start();
		_login();
		((MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		View profile = _loaded(main);
		assertEquals("Karin", _text(profile, R.id.firstName));
		assertEquals("17-05-1980", _text(profile, R.id.birthDate));
		assertEquals(R.id.female, ((RadioGroup) profile.findViewById(R.id.gender)).getCheckedRadioButtonId());

		((TextView) profile.findViewById(R.id.firstName)).setText("Kees");
		((TextView) profile.findViewById(R.id.birthDate)).setText("01-02-1990");
		((RadioGroup) profile.findViewById(R.id.gender)).check(R.id.male);
		_save(profile, main.getString(R.string.profile_saved));
		JSONObject user = new JSONObject(AppDriver.server().user("kijker@example.nl"));
		assertEquals("Kees", user.getString("firstName"));
		assertEquals("1990-02-01", user.getString("birthday"));
		assertEquals("M", user.getString("gender"));
	}

	@Test
	public void profileKeepsAnUnreadableBirthDateAndShowsTheServersErrors() throws Exception {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity main = AppDriver.start();
		_login();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		View profile = _loaded(main);
		((TextView) profile.findViewById(R.id.birthDate)).setText("17 mei");
		_save(profile, main.getString(R.string.profile_saved));
		assertEquals("1980-05-17", new JSONObject(AppDriver.server().user("kijker@example.nl")).getString("birthday"));

		((TextView) profile.findViewById(R.id.postalCode)).setText("12");
		_save(profile, main.getString(R.string.sbs_error_invalid_postalcode));
		((TextView) profile.findViewById(R.id.postalCode)).setText("1234 AB");
		((TextView) profile.findViewById(R.id.birthDate)).setText("01-01-2999");
		_save(profile, main.getString(R.string.sbs_error_invalid_birthday));

		// A session the server no longer knows: the profile can't load, so Save stays off.
		((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("profileDialog")).dismiss();
		AppDriver.server().reset();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.PROFILE, null);
		final View refused = _dialog(main);
		_waitStatus(refused, main.getString(R.string.sbs_error_unknown));
		assertFalse(refused.findViewById(R.id.save).isEnabled());
	}

	private static void _login() {
		Bundle data = new Bundle();
		data.putString("email", "kijker@example.nl");
		data.putString("password", "geheim123");
		ServiceContainer.getInstance().getUserModel().login(UserStateModel.Service.SBS, null, data, new UserModel.OnLoginListener() {
			@Override
			public void onLoginComplete(User user) {
			}

			@Override
			public void onLoginError(String code, String message) {
			}
		});
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ServiceContainer.getInstance().getUserStateModel().isLoggedIn();
			}
		});
	}

	private static View _loaded(Activity main) {
		final View profile = _dialog(main);
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return profile.findViewById(R.id.save).isEnabled();
			}
		});
		return profile;
	}

	private static void _save(View profile, String status) {
		profile.findViewById(R.id.save).performClick();
		_waitStatus(profile, status);
		assertTrue(profile.findViewById(R.id.save).isEnabled());
	}

	private static void _waitStatus(final View profile, final String status) {
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return _text(profile, R.id.status).equals(status);
			}
		});
	}

	private static String _text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View _dialog(final Activity activity) {
		return AppDriver.waitFor(new Callable<View>() {
			@Override
			public View call() {
				DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("profileDialog");
				return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog().getWindow().getDecorView();
			}
		});
	}
}
