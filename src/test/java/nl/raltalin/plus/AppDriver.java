package nl.raltalin.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import nl.raltalin.plus.load.LoadActivity;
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
	 * Runs LoadActivity and starts the activity its load chain opens.
	 */
	public static Activity start() {
		server().reset();
		final Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Intent next = waitFor(new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(load).getNextStartedActivity();
			}
		});
		return startActivity(next);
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
}
