/*
 * Plays a Brightcove video in a full player screen. The video id comes from the launching intent,
 * its metadata is looked up off the main thread, and the returned URL is fed to a VideoView. A
 * failed lookup shows an error dialog whose confirm and cancel both close the activity. The
 * activity also closes when playback completes or when the back key reaches the media controller.
 * The lookup task is kept in a field so onDestroy can cancel it.
 */
package nl.raltalin.plus.main.shared;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.egeniq.support.app.Activity;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;

/**
 * Class to show a BrightCove video in the proper video player activity
 *
 */
public class VideoPlayerActivity extends Activity {

    private final static String TAG = VideoPlayerActivity.class.getName();
    private final static boolean DEBUG = false;

    private VideoView _videoView;
    private long _videoId;
    /**
     * Built with the configured read token when the activity object is created, before onCreate
     * runs.
     */
    private ReadAPI _readAPI = new ReadAPI(ServiceContainer.getInstance().getConfig().getBcReadToken());
    private AsyncTask<Void, Void, Video> _task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read with getLong, so a missing "videoId" entry gives 0 rather than an error.
        _videoId = getIntent().getExtras().getLong("videoId");

        setContentView(R.layout.video_player);

        _videoView = (VideoView) findViewById(R.id.video);
        // The custom controller is what turns a back key press into finishing this activity.
        _videoView.setMediaController(new VideoController(this));
        _videoView.setKeepScreenOn(true);
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                finish();
            }
        });

        // Started last, after the VideoView is set up, because the task's result goes straight
        // into _playVideo.
        _getVideo();
    }

    /**
     * Get the meta data using an API request to BrightCove
     */
    private void _getVideo() {
        _task = new AsyncTask<Void, Void, Video>() {
            @Override
            protected Video doInBackground(Void... params) {
                Video video = null;
                try {
                    // Set on every run just before the lookup, so each request asks for HTTP
                    // delivery.
                    _readAPI.setMediaDeliveryType(MediaDeliveryTypeEnum.HTTP);
                    // Any exception from the setup or the lookup leaves video null, which
                    // onPostExecute turns into the error dialog instead of playback.
                    video = _readAPI.findVideoById(_videoId, null, null);
                } catch (Exception e) {
                    // do nothing
                }
                return video;
            }

            @Override
            protected void onPostExecute(Video video) {
                // Runs on the main thread, so the VideoView and the fragment manager can be used
                // here.
                if (video != null) {
                    _playVideo(video);
                }
                else {
                    // Both dialog outcomes finish the activity, so a failed lookup never leaves an
                    // empty player open.
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitle(getResources().getString(R.string.video_error_title));
                    dialog.setMessage(getResources().getString(R.string.video_error_message));
                    dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
                    // Added allowing state loss, so a lookup that fails while the player is stopped
                    // shows the error when the user returns.
                    getSupportFragmentManager().beginTransaction().add(dialog, "confirmDialog").commitAllowingStateLoss();
                }
            }
        };

        // The parameter array is empty because doInBackground takes all it needs from the
        // activity's fields.
        ServiceContainer.getInstance().getUtils().executeOnThreadPool(_task, new Void[] {});

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running must not show its result on the destroyed player.
        _task.cancel(true);
    }

    /**
     * Feed the video player video URI
     * @param video video whose URL is played
     */
    private void _playVideo(Video video) {
        // Plays the FLV URL from the metadata; start can follow setVideoURI at once because
        // VideoView begins playback when the media is prepared.
        _videoView.setVideoURI(Uri.parse(video.getFlvUrl()));
        _videoView.start();
    }


    /**
     * Extended MediaController that will send a back button press back to the Activity
     */
    private class VideoController extends MediaController {

        public VideoController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        public VideoController(Context context) {
            // The one-argument form passes true for the fast-forward flag, which controls whether
            // fast-forward and rewind buttons appear.
            super(context, true);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {

            // The key action is not checked, so both the press and the release of back call
            // finish; the event then still goes on to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                ((Activity) getContext()).finish();
            }

            return super.dispatchKeyEvent(event);
        }
    }

}
