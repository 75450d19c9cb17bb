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
		int temp;
		int i, j;
		
		// row height
		int h = 0;
		
		// Copy table defaults.
		int tbChildCount = childCount;
		int cCount = tbChildCount;
		int cSpacing = ((Table)parent).gap;
		// This is the width left after the gaps. For example, width 200, 3 cells and gap 4 give
		// 192.
		int w = (width - (cSpacing * (cCount - 1)));
		Cell c;
		if(cCount > 0) {
			int[] cw = new int[cCount];
			int consume = 0;
			int widthTaken = 0;
			for(i = 0; i < cCount; i++) {
				// Every child must be a Cell, or the cast throws.
				c = ((Cell) getChild(i));
				if(c.widthMode == 1) {
					cw[i] = (w * c.widthValue) / 100;
					consume += cw[i];
					// A share that rounds to 0 leaves the cell to the free width below
					if(cw[i] != 0) widthTaken++;
				}
				else if(c.widthMode == 2) {
					cw[i] = c.widthValue;
					consume += cw[i];
					widthTaken++;
				}
				else if(c.widthMode == 3) {
					// "#n" widths scale. For example, #10 at scale 2 gives 24.
					cw[i] = (c.widthValue * BaseScreen.scale) + 4;
					consume += cw[i];
					widthTaken++;
				}
			}
			if(cCount - widthTaken > 0) {
				// Cells with no width, or a computed width of 0, share the remainder equally. Any
				// rounding leftover goes to the last cell. For example, w 100 and 3 auto cells
				// give 33, 33 and 34.
				int freeWidth = (w - consume) / (cCount - widthTaken);
				for(i = 0; i < cCount; i++) {
					if(cw[i] == 0) {
						cw[i] = freeWidth;
						consume += cw[i];
					}
				}
				if(consume < w) {
					cw[cCount - 1] += (w - consume);
				}
			}
			else {
				if(consume < w) {
					cw[cCount - 1] += (w - consume);
				}
			}
			
			// With a gap the table paints no background, so the table colour or style is pushed
			// into cells that have none.
			if(cSpacing > 0) {
				if(((Table)parent).color != -1) {
					for(i = 0; i < cCount; i++) {
						FormItem item = getChild(i);
						if(item.color == -1) item.color = ((Table)parent).color;
					}
				}
				else if(((Table)parent).style != null) {
					String style = ((Table)parent).style;
					for(i = 0; i < cCount; i++) {
						FormItem item = getChild(i);
						if(item instanceof Cell && 
								((Cell)item).style == null)
							((Cell)item).style = style;
						}
				}
			}
			if(((Table)parent).rowStyle != null) {
				Vector v = Widget.collectItems(this, null);
				for(i = 0; i < v.size(); i++) {
					// If any descendant holds the focus, every cell is set to 0x444444. Otherwise
					// the cells get the table colour.
					if(getForm().getFocused() == v.elementAt(i)) {
						// highlight the row holding the focus
						for(j = 0; j < cCount; j++) {
							FormItem item = getChild(j);
							item.color = 0x444444;
						}
						break;
					}
					else {
						for(j = 0; j < cCount; j++) {
							FormItem item = getChild(j);
							item.color = ((Table)parent).color;
						}
					}
				}
			}
			int x = originX;
			// Process cells, p is reused.
			for(i = 0; i < cCount; i++) {
				c = (Cell) getChild(i);
				c.originX = (short) x;
				c.originY = top;
				// The cell content sits 1 px inside its slot on each side.
				c.left = (short) (c.originX + 1);
				c.top = (short) (c.originY + 1);
				c.innerWidth = (short) cw[i];
				c.width = (short) (c.innerWidth - 2);
				
				x += c.innerWidth;
				x += ((i < cCount - 1) ? cSpacing : 0);
				
				p.cursorX = c.left;
				p.cursorY = c.top;
				p.rowHeight = 0;
				p = c.paint(g, p);
				p.cursorY += 1;
				temp = p.cursorY + p.rowHeight - (top);
				// h tracks the tallest cell so far, is never below the row limit, and is held at
				// the limit when roll is "y".
				if(temp <= 0) temp = 1;
				if(h < temp) h = temp;
				if(h < heightLimit) h = heightLimit; 
				else if(heightLimit > 0 && (roll != null && roll.equals("y"))) {
					h = heightLimit;
				}
				// The cell gets the row height minus its 2 px inset and 1.
				c.heightLimit = (short) (h - 2  - 1);
			}
			heightLimit = (short) h;
			// A row whose height came out as 1 is given height 12.
			if(heightLimit == 1) heightLimit = 12;
			
			// cell borders
			x = originX;
			if(p.isVisible()) {
				g.setColor(0x6A6A6A);
				for(i = 0; i < cCount; i++) {
					// With "n" no borders are drawn. "h2" adds an inner border 1 px inside.
					if(((Table)parent).lineStyle != null && ((Table)parent).lineStyle.equals("n"))
						continue;
					g.drawRoundRect(x, top, cw[i], h, 5, 5);
					if(((Table)parent).lineStyle != null && ((Table)parent).lineStyle.equals("h2"))
						g.drawRoundRect(x + 1, top + 1, cw[i] - 2, h - 2, 4, 4);
					x += cw[i];
					x += ((i < cCount - 1) ? cSpacing : 0);
				}
			}
		}
		else if(heightLimit > 0) {
			// A row with no cells still takes its height limit.
			h = heightLimit;
		}
		// reuse p
		p.cursorX = parent.left;
		// The row hands back bounds placed at its own bottom.
		p.cursorY = (short) (top + h);
		p.rowHeight = 0;
		return p;
	}
	
	public final void load(XmlParser a) {
		id = a.getName();
		readCommon(a);
		String chars = a.getAttributeValue(null, "hide");
		if(chars != null && !chars.equals("n")) {
			visible = false;
		}
		heightSpec = a.getAttributeValue(null, "h");
		roll = a.getAttributeValue(null, "roll");
		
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
			a.next();
			String vc = a.getName();
			if(a.getEvent() == 2) {
				readChild(a);
				a.set(3, null, vc);
			}
			if(a.getEvent() == 3) {
				if(a.getName().equals("tr") && id == a.getName()) return;
			}
		}
	}
}
