/*
 * A bordered text box that word-wraps its caption and shows one page of lines at a time, with an
 * optional title and a footer. The footer holds a page counter flanked by arrow sprites. The first
 * paint after the caption is set, or reset by setCaption, only measures and wraps and draws
 * nothing. Later paints draw the current page. Keys or touches on the footer arrows move between
 * pages, and moving past the last page can open the "next" action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameHelper;

public final class PagedList extends FormItem {
	private String caption;
	private String widthText;
	private String heightText;
	private String[] lines;
	private byte pageCount;
	private byte page;
	private String title;
	private int rowHeight;
	private boolean showBorder;
	private String titlePosition;
	private String nextAction;
	private int[] colors;
	private int currentColor;
	private int clickX;
	private int clickY;

	public PagedList(FormItem window) {
		pageCount = 0;
		page = 1;
		showBorder = true;
		colors = new int[] { 16777215 };
		currentColor = 16777215;
		clickX = 0;
		clickY = 0;
		parent = window;
	}

	public final Bounds paint(Graphics graphics, Bounds position) {
		if (lines == null) {
			measure();
			// The text area is the height limit minus the footer line, and minus the title line
			// when there is one, with a floor of two lines. For example, with a line height of 16,
			// a height of 100 and a title, the text area is 68.
			if (heightLimit > 0) {
				if (title != null) {
					rowHeight = heightLimit - (BaseScreen.lineHeight << 1);
				} else {
					rowHeight = heightLimit - BaseScreen.lineHeight;
				}
				if (rowHeight < BaseScreen.lineHeight << 1) {
					rowHeight = BaseScreen.lineHeight << 1;
				}
			} else {
				rowHeight = BaseScreen.lineHeight * 3;
			}
			if (title != null) {
				// Recomputes the total height from the text area. The example above gives 68 + 32
				// = 100 again.
				heightLimit = (short)( rowHeight + (BaseScreen.lineHeight << 1));
			} else {
				heightLimit = (short)( rowHeight + BaseScreen.lineHeight);
			}
			// Wraps to 6 px less than the width, leaving a 3 px margin on each side.
			lines = FormItem.wrapText(caption, width - 6, BaseScreen.font);
			return position;
		}
		drawX = left = position.cursorX;
		drawY = top = position.cursorY;
		// The number of text rows per page: 68 / 16 gives 4 rows.
		int lineAdvance = rowHeight / BaseScreen.lineHeight;
		if (bgColor == -1) {
			position.painter.drawPanel(graphics, drawX, drawY, drawWidth,
					heightLimit, (byte) -1, false);
		} else {
			graphics.setColor(bgColor);
			graphics.fillRoundRect(drawX, drawY, drawWidth, heightLimit, 5, 5);
		}
		// Restarts on each paint, so the nth '[' on the visible page takes the nth color, and
		// later brackets reuse the last color.
		byte colorIndex = 0;
		int y;
		if (title != null) {
			y = drawY + BaseScreen.lineHeight;
			if ("l".equals(titlePosition)) {
				graphics.setColor(16777215);
				graphics.drawString(title, drawX + 2, drawY + 2, 20);
			} else {
				graphics.setColor(5733575);
				graphics.fillRect(drawX, drawY, drawWidth, BaseScreen.lineHeight);
				graphics.setColor(16777215);
				graphics.drawString(title, drawX + (drawWidth >> 1), drawY + 2,
						17);
			}
		} else {
			y = drawY;
		}
		// Ceiling division: 10 lines at 4 rows per page give 3 pages.
		if (lines.length % lineAdvance == 0) {
			pageCount = (byte) (lines.length / lineAdvance);
		} else {
			pageCount = (byte) (lines.length / lineAdvance + 1);
		}
		graphics.setColor(16777215);
		for (int row = 0; row < lineAdvance; row++) {
			int lineIndex = (page - 1) * lineAdvance + row;
			if (lineIndex < lines.length) {
				int x = drawX + 3;
				int yPos = y + BaseScreen.lineHeight * row;
				String line = lines[lineIndex];
				int pos = 0;
				// '[' switches to the next highlight color, ']' back to white
				while (pos < line.length()) {
					char ch = line.charAt(pos);
					if (ch == '[') {
						if (colors == null) {
							currentColor = 16777215;
						} else {
							if (colorIndex < colors.length) {
								currentColor = colors[colorIndex++];
							} else {
								currentColor = colors[colors.length - 1];
							}
						}
						// Brackets are drawn as spaces, so the text keeps its wrapped width.
						ch = ' ';
					} else if (ch == ']') {
						currentColor = 16777215;
						ch = ' ';
					}
					graphics.setColor(currentColor);
					graphics.drawChar(ch, x, yPos, 20);
					x += BaseScreen.font.charWidth(ch);
					pos++;
				}
			}
		}
		// The focus highlight is a 40 px box centered in the footer row.
		if (getForm().getFocused() == this) {
			graphics.setColor(5733575);
			graphics.fillRect(drawX + (drawWidth - 40 >> 1), drawY + heightLimit
					- BaseScreen.lineHeight, 40, BaseScreen.lineHeight);
		}
		// The arrows sit 12 px outside the box and shift by up to 2 px with the frame tick while
		// focused. The vertical term centers a sprite 15 px tall in the footer line.
		Painter.arrowSprite.drawFrame(graphics, drawX + (drawWidth - 40 >> 1)
				- 12 - (getForm().getFocused() == this ? BaseScreen.frameTick % 3 : 0),
				drawY + heightLimit - BaseScreen.lineHeight
						+ (BaseScreen.lineHeight + 1 - 15) / 2, 0, Painter.TRANS_MIRROR_ROT180);
		Painter.arrowSprite.drawFrame(graphics, drawX + (drawWidth - 40 >> 1)
				+ 40 + (getForm().getFocused() == this ? BaseScreen.frameTick % 3 : 0),
				drawY + heightLimit - BaseScreen.lineHeight
						+ (BaseScreen.lineHeight + 1 - 15) / 2, 0, 0);
		graphics.setColor(16777215);
		graphics.drawString(page + "/" + pageCount, drawX + (drawWidth >> 1),
				drawY + heightLimit - BaseScreen.lineHeight, 17);
		if (showBorder) {
			Painter.drawBorder(graphics, drawX, drawY, drawWidth, heightLimit, (byte) 0);
		}
		// Moves the cursor past the box plus a 3 px gap.
		position.cursorY += heightLimit + 3;
		return position;
	}

	/**
	 * Up, or a hit on the left arrow, goes back a page, never below 1. Down or the right arrow
	 * advances. Fire, select or a click on the footer advances only when nextAction is set, else
	 * opens the form's left action. Hit tests use the position of the touch that calls it (onTouch);
	 * a key press finds none.
	 */
	public final void activate() {
		Form2 form = getForm();
		// Goes back a page when up is pressed or the left arrow is hit. A touch or key press that
		// hits neither arrow falls into the forward branch.
		if (!form.display.isKeyPressed(BaseScreen.keyUp)
				&& hitArea(clickX, clickY) != 0) {
			if (form.display.isKeyPressed(BaseScreen.keyDown)
					|| hitArea(clickX, clickY) == 1) {
				page++;
				// Clamps at the last page, and opens nextAction when the user tries to go past it.
				if (page > pageCount) {
					page = pageCount;
					if (nextAction != null) {
						form.getCommandBox().open(nextAction);
					}
				}
			} else if (form.display.isKeyPressed(BaseScreen.keyFire)
					|| form.display.isKeyPressed(BaseScreen.keySelect)
					|| contains(clickX, clickY)) {
				if (nextAction != null) {
					page++;
					if (page > pageCount) {
						page = pageCount;
						form.getCommandBox().open(nextAction);
					}
				} else {
					if (form.leftAction != null) {
						form.getCommandBox().open(form.leftAction);
					}
				}
			}
		} else {
			page--;
			if (page <= 0) {
				page = 1;
			}
		}
		// Clears the keys so the same press is not handled again.
		form.display.clearKeys();
	}

	public final void onTouch(int x, int y) {
		clickX = x;
		clickY = y;
		activate();
		// Resets the position after use, so a later key-driven activate does not hit-test a stale
		// touch.
		clickX = clickY = 0;
	}

	/**
	 * True for the 40 px footer box or either arrow. The bounds are strict, so the edges do not
	 * count.
	 */
	public final boolean contains(int x, int y) {
		if (x > drawX + (drawWidth - 40 >> 1) && y > drawY + heightLimit
				- BaseScreen.lineHeight && x < drawX + (drawWidth - 40 >> 1) + 40
				&& y < drawY + heightLimit) {
			return true;
		}
		return hitArea(x, y) == 0 || hitArea(x, y) == 1;
	}

	/**
	 * Returns 0 for the 12 px strip left of the footer box, 1 for the 12 px strip right of it, and
	 * -1 otherwise.
	 */
	private int hitArea(int x, int y) {
		if (x > drawX + (drawWidth - 40 >> 1) - 12 && y > drawY + heightLimit
				- BaseScreen.lineHeight && x < drawX + (drawWidth - 40 >> 1) && y < drawY
				+ heightLimit) {
			return 0;
		}
		if (x > drawX + (drawWidth - 40 >> 1) + 40 && y > drawY + heightLimit
				- BaseScreen.lineHeight && x < drawX + (drawWidth - 40 >> 1) + 40
				+ 12 && y < drawY + heightLimit) {
			return 1;
		}
		return -1;
	}

	public final boolean isActionable() {
		return true;
	}

	public final void load(XmlParser parser) {
		readCommon(parser);
		title = parser.getAttributeValue(null, "tl");
		caption = parser.getAttributeValue(null, "c");
		widthText = parser.getAttributeValue(null, "w");
		heightText = parser.getAttributeValue(null, "h");
		// title is read before measure, so a "#n" height already counts the title line.
		measure();
		String value = parser.getAttributeValue(null, "bc");
		if (value != null) {
			// Here "bc" is read as decimal.
			bgColor = Integer.parseInt(value);
		}
		value = parser.getAttributeValue(null, "nr");
		if (value != null) {
			showBorder = false;
		}
		titlePosition = parser.getAttributeValue(null, "tlp");
		nextAction = parser.getAttributeValue(null, "next");
		value = parser.getAttributeValue(null, "colors");
		if (value != null) {
			// "colors" is a colon-separated list of hexadecimal colors used in order by '['
			// markers.
			String[] parts = GameHelper.splitByChar(value, ':');
			colors = new int[parts.length];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = Integer.parseInt(parts[i], 16);
			}
		}
		FormItem.skipToEnd(parser, "p");
	}

	public final void setCaption(String caption) {
		this.caption = caption;
		lines = null;
		page = 1;
	}

	/**
	 * A percentage width is taken of the parent and centered in it, and no width fills the parent.
	 * For height, "#n" means n text lines: with a line height of 16, "#5" gives a text area of 80
	 * and a total height of 96 without a title or 112 with one.
	 */
	private void measure() {
		if (widthText != null) {
			if (widthText.indexOf('%') < 0) {
				width = drawWidth = Short.parseShort(widthText);
			} else {
				width = drawWidth = ((short) (parent.width
						* Integer.parseInt(
								widthText.substring(0, widthText.indexOf('%')))
						/ 100));
			}
			left = drawX = ((short) (parent.left + (parent.width - width) / 2));
		} else {
			width = drawWidth = parent.width;
			left = drawX = parent.left;
		}
		if (heightText != null) {
			if (heightText.indexOf('%') >= 0) {
				heightLimit = ((short) (parent.heightLimit
						* Integer.parseInt(
								heightText.substring(0, heightText.indexOf('%')))
						/ 100));
			} else if (heightText.indexOf('#') >= 0) {
				// "#n" means n text lines
				rowHeight = (short) (BaseScreen.lineHeight
						* Short.parseShort(heightText.substring(1)));
				if (title != null) {
					heightLimit = (short)( rowHeight + (BaseScreen.lineHeight << 1));
				} else {
					heightLimit = (short)( rowHeight + BaseScreen.lineHeight);
				}
			} else {
				heightLimit = Short.parseShort(heightText);
			}
		}
	}
}
