package nl.raltalin.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.load.LoadActivity;
import nl.raltalin.plus.main.shared.plus.PlusFragment;
import standin.StandInServer;

/**
 * Starts the app as Android would: the stand-in server with the sample content, then LoadActivity,
 * whose load chain opens the next screen.
 */
public class AppDriver {

	public static StandInServer server() {
		return StandInServer.start();
	}

	/**
	 * Runs LoadActivity, starts the activity its load chain opens and lets it load.
	 */
	public static Activity start() {
		server().reset();
		Activity activity = launch();
		idle();
		return activity;
	}

	/**
	 * Runs LoadActivity against the server as it is and starts the activity its load chain opens.
	 */
	public static Activity launch() {
		final Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		return startActivity(waitFor(() -> shadowOf(load).getNextStartedActivity()));
	}

	/**
	 * Runs the main looper until the app's background tasks are done, twice in a row.
	 */
	public static void idle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quiet = {0};
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
				return quiet[0] == 2;
			}
		});
	}

	public static Activity startActivity(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper until the condition gives a value other than null or false.
	 */
	public static <T> T waitFor(Callable<T> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets background work and the main looper run for a while.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Taps the middle of the view where it is drawn, through its window's root, as a finger would.
	 */
	public static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(100);
	}

	/**
	 * The texts of the shown text views under the view, in tree order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * The views of the type under the view, shown or not, in tree order.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> views = new ArrayList<T>();
		if (type.isInstance(view)) {
			views.add((T) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return views;
	}

	/**
	 * Logs the account (password geheim123) in through the user model and waits for the user.
	 */
	public static void login(String email) {
		Bundle data = new Bundle();
		data.putString("email", email);
		data.putString("password", "geheim123");
		final User[] user = new User[1];
		ServiceContainer.getInstance().getUserModel().login(UserStateModel.Service.SBS, null, data, new UserModel.OnLoginListener() {
			public void onLoginComplete(User loggedIn) {
				user[0] = loggedIn;
			}

			public void onLoginError(String code, String message) {
				throw new AssertionError(code);
			}
		});
		waitFor(() -> user[0]);
	}

	/**
	 * The fragment added under the tag, or null.
	 */
	public static DialogFragment fragment(Activity activity, String tag) {
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Waits until the dialog fragment under the tag shows its dialog.
	 */
	public static DialogFragment dialog(final Activity activity, final String tag) {
		return waitFor(() -> {
			DialogFragment dialog = fragment(activity, tag);
			return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
		});
	}

	public static View dialogView(Activity activity, String tag) {
		return dialog(activity, tag).getDialog().getWindow().getDecorView();
	}

	/**
	 * The fragment manager of the plus screen's dialogs: on tablet the plus screen's own one.
	 */
	public static FragmentManager plusDialogs(FragmentActivity activity) {
		Fragment plus = activity.getSupportFragmentManager().findFragmentByTag("plus");
		return plus instanceof PlusFragment ? plus.getChildFragmentManager() : activity.getSupportFragmentManager();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the view with the id under the root is shown with the text.
	 */
	public static void waitText(final View root, final int id, final String text) {
		waitFor(() -> text.equals(text(root, id)) && root.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/**
	 * Waits until the view's shown texts hold the text; gives them.
	 */
	public static List<String> waitForText(final View view, final String text) {
		return waitFor(() -> {
			List<String> texts = texts(view);
			return texts.contains(text) ? texts : null;
		});
	}
}
