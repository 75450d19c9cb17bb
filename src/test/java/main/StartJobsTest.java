package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.InputField;
import unnamed.PacketDispatcher;

/**
 * Launch, local loading, the main menu and what its items open, run
 * from the MIDlet's start through keys, against the stand-in servers (see JobHarness).
 */
public class StartJobsTest {
	private JobHarness h;

	@After
	public void stop() throws Exception {
		if (h != null) {
			h.stop();
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Channel 1: the logo splash waits for a key once its animation has played. */
	@Test
	public void splashWaitsForAKeyThenLoads() throws Exception {
		h = JobHarness.launch("cjsh_cmcc");
		assertEquals(1, MainCanvas.channel);
		assertEquals(0, MainCanvas.state2);
		h.frames(40);
		assertEquals(0, MainCanvas.state2);
		h.press(JobHarness.FIRE);
		h.waitState(1);
	}

	/** Channel 0: no splash, music made, loading bar up to the menu. */
	@Test
	public void launchLoadsLocalResourcesIntoTheMenu() throws Exception {
		h = JobHarness.launch();
		assertEquals(0, MainCanvas.channel);
		assertEquals(1, MainCanvas.state2);
		assertNotNull(field(null, "soundPlayer"));
		// the loading's first steps make the player and the map view, its last one the menu
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return PacketDispatcher.getPlayer() != null && PacketDispatcher.getView() != null;
			}
		}, JobHarness.LIMIT));
		h.waitMenu();
		assertNull(h.formName());
	}

	/** Up wraps from the first item to the last, down back to the first; select opens item 9 (login). */
	@Test
	public void menuKeysWrapAndSelect() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		h.press(JobHarness.UP);
		assertEquals(4, ((Byte) field(h.game(), "menuCursor")).intValue());
		h.press(JobHarness.DOWN, 2);
		assertEquals(1, ((Byte) field(h.game(), "menuCursor")).intValue());
		h.press(JobHarness.FIRE);
		h.waitForm("logon");
	}

	/** Quick start on a fresh phone registers a random account and shows the server list. */
	@Test
	public void quickStartRegistersAndListsServers() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		h.press(JobHarness.FIRE);
		h.waitForm("selectServer");
		assertEquals(7, MainCanvas.userName.length());
		assertEquals(MainCanvas.userName, GameHelper.loadStrings("user", 2)[0]);
	}

	/** The typed account signs in; the token is kept and the server list shown. */
	@Test
	public void loginShowsTheServerList() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		h.login("demo", "demo");
		h.waitForm("selectServer");
		assertEquals("demo", MainCanvas.userName);
		// the session token the passport issued, sent again in the socket login
		assertTrue(MainCanvas.chatText.length() > 0);
	}

	/** Login with a wrong password: the passport's reason in a message, no server list. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		h.login("demo", "nope");
		h.waitForm("message");
		assertTrue(String.valueOf(h.form().getChild(0).getText()).indexOf("\u5bc6\u7801\u9519\u8bef") >= 0);
	}

	/**
	 * Channel 1 menu: the register form comes with an account proposed and no password; the
	 * user types one twice; submitting registers and signs in with it.
	 */
	@Test
	public void registerSignsTheNewAccountIn() throws Exception {
		h = cmccMenu();
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		h.waitForm("reg");
		String name = ((InputField) h.form().findItem("name")).value;
		assertEquals("", ((InputField) h.form().findItem("password")).value);
		typePassword("k9w2x7");
		h.press(JobHarness.FIRE);
		h.waitForm("selectServer");
		assertEquals(name, MainCanvas.userName);
		assertEquals("k9w2x7", GameHelper.loadStrings("user", 2)[1]);
	}

	/** On the register form: the focused password and its repeat typed, then down to 注册. */
	private void typePassword(String password) throws Exception {
		h.press(JobHarness.FIRE);
		h.type(password);
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		h.type(password);
		h.press(JobHarness.DOWN);
	}

	/** Register of a name already taken: the passport's reason, no sign-in. */
	@Test
	public void registerOfATakenNameIsRefused() throws Exception {
		h = cmccMenu();
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		h.waitForm("reg");
		((InputField) h.form().findItem("name")).setText("demo");
		typePassword("k9w2x7");
		h.press(JobHarness.FIRE);
		h.waitForm("message");
		assertTrue(String.valueOf(h.form().getChild(0).getText()).indexOf("\u5df2\u88ab\u6ce8\u518c") >= 0);
	}

	/**
	 * Channel 1 menu: network setting, CMNET (direct, so no request goes through the
	 * CMWAP gateway address), back; the cursor is then on the first item again.
	 */
	private static JobHarness cmccMenu() throws Exception {
		JobHarness j = JobHarness.launchChannel1Menu();
		j.press(JobHarness.DOWN, 3);
		j.press(JobHarness.FIRE);
		j.waitForm("netSet");
		assertEquals(0, j.game().avatarIndex);
		j.press(JobHarness.FIRE);
		assertEquals(1, j.game().avatarIndex);
		j.press(JobHarness.DOWN, 2);
		j.press(JobHarness.FIRE);
		assertNull(j.formName());
		j.press(JobHarness.UP, 3);
		return j;
	}

	/** Channel 1: network setting picks CMNET (direct); requests then skip the gateway. */
	@Test
	public void networkSettingSwitchesTheGateway() throws Exception {
		h = cmccMenu();
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		h.waitForm("logon");
		assertEquals(1, h.game().avatarIndex);
	}

	/** Help opens its page, soft right closes it back to the menu; about likewise. */
	@Test
	public void helpAndAboutPages() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		h.waitForm("help");
		h.press(JobHarness.SOFT_RIGHT);
		assertNull(h.formName());
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		h.waitForm("about");
	}

	/** Channel 1: more games shows its screen; the action key goes back to the menu. */
	@Test
	public void moreGamesAndBack() throws Exception {
		h = cmccMenu();
		h.press(JobHarness.DOWN, 5);
		h.press(JobHarness.FIRE);
		h.waitState(10);
		h.press(JobHarness.SOFT_RIGHT);
		h.waitState(2);
	}

	/** Channel 0: exit ends the MIDlet at once. */
	@Test
	public void exitEndsTheMidlet() throws Exception {
		h = JobHarness.launch();
		h.waitMenu();
		final MainCanvas game = h.game();
		h.press(JobHarness.UP);
		h.press(JobHarness.FIRE);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != game.midlet;
			}
		}, JobHarness.LIMIT));
		assertEquals(9, MainCanvas.state2);
	}
}
