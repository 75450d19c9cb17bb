/*
 * Tests BaseScreen through a small subclass that appends each callback it receives to a
 * StringBuffer, so call order can be checked by comparing strings. setUp builds the test device,
 * saves the static screen size and draws on an 8x8 image's Graphics, and tearDown puts the size
 * back. The tests cover mapping device key codes to logical keys, a press latching for one frame
 * while a held key stays held, the order of the two paint callbacks, and pointer input returning
 * to the screen once its form closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** BaseScreen: key mapping and latching, the open form, the frame order. */
public class CanvasScreenTest {
	private Screen screen;
	private Graphics g;
	private int width;
	private int height;

	/**
	 * Each override records its call with a trailing comma, for example "pointer 3 4,".
	 */
	static final class Screen extends BaseScreen {
		StringBuffer log = new StringBuffer();

		Screen() {
			super(null);
		}

		public void paintScreen(Graphics g) {
			log.append("screen,");
		}

		public void drawLoadingScreen(Graphics g) {
			log.append("loading,");
		}

		public void onPointerPressed(int x, int y) {
			log.append("pointer " + x + " " + y + ",");
		}
	}

	@Before
	public void setUp() {
		TestDevice.init();
		// Read before the Screen is built, because building it replaces these static values.
		width = BaseScreen.screenWidth;
		height = BaseScreen.screenHeight;
		screen = new Screen();
		g = Image.createImage(8, 8).getGraphics();
	}

	/** Constructing a screen sets the screen size every class reads; other tests keep theirs. */
	@After
	public void tearDown() {
		BaseScreen.screenWidth = width;
		BaseScreen.screenHeight = height;
	}

	@Test
	public void keyCodesMapToLogicalKeys() {
		screen.keyPressed(Canvas.KEY_NUM7);
		screen.keyPressed(Canvas.KEY_POUND);
		// -6 is the device code the assertions expect to map to keySoftLeft.
		screen.keyPressed(-6);
		screen.keyPressed(screen.getKeyCode(Canvas.UP));
		assertTrue(screen.isKeyPressed((byte) 7));
		assertTrue(screen.isKeyPressed(BaseScreen.keyHash));
		assertTrue(screen.isKeyPressed(BaseScreen.keySoftLeft));
		assertTrue(screen.isKeyPressed(BaseScreen.keyUp));
		assertFalse(screen.isKeyPressed(BaseScreen.keyDown));
		// UP was pressed last of the four, and pollKey gives keyUp.
		assertEquals(BaseScreen.keyUp, screen.pollKey());
	}

	@Test
	public void pressLastsOneFrameHeldKeyStaysHeldAndRepeats() {
		screen.keyPressed(Canvas.KEY_NUM1);
		screen.keyReleased(Canvas.KEY_NUM1);
		screen.keyPressed(Canvas.KEY_NUM2);
		assertTrue(screen.isKeyPressed((byte) 1));
		// paint ends the frame: the press of 1 is dropped, and 2 stays held because it was never
		// released.
		screen.paint(g);
		assertFalse(screen.isKeyPressed((byte) 1));
		assertFalse(screen.isKeyPressed((byte) 2));
		assertTrue(screen.isKeyHeld((byte) 2));
		// A repeat counts as a fresh press of the held key.
		screen.keyRepeated(Canvas.KEY_NUM2);
		assertTrue(screen.isKeyPressed((byte) 2));
		screen.clearKeys();
		assertFalse(screen.anyKeyPressed());
		// With nothing left after clearKeys, pollKey gives -1.
		assertEquals(-1, screen.pollKey());
	}

	@Test
	public void paintRunsScreenThenOverlay() {
		screen.paint(g);
		assertEquals("screen,loading,", screen.log.toString());
	}

	@Test
	public void closingTheFormHandsBackToTheScreen() {
		Form2 form = new Form2(screen, null);
		screen.accept(form);
		assertSame(form, screen.getCurrentForm());
		assertSame(screen, form.getCaller());
		// Once closed, the screen has no current form, so the touch reaches onPointerPressed.
		form.closeForm();
		assertNull(screen.getCurrentForm());
		screen.pointerPressed(3, 4);
		assertEquals("pointer 3 4,", screen.log.toString());
	}
}
