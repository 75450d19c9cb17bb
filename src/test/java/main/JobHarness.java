package main;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.EventDispatcher;

import unnamed.BaseScreen;
import unnamed.Form2;
import unnamed.ImageLoader;
import unnamed.MapLoader;
import unnamed.PacketDispatcher;
import unnamed.TestDevice;

/**
 * Harness of the job tests: runs the real program in-process and headless, as a
 * user runs it, against the stand-ins. launch() starts stubs.Stubs once per VM on free ports (the
 * passport stand-in is the HTTP proxy) and main.GameMidlet in MicroEmulator's Headless with
 * game.jad, 240x320, record stores in memory (new per launch; relaunch() keeps them) and the
 * game's statics as in a fresh VM. press(key) goes through the emulator's display; type(s) fills
 * the text box an input field opened; waitFor/waitState/waitForm/frames repaint while they wait;
 * form()/formName(): the form on top. toRoleList/createRole/enterWorld run the steps from the main menu into the world by keys.
 * Call stop() in an @After; it ends the stopped game's ticks, frames and loader threads.
 * World: stubs/world.properties (account demo/demo).
 */
public final class JobHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static int passportPort, gamePort;
	/**
	 * The one limit of a wait for what must happen (a screen, a form, the server's answer, frames):
	 * generous, since CI machines are shared and noisy; a wait returns as soon as its condition holds.
	 */
	public static final long LIMIT = 60000;
	/** static fields of the game's classes before the first launch */
	private static Hashtable statics;
	private final MainCanvas game;

	public interface Cond {
		boolean holds() throws Exception;
	}

	private JobHarness(MainCanvas game) {
		this.game = game;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	public static JobHarness launch() throws Exception {
		return start(null, null);
	}

	/** gameProperty: the jad property game, e.g. cjsh_cmcc for channel 1. */
	public static JobHarness launch(String gameProperty) throws Exception {
		return start(gameProperty, null);
	}

	/** Channel 1 (game cjsh_cmcc) from its logo splash, a key, to the main menu. */
	public static JobHarness launchChannel1Menu() throws Exception {
		JobHarness j = launch("cjsh_cmcc");
		j.frames(40);
		j.press(FIRE);
		j.waitMenu();
		return j;
	}

	/** Starts again on the same phone: record stores kept. */
	public JobHarness relaunch() throws Exception {
		stop();
		return start(null, MIDletBridge.getRecordStoreManager());
	}

	private static synchronized JobHarness start(String gameProperty, RecordStoreManager records) throws Exception {
		if (passportPort == 0) {
			passportPort = freePort();
			gamePort = freePort();
			System.setProperty("passport.port", "" + passportPort);
			System.setProperty("game.port", "" + gamePort);
			Class.forName("stubs.Stubs").getMethod("main", new Class[] {String[].class})
					.invoke(null, new Object[] {new String[] {"stubs/world.properties"}});
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + passportPort);
			TestDevice.init();
			statics = new Hashtable();
			String[] dirs = {"main", "unnamed"};
			for (int p = 0; p < dirs.length; p++) {
				String[] files = new File("target/classes/" + dirs[p]).list();
				for (int i = 0; i < files.length; i++) {
					if (files[i].endsWith(".class")) {
						Field[] fs = Class.forName(dirs[p] + "." + files[i].replaceAll("\\.class$", "")).getDeclaredFields();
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
		if (PacketDispatcher.getGame() != null) {
			// The previous game shares the statics reset below: its frames end first.
			new JobHarness(PacketDispatcher.getGame()).stop();
		}
		for (Enumeration e = statics.keys(); e.hasMoreElements();) {
			Field f = (Field) e.nextElement();
			Object v = statics.get(f) == statics ? null : copy(statics.get(f));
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
		// as Headless.main does, with the kept record stores set before the MIDlet starts
		Field ef = Headless.class.getDeclaredField("emulator");
		ef.setAccessible(true);
		Common c = (Common) ef.get(new Headless());
		c.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--propertiesjad", jad,
				"--resizableDevice", "240", "320", "--appclassloader", "system", "main.GameMidlet"})),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (records != null) {
			c.setRecordStoreManager(records);
		}
		c.initMIDlet(true);
		new JobHarness(null).waitFor(new Cond() {
			public boolean holds() {
				return PacketDispatcher.getGame() != null;
			}
		}, LIMIT);
		return new JobHarness(PacketDispatcher.getGame());
	}

	/** v itself, or a copy of a Vector, Hashtable or array (arrays deep). */
	static Object copy(Object v) {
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

	public MainCanvas game() {
		return PacketDispatcher.getGame();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** false when the time ran out */
	/** Main menu, login form: name and password typed, submitted. */
	public void login(String name, String password) throws Exception {
		press(DOWN);
		press(FIRE);
		waitForm("logon");
		press(FIRE);
		type(name);
		press(DOWN);
		press(FIRE);
		type(password);
		press(DOWN);
		press(FIRE);
	}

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

	private void must(Cond c, String what) throws Exception {
		if (!waitFor(c, LIMIT)) {
			throw new AssertionError(what + " not reached: state2 " + MainCanvas.state2 + ", form " + formName());
		}
	}

	public void waitState(final int state2) throws Exception {
		must(new Cond() {
			public boolean holds() {
				return MainCanvas.state2 == state2;
			}
		}, "state2 " + state2);
	}

	public void waitForm(final String name) throws Exception {
		must(new Cond() {
			public boolean holds() {
				return name == null ? formName() == null : name.equals(formName());
			}
		}, "form " + name);
	}

	/**
	 * n frames of the game. None come while another screen is up: a text box ends the wait at once,
	 * another screen (the chat's input, an alert) once it has stayed up for 3 s.
	 */
	public void frames(int n) throws Exception {
		final int until = BaseScreen.frameCounter + n;
		final long[] hiddenSince = new long[1];
		waitFor(new Cond() {
			public boolean holds() {
				if (BaseScreen.frameCounter >= until || display() == null || display().getCurrent() instanceof TextBox) {
					return true;
				}
				if (display().getCurrent() == game()) {
					hiddenSince[0] = 0;
				} else if (hiddenSince[0] == 0) {
					hiddenSince[0] = System.currentTimeMillis();
				}
				return hiddenSince[0] != 0 && System.currentTimeMillis() - hiddenSince[0] > 3000;
			}
		}, LIMIT);
	}

	public void press(int keyCode) throws Exception {
		frames(1);
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		frames(3);
	}

	/** One press held down for n frames. */
	public void hold(int keyCode, int n) throws Exception {
		frames(1);
		display().keyPressed(keyCode);
		frames(n);
		display().keyReleased(keyCode);
	}

	public void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	public void type(String text) throws Exception {
		Displayable d = display().getCurrent();
		((TextBox) d).setString(text);
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getCommandType() == Command.OK) {
				display().commandAction((Command) commands.elementAt(i), d);
			}
		}
		waitFor(new Cond() {
			public boolean holds() {
				return game.isShown();
			}
		}, LIMIT);
		frames(3);
	}

	public Form2 form() {
		Form2 f = game().getCurrentForm();
		while (f != null && f.getStackedForm() != null) {
			f = f.getStackedForm();
		}
		return f;
	}

	public String formName() {
		Form2 f = form();
		return f == null ? null : f.getName();
	}

	public void waitMenu() throws Exception {
		waitState(2);
		waitFor(new Cond() {
			public boolean holds() {
				return MainCanvas.gameMode == 1;
			}
		}, LIMIT);
	}

	/** menu item 0 (quick start on channel 0), then the first server */
	public void toRoleList() throws Exception {
		waitMenu();
		press(FIRE);
		waitForm("selectServer");
		press(FIRE);
		waitState(11);
	}

	public void createRole() throws Exception {
		press(FIRE);
		waitForm("createRole");
		press(DOWN, 2);
		press(FIRE);
		waitFor(new Cond() {
			public boolean holds() {
				return game().roleTotal > 0 && formName() == null;
			}
		}, LIMIT);
	}

	/** a new role, its intro skipped: in the world (state2 4) */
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

	/**
	 * Stops the game's ticks, display and connection; returns once no tick or frame of it runs any
	 * more, and ends its map and image loaders.
	 */
	public void stop() throws Exception {
		MainCanvas stopped = game();
		if (stopped != null) {
			Field f = MainCanvas.class.getDeclaredField("refreshTask");
			f.setAccessible(true);
			((TimerTask) f.get(stopped)).cancel();
		}
		if (PacketDispatcher.connection != null) {
			PacketDispatcher.connection.close();
			PacketDispatcher.connection = null;
		}
		noFrame();
		if (stopped != null) {
			// Its display takes no more events (a tick's serviceRepaints would wait for them for
			// good, so no tick runs now): a paint event paints whatever screen the current MIDlet
			// shows, the next game's once that is launched, beside that game's own frames.
			dispatcher(((GameMidlet) stopped.gameCore).display).cancel();
			noFrame();
		}
		if (stopped != null && MIDletBridge.getCurrentMIDlet() == stopped.gameCore) {
			// The MIDlet ends now, not when the next one starts: MicroEmulator then starts its
			// launcher MIDlet, whose first paint event would paint the next game's screen too.
			MIDletBridge.getMIDletAccess().destroyApp(true);
			dispatcher(Display.getDisplay(MIDletBridge.getMicroEmulator().getLauncher())).cancel();
			noFrame();
		}
		// The map and image loaders poll as long as the VM lives (the phone ends them with the
		// MIDlet): the stopped game's would work on the next game's statics and queue.
		for (java.util.Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			Thread t = (Thread) i.next();
			if (t instanceof MapLoader || t instanceof ImageLoader) {
				t.stop();
				t.join();
			}
		}
	}

	private static EventDispatcher dispatcher(Display display) throws Exception {
		Field d = Display.class.getDeclaredField("eventDispatcher");
		d.setAccessible(true);
		return (EventDispatcher) d.get(display);
	}

	private static void noFrame() throws Exception {
		if (!new JobHarness(null).waitFor(new Cond() {
			public boolean holds() {
				return !inFrame();
			}
		}, LIMIT)) {
			throw new AssertionError("a tick or frame of the stopped game still runs");
		}
	}

	/**
	 * true while a thread runs a tick (main.CanvasRefreshTask) or a frame (BaseScreen.paint), or
	 * while a timer or event thread is awake: it may have taken a task or event before it was
	 * cancelled, and not run it yet.
	 */
	private static boolean inFrame() {
		for (java.util.Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] st = (StackTraceElement[]) i.next();
			boolean waits = st.length > 0 && st[0].getClassName().equals("java.lang.Object") && st[0].getMethodName().startsWith("wait");
			for (int j = 0; j < st.length; j++) {
				if (st[j].getClassName().equals(CanvasRefreshTask.class.getName())
						|| st[j].getClassName().equals(BaseScreen.class.getName()) && st[j].getMethodName().equals("paint")
						|| !waits && (st[j].getClassName().equals("java.util.TimerThread")
								|| st[j].getClassName().equals(EventDispatcher.class.getName()) && st[j].getMethodName().equals("run"))) {
					return true;
				}
			}
		}
		return false;
	}
}
