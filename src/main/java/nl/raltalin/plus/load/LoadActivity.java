/*
 * Shows a loading screen and, whenever the activity starts, runs a chain of asynchronous steps
 * before opening the next screen. Each stage makes one request through the shared ServiceContainer
 * and calls the next stage from its completion callback. That keeps the configuration refresh,
 * user verification, station fetch and timeline refresh strictly in that order. The last stage
 * uses the refreshed configuration to choose between a placeholder web screen and the phone or
 * tablet main screen.
 */
package nl.raltalin.plus.load;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.egeniq.support.app.Activity;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.entity.Timeline;
import nl.raltalin.plus.main.shared.PlaceholderActivity;
import nl.raltalin.plus.main.tablet.MainActivity;

public class LoadActivity extends Activity {
    //------------------------------------------------------------------------
    // Activity
    //------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use a different orientation and layout dependent on the platform
        // (phone or tablet).
        Config.Platform platform = ServiceContainer.getInstance().getConfig().getPlatform();
        // Tablets get landscape and the tablet layout; any other platform value falls into the
        // portrait phone branch.
        if (platform == Config.Platform.TABLET) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.load_tablet);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.load_phone);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start the tracker service
        ServiceContainer.getInstance().getTrackerService().start();
        // The start view is tracked only after the tracker is started above. Because the chain is
        // launched from onStart rather than onCreate, it runs again each time onStart is called.
        ServiceContainer.getInstance().getTrackerService().trackAppStartView();

        // Start the initialisation flow
        _stage1();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onStart on every return to the foreground, so an open view is recorded
        // each time, whether or not the loading chain has finished.
        ServiceContainer.getInstance().getTrackerService().trackAppOpenView();
    }

    private void _stage1() {
        // Refresh the configuration
        ServiceContainer.getInstance().getConfig().refresh(new Config.OnConfigRefreshCompleteListener() {
            @Override
            public void onConfigRefreshComplete(boolean success) {
                // The success flag is ignored: verification goes ahead even when the refresh
                // failed, using whatever configuration Config then holds.
                _stage2();
            }
        });
    }

    private void _stage2() {
        // Verify the user his details
        ServiceContainer.getInstance().getUserModel().verifyUserDetails(new UserModel.OnVerifyListener() {
            @Override
            public void onVerifyComplete() {
                // The next stage runs only from this callback; if the callback never fires, the
                // flow stops and the loading screen stays.
                _stage3();
            }
        });
    }

    private void _stage3() {
        // Fetch the station
        ServiceContainer.getInstance().getStationModel().fetchStation(new StationModel.OnFetchStationListener() {
            @Override
            public void onFetchComplete() {
                _stage4();
            }
        });
    }

    private void _stage4() {
        // Refresh the timeline
        ServiceContainer.getInstance().getStateModel().refreshTimeline(new StateModel.OnTimelineRefreshCompleteListener() {
            @Override
            public void onTimelineRefreshComplete(Timeline timeline) {
                _stage5();
            }
        });
    }

    private void _stage5() {
        // Each branch below assigns an intent, so this null is always replaced before
        // startActivity.
        Intent intent = null;

        // When a valid placeholder URL is set, we will display it instead
        // of starting the regular app flow.
        String placeholder = ServiceContainer.getInstance().getConfig().getPlaceholder();
        // The null check comes first so isValidUrl only ever receives a string; an absent or
        // malformed placeholder falls through to the regular main screen.
        if (placeholder != null && URLUtil.isValidUrl(placeholder)) {
            intent = new Intent(this, PlaceholderActivity.class);
            // The extra key "URL" must match the key the placeholder screen reads its address
            // from.
            intent.putExtra("URL", placeholder);
        } else {
            Config.Platform platform = ServiceContainer.getInstance().getConfig().getPlatform();
            if (platform == Config.Platform.TABLET) {
                // This is the imported tablet MainActivity; the phone variant below is fully
                // qualified because both classes share the simple name.
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, nl.raltalin.plus.main.phone.MainActivity.class);
            }
        }

        startActivity(intent);
    }
}
