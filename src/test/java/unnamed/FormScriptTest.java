package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Typing into inputs and form scripts sending commands to the ResultListener. */
public class FormScriptTest {
	private FormScreen screen;
	private Form2 form;

	@Before
	public void setUp() {
		TestDevice.init();
		screen = new FormScreen();
		form = new Form2(screen, screen);
		form.load(FormParsingTest.xml(FormParsingTest.LOGON), "form");
		Graphics g = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight).getGraphics();
		form.tick(g, null);
	}

	private void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			screen.press(Canvas.KEY_NUM0 + keys.charAt(i) - '0');
			form.activate();
		}
	}

	@Test
	public void okRunsTheScriptWithTheTypedValues() {
		InputField name = (InputField) form.findItem("name");
		InputField password = (InputField) form.findItem("password");
		form.focusItem(name);
		type("12");
		form.focusItem(password);
		type("345");
		// a password shows stars but keeps the digits as its value
		assertEquals("***", password.getText());
		assertEquals("345", password.value);

		form.focusItem(form.getChild(2));
		screen.press(screen.getKeyCode(Canvas.FIRE));
		form.activate();
		// the item's own cmd first, then its oc script: check() sends the logon command
		assertEquals("c:|g:logon:12:345|", screen.results.toString());
	}

	@Test
	public void softRightDeletesTheLastCharacter() {
		InputField name = (InputField) form.findItem("name");
		form.focusItem(name);
		type("78");
		screen.press(-7);
		form.activate();
		assertEquals("7", name.value);
		assertEquals("7", name.getText());
	}

	@Test
	public void scriptFunctionsTakeArgumentsAndAddNumbers() {
		ActionSender s = form.getCommandBox();
		s.setScript("go(a, b){ n = a + b; action('n:' + n + ':' + cmd) } nop(){ }");
		s.put("cmd", new StringValue("shop"));
		s.run("go(2, 3); nop(); missing(1)");
		// 2 + 3 adds; joined with text it concatenates; an unknown call does nothing
		assertEquals("n:5:shop|", screen.results.toString());
	}
}
