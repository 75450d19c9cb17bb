package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.InputField;
import unnamed.PacketDispatcher;

/**
 * Server selection, quick re-login, role selection and creation, the
 * scripted intro and entering the world, run through keys against the stand-in servers.
 */
public class LoginJobsTest {
	private JobHarness h;

	@Before
	public void start() throws Exception {
		h = JobHarness.launch();
	}

	@After
	public void stop() throws Exception {
		if (h != null) {
			h.stop();
		}
	}

	/** Picking a server connects, signs in on the socket and shows the (empty) role list. */
	@Test
	public void serverChoiceShowsTheRoleList() throws Exception {
		h.toRoleList();
		assertTrue(PacketDispatcher.connection.isConnected());
		assertEquals(0, h.game().roleTotal);
		assertNull(h.formName());
		assertEquals("127.0.0.1:" + JobHarness.gamePort + ":1:S1", GameHelper.loadStrings("old", 2)[0]);
	}

	/**
	 * On a later run (the last server stored), back from the role list the login form
	 * reconnects to that server directly, without the passport and its server list.
	 */
	@Test
	public void quickReloginGoesStraightToTheRoles() throws Exception {
		h.toRoleList();
		h = h.relaunch();
		h.toRoleList();
		h.press(JobHarness.SOFT_RIGHT);
		h.waitForm("selectRoleBack");
		h.press(JobHarness.FIRE);
		h.waitState(2);
		assertNull(PacketDispatcher.connection);
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		h.waitForm("logon");
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		// No server list to pick from: the role list comes by itself.
		h.waitState(11);
		assertNull(h.formName());
		assertTrue(PacketDispatcher.connection.isConnected());
	}

	/** The creation form comes with a generated name; creating lists the new role. */
	@Test
	public void createdRoleIsListed() throws Exception {
		h.toRoleList();
		h.press(JobHarness.FIRE);
		h.waitForm("createRole");
		String name = ((InputField) h.form().findItem("rolenm")).value;
		assertEquals(6, name.length());
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		h.waitState(11);
		h.waitForm(null);
		assertEquals(1, h.game().roleTotal);
		assertEquals(name, h.game().itemTable[0][0]);
	}

	/**
	 * 创建 with an empty role name is refused by the server: its line shows on the role screen, in
	 * the top banner (the message box above the chat is the world's), and no role is added.
	 */
	@Test
	public void emptyRoleNameIsRefusedOnTheRoleScreen() throws Exception {
		h.toRoleList();
		h.press(JobHarness.FIRE);
		h.waitForm("createRole");
		((InputField) h.form().findItem("rolenm")).setText("");
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		Field f = MainCanvas.class.getDeclaredField("infoLog");
		f.setAccessible(true);
		final Vector banner = (Vector) f.get(null);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return banner.contains("\u89d2\u8272\u540d\u4e0d\u80fd\u4e3a\u7a7a");
			}
		}, JobHarness.LIMIT));
		assertEquals(0, h.game().roleTotal);
		assertEquals("createRole", h.formName());
	}

	/** The carousel turns; on a role, OK opens its menu, cancel closes it, enter leaves the list. */
	@Test
	public void roleMenuEntersTheChosenRole() throws Exception {
		h.toRoleList();
		h.createRole();
		h.press(JobHarness.RIGHT);
		h.frames(10);
		h.press(JobHarness.FIRE);
		h.waitForm("createRole");
		h.press(JobHarness.SOFT_RIGHT);
		h.press(JobHarness.LEFT);
		h.frames(10);
		h.press(JobHarness.FIRE);
		h.waitForm("selectRoleMenu");
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		assertNull(h.formName());
		h.press(JobHarness.FIRE);
		h.waitForm("selectRoleMenu");
		h.press(JobHarness.FIRE);
		h.waitState(12);
	}

	/**
	 * A new role plays the intro; once stage 0's lines are over the player walks to
	 * the script's target (770, 230), which ends stage 1. Skipping shows the epilogue with the
	 * role's name, then the world loads, also when the map comes after 30 frames of loading.
	 */
	@Test
	public void introThenTheWorld() throws Exception {
		h.toRoleList();
		h.createRole();
		String name = h.game().itemTable[0][0];
		h.press(JobHarness.FIRE);
		h.waitForm("selectRoleMenu");
		h.press(JobHarness.FIRE);
		h.waitState(13);
		assertEquals(0, GameLogic.stage);
		Field f = MainCanvas.class.getDeclaredField("introScript");
		f.setAccessible(true);
		((GameLogic) f.get(h.game())).startTime -= 17000;
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return GameLogic.stage == 2;
			}
		}, JobHarness.LIMIT));
		assertEquals(770, PacketDispatcher.getPlayer().baseX, 10);
		assertEquals(230, PacketDispatcher.getPlayer().baseY, 10);
		// The map comes late (a slow network): its packets wait until 30 frames of loading have passed.
		synchronized (PacketDispatcher.connection.received) {
			h.press(JobHarness.SOFT_RIGHT);
			h.waitState(14);
			assertEquals(name, PacketDispatcher.getPlayer().name);
			h.waitState(3);
			h.frames(30);
		}
		h.waitState(4);
		assertEquals("village", PacketDispatcher.getView().modeConfig.mapName);
	}
}
