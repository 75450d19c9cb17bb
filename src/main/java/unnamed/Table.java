/*
 * Lays out and draws a table. paint sizes and places the table inside its parent, applies the rim
 * inset and gives each child row a heightLimit. It then fills the background, paints the rows down
 * the Bounds cursor separated by gap, records the table height and draws the rim. Row reads gap,
 * color, style, rowStyle and lineStyle while painting, so load must set them before paint.
 * findAdjacent finds the next actionable item up or down a column. load keeps the raw w and h
 * strings, which paint parses on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Table represents a XML <i>tb</i> tag.
 */
public final class Table extends Widget {
	
	/** The border style (h1 default) */
	String lineStyle;
	
	private String widthSpec;
	private String heightSpec;
	private short height = 0;
	
	/** Gap between rows and between cells */
	public int gap = 0;
	
	/** Rim style: r0, r1 or r2 */
	private String rim;
	
	/** background style */
	public String style;
	
	/** row style */
	public String rowStyle;
	
	/**
	 * Constructor
	 * @param p parent
	 */
	public Table(FormItem p) {
		parent = p;
	}
	
	/**
	 * Paints tb child Rows at position up to w X h. 
	 * @return bounds after the table
	 */
	public final Bounds paint(Graphics g, Bounds p) {
		if(!visible) return p;
		// width, height
		if(parent != null) {
			if(widthSpec != null) {
				if(widthSpec.indexOf('%') < 0) {
					// A fixed width is centred in the parent: parent left 0 and width 200 with w
					// "150" give originX 25.
					width = Short.parseShort(widthSpec);
					innerWidth = width;
					originX = (short) (parent.left + ((parent.width - width) / 2));
					left = originX;
				}
				else {
					// A percent width is taken of the parent width: "50%" of 200 is 100, centred
					// at originX 50.
					width = (short) ((parent.width * Integer.parseInt(widthSpec.substring(0, widthSpec.indexOf('%')))) / 100);
					innerWidth = width;
					originX = (short) (parent.left + ((parent.width - width) / 2));
					left = originX;
				}
			}
			else {
				width = parent.width;
				innerWidth = width;
				originX = parent.left;
				left = originX;
			}
			// Outside a cell, a percent height is taken of the parent's heightLimit; whenever a
			// height is set, the table's top becomes the parent's top.
			if(heightSpec != null && !(parent instanceof Cell)) {
				if(heightSpec.indexOf('%') < 0) {
					heightLimit = Short.parseShort(heightSpec);
					originY = parent.top;
					top = originY;
				}
				else {
					heightLimit = (short) ((parent.heightLimit * Integer.parseInt(heightSpec.substring(0, heightSpec.indexOf('%')))) / 100);
					originY = parent.top;
					top = originY;
				}
			}
			else if(heightSpec != null && parent instanceof Cell) {
				if(heightSpec.indexOf('%') < 0) {
					heightLimit = Short.parseShort(heightSpec);
					originY = parent.top;
					top = originY;
				}
				else {
					// Inside a cell, a percent height is computed only once the cell has a
					// positive heightLimit, and 2 pixels are added to that limit first.
					if(parent.heightLimit > 0) {
						heightLimit = (short) (((parent.heightLimit + 2) * Integer.parseInt(heightSpec.substring(0, heightSpec.indexOf('%')))) / 100);
						originY = parent.top;
						top = originY;
					}
				}
			}
		}
		// Rim r0 insets the content by 4 pixels on each side and r1 or r2 by 6. This moves left
		// and the cursor, and shrinks the width and a positive heightLimit by twice the inset.
		if(rim != null && rim.equals("r0")) {
			left += 4;
			p.cursorY += 4;
			innerWidth -= 8;
			width = innerWidth;
			if(heightLimit > 0) heightLimit -= 8;
		}
		else if(rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			left += 6;
			p.cursorY += 6;
			innerWidth -= 12;
			width = innerWidth;
			if(heightLimit > 0) heightLimit -= 12;
		}
		p.cursorX = left;
		
		// Inside a cell the table starts below what the cell has already drawn; a table that is
		// not its parent's first child adds a 3-pixel gap as well.
		if(parent != null && parent instanceof Cell) {
			p.cursorY += p.rowHeight;
		}
		else if(((Widget)parent).indexOf(this) > 0) {
			p.cursorY += p.rowHeight + 3;
		}
		
		short x = p.cursorX;
		int y = p.cursorY;
		// x and y mark the outer top-left corner of the rim, used for the background and the
		// border.
		if(rim != null && rim.equals("r0")) {
			y -= 4;
		}
		else if(rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			y -= 6;
		}
		p.rowHeight = 0;
		
		// Distribute the height
		Row r;
		int i, rowCount = 0;
		int[] rowHeight = new int[childCount];
		if(childCount > 0) {
			// Row heights are a percent of a positive table heightLimit, fixed pixels, or -1 for a
			// row with no cells; an empty row gets the free share even if it has its own h.
			for(i = 0; i < childCount; i++) {
				if(getChild(i) instanceof Row) {
					r = ((Row) getChild(i));
					if(r.heightMode == 1 && heightLimit > 0)
						rowHeight[i] = (heightLimit * r.height) / 100;
					else if(r.heightMode == 2)
						rowHeight[i] = r.height;
					if(r.childCount == 0) {
						rowHeight[i] = -1;
						rowCount++;
					}
				}
			}
			int freeHeight = 0;
			// Free height divides the part of heightLimit not used by non-empty rows among the
			// empty rows, with a minimum of 4: heightLimit 100, one row at 40 and two empty rows
			// give 30 each. The row limits summed here are those left by earlier paints.
			if(rowCount > 0) {
				int delta = 0;
				for(i = 0; i < childCount; i++) {
					if(getChild(i) instanceof Row) {
						r = ((Row) getChild(i));
						if(r.childCount > 0 && r.heightLimit > 0)
							delta += r.heightLimit;
					}
				}
				if(heightLimit > delta)
					freeHeight = (heightLimit - delta) / rowCount;
				if(freeHeight < 4)
					freeHeight = 4;
			}
			for(i = 0; i < childCount; i++) {
				if(rowHeight[i] == -1) rowHeight[i] = freeHeight;
			}
		}
		// Only positive heights are applied, so rows without an h keep their current heightLimit.
		for(i = 0; i < childCount; i++) {
			if(rowHeight[i] > 0) getChild(i).heightLimit = (short) rowHeight[i];
		}
		// end height distribution
		int inset = 0;
		int insetTotal = 0;
		if(rim != null && rim.equals("r0")) {
			inset = 4;
			insetTotal = 8;
		}
		else if(rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			inset = 6;
			insetTotal = 12;
		}
		
		// The background is filled only when gap is 0, and it uses the height measured at the end
		// of the previous paint, which is 0 before the first paint. With a gap, Row passes color
		// and style to the cells instead.
		if(color != -1) {
			if(gap == 0) {
				g.setColor(color);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);
			}
		}
		else if(style != null && gap == 0) {
			if(style.equals("hb")) {
				g.setColor(0x717171);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);				
			}
			else if(style.equals("b")) {
				g.setColor(0x717171);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);				
			}
			else if(style.equals("nl")) {
				g.setColor(0x373737);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);
			}
			else if(style.equals("d")) {
				g.setColor(0x171717);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);
			}
			else if(style.equals("dd")) {
				g.setColor(0x171717);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);
			}
			else if(style.equals("g")) {
				for(i = 0; i < height - insetTotal; i++) {
					g.setColor(FormItem.blend(0x717171, 0x171717, i, height - insetTotal));
					if(i == 0 || i == height - insetTotal - 1) {
						g.fillRect(x + 2, y + inset +i, innerWidth - 4, 1);
					}
					else if(i == 1 || i == height - insetTotal - 2) {
						g.fillRect(x + 1, y + inset +i, innerWidth - 2, 1);
					}
					else {
						g.fillRect(x, y + inset +i, innerWidth, 1);
					}
				}
			}
			else if(style.equals("gr")) {
				g.setColor(0x373737);
				g.fillRoundRect(x, y + inset, innerWidth, height - insetTotal, 5, 5);
				g.setColor(0x171717);
				for(i = 0; i <= (height - insetTotal - 4) / 4; i++) {
					g.drawLine(x, y + inset + 2 + (i << 2), x + innerWidth - 1, y + inset + 2 + (i << 2));
				}
				for(i = 0; i <= (innerWidth - 4) / 6; i++) {
					g.drawLine(x + 2 + (i * 6), y + inset, x + 2 + (i * 6), y + inset + (height - insetTotal - 1));
				}
			}
		}
		
		// height taken by the rows laid out so far
		int usedHeight = 0;
		for(i = 0; i < childCount; i++) {
			// The last row takes the rest of a positive heightLimit: a single row is raised to the
			// full limit. Otherwise heightLimit 100, gap 2 and rows of 30 and 20 leave 100 - 54 -
			// 1 = 45 for a third row.
			if(i == childCount - 1) {
				if(i == 0) {
					if(heightLimit > 0 && getChild(i).heightLimit < heightLimit) {
						getChild(i).heightLimit = heightLimit;
					}
				}
				else if(heightLimit > 0 && usedHeight < heightLimit) {
					getChild(i).heightLimit = (short) (heightLimit - usedHeight - 1);
				}
			}
			p = getChild(i).paint(g, p);
			if(i < childCount - 1) p.cursorY += gap;
			// Each row's heightLimit is read after its paint, when Row has stored the height it
			// used.
			usedHeight += getChild(i).heightLimit;
			if(i < childCount - 1) usedHeight += gap;
		}
		if(rim != null && rim.equals("r0")) {
			p.cursorY += 4;
		}
		else if(rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			p.cursorY += 6;
		}
		// height runs from the rim top to below the bottom inset; inside a cell it is raised to
		// the cell's heightLimit plus 2 if smaller.
		height = (short) (p.cursorY - y);
		if(parent != null && parent instanceof Cell) { 
			if(height < parent.heightLimit) {
				height = (short) (parent.heightLimit + 2);
			}
		}
		// draw the rim around the table
		if(p.cursorY - y > 1) {
			if(rim != null && rim.equals("r0")) {
				Painter.drawBorder(g, x - 4, y, innerWidth + 8, height, 0);
			}
			else if(rim != null && rim.equals("r1")) {
				Painter.drawBorder(g, x - 6, y, innerWidth + 12, height, 1);
			}
			else if(rim != null && rim.equals("r2")) {
				Painter.drawBorder(g, x - 6, y, innerWidth + 12, height, 2);
			}
			if(((Widget)parent).indexOf(this) != ((Widget)parent).childCount - 1 && !(parent instanceof Cell)) {
				p.cursorY += 3;
			}
		}
		return p;
	}
	
	/**
	 * Finds the first actionable item in the same column of the rows above (0)
	 * or below (1); otherwise asks the parent.
	 */
	public final FormItem findAdjacent(FormItem item, byte direction) {
		// item sits in a cell: tr is its cell, tb is its row, x is the column and y is the row
		// index.
		Widget tr = (Widget) item.parent;
		// item must be a direct child of a cell in a row of this table: x is the cell's column in
		// its row and y is the row's index in the table.
		Widget tb = (Widget) tr.parent;
		int x = tb.indexOf(tr);
		int y = this.indexOf(tb);
		// Rows are scanned one at a time away from the item's row, checking only the cell in
		// column x and returning its first actionable child.
		if(direction == 0) {
			while(--y >= 0) {
				if(this.childCount > 0) {
					tr = (Widget) this.getChild(y);
					if(tr == null) {
						continue;
					}
					tb = (Widget) tr.getChild(x);
					if(tb != null && tb.childCount > 0) {
						for(int c = 0; c < tb.childCount; ++c) {
							if(tb.getChild(c).isActionable()) {
								return tb.getChild(c);
							}
						}
					}
				}
			}
		}
		else if(direction == 1) {
			while(++y < this.childCount) {
				if(this.childCount > 0) {
					tr = (Widget) this.getChild(y);
					if(tr == null) {
						continue;
					}
					tb = (Widget) tr.getChild(x);
					if(tb != null && tb.childCount > 0) {
						for(int c = 0; c < tb.childCount; ++c) {
							if(tb.getChild(c).isActionable()) {
								return tb.getChild(c);
							}
						}
					}
				}
			}
		}
		// When no row in that column holds an actionable item, or the direction is neither 0 nor
		// 1, the search continues in the parent with this table as the item.
		return parent.findAdjacent(this, direction);
	}
	
	public final void load(XmlParser a) {
		elementName = a.getName();
		// w, h and rim are kept as raw strings and parsed during paint, so a malformed w or h
		// fails there rather than here; ln defaults to h1.
		lineStyle = a.getAttributeValue(null, "ln");
		if(lineStyle == null) {
			lineStyle = "h1";
		}
		rim = a.getAttributeValue(null, "rim");
		String value = a.getAttributeValue(null, "w");
		widthSpec = value;
		value = a.getAttributeValue(null, "h");
		heightSpec = value;
		value = a.getAttributeValue(null, "lnum");
		if(value != null) {
			Integer.parseInt(value);
		}
		value = a.getAttributeValue(null, "style");
		if(value != null && !value.equals("")) {
			style = value;
		}
		a.getAttributeValue(null, "bglogo");
		
		value = a.getAttributeValue(null, "rs");
		// rs is kept only when it starts with "r"; bc is hexadecimal and gap is decimal pixels.
		if(value != null && value.startsWith("r")) {
			rowStyle = value;
		}
		value = a.getAttributeValue(null, "bc");
		if(value != null && !value.equals("")) {
			color = Integer.parseInt(value, 16);
		}
		value = a.getAttributeValue(null, "gap");
		if(value != null && !value.equals("")) {
			gap = Integer.parseInt(value);
		}
		value = a.getAttributeValue(null, "hide");
		if(value != null && !value.equals("n")) {
			visible = false;
		}
		readCommon(a);
		// generic, any child type (kind 2: start tag, kind 3: end tag)
		while(true) {
			// Children are read as in Cell.load until a tb end tag matching elementName; here
			// readCommon runs after the attributes rather than before them.
			a.next();
			String tag = a.getName();
			if(a.getEvent() == XmlParser.START_TAG) {
				readChild(a);
				a.set(XmlParser.END_TAG, null, tag);
			}
			if(a.getEvent() == XmlParser.END_TAG) {
				// Reading stops at a "tb" end tag whose name is this table's elementName.
				if(a.getName().equals("tb") && elementName == a.getName()) return;
			}
		}
	}
}
