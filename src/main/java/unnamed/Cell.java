/*
 * Draws one table cell. Row.paint first sets the cell's origin, inner corner, width and
 * heightLimit, then calls paint. paint fills the background from an explicit color or a named
 * style, overlays a blinking highlight, and paints each child down the shared Bounds cursor. load
 * reads the td attributes and children from the XmlParser, keeping the width spec in widthMode and
 * widthValue for Row to turn into pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Cell represents a XML <i>td</i> tag.
 */
public final class Cell extends Widget {
	
	/** width value, meaning given by widthMode */
	short widthValue = Short.MIN_VALUE;
	/** 0 - default, 1 - %, 2 - int (logic), 3 - int (*scale) */
	byte widthMode = 0;
	
	/** background style */
	public String style;
	
	/** flash */
	public String flash;
	
	/**
	 * Constructor
	 */
	public Cell(FormItem p) {
		parent = p;
	}
	
	/**
	 * Paints each cells's child at position up to w X h.
	 */
	public final Bounds paint(Graphics g, Bounds p) {
		if(!visible) return p;
		
		int i;
		// Row places left one pixel right of originX and width two pixels under innerWidth, so
		// this fill covers the cell's full innerWidth starting at originX.
		int x = p.cursorX -1;
		int y = p.cursorY;
		int w = width + 2;
		
		// fill cell
		if(color != -1) {
			g.setColor(color);
			g.fillRoundRect(x, y, w, heightLimit, 5, 5);
		}
		else if(style != null) {
			if(style.equals("hb")) {
				g.setColor(0x717171);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);				
			}
			else if(style.equals("b")) {
				g.setColor(0x717171);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);				
			}
			else if(style.equals("nl")) {
				g.setColor(0x373737);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);
			}
			else if(style.equals("d")) {
				g.setColor(0x171717);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);
			}
			else if(style.equals("dd")) {
				g.setColor(0x171717);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);
			}
			else if(style.equals("g")) {
				// Gradient: one 1-pixel line per pixel row from light to dark, with the first and
				// last lines inset 2 pixels and the second and second-last lines inset 1 pixel to
				// round the corners.
				for(i = 0; i < heightLimit; i++) {
					g.setColor(FormItem.blend(0x717171, 0x171717, i, heightLimit));
					if(i == 0 || i == heightLimit -1) {
						g.fillRect(x + 2, y + i, w - 4, 1);
					}
					else if(i == 1 || i == heightLimit - 2) {
						g.fillRect(x + 1, y + i, w - 2, 1);
					}
					else {
						g.fillRect(x, y + i, w, 1);
					}
				}
			}
			else if(style.equals("gr")) {
				g.setColor(0x373737);
				g.fillRoundRect(x, y, w, heightLimit, 5, 5);
				g.setColor(0x171717);
				// Grid: horizontal lines every 4 pixels starting 2 below the top and vertical
				// lines every 6 pixels starting 2 from the left; heightLimit 14 gives lines at
				// y+2, y+6 and y+10.
				for(i = 0; i <= (heightLimit - 4) / 4; i++) {
					g.drawLine(x, y + 2 + (i << 2), x + w - 1, y + 2 + (i << 2));
				}
				for(i = 0; i <= (w - 4) / 6; i++) {
					g.drawLine(x + 2 + (i * 6), y, x + 2 + (i * 6), y + heightLimit - 1);
				}
			}
			// button
			else if(style.equals("btn")) {
				// The button turns red only when its single child is a TextWidget holding the
				// form's focus, with a lighter top half and a darker bottom half; otherwise both
				// halves are grey.
				FormItem sub = null;
				if(childCount == 1 && getChild(0) instanceof TextWidget) {
					sub = getChild(0);
				}
				if(sub != null && getForm().getFocused() == sub) {
					g.setColor(0x911818);
				}
				else {
					g.setColor(0x484848);					
				}
				g.fillRoundRect(x, y, w, heightLimit / 2, 4, 4);
				if(sub != null && getForm().getFocused() == sub) {
					g.setColor(0x6D1212);
				}
				else {
					g.setColor(0x484848);
				}
				g.fillRoundRect(x, y + (heightLimit / 2), w, (heightLimit / 2) + 1, 4, 4);
			}
		}
		
		// flashing highlight
		if(flash != null) {
			g.setColor(0x00FF00);
			// ff shows the green overlay on two of every three frames, fs on four of every five.
			if(flash.equals("ff")) {
				if(BaseScreen.frameCounter % 3 > 0) {
					g.fillRoundRect(x, y, w, heightLimit, 5, 5);
				}
			}
			else if(flash.equals("fs")) {
				if(BaseScreen.frameCounter % 5 > 0) {
					g.fillRoundRect(x, y, w, heightLimit, 5, 5);
				}
			}
		}
		for(i = 0; i < childCount; i++) {
			FormItem c = null;
			// A nested Table gets back the cell's one-pixel left and top inset and two pixels of
			// width while it paints; left, top and width are restored afterwards.
			if((c = getChild(i)) instanceof Table) {
				left -= 1;
				top -= 1;
				p.cursorY -= 1;
				width += 2;
			}
			p = getChild(i).paint(g, p);
			if(c instanceof Table) {
				left += 1;
				top += 1;
				p.cursorY -= 1;
				width -= 2;
			}
		}
		return p;
	}
	
	public final void load(XmlParser a) {
		elementName = a.getName();
		readCommon(a);
		String value = a.getAttributeValue(null, "w");
		// format: <n>%, #<n> or <n>
		if(value != null && ((value = value.trim()).length() != 0)) {
			// "25%" gives mode 1 and 25, "#10" mode 3 and 10, "40" mode 2 and 40. A value of 100
			// or more leaves widthValue unchanged while the mode stays set, and unparsable text
			// resets the mode to 0.
			try {
				if(value.indexOf('%') >= 0) {
					value = value.substring(0, value.length() - 1);
					widthMode = 1;
				}
				else if(value.indexOf('#') >= 0) {
					value = value.substring(1);
					widthMode = 3;
				}
				else {
					widthMode = 2;
				}
				int i = Integer.parseInt(value);
				if(i < 100) widthValue = (short) i;
			}
			catch(Exception e) {
				widthMode = 0;
			}
		}
		value = a.getAttributeValue(null, "style");
		if(value != null && !value.equals("")) {
			style = value;
		}
		a.getAttributeValue(null, "bglogo");
		flash = a.getAttributeValue(null, "flash");
		// bc is hexadecimal, so "FF0000" sets color 0xFF0000; any hide value other than "n" hides
		// the cell.
		value = a.getAttributeValue(null, "bc");
		if(value != null && !value.equals("")) {
			color = Integer.parseInt(value, 16);
		}
		value = a.getAttributeValue(null, "hide");
		if(value != null && !value.equals("n")) {
			visible = false;
		}
		// generic, any item, any child type (kind 2: start tag, kind 3: end tag)
		while(true) {
			// After readChild the parser is set to that child's end tag, so the check below sees
			// the child's name and the loop continues; it returns only on a td end tag whose name
			// is the same String reference as elementName.
			a.next();
			String tag = a.getName();
			readProperty(a);
			if(a.getEvent() == XmlParser.START_TAG) {
				readChild(a);
				a.set(XmlParser.END_TAG, null, tag);
			}
			if(a.getEvent() == XmlParser.END_TAG) {
				if(a.getName().equals("td") && elementName == a.getName()) return;
			}
		}
	}
	
}
