package main;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.Form2;
import unnamed.PacketDispatcher;
import unnamed.TestDevice;

/**
 * Test harness for the job tests (jobs.md J01-J33): runs the real program headless and in-process,
 * as a user runs it, against the stand-in servers.
 * <ul>
 * <li>{@link #launch()} starts the stand-ins (stubs.Stubs, once per JVM, on free ports; the passport
 * stand-in is the JVM's HTTP proxy, the game stand-in is in the server list it returns), then
 * starts main.GameMidlet in MicroEmulator's Headless launcher with the properties of game.jad,
 * a 240x320 screen and record stores in memory (fresh for each launch).</li>
 * <li>{@link #press(int)} presses and releases a key through the emulator's display (key codes
 * {@link #UP} ... {@link #SOFT_RIGHT}, or Canvas.KEY_NUM0 ...) and waits a few frames.</li>
 * <li>{@link #type(String)} types into the text box a form's input field opened (fire on it) and
 * confirms it.</li>
 * <li>{@link #waitFor(Cond, long)} repaints (extra frames, besides the game's own 100 ms timer)
 * until the condition holds or the time is up; {@link #waitState(int)} waits for a state2.</li>
 * <li>{@link #game()} is PacketDispatcher.getGame(); {@link #form()} the open form on top,
 * {@link #formName()} its name.</li>
 * <li>{@link #stop()} cancels the game's timer and closes its socket: call it in an @After.</li>
 * </ul>
 * World file: stubs/world.properties (account demo/demo, intro on for new characters).
 */
