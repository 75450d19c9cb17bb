package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameMidlet;

/**
 * Base of the game screen (written for this tree; callers also knew it as GameCanvas and
 * GameScreen). It holds the screen, font, clock and frame statics, turns key codes into the
 * logical keys 0-18 of GameHelper.keyNames and latches them, keeps the open form, and drives
 * each frame: paintScreen, then the open form, then drawLoadingScreen.
 */
public abstract class BaseScreen extends Canvas implements Node {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static Font font;
	public static int fontHeight;
	public static int fontAscent;
	public static byte lineHeight;
	public static int charWidth;
	public static int charWidthAvg;
	public static int scale;
	public static int cellSize;
	public static int edgeMargin;

	/** Wall clock, set on every timer tick. */
	public static long currentTime = System.currentTimeMillis();
	public static int tick;
	public static int tickCount;
	public static int frameCounter;
	public static int frameIndex;
	public static int frameTick;
	public static int idleTicks;
	public static short defaultRange;
	public static boolean paused;

	// Logical key ids, the indices of GameHelper.keyNames.
	public static final byte keyUp = 10;
	public static final byte keyDown = 11;
	public static final byte keyLeft = 12;
	public static final byte keyRight = 13;
	public static final byte keyFire = 14;
	public static final byte keyStar = 15;
	public static final byte keyHash = 16;
	public static final byte keySoftLeft = 17;
	public static final byte keySoftRight = 18;
	/** Clear has no keyNames slot. */
	public static final byte keyClear = 19;
	public static final byte keySelect = keyFire;
	public static final byte upKey = keyUp;
	public static final byte downKey = keyDown;
	public static final byte leftKey = keyLeft;
	public static final byte rightKey = keyRight;
	public static final byte KEY_UP = keyUp;
	public static final byte KEY_DOWN = keyDown;
	public static final byte KEY_LEFT = keyLeft;
	public static final byte KEY_RIGHT = keyRight;
	public static final byte KEY_OK = keyFire;
	public static final byte KEY_SOFT_LEFT = keySoftLeft;
	public static final byte KEY_SOFT_RIGHT = keySoftRight;
	/** Keypad directions, used when no text field has the focus. */
	public static final byte keyUpAlt = 2;
	public static final byte keyDownAlt = 8;
	public static final byte keyLeftAlt = 4;
	public static final byte keyRightAlt = 6;
	/** 0 switches the skill bar, OK attacks, # selects the next unit. */
	public static final byte interactKey = 0;
	public static final byte skillKey = keyFire;
	public static final byte menuKey = keyHash;
	public static final byte slot1Key = 1;
	public static final byte slot2Key = 2;
	public static final byte slot3Key = 3;
	public static final byte slot4Key = 4;
	public static final byte slot5Key = 5;
	public static final byte slot6Key = 6;
	public static final byte slot7Key = 7;
	public static final byte slot8Key = 8;

	private static boolean inputLocked;

