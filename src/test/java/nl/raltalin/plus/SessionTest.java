/*
 * Tests that a login survives a restart and that a session the server no longer knows is dropped.
 * _nextStart stands for a new process: it builds a fresh ServiceContainer over the kept
 * preferences, then runs the launch load against the same server.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.MenuItem;

@RunWith(AppTestRunner.class)
public class SessionTest {

	@Test
	public void loggedInUserIsRestoredAtTheNextStart() {
		AppDriver.start();
		AppDriver.login("kijker@example.nl");

		_nextStart();
		UserStateModel state = ServiceContainer.getInstance().getUserStateModel();
		assertTrue(state.isLoggedIn(UserStateModel.Service.SBS));
		assertEquals("kijker@example.nl", state.getUser().getEmail());
		assertEquals("Kijker", state.getUser(UserStateModel.Service.SBS).getDisplayName());
		// A restored login must also show the profile menu item.
		assertTrue(ServiceContainer.getInstance().getStationModel().getMenuItem(MenuItem.MenuAction.PROFILE).isVisible());
	}

	@Test
	public void sessionTheServerRefusesIsDroppedAtTheNextStart() {
		AppDriver.start();
		AppDriver.login("kijker@example.nl");
		// Resetting the server forgets the session, so the next start's check fails.
		AppDriver.server().reset();

		_nextStart();
		assertFalse(ServiceContainer.getInstance().getUserStateModel().isLoggedIn());
		assertTrue(ServiceContainer.getInstance().getStationModel().getMenuItem(MenuItem.MenuAction.LOGIN).isVisible());
		// A second fresh container must also find no user, so the dropped session was cleared from
		// the kept preferences as well.
		ServiceContainer.setupInstance(RuntimeEnvironment.getApplication());
		assertFalse(ServiceContainer.getInstance().getUserStateModel().isLoggedIn());
		assertEquals(null, ServiceContainer.getInstance().getUserStateModel().getUser());
	}

	/**
	 * A new process: a fresh service container over the kept preferences, then the load chain
	 * against the same server.
	 */
	private void _nextStart() {
		ServiceContainer.setupInstance(RuntimeEnvironment.getApplication());
		AppDriver.launch();
	}
}
