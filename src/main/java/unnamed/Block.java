/*
 * A layout container that places itself inside its parent and draws a background chosen by color
 * or style. It then paints its children in order, sizes itself from how far they moved the cursor,
 * and draws an optional rim border. paint threads one Bounds cursor through every child: each
 * child gets the Bounds returned by the previous one, and the last result is returned to the
 * caller. The background uses the height stored by the previous paint call, because height is only
 * recomputed after the children have drawn. load reads the attributes and nested child elements of
 * a "div".
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Block extends Widget {
	private String xSpec;
	private String ySpec;
	private String widthSpec;
	private short height;
	private String rim;
	private String style;

	public final Bounds paint(Graphics graphics, Bounds layout) {
		if (!visible) {
			return layout;
		}
		short xOffset = 0;
		short yOffset = 0;
		// offsets ending in '%' are relative to the parent's size
		if (xSpec != null && xSpec.length() > 0) {
			int percentPos = xSpec.indexOf('%');
			if (percentPos < 0) {
				xOffset = Short.parseShort(xSpec);
			} else {
				int percent = Short.parseShort(
						xSpec.substring(0, xSpec.indexOf('%')));
				// A percentage is taken of the parent's width, so "25%" in a 200 px parent gives
				// an offset of 50.
				xOffset = (short) (parent.width * percent / 100);
			}
		}
		if (ySpec != null && ySpec.length() > 0) {
			if (ySpec.indexOf('%') < 0) {
				yOffset = Short.parseShort(ySpec);
			} else {
				yOffset = (short) (parent.heightLimit
						* Short.parseShort(
								ySpec.substring(0, ySpec.indexOf('%')))
						/ 100);
			}
		}
		if (widthSpec != null) {
			if (widthSpec.indexOf('%') < 0) {
				width = drawWidth = Short.parseShort(widthSpec);
			} else {
				width = drawWidth = (short) (parent.width
						* Integer.parseInt(
								widthSpec.substring(0, widthSpec.indexOf('%')))
						/ 100);
			}
			if (xOffset > 0) {
				drawX = left = ((short) (parent.left + xOffset));
				// Clamps the block to the parent's right edge: with a parent width of 240, a width
				// of 200 and an offset of 60, the width drops to 180.
				if (xOffset + width > parent.width) {
					width = drawWidth = ((short) (parent.width - xOffset));
				}
			} else {
				// With no positive x offset, a fixed-width block is centered, so a negative offset
				// is ignored. For example, a block 200 wide in a parent at left 0 and 240 wide
				// starts at 20.
				drawX = left = ((short) (parent.left
						+ (parent.width - width) / 2));
			}
		} else {
			width = drawWidth = parent.width;
			if (xOffset > 0) {
				drawX = left = ((short) (parent.left + xOffset));
				width = drawWidth = ((short) (parent.width - xOffset));
			} else {
				drawX = left = parent.left;
			}
		}
		if (yOffset > 0) {
			layout.cursorY = ((short) (parent.top + yOffset));
		} else {
			layout.cursorY = parent.top;
		}
		// Rim "r0" insets the content 4 px on each side, and "r1" or "r2" inset it 6 px. left and
		// the cursor move inward, but drawX keeps the outer edge.
		if (rim != null && rim.equals("r0")) {
			left = ((short) (left + 4));
			layout.cursorY += 4;
			width = drawWidth = ((short) (drawWidth - 8));
			if (heightLimit > 0) {
				heightLimit -= 8;
			}
		} else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			left = ((short) (left + 6));
			layout.cursorY += 6;
			width = drawWidth = ((short) (drawWidth - 12));
			if (heightLimit > 0) {
				heightLimit -= 12;
			}
		}
		layout.cursorX = left;
		// Inside a Cell or another Block, the block starts below the row the parent has built so
		// far. Elsewhere, every block except the first child also adds a 3 px gap.
		if (parent != null && 
				(parent instanceof Cell || parent instanceof Block)) {
			layout.cursorY += layout.rowHeight;
		} else if (((Widget) parent).indexOf(this) > 0) {
			layout.cursorY += layout.rowHeight + 3;
		}
		short startX = layout.cursorX;
		// startY undoes the rim shift, so it marks the outer top used for the border and for the
		// height measurement.
		int startY = layout.cursorY;
		if (rim != null && rim.equals("r0")) {
			startY -= 4;
		} else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			startY -= 6;
		}
		// Reset so the children start a new row.
		layout.rowHeight = 0;
		int inset = 0;
		int insetTotal = 0;
		if (rim != null && rim.equals("r0")) {
			inset = 4;
			insetTotal = 8;
		} else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			inset = 6;
			insetTotal = 12;
		}
		if (bgColor != -1) {
			graphics.setColor(bgColor);
			graphics.fillRoundRect(startX, startY + inset, drawWidth,
					height - insetTotal, 5, 5);
		} else if (style != null) {
			if (style.equals("hb")) {
				graphics.setColor(7434609);
				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
			} else if (style.equals("b")) {
				graphics.setColor(7434609);
				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
			} else if (style.equals("nl")) {
				graphics.setColor(3618615);
				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
			} else if (style.equals("d")) {
				graphics.setColor(1513239);
				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
			} else if (style.equals("dd")) {
				graphics.setColor(1513239);

				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
			} else if (style.equals("g")) {
				// A vertical gradient drawn one pixel row at a time. The first and last two rows
				// are shortened to round the corners: with 20 rows, rows 0 and 19 lose 2 px on
				// each side and rows 1 and 18 lose 1 px.
				for (int row = 0; row < height - insetTotal; row++) {
					graphics.setColor(FormItem.blend(7434609, 1513239,
							row, height - insetTotal));
					if (row == 0 || row == height - insetTotal - 1) {
						graphics.fillRect(startX + 2, startY + inset
								+ row, drawWidth - 4, 1);
					} else if (row == 1
							|| row == height - insetTotal - 2) {
						graphics.fillRect(startX + 1, startY + inset
								+ row, drawWidth - 2, 1);
					} else {
						graphics.fillRect(startX, startY + inset
								+ row, drawWidth, 1);
					}
				}
			} else if (style.equals("gr")) {
				graphics.setColor(3618615);
				graphics.fillRoundRect(startX, startY + inset, drawWidth,
						height - insetTotal, 5, 5);
				graphics.setColor(1513239);

				// A grid overlay with horizontal lines every 4 px and vertical lines every 6 px,
				// each offset 2 px from the inner edge.
				for (int line = 0; line <= (height - insetTotal - 4) / 4; line++) {
					graphics.drawLine(startX, startY + inset
							+ line * 4 + 2, startX + drawWidth - 1, startY
							+ inset + line * 4 + 2);
				}
				for (int line = 0; line <= (drawWidth - 4) / 6; 
						line++) {
					graphics.drawLine(startX + 6 * line + 2, startY
							+ inset, startX + 6 * line + 2, startY
							+ inset + (height - insetTotal) - 1);
				}
			}
		}

		for (int child = 0; child < childCount; child++) {
			layout = getChild(child).paint(graphics, layout);
		}

		layout.cursorY += layout.rowHeight;
		if (rim != null && rim.equals("r0")) {
			layout.cursorY += 4;
		} else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
			layout.cursorY += 6;
		}
		// The height covers everything from the outer top to the bottom rim: with startY 100 and a
		// final cursor of 160, height is 60.
		height = (short) (layout.cursorY - startY);
		// Inside a Cell, a short block is stretched to the cell's height limit plus 2, minus its
		// own y offset.
		if (parent != null && parent instanceof Cell && height < parent.heightLimit) {
			height = (short) (parent.heightLimit + 2 - yOffset);
		}
		// The border and trailing gap are drawn only when the content advanced the cursor by more
		// than 1 px.
		if (layout.cursorY - startY > 1) {
			if (rim != null && rim.equals("r0")) {
				Painter.drawBorder(graphics, startX - 4, startY, drawWidth + 8,
						height, (byte) 0);
			} else if (rim != null && rim.equals("r1")) {
				Painter.drawBorder(graphics, startX - 6, startY, drawWidth + 12,
						height, (byte) 1);
			} else if (rim != null && rim.equals("r2")) {
				Painter.drawBorder(graphics, startX - 6, startY, drawWidth + 12,
						height, (byte) 2);
			}
			// Adds a 3 px gap after every block except the parent's last child.
			if (((Widget) parent).indexOf(this) != ((Widget) parent).childCount - 1) {
				layout.cursorY += 3;
			}
		}
		return layout;
	}

	public Block(FormItem parent) {
		this.parent = parent;
	}

	public final void load(XmlParser parser) {
		elementName = parser.getName();
		readCommon(parser);
		xSpec = parser.getAttributeValue(null, "x");
		ySpec = parser.getAttributeValue(null, "y");
		widthSpec = parser.getAttributeValue(null, "w");
		rim = parser.getAttributeValue(null, "rim");
		String value = parser.getAttributeValue(null, "style");
		if (value != null && !value.equals("")) {
			style = value;
		}
		parser.getAttributeValue(null, "bglogo");
		value = parser.getAttributeValue(null, "bc");
		if (value != null && !value.equals("")) {
			// The "bc" color is read as hexadecimal.
			bgColor = Integer.parseInt(value, 16);
		}
		value = parser.getAttributeValue(null, "hide");
		// Any "hide" value other than "n" hides the block.
		if (value != null && !value.equals("n")) {
			visible = false;
		}
		// Reads nested events until the end tag named "div" that closes this element. Each start
		// tag inside is handed to readChild.
		do {
			parser.next();
			String innerTag = parser.getName();
			readProperty(parser);
			if (parser.getEvent() == XmlParser.START_TAG) {
				readChild(parser);
				parser.set(XmlParser.END_TAG, null, innerTag);
			}
		} while (parser.getEvent() != XmlParser.END_TAG
				|| !parser.getName().equals("div")
				|| elementName != parser.getName());
	}
}
