/*
 * Lays out one table row. paint splits the row width among the Cell children and pushes the parent
 * Table's color, style and focus highlight down to them. It then paints each cell in its slot,
 * takes the tallest cell as the row height and draws the cell borders. The parent must be a Table
 * and every child a Cell, since both are cast unchecked. paint leaves the Bounds cursor at the
 * parent's left edge just below the row, where the next row starts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Represents tr. */
public final class Row extends Widget {
	
	private String heightSpec;
	/** height value, meaning given by heightMode */
	short height = Short.MIN_VALUE;
	/** 0 - default, 1 - %, 2 - int */
	byte heightMode = 0;
	
	/** "y" keeps the row at its height limit. */
	public String roll;
	
	/**
	 * Constructor.
	 * @param p parent.
	 */
	public Row(FormItem p) {
		parent = p;
	}
	
	/**
	 * Paints each row's child at position up to w X h.
	 */
	public final Bounds paint(Graphics g, Bounds p) {
		if(!visible) return p;
		// width == parent.width
		// height == dynamic
		innerWidth = parent.width;
		width = innerWidth;
		left = originX = parent.left;
		short top = (short) p.cursorY;
		int cellHeight;
		int i, j;
		
		// row height
		int h = 0;
		
		// Copy table defaults.
		int cellCount = childCount;
		int gap = ((Table)parent).gap;
		// w is the width left for cells after the gaps between them: width 100, gap 2 and three
		// cells give 96.
		int w = (width - (gap * (cellCount - 1)));
		Cell c;
		if(cellCount > 0) {
			int[] cellWidths = new int[cellCount];
			int usedWidth = 0;
			int widthTaken = 0;
			// Fixed widths are taken first: mode 1 is a percent of w, mode 2 a pixel count, mode 3
			// widthValue times BaseScreen.scale plus 4.
			for(i = 0; i < cellCount; i++) {
				c = ((Cell) getChild(i));
				if(c.widthMode == 1) {
					cellWidths[i] = (w * c.widthValue) / 100;
					usedWidth += cellWidths[i];
					// A share that rounds to 0 leaves the cell to the free width below
					if(cellWidths[i] != 0) widthTaken++;
				}
				else if(c.widthMode == 2) {
					cellWidths[i] = c.widthValue;
					usedWidth += cellWidths[i];
					widthTaken++;
				}
				else if(c.widthMode == 3) {
					cellWidths[i] = (c.widthValue * BaseScreen.scale) + 4;
					usedWidth += cellWidths[i];
					widthTaken++;
				}
			}
			// Cells still at 0 share what is left equally, and any shortfall goes to the last
			// cell: with w 97 and one 50% cell (48), the other two get 24 each and the last one
			// gets 1 more.
			if(cellCount - widthTaken > 0) {
				int freeWidth = (w - usedWidth) / (cellCount - widthTaken);
				for(i = 0; i < cellCount; i++) {
					if(cellWidths[i] == 0) {
						cellWidths[i] = freeWidth;
						usedWidth += cellWidths[i];
					}
				}
				if(usedWidth < w) {
					cellWidths[cellCount - 1] += (w - usedWidth);
				}
			}
			else {
				if(usedWidth < w) {
					cellWidths[cellCount - 1] += (w - usedWidth);
				}
			}
			
			// With a gap the Table fills no background behind its rows, so cells without their own
			// color, or Cells without their own style, take the table's.
			if(gap > 0) {
				if(((Table)parent).color != -1) {
					for(i = 0; i < cellCount; i++) {
						FormItem item = getChild(i);
						if(item.color == -1) item.color = ((Table)parent).color;
					}
				}
				else if(((Table)parent).style != null) {
					String style = ((Table)parent).style;
					for(i = 0; i < cellCount; i++) {
						FormItem item = getChild(i);
						if(item instanceof Cell && 
								((Cell)item).style == null)
							((Cell)item).style = style;
						}
				}
			}
			// If any item collected from this row has the form's focus, every cell becomes
			// 0x444444; if items exist but none is focused, the cells are reset to the table's
			// color.
			if(((Table)parent).rowStyle != null) {
				Vector v = Widget.collectItems(this, null);
				for(i = 0; i < v.size(); i++) {
					if(getForm().getFocused() == v.elementAt(i)) {
						// highlight the row holding the focus
						for(j = 0; j < cellCount; j++) {
							FormItem item = getChild(j);
							item.color = 0x444444;
						}
						break;
					}
					else {
						for(j = 0; j < cellCount; j++) {
							FormItem item = getChild(j);
							item.color = ((Table)parent).color;
						}
					}
				}
			}
			int x = originX;
			// Process cells, p is reused.
			for(i = 0; i < cellCount; i++) {
				c = (Cell) getChild(i);
				c.originX = (short) x;
				c.originY = top;
				c.left = (short) (c.originX + 1);
				c.top = (short) (c.originY + 1);
				c.innerWidth = (short) cellWidths[i];
				c.width = (short) (c.innerWidth - 2);
				
				x += c.innerWidth;
				x += ((i < cellCount - 1) ? gap : 0);
				
				// Each cell paints from its inner corner with a fresh rowHeight, and its height is
				// measured from the row top, plus one pixel.
				p.cursorX = c.left;
				p.cursorY = c.top;
				p.rowHeight = 0;
				p = c.paint(g, p);
				p.cursorY += 1;
				cellHeight = p.cursorY + p.rowHeight - (top);
				if(cellHeight <= 0) cellHeight = 1;
				// h is the running maximum, raised to heightLimit, or capped at a positive
				// heightLimit when roll is "y". Each cell's limit is h at its turn minus 3, so an
				// earlier cell can get less than the final row height.
				if(h < cellHeight) h = cellHeight;
				if(h < heightLimit) h = heightLimit; 
				else if(heightLimit > 0 && (roll != null && roll.equals("y"))) {
					h = heightLimit;
				}
				c.heightLimit = (short) (h - 2  - 1);
			}
			heightLimit = (short) h;
			// A height of 1 means no cell produced any height; the stored limit becomes 12, while
			// this frame's borders still use h.
			if(heightLimit == 1) heightLimit = 12;
			
			// cell borders
			x = originX;
			if(p.isVisible()) {
				g.setColor(0x6A6A6A);
				for(i = 0; i < cellCount; i++) {
					// lineStyle "n" draws no borders; "h2" adds a second rectangle 1 pixel inside
					// each cell.
					if(((Table)parent).lineStyle != null && ((Table)parent).lineStyle.equals("n"))
						continue;
					g.drawRoundRect(x, top, cellWidths[i], h, 5, 5);
					if(((Table)parent).lineStyle != null && ((Table)parent).lineStyle.equals("h2"))
						g.drawRoundRect(x + 1, top + 1, cellWidths[i] - 2, h - 2, 4, 4);
					x += cellWidths[i];
					x += ((i < cellCount - 1) ? gap : 0);
				}
			}
		}
		else if(heightLimit > 0) {
			// An empty row uses its positive heightLimit as its height; in every case the cursor
			// ends at top plus h.
			h = heightLimit;
		}
		// reuse p
		p.cursorX = parent.left;
		p.cursorY = (short) (top + h);
		p.rowHeight = 0;
		return p;
	}
	
