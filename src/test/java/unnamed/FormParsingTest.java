/*
 * Tests reading form markup into a tree of items. Markup strings become UTF-8 streams through
 * xml(), and Form2.load or FormItem.parse builds the tree, which the tests walk through getChild,
 * parent, findItem and findByName. They check nested tables, password inputs, a nested form that
 * is reachable by name but is not an item, a stream with no form element, a fragment parsed
 * without a form, unknown elements with their contents, and wrapping text by width or by a
 * separator character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** Form markup: the pull parser, the child factory, the container readers and text wrapping. */
public class FormParsingTest {
	/**
	 * Also used by the layout and script tests: a table nested inside a cell, a nested form, a
	 * line break and a script that check() calls.
	 */
	static final String LOGON = "<form nm='logon' w='220' h='280'>"
			+ "<tb w='90%'>"
			+ "<tr><td><a>Name</a></td><td><i nm='name'/></td></tr>"
			+ "<tr><td><a>Pass</a></td><td><tb><tr><td><i nm='password' t='p'/></td></tr></tb></td></tr>"
			+ "</tb>"
			+ "<form nm='sub'><a cmd='c:'>x</a></form>"
			+ "<br/><a cmd='c:' oc='check()'>OK</a>"
			+ "<s>check(){action('g:logon:'+name+':'+password)}</s>"
			+ "</form>";

	/**
	 * getBytes declares a checked exception, so it is rethrown unchecked, keeping xml() usable in
	 * field initialisers and tests.
	 */
	static InputStream xml(String s) {
		try {
			return new ByteArrayInputStream(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Before
	public void setUp() {
		TestDevice.init();
	}

	@Test
	public void readsNestedTablesAndInputs() {
		Form2 form = new Form2(new FormScreen(), null);
		form.load(xml(LOGON), "form");

		assertEquals("logon", form.getName());
		// tb, br and a; the nested form and the script are not items
		assertEquals(3, form.childCount);
		Table table = (Table) form.getChild(0);
		assertEquals(2, table.childCount);
		Row second = (Row) table.getChild(1);
		assertEquals(2, second.childCount);

		FormItem password = form.findItem("password");
		assertTrue(password instanceof InputField);
		// The t='p' attribute becomes mode 'p'.
		assertEquals('p', ((InputField) password).mode);
		// password sits in a table nested in the second cell of the second row
		Cell inner = (Cell) password.parent;
		Table nested = (Table) inner.parent.parent;
		assertSame(second.getChild(1), nested.parent);
		// getForm reaches the top form across both levels of table.
		assertSame(form, password.getForm());

		assertTrue(form.getChild(2) instanceof TextWidget);
		assertEquals("OK", form.getChild(2).getText());
		// The nested form is found by name, yet it is not an item, so findItem does not see it.
		assertNotNull(form.findByName("sub"));
		assertNull(form.findItem("sub"));
	}

	@Test
	public void streamWithoutTheFormStopsAtItsEnd() {
		Form2 form = new Form2(new FormScreen(), null);
		try {
			// No form element is in the stream, so load reaches its end and throws instead of
			// returning.
			form.load(xml("<tb><tr><td><a>x</a></td></tr></tb>"), "form");
			fail("reading must stop at the end of the document");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void parsesAFragmentUnderAStandInForm() {
		// With null arguments, the fragment still gets a Form2 as its parent.
		FormItem row = FormItem.parse(xml("<tr><td><a nm='t0'>hi</a></td></tr>"), null, null);
		assertTrue(row instanceof Row);
		assertTrue(row.parent instanceof Form2);
		assertEquals("hi", ((Row) row).findItem("t0").getText());

		// markup without an element gives null rather than an exception
		assertNull(FormItem.parse(xml("no markup"), null, null));
	}

	@Test
	public void unknownElementIsSkipped() {
		Form2 form = new Form2(new FormScreen(), null);
		// Everything inside the unknown zz is dropped, its a element included.
		form.load(xml("<form><zz><a>in</a></zz><a nm='after'>x</a></form>"), "form");
		assertEquals(1, form.childCount);
		assertEquals("after", form.getChild(0).getName());
	}

	@Test
	public void wrapsByWidthAndSeparator() {
		Font f = Font.getDefaultFont();
		int w = f.charWidth('\u4e2d');
		// no spaces in CJK text: the break falls between any two characters
		String[] lines = FormItem.wrapText("\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d", w * 2, f);
		assertEquals(3, lines.length);
		assertEquals("\u4e2d", lines[2]);

		// The '^' separator forces a break even though 1000 pixels would fit the whole text.
		lines = FormItem.wrapText("ab^cd", '^', 1000, f);
		assertEquals(2, lines.length);
		assertEquals("cd", lines[1]);

		// Null text gives an empty array rather than null.
		assertEquals(0, FormItem.wrapText(null, 100, f).length);
	}
}
