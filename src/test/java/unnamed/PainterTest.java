/*
 * Exercises Painter's static helpers: string replacement, colon-separated fields, resource
 * streams, image packs and the fallback for a missing pack; each test first sets up the emulated
 * device, since Image needs it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Painter: text helpers, resource streams and packs. */
public class PainterTest {
	@Before
	public void setUp() {
		TestDevice.init();
	}

	@Test
	public void replaceReplacesEveryOccurrence() {
		assertEquals("a-x-x-b", Painter.replace("a-{v}-{v}-b", "{v}", "x"));
	}

	@Test
	public void replaceWithEmptyPatternLeavesText() {
		assertEquals("abc", Painter.replace("abc", "", "x"));
	}

	@Test
	public void fieldsAreColonSeparated() {
		assertEquals("icon", Painter.getField("kind:id:icon:name", 2));
		// Asking past the last field gives an empty string, and setting past the end pads the gap
		// with empty fields.
		assertEquals("", Painter.getField("kind:id", 3));
		assertEquals("1:new:3", Painter.setField("1:2:3", 1, "new"));
		assertEquals("1::x", Painter.setField("1", 2, "x"));
	}

	@Test
	public void textAndMissingResourcesGiveStreams() throws Exception {
		InputStream text = Painter.openResource("<a/>");
		assertEquals('<', text.read());
		// A missing path still yields a stream, one already at its end, not null.
		assertEquals(-1, Painter.openResource("/no/such.file").read());
	}

	@Test
	public void packEntriesAreImages() {
		Painter.openPack("packtest");
		Image image = Painter.loadPackImage("dot.png");
		assertNull(Painter.loadPackImage("none.png"));
		Painter.closePack();
		assertNotNull(image);
		assertEquals(2, image.getWidth());
		// After closePack lookups give null, while an image loaded before stays usable.
		assertNull(Painter.loadPackImage("dot.png"));
	}

	@Test
	public void missingPackGivesBlankSprites() {
		Painter.loadPack("nopack", (byte) 0);
		assertNotNull(Painter.slotFrame.image);
		// Without the pack, frames still get placeholder images, here one pixel wide.
		assertEquals(1, Painter.iconFrames[3].image.getWidth());
	}
}