public final class JobHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static int passportPort, gamePort;
	private final MainCanvas game;

	public interface Cond {
		boolean holds() throws Exception;
	}

	private JobHarness(MainCanvas game) {
		this.game = game;
	}

	private static synchronized void startStubs() throws Exception {
		if (passportPort != 0) {
			return;
		}
		passportPort = freePort();
		gamePort = freePort();
		System.setProperty("passport.port", "" + passportPort);
		System.setProperty("game.port", "" + gamePort);
		Class.forName("stubs.Stubs").getMethod("main", new Class[] {String[].class})
				.invoke(null, new Object[] {new String[] {"stubs/world.properties"}});
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static JobHarness launch() throws Exception {
		return launch(null);
	}

	/** Launches with the jad property game (appTag[-channel], e.g. cjsh_cmcc for channel 1), or none. */
	public static JobHarness launch(String gameProperty) throws Exception {
		return start(gameProperty, null);
	}

	/** Starts the game again on the same phone: the record stores of the last run are kept. */
	public JobHarness relaunch() throws Exception {
		stop();
		return start(null, MIDletBridge.getRecordStoreManager());
	}

	private static JobHarness start(String gameProperty, RecordStoreManager records) throws Exception {
		startStubs();
		String jad = "game.jad";
		if (gameProperty != null) {
			File f = File.createTempFile("game", ".jad");
			f.deleteOnExit();
			FileOutputStream out = new FileOutputStream(f);
			out.write(Files.readAllBytes(new File(jad).toPath()));
			out.write(("game: " + gameProperty + "\n").getBytes("UTF-8"));
			out.close();
			jad = f.getPath();
		}
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + passportPort);
		if (statics == null) {
			TestDevice.init();
			saveStatics();
		}
		restoreStatics();
		Headless.main(new String[] {"--propertiesjad", jad, "--resizableDevice", "240", "320",
				"--appclassloader", "system", "main.GameMidlet"});
		if (records != null) {
			// The stores are first read at loading step 45, long after startApp.
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
		}
		final JobHarness h = new JobHarness(null);
		if (!h.waitFor(new Cond() {
			public boolean holds() {
				return PacketDispatcher.getGame() != null;
			}
		}, 10000)) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		return new JobHarness(PacketDispatcher.getGame());
	}

	/**
	 * Each launch runs in this one VM, so the game's static fields are put back to their values
	 * before the first launch, as a fresh VM on a phone would have them.
	 */
	private static Hashtable statics;

	private static void saveStatics() throws Exception {
		statics = new Hashtable();
		String[] packages = {"main", "unnamed"};
		for (int p = 0; p < packages.length; p++) {
			String[] files = new File("target/classes/" + packages[p]).list();
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".class")) {
					Class c = Class.forName(packages[p] + "." + files[i].substring(0, files[i].length() - 6));
					Field[] fs = c.getDeclaredFields();
					for (int j = 0; j < fs.length; j++) {
						if (Modifier.isStatic(fs[j].getModifiers()) && !fs[j].isSynthetic()) {
							fs[j].setAccessible(true);
							Object v = fs[j].get(null);
							statics.put(fs[j], v == null ? statics : copy(v));
						}
					}
				}
			}
		}
	}

	private static Object copy(Object v) {
		if (v instanceof Vector) {
			return ((Vector) v).clone();
		}
		if (v instanceof Hashtable) {
			return ((Hashtable) v).clone();
		}
		if (v != null && v.getClass().isArray()) {
			Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
			for (int i = 0; i < Array.getLength(v); i++) {
				Array.set(a, i, copy(Array.get(v, i)));
			}
			return a;
		}
		return v;
	}

	private static void restoreStatics() throws Exception {
		for (Enumeration e = statics == null ? null : statics.keys(); e != null && e.hasMoreElements();) {
			Field f = (Field) e.nextElement();
			Object v = statics.get(f);
			v = v == statics ? null : copy(v);
			if (!Modifier.isFinal(f.getModifiers())) {
				f.set(null, v);
			} else if (v instanceof Vector) {
				((Vector) f.get(null)).removeAllElements();
				for (int i = 0; i < ((Vector) v).size(); i++) {
					((Vector) f.get(null)).addElement(((Vector) v).elementAt(i));
				}
			} else if (v instanceof Hashtable) {
				((Hashtable) f.get(null)).clear();
				((Hashtable) f.get(null)).putAll((Hashtable) v);
			}
		}
	}

	public MainCanvas game() {
		return PacketDispatcher.getGame();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Repaints until cond holds; false when timeoutMs passed first. */
	public boolean waitFor(Cond cond, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (game != null && game.isShown()) {
				game.repaint();
			}
			Thread.sleep(10);
		}
		return true;
	}

	public void waitState(final int state2) throws Exception {
		if (!waitFor(new Cond() {
			public boolean holds() {
				return MainCanvas.state2 == state2;
			}
		}, 20000)) {
			throw new AssertionError("state2 is " + MainCanvas.state2 + ", not " + state2 + "; form " + formName());
		}
	}

	/** Waits until the form on top is the one named. */
	public void waitForm(final String name) throws Exception {
		if (!waitFor(new Cond() {
			public boolean holds() {
				return name == null ? formName() == null : name.equals(formName());
			}
		}, 20000)) {
			throw new AssertionError("open form is " + formName() + ", not " + name + " (state2 " + MainCanvas.state2 + ")");
		}
	}

	/** Frames painted for a while, e.g. to let a press take effect. */
	public void frames(int n) throws Exception {
		final int until = unnamed.BaseScreen.frameCounter + n;
		waitFor(new Cond() {
			public boolean holds() {
				return unnamed.BaseScreen.frameCounter >= until;
			}
		}, 3000);
	}

	public void press(int keyCode) throws Exception {
		frames(1);
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		frames(3);
	}

	public void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Types text into the text box on screen and confirms it with its OK command. */
	public void type(String text) throws Exception {
		Displayable d = display().getCurrent();
		if (!(d instanceof TextBox)) {
			throw new AssertionError("no text box on screen but " + d);
		}
		((TextBox) d).setString(text);
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getCommandType() == Command.OK) {
				display().commandAction(c, d);
			}
		}
		frames(3);
	}

	/** The open form on top of the stack, or null. */
	public Form2 form() {
		Form2 f = game().getCurrentForm();
		while (f != null && f.getParentForm() != null) {
			f = f.getParentForm();
		}
		return f;
	}

	public String formName() {
		Form2 f = form();
		return f == null ? null : f.getName();
	}

	/** Waits for the main menu to take keys (channel 0: after the local loading). */
	public void waitMenu() throws Exception {
		waitState(2);
		if (!waitFor(new Cond() {
			public boolean holds() {
				return MainCanvas.gameMode == 1;
			}
		}, 20000)) {
			throw new AssertionError("menu images not loaded");
		}
	}

	/** From the menu (channel 0, first item): quick start registers an account and lists the servers; picks the first. */
	public void toRoleList() throws Exception {
		waitMenu();
		press(FIRE);
		waitForm("selectServer");
		press(FIRE);
		waitState(11);
	}

	/** On the role list: creates a role with the generated name (createRole.xml), back on the list. */
	public void createRole() throws Exception {
		press(FIRE);
		waitForm("createRole");
		press(DOWN, 2);
		press(FIRE);
		waitFor(new Cond() {
			public boolean holds() {
				return game().roleTotal > 0 && formName() == null;
			}
		}, 10000);
	}

	/** Quick start, server, a new role, its intro skipped: ends in the world (state2 4). */
	public void enterWorld() throws Exception {
		toRoleList();
		createRole();
		press(FIRE);
		waitForm("selectRoleMenu");
		press(FIRE);
		waitState(13);
		press(SOFT_RIGHT);
		waitState(3);
		waitState(4);
	}

	public void stop() throws Exception {
		MainCanvas g = game();
		if (g != null) {
			Field f = MainCanvas.class.getDeclaredField("refreshTask");
			f.setAccessible(true);
			((TimerTask) f.get(g)).cancel();
		}
		if (PacketDispatcher.connection != null) {
			PacketDispatcher.connection.close2();
			PacketDispatcher.connection = null;
		}
	}
}
