/*
 * Walks the side menu on phone and tablet, checking its titles in order and that each item opens
 * the right screen, tracked event or dialog; checks that item visibility follows login and station
 * plus status; and that a recreated main activity keeps its open page with home beneath it.
 * Helpers read menu titles from the list adapter, click an item by title, read the page name from
 * a PageFragment's arguments and collect event names recorded since a given count.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.comscore.analytics.DAx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Station;
import nl.raltalin.plus.dialog.AboutDialogFragment;
import nl.raltalin.plus.dialog.LoginDialogFragment;
import nl.raltalin.plus.dialog.ProfileDialogFragment;
import nl.raltalin.plus.main.phone.SocialFragment;
import nl.raltalin.plus.main.phone.TimelineFragment;
import nl.raltalin.plus.main.shared.page.PageFragment;
import nl.raltalin.plus.main.shared.run.RunFragment;
import nl.raltalin.plus.main.shared.plus.PlusFragment;

@RunWith(AppTestRunner.class)
public class MenuTest {

	@Test
	public void phoneMenuShowsTheStationItemsAndEachOpensItsScreen() {
		final FragmentActivity main = (FragmentActivity) AppDriver.start();
		// Counting from here keeps only this test's menu actions in the compared event names.
		final int before = DAx.getInstance().getEvents().size();
		main.findViewById(R.id.menuHandle).performClick();
		// Opening the menu is tracked, and the wait for that event comes before the list is read.
		AppDriver.waitFor(() -> _names(before).contains("elements.sidebar.left.open"));
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// Titles come from the adapter in position order; logged out, the menu shows Inloggen and
		// no profile item.
		assertEquals(Arrays.asList("Home", "Plus", "Nu live", "De quiz", "Kijk", "Laatste aflevering", "Gids", "Social", "Inloggen", "Website", "Over deze app"), _titles(list));

		_click(list, "Kijk");
		assertEquals("kijk", _page(main, R.id.container));
		_click(list, "Laatste aflevering");
		// The latest-episode item opens the kijkdetail page with the video id and the API level in
		// its query.
		assertEquals("kijkdetail?videoId=1001&androidApiLevel=35", _page(main, R.id.container));
		_click(list, "Gids");
		assertEquals("guide", _page(main, R.id.container));
		_click(list, "Plus");
		assertTrue(_content(main, R.id.container) instanceof TimelineFragment);
		_click(list, "Nu live");
		assertTrue(_content(main, R.id.container) instanceof RunFragment);
		// Nu live selects item 123 and De quiz item 125 before their screens are shown.
		assertEquals(123, ServiceContainer.getInstance().getStateModel().getSelectedItem().getGuid());
		_click(list, "De quiz");
		assertTrue(_content(main, R.id.container) instanceof TimelineFragment);
		assertEquals(125, ServiceContainer.getInstance().getStateModel().getSelectedItem().getGuid());
		_click(list, "Social");
		assertTrue(_content(main, R.id.container) instanceof SocialFragment);
		// The logo goes home without any menu click.
		main.findViewById(R.id.logo).performClick();
		AppDriver.settle(100);
		assertEquals("home", _page(main, R.id.container));
		// Each screen logged its own event; containsAll ignores order and extra events.
		assertTrue(_names(before).containsAll(Arrays.asList("kijk.index", "kijk.1001", "gids.index", "plus.open", "praatmee.index", "app.index")));
		_click(list, "Inloggen");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("loginDialog") instanceof LoginDialogFragment);
		_click(list, "Over deze app");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("aboutDialog") instanceof AboutDialogFragment);

		_click(list, "Website");
		// Website raises the leave-app dialog with the station address in its url argument instead
		// of starting the browser.
		assertEquals("http://www.tvstation.example/", AppDriver.fragment(main, "leaveAppDialog").getArguments().getString("url"));

		AppDriver.login("kijker@example.nl");
		// After login the menu gains Mijn profiel; _titles reads the adapter afresh, so the new
		// item is found.
		_click(list, "Mijn profiel");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("profileDialog") instanceof ProfileDialogFragment);
	}

	@Test
	public void tabletLeftMenuOpensWithItsHandleAndItsItemsOpenTheirScreens() {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		FragmentActivity main = (FragmentActivity) AppDriver.start();
		Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu);
		ListView list = (ListView) menu.getView().findViewById(R.id.list);
		// The tablet menu has no Nu live item.
		assertFalse(_titles(list).contains("Nu live"));

		int before = DAx.getInstance().getEvents().size();
		menu.getView().findViewById(R.id.dragHandle).performClick();
		// Exactly one event since the count: the handle click logs only the open.
		assertEquals(Arrays.asList("elements.sidebar.left.open"), _names(before));
		// A second of main-looper time lets the slide finish, leaving the panel at zero
		// translation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, menu.getView().getTranslationX(), 0f);
		_click(list, "Plus");
		assertTrue(_content(main, R.id.fragmentContainer) instanceof PlusFragment);
		List<String> names = _names(before);
		// Choosing an item closes the panel, so its close event comes after the last open.
		assertTrue(names.lastIndexOf("elements.sidebar.left.close") > names.lastIndexOf("elements.sidebar.left.open"));
		_click(list, "Social");
		assertTrue(_content(main, R.id.fragmentContainer) instanceof nl.raltalin.plus.main.tablet.SocialFragment);
		_click(list, "De quiz");
		assertEquals(125, ServiceContainer.getInstance().getStateModel().getSelectedItem().getGuid());
		_click(list, "Gids");
		assertEquals("guide", _page(main, R.id.fragmentContainer));
		_click(list, "Over deze app");
		DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("aboutDialog");
		assertTrue(((TextView) about.getDialog().findViewById(R.id.message)).getText().toString().startsWith("Plus versie"));
		_click(list, "Inloggen");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("loginDialog") instanceof LoginDialogFragment);
		_click(list, "Website");
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("leaveAppDialog"));
		menu.getView().findViewById(R.id.logo).performClick();
		AppDriver.settle(100);
		assertEquals("home", _page(main, R.id.fragmentContainer));
	}

	@Test
	public void menuItemsFollowLoginAndPlusStatus() {
		AppDriver.start();
		AppDriver.login("kijker@example.nl");
		// _visible needs just one item with that action to be visible.
		assertTrue(_visible(MenuItem.MenuAction.LOGOUT) && _visible(MenuItem.MenuAction.PROFILE));
		assertFalse(_visible(MenuItem.MenuAction.LOGIN) || _visible(MenuItem.MenuAction.LOGIN_LOGOUT));
		Station station = ServiceContainer.getInstance().getStationModel().getStation();
		// The station is changed in place and the model's items are read afresh on each check:
		// DISABLED shows the combined login/logout item and hides plus, none and logout; CLOSED
		// shows the none item; OPEN shows plus again.
		station.setPlusStatus(Station.PlusStatus.DISABLED);
		assertTrue(_visible(MenuItem.MenuAction.LOGIN_LOGOUT));
		assertFalse(_visible(MenuItem.MenuAction.PLUS) || _visible(MenuItem.MenuAction.NONE) || _visible(MenuItem.MenuAction.LOGOUT));
		station.setPlusStatus(Station.PlusStatus.CLOSED);
		assertTrue(_visible(MenuItem.MenuAction.NONE));
		assertFalse(_visible(MenuItem.MenuAction.PLUS));
		station.setPlusStatus(Station.PlusStatus.OPEN);
		assertTrue(_visible(MenuItem.MenuAction.PLUS));

		// Logging out of SBS brings back login and removes profile and logout.
		ServiceContainer.getInstance().getUserModel().logout(UserStateModel.Service.SBS);
		assertTrue(_visible(MenuItem.MenuAction.LOGIN));
		assertFalse(_visible(MenuItem.MenuAction.PROFILE) || _visible(MenuItem.MenuAction.LOGOUT));
	}

	@Test
	public void recreatedPhoneMainKeepsTheOpenPageOnItsStack() {
		AppDriver.start();
		// A second main activity is built through a controller so it can be recreated; the started
		// app only sets up the shared state.
		ActivityController<nl.raltalin.plus.main.phone.MainActivity> phone = Robolectric.buildActivity(nl.raltalin.plus.main.phone.MainActivity.class).setup();
		phone.get().selectPage("kijk");
		_recreate(phone, R.id.container);
	}

	@Test
	public void recreatedTabletMainKeepsTheOpenPageOnItsStack() {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		AppDriver.start();
		ActivityController<nl.raltalin.plus.main.tablet.MainActivity> tablet = Robolectric.buildActivity(nl.raltalin.plus.main.tablet.MainActivity.class).setup();
		tablet.get().selectPage("kijk");
		_recreate(tablet, R.id.fragmentContainer);
	}

	private void _recreate(ActivityController<? extends FragmentActivity> main, int container) {
		AppDriver.settle(100);
		// recreate rebuilds the activity; the page must come back from saved state, and back must
		// pop to home below it, showing the stack survived.
		main.recreate();
		AppDriver.settle(100);
		assertEquals("kijk", _page(main.get(), container));
		main.get().onBackPressed();
		AppDriver.settle(100);
		assertEquals("home", _page(main.get(), container));
	}

	private boolean _visible(MenuItem.MenuAction action) {
		for (MenuItem item : ServiceContainer.getInstance().getStationModel().getMenuItems()) {
			if (item.getAction() == action && item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	private List<String> _names(int from) {
		List<String> names = new ArrayList<String>();
		for (DAx.Event event : DAx.getInstance().getEvents().subList(from, DAx.getInstance().getEvents().size())) {
			names.add(event.labels.get("name"));
		}
		return names;
	}

	private List<String> _titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((MenuItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private void _click(ListView list, String title) {
		// indexOf gives -1 for a missing title, which the assertion reports with the title as its
		// message.
		int position = _titles(list).indexOf(title);
		assertTrue(title, position >= 0);
		// The row view is made fresh from the adapter, and the position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppDriver.settle(100);
	}

	private Fragment _content(FragmentActivity main, int container) {
		return main.getSupportFragmentManager().findFragmentById(container);
	}

	private String _page(FragmentActivity main, int container) {
		Fragment page = _content(main, container);
		assertTrue(page instanceof PageFragment);
		// A page fragment carries its page name in its arguments under pageName.
		return page.getArguments().getString("pageName");
	}
}
