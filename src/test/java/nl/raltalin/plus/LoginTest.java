/*
 * Drives the login dialog: email login with its field and server errors, registration and password
 * reset ending in success dialogs, Facebook and Twitter sign-in and sign-out one by one or all at
 * once, and a login that finishes after its dialog is dismissed. Each service row is a
 * ViewSwitcher whose child 0 is shown logged out and child 1 logged in; _waitShown polls until the
 * wanted child is displayed. _openEmailLogin opens the email dialog, which shares the login
 * dialog's tag, and _type fills its fields.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.dialog.PasswordForgottenSuccesDialogFragment;
import nl.raltalin.plus.dialog.RegisterSuccessDialogFragment;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class LoginTest {

	@Test
	public void emailLoginFromTheMenuShowsTheUser() {
		Activity main = AppDriver.start();
		View login = _openLogin(main);
		View sbs = _openEmailLogin(main, login);
		_type(sbs, R.id.email, "kijker@example.nl");
		_type(sbs, R.id.password, "geheim123");
		sbs.findViewById(R.id.login).performClick();
		// The SBS row switches to its logged-in child, showing the display name, and the
		// full-logout button appears.
		_waitShown(login.findViewById(R.id.sbs), 1);
		assertTrue(AppDriver.texts(login.findViewById(R.id.sbs)).contains("Kijker"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.fullLogout).getVisibility());
	}

	@Test
	public void emailDialogShowsEmptyFieldsAndServerErrorsAsTheirTexts() {
		Activity main = AppDriver.start();
		View sbs = _openEmailLogin(main, _openLogin(main));
		// Errors come in order: empty email first, then empty password, then the server's answers
		// for wrong credentials and an unverified account, each replacing the last in the same
		// error view.
		sbs.findViewById(R.id.login).performClick();
		assertEquals(main.getString(R.string.sbs_error_email_required), AppDriver.text(sbs, R.id.error));
		_type(sbs, R.id.email, "kijker@example.nl");
		sbs.findViewById(R.id.login).performClick();
		assertEquals(main.getString(R.string.sbs_error_password_required), AppDriver.text(sbs, R.id.error));
		_type(sbs, R.id.password, "fout");
		sbs.findViewById(R.id.login).performClick();
		// Server errors arrive later, so these use waitText while the local field checks are read
		// at once.
		AppDriver.waitText(sbs, R.id.error, main.getString(R.string.sbs_error_invalid_credentials));
		_type(sbs, R.id.email, "nieuw@example.nl");
		_type(sbs, R.id.password, "geheim123");
		sbs.findViewById(R.id.login).performClick();
		AppDriver.waitText(sbs, R.id.error, main.getString(R.string.sbs_error_account_not_verified));
	}

	@Test
	public void registerAndPasswordForgottenEndInTheirSuccessDialogs() {
		Activity main = AppDriver.start();
		_openEmailLogin(main, _openLogin(main)).findViewById(R.id.register).performClick();
		View register = AppDriver.dialogView(main, "registerDialog");
		_type(register, R.id.email, "kijker@example.nl");
		_type(register, R.id.password, "geheim456");
		_type(register, R.id.displayName, "Nieuwe kijker");
		// The first address already exists, giving the duplicate error; only the email is changed
		// before resubmitting, so the other fields stay filled.
		register.findViewById(R.id.register).performClick();
		AppDriver.waitText(register, R.id.error, main.getString(R.string.sbs_error_duplicate_email));
		_type(register, R.id.email, "nieuwe.kijker@example.nl");
		register.findViewById(R.id.register).performClick();
		AppDriver.dialogView(main, "successDialog");
		assertTrue(AppDriver.fragment(main, "successDialog") instanceof RegisterSuccessDialogFragment);
		// The server now holds the new account with its display name.
		assertTrue(AppDriver.server().user("nieuwe.kijker@example.nl").contains("Nieuwe kijker"));

		// A new login dialog is opened for the reset; the success dialog tag is reused, so the
		// wait checks the fragment's class to tell it from the register one.
		_openEmailLogin(main, _openLogin(main)).findViewById(R.id.forgotten).performClick();
		View forgotten = AppDriver.dialogView(main, "forgottenDialog");
		_type(forgotten, R.id.email, "kijker@example.nl");
		forgotten.findViewById(R.id.submit).performClick();
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppDriver.fragment(main, "successDialog") instanceof PasswordForgottenSuccesDialogFragment;
			}
		});
		assertTrue(AppDriver.texts(AppDriver.dialogView(main, "successDialog")).contains(main.getString(R.string.forgotten_success)));
	}

	@Test
	public void servicesLogInAndOutOneByOneOrAllAtOnce() {
		// Tablet qualifiers pick the tablet activity, whose login menu action is called directly.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity main = AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) main).selectMenuItem(MenuItem.MenuAction.LOGIN, null);
		View login = AppDriver.dialogView(main, "loginDialog");
		// The intro shows only while no service is logged in; it hides once one is and returns
		// after full logout.
		assertEquals(View.VISIBLE, login.findViewById(R.id.intro).getVisibility());
		login.findViewById(R.id.facebook).findViewById(R.id.login).performClick();
		_waitShown(login.findViewById(R.id.facebook), 1);
		login.findViewById(R.id.twitter).findViewById(R.id.login).performClick();
		_waitShown(login.findViewById(R.id.twitter), 1);
		assertTrue(AppDriver.texts(login.findViewById(R.id.twitter)).contains("Stand-in Twitter user"));
		assertEquals(View.GONE, login.findViewById(R.id.intro).getVisibility());

		login.findViewById(R.id.twitter).findViewById(R.id.logout).performClick();
		_waitShown(login.findViewById(R.id.twitter), 0);
		// Logging out of Twitter leaves Facebook logged in.
		assertEquals(1, ((ViewSwitcher) login.findViewById(R.id.facebook)).getDisplayedChild());

		login.findViewById(R.id.help).performClick();
		AppDriver.dialogView(main, "helpDialog");

		// Full logout signs out every service: Facebook's row returns to child 0, the intro
		// reappears and the button hides.
		login.findViewById(R.id.fullLogout).performClick();
		_waitShown(login.findViewById(R.id.facebook), 0);
		assertEquals(View.VISIBLE, login.findViewById(R.id.intro).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.fullLogout).getVisibility());
	}

	@Test
	public void emailLoginEndingAfterItsDialogClosedKeepsTheUser() {
		Activity main = AppDriver.start();
		View sbs = _openEmailLogin(main, _openLogin(main));
		_type(sbs, R.id.email, "kijker@example.nl");
		_type(sbs, R.id.password, "geheim123");
		sbs.findViewById(R.id.login).performClick();
		// The dialog is dismissed while the login request runs; executePendingTransactions removes
		// it at once, so the request ends with no dialog present.
		AppDriver.fragment(main, "loginDialog").dismiss();
		((FragmentActivity) main).getSupportFragmentManager().executePendingTransactions();
		// The user must still end up logged in.
		AppDriver.waitFor(() -> ServiceContainer.getInstance().getUserStateModel().isLoggedIn());
		AppDriver.settle(100);
	}

	private static View _openLogin(Activity main) {
		((MainActivity) main).selectMenuItem(MenuItem.MenuAction.LOGIN, null);
		return AppDriver.dialogView(main, "loginDialog");
	}

	/** The SBS dialog has the login dialog's tag; it is the one added last. */
	private static View _openEmailLogin(Activity main, View login) {
		// Clicking the SBS row opens a new dialog under the same tag; the wait returns it only
		// once the found view has a password field, meaning the email dialog is the one the lookup
		// finds.
		login.findViewById(R.id.sbs).findViewById(R.id.login).performClick();
		return AppDriver.waitFor(new Callable<View>() {
			@Override
			public View call() {
				View sbs = AppDriver.dialogView(main, "loginDialog");
				return sbs.findViewById(R.id.password) != null ? sbs : null;
			}
		});
	}

	private static void _type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	private static void _waitShown(final View switcher, final int child) {
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewSwitcher) switcher).getDisplayedChild() == child;
			}
		});
	}
}
