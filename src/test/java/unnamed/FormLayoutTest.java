package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Laying a form out at the cursor, and moving the focus with the keys. */
public class FormLayoutTest {
	private FormScreen screen;
	private Graphics g;

	@Before
	public void setUp() {
		TestDevice.init();
		screen = new FormScreen();
		g = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight).getGraphics();
	}

	private Form2 open(String markup) {
		Form2 form = new Form2(screen, screen);
		form.load(FormParsingTest.xml(markup), "form");
		form.tick(g, null);
		return form;
	}

	@Test
	public void cellsSitSideBySideAndRowsStack() {
		Form2 form = open(FormParsingTest.LOGON);
		FormItem label = ((Widget) form.getChild(0)).findItem("name").parent;
		FormItem name = form.findItem("name");
		FormItem password = form.findItem("password");

		// the input of the first row is right of the label cell, inside the form's content box
		Cell first = (Cell) ((Row) label.parent).getChild(0);
		assertTrue(name.left > first.left);
		assertTrue(name.left + name.width <= form.innerLeft + form.innerWidth);
		// the second row starts below the first
		assertTrue(password.top >= name.top + name.height);
		// after <br/> the OK item starts a new line at the content's left edge
		FormItem ok = form.getChild(2);
		assertEquals(form.innerLeft, ok.left);
		assertTrue(ok.top > password.top);
	}

	@Test
	public void downKeepsTheColumnInATable() {
		Form2 form = open("<form w='220' h='280'><tb>"
				+ "<tr><td><a cmd='x:1'>A1</a></td><td><a cmd='x:2'>B1</a></td></tr>"
				+ "<tr><td><a cmd='x:3'>A2</a></td><td><a cmd='x:4'>B2</a></td></tr>"
				+ "</tb></form>");
		Widget table = (Widget) form.getChild(0);
		FormItem b1 = ((Widget) ((Widget) table.getChild(0)).getChild(1)).getChild(0);
		FormItem b2 = ((Widget) ((Widget) table.getChild(1)).getChild(1)).getChild(0);

		// no focus yet: the first item in document order takes it
		form.activate();
		assertEquals("A1", form.getFocused().getText());

		form.focusItem(b1);
		screen.press(screen.getKeyCode(Canvas.DOWN));
		form.activate();
		// down goes to the item below in the same column, not to A2 which follows B1 in order
		assertSame(b2, form.getFocused());

		screen.press(screen.getKeyCode(Canvas.UP));
		form.activate();
		assertSame(b1, form.getFocused());
	}

	@Test
	public void pagedTextShowsInsideItsBorder() {
		Image img = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
		Form2 form = new Form2(screen, screen);
		form.load(FormParsingTest.xml("<form w='220' h='280'><p nm='tals' h='#2'></p></form>"), "form");
		((PagedList) form.findItem("tals")).setCaption("\u4e2d\u4e2d\u4e2d\u4e2d");
		Painter painter = new main.GameHelper();
		form.tick(img.getGraphics(), painter);
		form.tick(img.getGraphics(), painter);

		// the border drawn after the text leaves the white text visible
		FormItem p = form.findItem("tals");
		int[] row = new int[p.width * BaseScreen.lineHeight];
		img.getRGB(row, 0, p.width, p.left, p.top, p.width, BaseScreen.lineHeight);
		boolean white = false;
		for (int i = 0; i < row.length; i++) {
			white |= (row[i] & 0xc0c0c0) == 0xc0c0c0;
		}
		assertTrue(white);
	}

	private static int page(PagedList p) throws Exception {
		Field f = PagedList.class.getDeclaredField("page");
		f.setAccessible(true);
		return ((Byte) f.get(p)).intValue();
	}

	/** A touch on the left arrow goes back once; OK then goes forward; a new caption starts at page 1. */
	@Test
	public void pagedTextTurnsByTouchThenKeyAndRestartsWithNewText() throws Exception {
		Form2 form = open("<form w='220' h='280'><p nm='tals' h='#1' next='x()'></p></form>");
		PagedList p = (PagedList) form.findItem("tals");
		// two lines a page: 100 wide characters make three pages or more
		p.setCaption(new String(new char[100]).replace('\0', '\u4e2d'));
		Painter painter = new main.GameHelper();
		form.tick(g, painter);
		form.tick(g, painter);
		form.focusItem(p);
		int fire = screen.getKeyCode(Canvas.FIRE);
		screen.press(fire);
		form.activate();
		screen.press(fire);
		form.activate();
		assertEquals(3, page(p));
		// the middle of the left arrow, in the footer row
		p.onTouch(p.drawX + (p.drawWidth - 40 >> 1) - 6, p.drawY + p.heightLimit - BaseScreen.lineHeight / 2);
		assertEquals(2, page(p));
		form.activate();
		screen.press(fire);
		form.activate();
		assertEquals(3, page(p));
		p.setCaption("d");
		assertEquals(1, page(p));
	}

	/** A ticker box shown again after its form was dismissed, and a box text set to none and back. */
	@Test
	public void tickerBoxPaintsAgainAfterDismissAndTakesTextAfterNone() {
		Form2 form = open("<form w='220' h='280'><up t='b' s='h' h='#1' c='a ticker wider than its box, wider than its box'/><a>x</a></form>");
		form.tick(g, null);
		form.dismiss();
		form.tick(g, null);
		form.setUpText(null);
		form.setUpText("b");
		form.tick(g, null);
	}

	/** A tab count above the numbered pages and a child form without a name; a form calling a form. */
	@Test
	public void tabsAndStackedFormsWithIrregularChildren() {
		Form2 form = open("<form w='220' h='280' lab='3'><form nm='0' labtxt='a'><a>x</a></form>"
				+ "<form nm='1' labtxt='b'><a>y</a></form><form tl='z'><a>z</a></form></form>");
		screen.press(Canvas.KEY_NUM5);
		form.activate();
		Form2 over = new Form2(screen, screen);
		over.setCaller(form);
		assertSame(over, form.getStackedForm());
	}

	/** A picture of a sprite type is sized by the sprite it draws, not by the widget's id. */
	@Test
	public void spritePictureIsSizedByItsSprite() {
		Form2 form = new Form2(screen, screen);
		form.load(FormParsingTest.xml("<form w='220' h='280'><a pic='0' eq='2:7:00:0:0:0' id='3'/></form>"), "form");
		form.tick(g, new Painter() {
			public int getSpriteOffsetX(short s, int j) {
				return j * 10;
			}

			public int getSpriteOffsetY(short s, int j) {
				return j * 4;
			}

			public void drawSpriteFrame(Graphics g, short s, byte variant, short[] state, int x, int y, int w, int h, int len, boolean flip) {
			}
		});
		FormItem pic = form.getChild(0);
		// 70 by 28 for sprite 7, where the id 3 gives 30 by 12
		assertTrue(pic.contains(pic.left + 60, pic.top + 20));
	}
}
