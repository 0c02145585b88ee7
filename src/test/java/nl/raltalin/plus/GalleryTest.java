/*
 * Exercises the full-screen gallery opened from a run item's image: page texts and counter,
 * tap-to-toggle overlays, closing, and sharing to Facebook and Twitter while logged out.
 * _openGallery drives the main screen to item 127, clicks its image, then starts by hand the
 * activity that click asked for, so both tests begin on the gallery's first page. Sharing needs
 * the login confirmation first, then a wait on the user state model, and only a second press of
 * the same button shares.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.UserStateModel;

/**
 * Job 11: the full-screen image gallery, opened from the image_gallery widget of item 127.
 */
@RunWith(AppTestRunner.class)
public class GalleryTest {

	@Test
	public void galleryPagesShowTheirTextsTapTogglesOverlaysAndCloseEnds() {
		final FragmentActivity gallery = _openGallery();
		View root = gallery.getWindow().getDecorView();
		assertEquals("De studio", AppDriver.text(root, R.id.title));
		assertEquals("Foto 1", AppDriver.text(root, R.id.subtitle));
		// The counter is one-based: the first of three pages reads 1/3, and after
		// setCurrentItem(2) the last reads 3/3.
		assertEquals("1/3", AppDriver.text(root, R.id.position));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.pageIndicator).getVisibility());

		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		AppDriver.settle(100);
		assertEquals("De winnaar", AppDriver.text(root, R.id.title));
		assertEquals("3/3", AppDriver.text(root, R.id.position));

		// One tap hides the info box, share box and close button together; a second tap shows all
		// three again.
		_tap(pager);
		for (int id : new int[] { R.id.infoBox, R.id.shareBox, R.id.closeButton }) {
			assertEquals(View.GONE, gallery.findViewById(id).getVisibility());
		}
		_tap(pager);
		for (int id : new int[] { R.id.infoBox, R.id.shareBox, R.id.closeButton }) {
			assertEquals(View.VISIBLE, gallery.findViewById(id).getVisibility());
		}

		gallery.findViewById(R.id.closeButton).performClick();
		// The close button finishes the activity rather than moving back a page.
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void sharingWhenLoggedOutAsksToLogInThenShares() {
		final FragmentActivity gallery = _openGallery();
		final UserStateModel users = ServiceContainer.getInstance().getUserStateModel();

		gallery.findViewById(R.id.facebook).performClick();
		// While logged out the first press only asks to log in; confirming starts the login, and
		// the share waits for a second press once the service reports logged in.
		_confirm(gallery, "confirmLoginDialog");
		AppDriver.waitFor(() -> users.isLoggedIn(UserStateModel.Service.FACEBOOK));
		gallery.findViewById(R.id.facebook).performClick();
		// An empty list is mapped to null so the wait keeps going until the server has recorded a
		// share.
		List<String> shares = AppDriver.waitFor(() -> AppDriver.server().shares().isEmpty() ? null : AppDriver.server().shares());
		assertTrue(shares.get(0).contains("Quizavond aflevering 2"));

		gallery.findViewById(R.id.twitter).performClick();
		_confirm(gallery, "confirmLoginDialog");
		AppDriver.waitFor(() -> users.isLoggedIn(UserStateModel.Service.TWITTER));
		gallery.findViewById(R.id.twitter).performClick();
		AppDriver.settle(200);
		// Twitter is checked through its share dialog's message argument, which holds the text
		// plus hashtags, not through the server's recorded shares.
		DialogFragment tweet = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("twitterShareDialog");
		assertEquals("Ik kijk Quizavond aflevering 2 met de Plus app #Plus #quizavond #sbs6", tweet.getArguments().getString("message"));
	}

	/**
	 * Starts the app, opens item 127 and taps the gallery widget's large image.
	 */
	private static FragmentActivity _openGallery() {
		final nl.raltalin.plus.main.phone.MainActivity main = (nl.raltalin.plus.main.phone.MainActivity) AppDriver.start();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		// Selects item 127 and shows the run screen, whose widgets include the gallery's large
		// image.
		state.selectItem(state.getItem(127), false);
		main.showRun();
		// The image is looked up through the pager wrapper's parent, and null is returned until
		// that wrapper exists, so the wait repeats.
		View image = AppDriver.waitFor(new Callable<View>() {
			public View call() {
				View wrapper = main.findViewById(R.id.pagerWrapper);
				return wrapper == null ? null : ((View) wrapper.getParent()).findViewById(R.id.image);
			}
		});
		AppDriver.settle(500);
		image.performClick();
		AppDriver.settle(100);
		// The click only records an activity start on the application; the gallery activity is
		// then started from that recorded intent.
		return (FragmentActivity) AppDriver.startActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void _confirm(FragmentActivity activity, String tag) {
		AppDriver.settle(200);
		AppDriver.fragment(activity, tag).getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		AppDriver.settle(200);
	}

	private static void _tap(View view) {
		// Both events share one down time and sit 50 ms apart at the same point, making a short
		// tap rather than a drag.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling the main looper a full second lets delayed work posted by the tap run before
		// visibilities are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
