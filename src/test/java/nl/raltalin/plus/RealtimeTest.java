/*
 * Checks how the app reacts to messages on the main realtime channel. A current message moves the
 * selected timeline item, timeline:update reloads the timeline, and stationUpdate changes the Plus
 * status shown in the menu. Every publish waits for the app's subscription to main, and the
 * selection is checked by polling the name of the state model's selected item.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Station;

@RunWith(AppTestRunner.class)
public class RealtimeTest {

	/**
	 * Tag of the dialog that asks whether to switch to the item announced as current.
	 */
	private static final String DIALOG = "selectCurrentItemDialog";

	@Test
	public void currentIsFollowedAtOnceInTheSameRunOrWhenIdleElseAfterAConfirm() {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		final nl.raltalin.plus.main.phone.MainActivity main = (nl.raltalin.plus.main.phone.MainActivity) activity;
		main.selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(300);
		final ListView list = (ListView) activity.findViewById(R.id.list);

		// Run 12 with item 124 selects the item named Jouw mening at once, without a dialog.
		_current(12, 124);
		_waitForSelected("Jouw mening");

		// another run is open: the user is asked, and yes switches
		_openAndGoBack(main, list, 1);
		// After row 1 has been opened and left, a current message for run 13 brings up the dialog.
		// The selection stays on Terugkijken until the positive button is pressed.
		_current(13, 131);
		DialogFragment dialog = AppDriver.waitFor(new Callable<DialogFragment>() {
			@Override
			public DialogFragment call() {
				return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
			}
		});
		assertEquals("Terugkijken", ServiceContainer.getInstance().getStateModel().getSelectedItem().getName());
		dialog.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		_waitForSelected("Voorproefje");

		// idle for a minute: no question; run 12 goes live again with a later item than its old one
		_openAndGoBack(main, list, 1);
		// Idling for 61 seconds goes just past a minute without input, so the next current message
		// switches the selection without asking.
		shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
		_current(12, 125);
		_waitForSelected("De quiz");
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG));
		// Row 5 is built through the adapter to check its name and the Nu label shown on the
		// current item.
		View row = list.getAdapter().getView(5, null, list);
		assertEquals("De quiz", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Nu", ((TextView) row.findViewById(R.id.nowLabel)).getText().toString());
	}

	@Test
	public void tabletRefetchesTheTimelineAndStationUpdateClosesPlusInTheMenu() throws Exception {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(500);
		_current(12, 125);
		_waitForSelected("De quiz");
		_waitForSubscriber();

		// The renamed item is written into the server's runs data before timeline:update is sent,
		// so the new name can only appear if the app fetches the timeline again.
		AppDriver.server().setData("runs", AppDriver.server().data("runs").replace("\"De quiz\"", "\"De grote quiz\""));
		AppDriver.server().publish("main", "{\"type\":\"timeline:update\",\"params\":{}}");
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppDriver.texts(activity.findViewById(R.id.items)).contains("De grote quiz");
			}
		});

		// Plus must be enabled in the menu before the station update arrives.
		ListAdapter menu = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		int plus = _position(menu, "Plus");
		assertEquals(true, menu.isEnabled(plus));
		_waitForSubscriber();
		AppDriver.server().publish("main", new JSONObject().put("type", "stationUpdate").put("params", new JSONObject().put("plusStatus", "closed")));
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ServiceContainer.getInstance().getStationModel().getPlusStatus() == Station.PlusStatus.CLOSED;
			}
		});
		AppDriver.settle(100);
		// The adapter is fetched again after the settle rather than reused, and Plus must now be
		// disabled.
		menu = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		assertFalse(menu.isEnabled(_position(menu, "Plus")));
	}

	@Test
	public void stationUpdateBeforeTheStationIsFetchedChangesNothing() throws Exception {
		AppDriver.server().reset();
		// A fresh service container is set up after the server reset, and its station model is
		// taken before any wait.
		ServiceContainer.setupInstance(RuntimeEnvironment.getApplication());
		nl.raltalin.plus.data.model.StationModel station = ServiceContainer.getInstance().getStationModel();
		AppDriver.settle(1000);
		AppDriver.server().publish("main", new JSONObject().put("type", "stationUpdate").put("params", new JSONObject().put("plusStatus", "closed")));
		AppDriver.settle(1000);
		// The closed stationUpdate must leave this station model at UNKNOWN.
		assertEquals(Station.PlusStatus.UNKNOWN, station.getPlusStatus());
	}

	private int _position(ListAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((MenuItem) adapter.getItem(i)).getTitle())) {
				return i;
			}
		}
		// Fails the test with the missing title when no menu item has that title.
		throw new AssertionError(title);
	}

	private void _openAndGoBack(nl.raltalin.plus.main.phone.MainActivity main, ListView list, int position) {
		// Opens the timeline row, lets it settle, then goes back so the list is on screen again
		// for the next step.
		list.performItemClick(null, position, position);
		AppDriver.settle(500);
		main.onBackPressed();
		AppDriver.settle(300);
	}

	private void _current(int run, int item) {
		// Waits for the subscription to main so the current message is published only once the app
		// is listening.
		_waitForSubscriber();
		AppDriver.server().publish("main", "{\"type\":\"current\",\"params\":{\"runGuid\":" + run + ",\"itemGuid\":" + item + "}}");
	}

	private void _waitForSubscriber() {
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppDriver.server().hasSubscriber("main");
			}
		});
	}

	private void _waitForSelected(final String name) {
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return name.equals(ServiceContainer.getInstance().getStateModel().getSelectedItem().getName());
			}
		});
	}
}
