package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item of a form: text, pictures, inputs, tables and the form itself. An item lays
 * itself out and paints at the cursor it is given and hands the cursor back advanced.
 */
public abstract class FormItem {
	/** containing item; null for a root form */
	public FormItem parent;
	/** false paints nothing and takes no space */
	public boolean visible = true;
	/** the nm attribute */
	public String name;
	/** displayed text */
	public String text;
	/** position and size; -32768 marks an unset size */
	public short left;
	public short top;
	public short width = -32768;
	public short height = -32768;
	/** content box of a form */
	public short innerLeft;
	public short innerTop;
	public short innerWidth;
	public short innerHeight;
	/** outer x/y of a table or cell; where a new line starts */
	public short originX;
	public short originY;
	/** content height of a container, -32768 when unset */
	public short heightLimit = -32768;
	/** width forced on the children, -32768 when unset */
	public short childWidth = -32768;
	public short drawX;
	public short drawY;
	public short drawWidth;
	/** working width and box width of a text item */
	public short boxWidth;
	public short availWidth;
	/** background colour, -1 for none */
	public int color = -1;
	public int bgColor = -1;
	/** tip shown over the focused item */
	public String tip;
	/** true shows the tip at once and keeps it */
	public boolean showTip = false;
	public boolean actionable;
	/** hit boxes {x0, y0, x1, y1} */
	public short[][] hitRects;
	public byte id;
	/** 1 centres a picture-only cell */
	public byte align;

	public FormItem() {
	}

	/**
	 * Lays the item out at the cursor, paints it and returns the cursor advanced.
	 */
	public Bounds paint(Graphics g, Bounds b) {
		return b;
	}

	/**
	 * Reads the element at its start tag, up to its own end tag.
	 */
	public void load(XmlParser a) {
		skipToEnd(a, a.getName());
	}

	/**
	 * Reads the attributes every item shares, at the start tag.
	 */
	public void readCommon(XmlParser a) {
		String s = a.getAttributeValue(null, "nm");
		if (s != null) {
			name = s;
		}
	}

	/** true when the item takes the focus */
	public boolean isActionable() {
		return false;
	}

	/** handles the keys while the item has the focus */
	public void activate() {
	}

	/** pointer tap at x, y */
	public void onTouch(int x, int y) {
	}

	/** hit test */
	public boolean contains(int x, int y) {
		return false;
	}

	/**
	 * The next focusable item from item in the direction (0 up, 1 down, 2 left, 3 right); the
	 * containers up the tree are asked in turn.
	 */
	public FormItem findAdjacent(FormItem item, byte direction) {
		return parent == null ? null : parent.findAdjacent(item, direction);
	}

	/** the form that holds this item */
	public Form2 getForm() {
		FormItem f = this;
		while (f != null && !(f instanceof Form2)) {
			f = f.parent;
		}
		return (Form2) f;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
	}

	public void setEnabled(boolean b) {
		visible = b;
	}

	public void setPicId(int id) {
	}

	/**
	 * Colour step i of n from start to end, per channel.
	 */
	public static int blend(int start, int end, int i, int n) {
		if (n <= 0) {
			return start;
		}
		int r = ((start >> 16) & 0xff) + (((end >> 16) & 0xff) - ((start >> 16) & 0xff)) * i / n;
		int g = ((start >> 8) & 0xff) + (((end >> 8) & 0xff) - ((start >> 8) & 0xff)) * i / n;
		int b = (start & 0xff) + ((end & 0xff) - (start & 0xff)) * i / n;
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Splits s into lines no wider than w pixels, breaking between any two characters.
	 */
	public static String[] wrapText(String s, int w, Font f) {
		return wrapText(s, '\0', w, f);
	}

	/**
	 * As wrapText, also breaking at sep, which is dropped.
	 */
	public static String[] wrapText(String s, char sep, int w, Font f) {
		if (s == null) {
			return new String[0];
		}
		Vector lines = new Vector();
		int start = 0;
		int lineW = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (sep != '\0' && c == sep) {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				lineW = 0;
				continue;
			}
			int cw = f.charWidth(c);
			if (lineW + cw > w && i > start) {
				lines.addElement(s.substring(start, i));
				start = i;
				lineW = 0;
			}
			lineW += cw;
		}
		if (start < s.length() || lines.size() == 0) {
			lines.addElement(s.substring(start));
		}
		String[] r = new String[lines.size()];
		lines.copyInto(r);
		return r;
	}

	/**
	 * Moves the parser on to the end tag named tag, staying if it is already there.
	 */
	public static void skipToEnd(XmlParser a, String tag) {
		while (a.getEvent() != XmlParser.END_TAG || !tag.equals(a.getName())) {
			a.next();
		}
	}

	/**
	 * Reads one element of markup from in: a form, or any item, which then hangs under a
	 * stand-in form until it is added somewhere. Null when the markup cannot be read.
	 */
	public static FormItem parse(InputStream in, BaseScreen direction, FormHandler h) {
		try {
			XmlParser a = new XmlParser();
			a.setInput(in, null);
			while (a.next() != XmlParser.START_TAG) {
			}
			Form2 f = new Form2(direction, (ResultListener) h);
			if (a.getName().equals("form")) {
				f.load(a);
				return f;
			}
			f.readChild(a);
			return f.getChild(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
