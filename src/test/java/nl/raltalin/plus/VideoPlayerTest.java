/*
 * Checks VideoPlayerActivity: a video thumb starts the player, which looks the id up at the server
 * and gives the VideoView a URL, while an unknown id shows the confirmDialog error. The last test
 * holds the server's lock so that lookups fail only after the players were left, and then checks
 * that the error still shows when a stopped player comes back.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import nl.raltalin.plus.main.shared.VideoPlayerActivity;

/**
 * Job 12: the video player looks the video up at the Brightcove stand-in and plays its URL.
 */
@RunWith(AppTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void videoThumbOpensThePlayerWhichPlaysTheVideoUrl() {
		FragmentActivity main = (FragmentActivity) AppDriver.start();
		main.findViewById(R.id.thumb).performClick();
		AppDriver.settle(100);
		// The player's intent is taken from those the shadow application recorded and then started
		// through AppDriver.
		FragmentActivity player = (FragmentActivity) AppDriver.startActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		// The URI is set only once the lookup has answered, so the test waits until it is no
		// longer null.
		AppDriver.waitFor(() -> video.getVideoURIString() != null);
		// The expected URL is the server base plus brightcove/media/1001.mp4, for video 1001 of
		// the home page thumb.
		assertEquals(AppDriver.server().url() + "brightcove/media/1001.mp4", video.getVideoURIString());
		// START shows that playback was started, not merely that a URI was set.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void anUnknownVideoShowsTheErrorWhichClosesThePlayer() {
		AppDriver.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		// The server has no video 9999, so the lookup fails.
		intent.putExtra("videoId", 9999L);
		final FragmentActivity player = (FragmentActivity) AppDriver.startActivity(intent);
		DialogFragment error = AppDriver.waitFor(() -> (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("confirmDialog"));
		assertTrue(AppDriver.texts(error.getDialog().getWindow().getDecorView()).contains(player.getString(R.string.video_error_message)));
		error.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		// The error dialog's positive button finishes the player.
		assertTrue(player.isFinishing());
	}

	@Test
	public void aLookupFailingAfterThePlayerWasLeftShowsNoErrorOnItOrShowsItOnReturn() {
		AppDriver.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		intent.putExtra("videoId", 9999L);
		ActivityController<VideoPlayerActivity> stopped;
		// the server answers the lookups only once both players are left
		synchronized (AppDriver.server()) {
			// The first player is taken all the way to destroy, so its failed lookup must not show
			// a dialog. The second is only stopped.
			Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().pause().stop().destroy();
			stopped = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().pause().stop();
		}
		// Once the lock is released, idling lets both failed lookups come back while neither
		// player is resumed.
		AppDriver.idle();
		stopped.start().resume();
		// Restarting and resuming the stopped player must bring up its confirmDialog.
		AppDriver.dialog(stopped.get(), "confirmDialog");
	}
}