	public final void load(XmlParser a) {
		elementName = a.getName();
		readCommon(a);
		String value = a.getAttributeValue(null, "hide");
		if(value != null && !value.equals("n")) {
			visible = false;
		}
		heightSpec = a.getAttributeValue(null, "h");
		roll = a.getAttributeValue(null, "roll");
		
		// "30%" gives mode 1 and 30, with values over 100 clamped to 100; "30" gives mode 2;
		// unparsable text resets the mode to 0.
		if(heightSpec != null) {
			heightSpec = heightSpec.trim();
			if(heightSpec.length() != 0) {
				try {
					if(heightSpec.indexOf('%') >= 0) {
						heightSpec = heightSpec.substring(0, heightSpec.length() - 1);
						heightMode = 1;
					}
					else heightMode = 2;
					int i = Integer.parseInt(heightSpec);
					height = (short) i;
					// clamp percent
					if(heightMode == 1 && i > 100) height = 100;
				}
				catch(Exception e) {
					heightMode = 0;
				}
			}
		}
		// generic, any item, any child type (kind 2: start tag, kind 3: end tag)
		while(true) {
			// Reads children as Cell.load does, but without readProperty, until a tr end tag
			// matching elementName.
			a.next();
			String tag = a.getName();
			if(a.getEvent() == XmlParser.START_TAG) {
				readChild(a);
				a.set(XmlParser.END_TAG, null, tag);
			}
			if(a.getEvent() == XmlParser.END_TAG) {
				if(a.getName().equals("tr") && elementName == a.getName()) return;
			}
		}
	}
}
