/*
 * Checks the plus timeline on phone and tablet: which run items show and in what order, the Nu and
 * Straks labels, the dialog a disabled item opens, selection by tap, and how a timeline refresh
 * merges runs by id and adds or leaves out the message row. Each test starts the app through
 * AppDriver and reads the ServiceContainer's StateModel, while some first edit the server's runs
 * data. The private helpers read rows by asking the list's adapter for fresh views, so they check
 * what the adapter yields rather than what is laid out on screen.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.main.shared.run.RunFragment;
import nl.raltalin.plus.main.tablet.TimelineSliderView;

@RunWith(AppTestRunner.class)
public class TimelineTest {

	@Test
	public void phoneListShowsMainItemsWithNowAndNextAndTapsOpenThem() {
		// The cast holds because no qualifiers are set here, so the default screen opens the phone
		// MainActivity.
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(300);
		ListView list = (ListView) activity.findViewById(R.id.list);

		// main items of all runs, no message row with 8 items
		assertEquals("[Welkom, Terugkijken, Welkom, Stemmen, Meerkeuze, De quiz, Finale, Voorproefje]", _names(list).toString());
		// Index 4 (Meerkeuze) is the current item and index 7 (Voorproefje) the next one; index 5
		// (De quiz) is neither, so its label is hidden and _nowLabel gives null.
		assertEquals("Nu", _nowLabel(list, 4));
		assertEquals("Straks", _nowLabel(list, 7));
		assertNull(_nowLabel(list, 5));

		// the disabled finale explains itself
		list.performItemClick(null, 6, 6);
		// Position 6 is the finale. Tapping it opens no screen, only the disabledTextDialog that
		// _dialogText reads and closes.
		AppDriver.settle(200);
		assertEquals("De finale begint om 21:00.", _dialogText(activity, "disabledTextDialog", R.id.dialog_message));

		// Position 1 is Terugkijken, whose tap puts a RunFragment in the container.
		list.performItemClick(null, 1, 1);
		final FragmentActivity main = activity;
		// The callable returns null until the container holds a RunFragment whose view exists, so
		// run.getView() below is not null.
		RunFragment run = AppDriver.waitFor(new Callable<RunFragment>() {
			@Override
			public RunFragment call() {
				Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
				return fragment instanceof RunFragment && ((RunFragment) fragment).getView() != null ? (RunFragment) fragment : null;
			}
		});
		// The tap also moves the StateModel's selection, not just the shown fragment.
		assertEquals("Terugkijken", ServiceContainer.getInstance().getStateModel().getSelectedItem().getName());
		assertEquals("Quizavond aflevering 1", ((TextView) run.getView().findViewById(R.id.titleBar)).getText().toString());
	}

	/**
	 * The strip's sizes are computed once, when its class loads; a sandbox of its own (other
	 * instrumented packages) loads it afresh at this density.
	 */
	@Test
	@Config(instrumentedPackages = "nl.raltalin.plus.main.tablet")
	public void tabletStripHandleSlidesInDpAndTapsSelectOrExplain() {
		// The hdpi qualifier gives density 1.5, which the dp sizes checked below rely on.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-hdpi");
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(1000);
		// the selected item (Meerkeuze) is scrolled to the middle of the screen
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.items);
		HorizontalScrollView scroll = (HorizontalScrollView) activity.findViewById(R.id.scroll);
		// 50 steps of 20 ms give one second of main-looper time. Calling computeScroll at each
		// step applies the scroller's position to scrollX.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			scroll.computeScroll();
		}
		View selected = items.getChildAt(4);
		assertTrue(selected.isSelected());
		// Centring means the child's middle x equals scrollX plus half the display width.
		assertEquals(selected.getLeft() + selected.getWidth() / 2, scroll.getScrollX() + activity.getWindowManager().getDefaultDisplay().getWidth() / 2);

		TimelineSliderView slider = (TimelineSliderView) activity.findViewById(R.id.slider);
		View handle = activity.findViewById(R.id.sliderHandle);

		// 52 dp collapsed, 240 dp expanded at density 1.5
		handle.performClick();
		AppDriver.settle(800);
		// The first tap gives the collapsed height, 52 dp × 1.5 = 78 px; the second gives the
		// expanded height, 240 dp × 1.5 = 360 px.
		assertEquals(78, slider.getVisibleHeight());
		handle.performClick();
		AppDriver.settle(800);
		assertEquals(360, slider.getVisibleHeight());

		// The strip holds the same eight items as the phone list, so index 6 is the disabled
		// finale and index 5 is De quiz.
		assertEquals(8, items.getChildCount());
		items.getChildAt(6).performClick();
		AppDriver.settle(200);
		assertEquals("De finale begint om 21:00.", _dialogText(activity, "disabledTextDialog", R.id.dialog_message));

		// Selecting index 5 must take the selected flag off index 4, so only one child is selected
		// at a time.
		items.getChildAt(5).performClick();
		AppDriver.settle(500);
		assertEquals("De quiz", ServiceContainer.getInstance().getStateModel().getSelectedItem().getName());
		assertTrue(items.getChildAt(5).isSelected());
		assertFalse(items.getChildAt(4).isSelected());
	}

	@Test
	public void tabletTimelineLeftBeforeItsDelayedScrollEndsQuietly() {
		// The test has no asserts. It passes as long as the second of idling after the back press
		// throws nothing, which covers the strip's delayed scroll running after the timeline was
		// left.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		((nl.raltalin.plus.main.tablet.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		// Executing the transaction first makes the timeline attach and post its delayed scroll
		// before the back press removes it.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	@Test
	public void refreshMergesRunsByIdAndFewItemsGetTheMessageRow() throws Exception {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		// Run 13 is fetched before the refresh so that assertSame below can check that the merge
		// kept this very object.
		Run unaired = state.getTimeline().getRun(13);
		assertEquals("Meerkeuze", state.getCurrentItem().getName());

		// The server's runs data is cut down to its third run (index 2), and a message is added
		// before the refresh asks for it again.
		JSONObject runs = new JSONObject(AppDriver.server().data("runs"));
		JSONArray left = new JSONArray().put(runs.getJSONArray("runs").get(2));
		AppDriver.server().setData("runs", runs.put("runs", left).put("message", "Tot straks!"));
		final List<Object> done = new ArrayList<Object>();
		// The listener only records the timeline it gets; waitFor below returns once the list is
		// no longer empty.
		state.refreshTimeline(new StateModel.OnTimelineRefreshCompleteListener() {
			@Override
			public void onTimelineRefreshComplete(nl.raltalin.plus.data.model.entity.Timeline timeline) {
				done.add(timeline);
			}
		});
		AppDriver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !done.isEmpty();
			}
		});

		// the known run is kept as it was, the others are gone, and nothing is current any more
		assertEquals(1, state.getTimeline().getRuns().length);
		assertSame(unaired, state.getTimeline().getRuns()[0]);
		// Meerkeuze's run is gone, so no item is current, while Voorproefje in the kept run stays
		// next.
		assertNull(state.getCurrentItem());
		assertEquals("Voorproefje", state.getNextItem().getName());

		((nl.raltalin.plus.main.phone.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(300);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// With this one item left, the message row comes after it, and row 0 shows Straks.
		assertEquals("[Voorproefje, Tot straks!]", _names(list).toString());
		assertEquals("Straks", _nowLabel(list, 0));
	}

	@Test
	public void aTimelineWithoutAMessageGetsNoEmptyRow() throws Exception {
		// The server is reset and then edited before launch, so the first load already sees one
		// run and no message key.
		AppDriver.server().reset();
		JSONObject runs = new JSONObject(AppDriver.server().data("runs"));
		runs.remove("message");
		AppDriver.server().setData("runs", runs.put("runs", new JSONArray().put(runs.getJSONArray("runs").get(2))));
		FragmentActivity activity = (FragmentActivity) AppDriver.launch();
		AppDriver.idle();
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		AppDriver.settle(300);
		// Without a message the list holds only the single item row.
		assertEquals("[Voorproefje]", _names((ListView) activity.findViewById(R.id.list)).toString());
	}

	@Test
	public void tabletTimelineRowBuiltAgainReplacesItsViewForSelection() {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// The tablet adapter is built directly, away from the screen, with the current runs and an
		// empty message.
		nl.raltalin.plus.main.tablet.TimelineAdapter adapter = new nl.raltalin.plus.main.tablet.TimelineAdapter();
		adapter.setData(ServiceContainer.getInstance().getStateModel().getTimeline().getRuns(), "");
		ViewGroup parent = new android.widget.LinearLayout(activity);
		// Row 0 is built, then row 1, then row 0 again. Rebuilding one row must not break the
		// adapter's link to the view of another, so selecting index 1 still reaches the view kept
		// in second.
		adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		adapter.getView(0, null, parent);
		adapter.setSelectedItemIndex(1);
		assertTrue(second.isSelected());
	}

	/**
	 * Each row is built fresh with no convertView. Item rows have R.id.name; the message row has
	 * only R.id.message, which is read instead.
	 */
	private List<String> _names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			names.add((name != null ? name : (TextView) row.findViewById(R.id.message)).getText().toString());
		}
		return names;
	}

	private String _nowLabel(ListView list, int position) {
		TextView label = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nowLabel);
		// GONE and INVISIBLE both count as no label and give null.
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
	}

	/**
	 * The dialog is dismissed after its text is read, so later taps start with no dialog open.
	 */
	private String _dialogText(FragmentActivity activity, String tag, int id) {
		// on tablet the strip's dialogs go through the plus screen's own fragment manager
		DialogFragment dialog = (DialogFragment) AppDriver.plusDialogs(activity).findFragmentByTag(tag);
		// On failure the tag serves as the message, naming which dialog was missing.
		assertNotNull(tag, dialog);
		String text = ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
		dialog.dismiss();
		return text;
	}
}
