package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
}
