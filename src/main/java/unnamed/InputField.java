package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text input of a form, the XML <i>i</i> tag. Attributes: nm (name), t (mode; none: text, 'n'
 * digits, 'p' password, 'h' on/off switch, 'a' and 't' text whose soft right key closes the form,
 * 't' also leaving the digit keys to the form's tabs and hotkeys), c (text), val (value), w (width
 * in px). Digit keys type in place, soft right deletes, fire opens a text box. The
 * text shown is in text and the value the scripts read in value: the same, except for a
 * password, which shows stars, and a switch, whose value is "1" or "0".
 */
public class InputField extends FormItem implements CommandListener {
	/** mode, a character code; 0 for plain text */
	public byte mode;
	/** the submitted value */
	public String value = "";
	private short widthSpec = -1;
	private TextBox editor;
	private Command ok;

	public InputField(FormItem parent) {
		this.parent = parent;
		this.text = "";
	}

	/** the text as stars */
	public static String encode(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			b.append('*');
		}
		return b.toString();
	}

	public void setText(String s) {
		text = s == null ? "" : s;
		value = text;
	}

	/** keeps the real text in value after a masked text was set */
	public void setDefault(String s) {
		value = s == null ? "" : s;
	}

	/** sets the value and shows it, masked for a password */
	private void edit(String s) {
		value = s;
		text = mode == 'p' ? encode(s) : s;
	}

	public boolean isActionable() {
		return visible;
	}

	public boolean contains(int x, int y) {
		return x > left && y > top && x < left + width && y < top + height;
	}

	public Bounds paint(Graphics g, Bounds b) {
		if (!visible) {
			return b;
		}
		int lineStart = parent.left;
		int free = parent.width - (b.cursorX - lineStart);
		if (widthSpec > 0) {
			width = widthSpec;
		} else if (mode == 'h') {
			width = (short) (BaseScreen.lineHeight + 4);
		} else {
			width = (short) free;
		}
		if (width > free && b.cursorX > lineStart) {
			// no room left on this line
			b.cursorY += b.rowHeight;
			b.rowHeight = 0;
			b.cursorX = (short) lineStart;
		}
		height = (short) (BaseScreen.lineHeight + 4);
		left = b.cursorX;
		top = b.cursorY;
		boolean focus = getForm() != null && getForm().getFocused() == this;
		g.setColor(focus ? 0x303030 : 0x101010);
		g.fillRect(left, top, width, height);
		g.setColor(focus ? 0xffb000 : 0x6a6a6a);
		g.drawRect(left, top, width - 1, height - 1);
		if (mode == 'h') {
			if ("1".equals(value)) {
				g.setColor(0x00ff00);
				g.fillRect(left + 3, top + 3, width - 6, height - 6);
			}
		} else {
			g.setColor(0xffffff);
			g.drawString(text, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
		}
		b.cursorX += width + 2;
		if (b.rowHeight < height) {
			b.rowHeight = height;
		}
		return b;
	}

	public void load(XmlParser a) {
		String tag = a.getName();
		readCommon(a);
		String s = a.getAttributeValue(null, "t");
		if (s != null && s.length() > 0) {
			mode = (byte) s.charAt(0);
		}
		s = a.getAttributeValue(null, "c");
		if (s != null) {
			setText(s);
		}
		s = a.getAttributeValue(null, "val");
		if (s != null) {
			value = s;
		}
		s = a.getAttributeValue(null, "w");
		if (s != null && s.length() > 0) {
			widthSpec = Short.parseShort(s);
		}
		skipToEnd(a, tag);
	}

	/**
	 * Keys while focused: soft right deletes the last character, a digit is typed, fire or soft
	 * left opens the text box; on a switch fire, soft left, left and right toggle it.
	 */
	public void activate() {
		Form2 f = getForm();
		if (f == null || f.display == null) {
			return;
		}
		BaseScreen d = f.display;
		if (mode == 'h') {
			if (d.isKeyPressed(BaseScreen.keyFire) || d.isKeyPressed(BaseScreen.keySoftLeft)
					|| d.isKeyPressed(BaseScreen.keyLeft) || d.isKeyPressed(BaseScreen.keyRight)) {
				toggle();
				d.clearKeys();
			}
			return;
		}
		if (d.isKeyPressed(BaseScreen.keySoftRight)) {
			if (value.length() > 0) {
				edit(value.substring(0, value.length() - 1));
			}
			d.clearKeys();
			return;
		}
		int k = d.pollKey();
		if (k >= 0 && k <= 9 && mode != 't') {
			edit(value + k);
			d.clearKeys();
			return;
		}
		if (d.isKeyPressed(BaseScreen.keyFire) || d.isKeyPressed(BaseScreen.keySoftLeft)) {
			d.clearKeys();
			openEditor(d);
		}
	}

	public void onTouch(int x, int y) {
		Form2 f = getForm();
		if (mode == 'h') {
			toggle();
		} else if (f != null && f.display != null) {
			openEditor(f.display);
		}
	}

	private void toggle() {
		value = "1".equals(value) ? "0" : "1";
	}

	private void openEditor(BaseScreen d) {
		if (d.midlet == null || d.midlet.display == null) {
			return;
		}
		int c = TextField.ANY;
		if (mode == 'n' || mode == 't') {
			c = TextField.NUMERIC;
		} else if (mode == 'p') {
			c = TextField.PASSWORD;
		}
		editor = new TextBox(name == null ? "" : name, value, 64, c);
		ok = new Command("OK", Command.OK, 1);
		editor.addCommand(ok);
		editor.addCommand(new Command("Cancel", Command.BACK, 1));
		editor.setCommandListener(this);
		d.midlet.display.setCurrent(editor);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == ok) {
			edit(editor.getString());
		}
		Form2 f = getForm();
		Display d = f.display.midlet.display;
		d.setCurrent(f.display);
		editor = null;
	}
}
