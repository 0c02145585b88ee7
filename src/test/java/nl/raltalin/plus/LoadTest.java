/*
 * Checks start-up: which main activity opens for phone and tablet screen qualifiers, the analytics
 * events recorded at launch, a placeholder page named in the config, the one-minute idle timer,
 * and a station whose social list is renamed away. _start resets the test server, replaces the
 * config data and launches again. Event lists are cut from a count taken before the action, so
 * events recorded earlier do not count.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.comscore.analytics.DAx;
import com.comscore.applications.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import nl.raltalin.plus.load.LoadActivity;
import nl.raltalin.plus.main.shared.PlaceholderActivity;
import nl.raltalin.plus.main.shared.page.PageFragment;

@RunWith(AppTestRunner.class)
public class LoadTest {

	@Test
	public void phoneStartOpensHomeTracksItAndBackLeavesTheApp() throws Exception {
		int before = DAx.getInstance().getEvents().size();
		Activity main = AppDriver.start();
		assertEquals(nl.raltalin.plus.main.phone.MainActivity.class, main.getClass());
		AppDriver.settle(500);
		assertTrue(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.container) instanceof PageFragment);

		List<DAx.Event> events = DAx.getInstance().getEvents().subList(before, DAx.getInstance().getEvents().size());
		// Start must be the first event after launch and carry the device label PHONE.
		assertEquals(EventType.Start, events.get(0).type);
		assertEquals("app.start", events.get(0).labels.get("name"));
		assertEquals("PHONE", events.get(0).labels.get("sbs_device"));
		assertTrue(_names(events).containsAll(java.util.Arrays.asList("app.start", "app.open", "app.index")));

		ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, LoadActivity.class), 0);
		// The loading activity is declared with no history, so back from the main screen finishes
		// it rather than returning to the loader.
		assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void tabletStartOpensTheTabletMainScreen() {
		// These qualifiers pick the tablet resources, and with them the tablet MainActivity and
		// its fragmentContainer.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity main = AppDriver.start();
		assertEquals(nl.raltalin.plus.main.tablet.MainActivity.class, main.getClass());
		AppDriver.settle(500);
		assertTrue(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PageFragment);
		// Only the most recent event is checked for the TABLET label.
		assertEquals("TABLET", DAx.getInstance().getEvents().get(DAx.getInstance().getEvents().size() - 1).labels.get("sbs_device"));
	}

	@Test
	public void placeholderUrlInTheConfigShowsThatPageAndAnInvalidOneIsIgnored() {
		Activity placeholder = _start("{\"placeholder\": \"http://www.tvstation.example/binnenkort\"}");
		assertEquals(PlaceholderActivity.class, placeholder.getClass());
		WebView web = (WebView) placeholder.findViewById(R.id.placeholder);
		assertEquals("http://www.tvstation.example/binnenkort", shadowOf(web).getLastLoadedUrl());

		// A value that is not an address is ignored and start-up goes on to the phone main screen.
		assertEquals(nl.raltalin.plus.main.phone.MainActivity.class, _start("{\"placeholder\": \"geen adres\"}").getClass());
	}

	@Test
	public void noTouchOnTheMainScreenForAMinuteCountsAsIdle() {
		Activity main = AppDriver.start();
		IdleTimer timer = ServiceContainer.getInstance().getIdleTimer();
		// A finger held down without lifting: 59 seconds after the down event is not yet idle, 60
		// seconds is, and the up event clears it.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
		assertFalse(timer.isIdle());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertTrue(timer.isIdle());
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(timer.isIdle());
	}

	@Test
	public void stationWithoutSocialItemsStillOpensTheMainScreen() {
		AppDriver.server().reset();
		// Renaming the social key leaves the station with no social items; launch must still reach
		// the main screen, with an empty list.
		AppDriver.server().setData("station", AppDriver.server().data("station").replaceFirst("\"social\":", "\"unused\":"));
		assertEquals(nl.raltalin.plus.main.phone.MainActivity.class, AppDriver.launch().getClass());
		assertTrue(ServiceContainer.getInstance().getStationModel().getStation().getSocialItems().isEmpty());
	}

	private Activity _start(String config) {
		// Reset first so data changed by earlier tests is replaced before this config is set.
		AppDriver.server().reset();
		AppDriver.server().setData("config", config);
		return AppDriver.launch();
	}

	private List<String> _names(List<DAx.Event> events) {
		List<String> names = new ArrayList<String>();
		for (DAx.Event event : events) {
			names.add(event.labels.get("name"));
		}
		return names;
	}
}
