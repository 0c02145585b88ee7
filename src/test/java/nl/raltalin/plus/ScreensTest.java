package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.main.phone.GuideFragment;
import nl.raltalin.plus.main.phone.LoginFragment;
import nl.raltalin.plus.main.phone.MoreFragment;
import nl.raltalin.plus.main.phone.ProfileFragment;

/**
 * The screens nothing in the app opens, hosted in the running app's activity as a host would.
 */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Test
	public void moreTabOpensLoginProfileAndGuide() {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		MoreFragment more = new MoreFragment();
		_host(activity, R.id.container, more);
		assertEquals(View.GONE, more.getView().findViewById(R.id.profile).getVisibility());

		more.getView().findViewById(R.id.login).performClick();
		Fragment login = _shown(activity, LoginFragment.class);
		login.getView().findViewById(R.id.sbs).findViewById(R.id.login).performClick();
		final DialogFragment sbs = _dialog(activity, "loginDialog");
		((EditText) sbs.getDialog().findViewById(R.id.email)).setText("kijker@example.nl");
		((EditText) sbs.getDialog().findViewById(R.id.password)).setText("geheim123");
		sbs.getDialog().findViewById(R.id.login).performClick();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceContainer.getInstance().getUserStateModel().isLoggedIn();
			}
		});
		activity.getSupportFragmentManager().popBackStackImmediate();

		more = _shown(activity, MoreFragment.class);
		more.getView().findViewById(R.id.profile).performClick();
		_waitForText(_shown(activity, ProfileFragment.class).getView(), "Karin");
		activity.getSupportFragmentManager().popBackStackImmediate();

		_shown(activity, MoreFragment.class).getView().findViewById(R.id.guide).performClick();
		_waitForText(_shown(activity, GuideFragment.class).getView(), "Hart van Nederland");
	}

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------
	private static void _host(FragmentActivity activity, int container, Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().replace(container, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		AppDriver.settle(50);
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

	private static DialogFragment _dialog(final FragmentActivity activity, final String tag) {
		return AppDriver.waitFor(new Callable<DialogFragment>() {
			public DialogFragment call() {
				DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
				return dialog != null && dialog.getDialog() != null ? dialog : null;
			}
		});
	}

	private static void _waitForText(final View view, final String text) {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String shown : AppDriver.texts(view)) {
					if (shown.contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