	public GameMidlet midlet;
	public GameMidlet gameCore;
	public Form2 currentForm;
	public boolean dirty;
	protected Painter painter;
	private boolean busy = true;
	/** Keys pressed (or repeated) since the last frame and not yet cleared; a bit per logical key. */
	private int latchedKeys;
	/** Keys down now. */
	private int heldKeys;
	private int lastKey = -1;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		fontAscent = font.getBaselinePosition();
		lineHeight = (byte) fontHeight;
		charWidth = font.charWidth('\u4e2d');
		// The width of the game's (Chinese) characters: TextWidget advances the characters from
		// U+00FF up by it, and a "#n" column is n of them wide.
		charWidthAvg = charWidth;
		scale = charWidthAvg;
		cellSize = charWidth;
		edgeMargin = charWidth;
	}

	public BaseScreen(GameMidlet midlet) {
		this.midlet = midlet;
		this.gameCore = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	// ---- frame ----

	protected void paint(Graphics g) {
		int seen = latchedKeys;
		Form2 open = currentForm;
		++tick;
		++tickCount;
		++frameCounter;
		++frameIndex;
		try {
			paintScreen(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currentForm != open) {
			// The key that opened a form this frame (* for the chat) is not the new form's key too.
			latchedKeys &= ~seen;
		}
		if (currentForm != null) {
			try {
				currentForm.tick(g, painter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		drawLoadingScreen(g);
		// A press is seen for one frame; a held key comes again through keyRepeated.
		latchedKeys &= ~seen;
	}

	public void paintScreen(Graphics g) {
	}

	public void drawLoadingScreen(Graphics g) {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void paintClock(Graphics g, boolean compact) {
	}

	public void setSettings(Painter painter) {
		this.painter = painter;
	}

	// ---- keys ----

	/** Logical key for a key code, or -1. */
	public int toLogicalKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return keyStar;
		}
		if (keyCode == KEY_POUND) {
			return keyHash;
		}
		if (keyCode == -6) {
			return keySoftLeft;
		}
		if (keyCode == -7) {
			return keySoftRight;
		}
		if (keyCode == -8) {
			return keyClear;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return -1;
		}
		switch (action) {
		case UP:
			return keyUp;
		case DOWN:
			return keyDown;
		case LEFT:
			return keyLeft;
		case RIGHT:
			return keyRight;
		case FIRE:
			return keyFire;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		int key = toLogicalKey(keyCode);
		if (key >= 0) {
			latchedKeys |= 1 << key;
			heldKeys |= 1 << key;
			lastKey = key;
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		int key = toLogicalKey(keyCode);
		if (key >= 0) {
			heldKeys &= ~(1 << key);
		}
	}

	public boolean isKeyPressed(byte key) {
		return key >= 0 && (latchedKeys & (1 << key)) != 0;
	}

	/** Down now, or pressed since the last frame: the world walks while a direction key is held. */
	public boolean isKeyHeld(byte key) {
		return key >= 0 && ((heldKeys | latchedKeys) & (1 << key)) != 0;
	}

	public boolean anyKeyPressed() {
		return latchedKeys != 0;
	}

	/** The latest pressed key still latched, or -1. */
	public int pollKey() {
		return lastKey >= 0 && (latchedKeys & (1 << lastKey)) != 0 ? lastKey : -1;
	}

	public void clearKeys() {
		latchedKeys = 0;
		lastKey = -1;
	}

	// ---- pointer ----

	protected void pointerPressed(int x, int y) {
		if (currentForm != null) {
			currentForm.onTouch(x, y);
		} else {
			onPointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (currentForm != null) {
			currentForm.onPointerReleased(x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (currentForm != null) {
			currentForm.onPointerDragged(x, y);
		}
	}

	// ---- input lock, busy, dirty ----

	public static void setInputLocked(boolean locked) {
		inputLocked = locked;
	}

	public boolean isInputLocked() {
		return inputLocked;
	}

	public boolean isInputEnabled() {
		return !inputLocked;
	}

	public void setActive(boolean active) {
		inputLocked = !active;
	}

	/** true means idle: no request is pending. */
	public void setBusy(boolean idle) {
		busy = idle;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setDone(boolean idle) {
		busy = idle;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setVisible(boolean dirty) {
		this.dirty = dirty;
	}

	public void setModal(boolean dirty) {
		this.dirty = dirty;
	}

	public void setMenuEnabled(boolean dirty) {
		this.dirty = dirty;
	}

	public void setHudVisible(boolean dirty) {
		this.dirty = dirty;
	}

	/** A new screen came from the server (role list, map entered): the open forms close. */
	public void reload() {
		accept(null);
		repaint();
	}

	/** The player came back from death: the open form (the death page) and menus close. */
	public void resetMenus() {
		accept(null);
	}

	public void updatePath() {
	}

	// ---- forms ----

	/** Makes form the open form; null closes it. */
	public void accept(Form2 form) {
		currentForm = form;
		if (form != null) {
			form.setCaller(this);
		}
	}

	public Node next() {
		return null;
	}

	public void reset() {
		clearKeys();
	}

	public Form2 getCurrentForm() {
		return currentForm;
	}

	/** The form on top of the open stack. */
	public Form2 getForm() {
		return currentForm == null ? null : currentForm.getTopForm();
	}

	public Form2 findForm(String name) {
		return currentForm == null ? null : currentForm.findForm(name);
	}

}
