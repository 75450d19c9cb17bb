/*
 * Shows one piece of form content, text, a picture or both, reading its settings from XML
 * attributes in load, drawing itself into a shared layout cursor (Bounds) in paint, and running a
 * command when a key or touch activates it. paint lays out the picture through paintLayout, before
 * the text or, in the centred layout, after measuring the wrapped text, and collects one box per
 * drawn line or picture; at the end those boxes become hitRects, which contains tests for touch.
 * Some sizes (cellWidth, cellHeight, textOffset) are measured while drawing and read by the
 * drawing of the next paint, so the output settles after one frame. execute splits the command at
 * its first colon: "m" opens a child form, "s" closes a list and hands text and value back to the
 * calling item, and anything else goes to the form's onCommand, after which the optional script
 * handlers run. parseSpecs and toSpec convert picture descriptions between colon-separated strings
 * and the picData arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import main.GameHelper;

public final class TextWidget extends FormItem {
    /**
     * Exclusive upper end of the 5..49 range of picture types that isBuiltinPic treats as
     * built-in.
     */
    private static final int MAX_PIC_SUB_TYPE = 50;
    /**
     * Added to the last picData entry while value is "showFight"; each width, height or draw call
     * first takes that entry modulo 10000 and then adds it again if still wanted, so the flag
     * follows value. Example: 3 becomes 10003, and the next call reduces it to 3 before deciding.
     */
    private static final int FLAG_MODIFY_PIC_ID = 10000;

    // widget kinds, set from the "type" attribute
    private static final byte IMAGE = 0;
    /**
     * The remaining kinds select the focus cover and decoration; IMAGE (0) is the default when
     * "type" is missing or unknown.
     */
    private static final byte MENU = 1;
    private static final byte CELL = 2;
    private static final byte BUTTON = 3;
    private static final byte CHAT = 4;
    private static final byte UNDERLINE = 5;
    private static final byte RIM = 6;

    // layouts, set from the "pl" attribute
    private static final byte LAYOUT_VER_CENTER = 1;
    /**
     * "min" maps to LAYOUT_VER_CENTER (wrapped, centred lines with the picture in the same row)
     * and "s" to LAYOUT_SCROLL (one line that scrolls sideways when too wide); the default 0 flows
     * text character by character.
     */
    private static final byte LAYOUT_SCROLL = 2;

	/**
	 * Count drawn as digits over the picture when greater than zero; parsed from "num" as a byte.
	 */
	public byte number = 0;
    public byte kind = 0;
    public byte layout = 0;
	
    /** for icon cover effect */
    public short coverId = -1;
    
    /**
     * Rises once per visible paint and returns to 0 at 127, the largest byte value; its parity
     * picks one of two border insets and blinkTick / 2 % 3 picks the menu indicator frame.
     */
    private byte blinkTick; // animation counter for blinking focus covers
    /**
     * Negative offset that shrinks by 2 per paint while text overflows; the character flow adds it
     * to y (vertical rolling inside a row), the scroll layout adds it to x.
     */
    private short scrollX;
    /**
     * Put in front of the text by load.
     */
    public char hotkey = '\0';
	
    /**
     * Default white; a white item with a command is drawn orange when not focused.
     */
    int color = 0xffffff;
	/**
	 * Colon-separated; execute reads its first field to choose the action.
	 */
	public String command = null;
    /**
     * Script handler names run through the form's command box: oc after any command, of only for
     * picture 10000.
     */
    private String onOkCommand = null;
    /**
     * Run on the form that follows this one in the form chain, with this item's name as nm.
     */
    private String onOtherCommand = null;
    private String onFailCommand = null;
    /**
     * Handed to the calling item by an "s" command, shown in a child form's text box by "m", and
     * compared with "showFight" to set the fight flag.
     */
    public String value = null;
	
	/** type of the built-in picture */
    private short picType;
    /**
     * Parsed only for picture types 0 and 1.
     */
    public byte picSubType;

	/** parameters of the built-in picture drawing sequence;
	 * the three last entries hold the extra parameters and the fight flag
	 */
	public short[] picData = null;	
	private short picType2;
	/**
	 * Drawn on top of the primary sprite only when the primary type is built-in, and with the
	 * primary type and sub type; picType2 is kept only for toSecondarySpec.
	 */
	private short[] picData2 = null;	

	/** picture id, -1 for none */
    private short picId = -1;
	
	/**
	 * Half the estimated width of the first wrapped line plus 3, used to put the menu indicator
	 * left of centred text; set only in the centred layout and after the picture is drawn, so the
	 * indicator uses the previous paint's value.
	 */
	private int textOffset;

	/**
	 * When set, paint returns before clearing hitRects, so nothing is drawn and the old hit boxes
	 * stay.
	 */
	private String deleteValue;

	/**
	 * Measured while the text is painted and used by the panel drawn before the text, so each
	 * paint uses the previous paint's size; both are 0 on the first paint.
	 */
	private short cellWidth = 0;
	private short cellHeight = 0;

	/**
	 * "lr" forces the button to the full available width even for one line; flashMode "ff" or "fs"
	 * hides the item on some ticks.
	 */
	String buttonStyle;
	String flashMode;
	
	/**
	 * null and "r0".."r2" select panel styles 1..3 and border styles 0..2; any other value draws
	 * neither.
	 */
	private String rimStyle;
    /**
     * "m0".."m3" draw a border around the parent box; other values draw nothing.
     */
    private String markStyle;

	/**
	 * User soft keys from udk1 and udk2, -1 when not given; the labels come from udk1_s and
	 * udk2_s.
	 */
	public byte key1 = -1, key2 = -1;
	public String key1Label, key2Label;

    /**
     * Paint and layout read the parent's left, top, width and heightLimit, so a parent is needed
     * before paint.
     */
    public TextWidget(FormItem parent) {
        this.parent = parent;
    }

	/**
	 * Draws the widget at the cursor in b and returns b advanced past it. The cursor moves right
	 * by drawn widths and down by rowHeight at line breaks, and the boxes filled along the way
	 * become the touch area.
	 */
	public final Bounds paint(Graphics g, Bounds b) {
		if (!visible) {
			// invisible pseudo content
			return b;
		}

		// Counts only paints of visible items; the early returns below still advance it.
		blinkTick++;
		if (blinkTick >= 127) {
			blinkTick = 0;
		}

		if (deleteValue != null) {
			return b;
		}
		// Nothing to lay out without a picture and without text, so the old hit boxes are kept.
		if (picId < 0 && ("".equals(text) || null == text)) {
			return b;
		}

		// Takes the parent's box as the layout area; top is then replaced by the cursor's row, and
		// left stays the wrap margin used by the character flow.
		left = this.parent.left;
        top = this.parent.top;
		boxWidth = availWidth = this.parent.width;

		/** clip boxes */
		Vector boxes = new Vector();
		// Cleared here and rebuilt at the end from boxes, so a paint that lays nothing out leaves
		// the item without a touch area.
		hitRects = null;
		top = b.cursorY;

		final boolean selected = this == this.getForm().getFocused();

        // background of cell
        if (bgColor != -1 && this.parent instanceof Cell) {
            // A cell's own background is filled first so panels, text and covers are drawn over
            // it.
            g.setColor(bgColor);
            g.fillRoundRect(this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 4, 4);
        }
		short[] clipBox;
		// The centred layout must measure its wrapped text before placing the picture, so it calls
		// paintLayout later itself.
		if (layout != LAYOUT_VER_CENTER) {
			b = paintLayout(g, b, boxes);
		}

		if (text != null) {
			// Panels are drawn only while the cursor is on screen or a scroll is running; scrollX
			// != 0 keeps a rolling row drawn after it leaves the visible area.
			if (b.isVisible() || scrollX != 0) {
	            int cellLeft;
				if (kind == BUTTON) {
	                if (layout == LAYOUT_VER_CENTER) {
	                	// Centres the panel in the available width. Example: availWidth 100,
	                	// cellWidth 40 gives cellLeft = cursorX + 30.
	                	cellLeft = b.cursorX + (availWidth - cellWidth) / 2;
	                } else {
	                	cellLeft = b.cursorX;
	                }
			        b.painter.drawPanel(g, cellLeft, b.cursorY, cellWidth, cellHeight, (byte) 0, selected);
				    if (selected) {
				        g.setColor(0x00ff00);
				        // Alternating a 1 and a 2 pixel inset on each paint makes the focus frame
				        // pulse.
				        if (blinkTick % 2 == 0) {
					        g.drawRoundRect(cellLeft + 1, b.cursorY + 1, cellWidth - 2 - 1, cellHeight - 2 - 1, 3, 3);
				        } else {
					        g.drawRoundRect(cellLeft + 2, b.cursorY + 2, cellWidth - 4 - 1, cellHeight - 4 - 1, 3, 3);
				        }
				    }
	                // Moves the text 3 right and 2 down inside the frame and gives up 6 of width,
	                // matching the 6 and 4 later added to cellWidth and cellHeight.
	                b.cursorX += 3;
	                b.cursorY += 2;
	                availWidth -= 6;
				}

				// A rim panel is placed like a button panel, with rimStyle choosing the panel
				// style.
				if (kind == RIM) {
	                if (layout == LAYOUT_VER_CENTER) {
	                	cellLeft = b.cursorX + (availWidth - cellWidth) / 2;
	                } else {
	                	cellLeft = b.cursorX;
	                }

		            // different focus covers for rim style widget
					if (rimStyle == null || rimStyle.equals("r0")) {
			            b.painter.drawPanel(g, cellLeft, b.cursorY, cellWidth, cellHeight, (byte) 1, selected);
					} else if (rimStyle.equals("r1")) {
			            b.painter.drawPanel(g, cellLeft, b.cursorY, cellWidth, cellHeight, (byte) 2, selected);
					} else if (rimStyle.equals("r2")) {
			            b.painter.drawPanel(g, cellLeft, b.cursorY, cellWidth, cellHeight, (byte) 3, selected);
					}

	                b.cursorX += 3;
	                b.cursorY += 2;
	                availWidth -= 6;
				}

				// A focused cell fills the whole parent box behind the text with the highlight
				// colour.
				if (selected && kind == CELL) {
					g.setColor(0x911818);
	                g.fillRoundRect(this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 4, 4);
				}
			}
			
			// bounds.rowHeight will be set to line height in case of that the picture width is less than char width
			if (b.rowHeight < BaseScreen.lineHeight) {
				b.rowHeight = BaseScreen.lineHeight;
			}

			final int length = text.length();
            // Focus colour wins; otherwise a default white item with a command turns orange
            // (0xffaa00) and any other colour is kept.
            int fillColor = color;
            if (selected) {
                // focused font color
                fillColor = 0xa5f707;
			} else if (command != null) {
                if (fillColor == 0xffffff) {
                    fillColor = 0xffaa00;
                }
            }

			g.setColor(fillColor);

            // Three layouts follow: centred wrapped lines, free character flow (the inner else)
            // and a single scrolling line (the outer else).
            if (layout != LAYOUT_SCROLL) {
			if (layout == LAYOUT_VER_CENTER) {
				// picture and text in the same row
				if (picId >= 0) {
					// The picture shares the row, so the text wraps in the width left beside it.
					availWidth -= getPicWidth(b, picId);
				}
				String[] wrapped = wrapText(text, availWidth, BaseScreen.font);

				if (kind == BUTTON || kind == RIM) {
					if ((wrapped.length <= 1)
					&& !(buttonStyle != null && buttonStyle.equals("lr"))
					) {
		            	cellWidth = (short)(BaseScreen.font.stringWidth(text) + /*divider*/6);
						cellHeight = (short)(BaseScreen.lineHeight + /*cover frame*/4);
					} else {
						cellWidth = (short)(availWidth + 6);
						cellHeight = (short)(BaseScreen.lineHeight * wrapped.length + 4);
					}
				}
				// vertical position of the text, centered against the picture inside a table
				short textY = b.cursorY;
				// Only an item three levels below a Table is centred vertically in the parent's
				// heightLimit; the branches compare picture height, text height (lines *
				// lineHeight) and the limit.
				if (this.parent != null
					&& this.parent.parent != null 
					&& this.parent.parent.parent != null
					&& this.parent.parent.parent instanceof Table) {						
					if (picId >= 0) {
						if (getPicHeight(b, picId) > this.parent.heightLimit
							&& wrapped.length * BaseScreen.lineHeight > this.parent.heightLimit) {
							if (getPicHeight(b, picId) > wrapped.length * BaseScreen.lineHeight) {
								textY += (getPicHeight(b, picId) - wrapped.length * BaseScreen.lineHeight) / 2;
							}
						} else if (getPicHeight(b, picId) > this.parent.heightLimit) {
							// Example: picture 50 tall, limit 40, one line of 12: the text moves
							// down (50 - 12) / 2 = 19 to sit beside the picture's middle.
							textY += (getPicHeight(b, picId) - wrapped.length * BaseScreen.lineHeight) / 2;
						} else if (wrapped.length * BaseScreen.lineHeight > this.parent.heightLimit) {
							// text taller than the box: keep position
						} else {
							if (getPicHeight(b, picId) > wrapped.length * BaseScreen.lineHeight) {
								// In this case the picture is centred in the box through
								// b.cursorY, while the text is centred on its own through
								// textY.
								b.cursorY += (this.parent.heightLimit - getPicHeight(b, picId)) / 2;
								// Example: limit 40, picture 20, one line of 12: the picture moves
								// down 10 and the text 14.
								textY += (this.parent.heightLimit - wrapped.length * BaseScreen.lineHeight) / 2;
							} else {
								textY += (this.parent.heightLimit - wrapped.length * BaseScreen.lineHeight) / 2;		
								b.cursorY = textY;
							}
						}
					} else if (kind != BUTTON && kind != RIM && this.parent.heightLimit > wrapped.length * BaseScreen.lineHeight) {
						// Text-only cells are centred in the limit; buttons and rims keep their
						// top so their panel stays aligned.
						b.cursorY += (this.parent.heightLimit - wrapped.length * BaseScreen.lineHeight) / 2;
					}
				}
				if (picId >= 0) {
					// The picture is drawn at the centred cursor, which paintLayout moves right by
					// its width plus 2; the cursor then returns to the text's row.
					b = paintLayout(g, b, boxes);
					b.cursorY = textY;
				}
				// locate the offset of text for the menu indicator
				textOffset = (wrapped[0].length() * BaseScreen.charWidthAvg >> 1) + 3;
				
				/***
				 * add clip box:
				 * {startX, startY, endX, endY} 
				 */
				clipBox = new short[]{
					b.cursorX, b.cursorY, 
					(short)(b.cursorX + availWidth),
					(short)(b.cursorY + BaseScreen.lineHeight)};
				// One hit box per wrapped line, each one lineHeight tall and availWidth wide.
				boxes.addElement(clipBox);

				for (int i = 0; i < wrapped.length; i++) {
					if (b.isVisible()) {
						boolean visible = true;
						if (flashMode != null && flashMode.equals("ff")) {
							// "ff" hides the text on every third tick (tick 0, 3, 6...), "fs" on
							// every fifth.
							visible = BaseScreen.tick % 3 > 0;
						} else if (flashMode != null && flashMode.equals("fs")) {
							visible = BaseScreen.tick % 5 > 0;
						}
    					if (visible) {
							// Each line is centred on the middle of the available width.
							drawText(g, wrapped[i], b.cursorX + (availWidth >> 1), b.cursorY, Graphics.HCENTER | Graphics.TOP, selected); 
			            }
                    }
                    
					// The cursor moves down only between lines, so after the loop it sits on the
					// last line's row.
					if (i < wrapped.length - 1) {
						b.rowHeight = BaseScreen.lineHeight;
						b.cursorY += b.rowHeight;
						clipBox = new short[]{
							b.cursorX, b.cursorY,
							(short)(b.cursorX + availWidth),
							(short)(b.cursorY + BaseScreen.lineHeight)};
						boxes.addElement(clipBox);
					}
				}
			} else {
				// Saved start position, used below to size the button panel from the drawn text.
				int saveX = b.cursorX, saveY = b.cursorY;
				short[] lastClipBox = null;
				// keep the clip of the canvas for rolling rows
				int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
				// Top of the first text row, used to measure how tall the flowed text is and to
				// place the cursor under a rolling row.
				short rowTopY = b.cursorY;
				Row r = null;
				if (this.parent != null 
						&& this.parent.parent != null
						&& this.parent.parent.parent != null
						&& this.parent.parent instanceof Row
						) {
					r = (Row)this.parent.parent;
					// A rolling row clips the text to the row's height so the vertical scroll
					// stays inside it.
					if (r.roll != null && r.roll.equals("y")) {
						g.setClip(b.cursorX, rowTopY, availWidth, r.heightLimit);
					}
				}
				for (int j = 0; j < length; j++) {
					char ch = text.charAt(j);
					// Breaks the line when one more average-width character would pass the right
					// margin, or at a backtick, which starts a new paragraph and is neither drawn
					// nor measured.
					if (b.cursorX + BaseScreen.charWidthAvg > left + availWidth
						|| ch == '`') 
					{
						b.cursorY += b.rowHeight;
						// Closes the open line box at the break; its bottom becomes the new row's
						// top.
						if (lastClipBox != null) {
							lastClipBox[2] = b.cursorX;
							lastClipBox[3] = b.cursorY;
							boxes.addElement(lastClipBox);
						
				            lastClipBox = null;
						}
						b.cursorX = left;
						b.rowHeight = BaseScreen.lineHeight;
						if (ch == '`') {
							// new paragraph
							continue;
						}
					}
					// A new hit box opens at the first character of each line.
					if (lastClipBox == null) {
						lastClipBox = new short[4];
						lastClipBox[0] = b.cursorX;
						lastClipBox[1] = b.cursorY;
					}
					if (b.isVisible() || scrollX != 0) {
                    boolean visible = true;
                    if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
                    if (visible){
                        int charColor = g.getColor();

						// color decoration
						switch (ch) {
						// '[' switches to green and ']' back to the item colour, each drawn as a
						// space; because the colour is read from g, it carries over to the
						// characters that follow.
						case '[':
							charColor = 0x00ff00;
							ch = ' ';
							break;
						case ']':
							charColor = fillColor;
							ch = ' ';
							break;
						}
                        g.setColor(charColor);
                        
						// The highlight is drawn per character; buttons, rims and cells styled
						// "btn" rely on their frame instead.
						if (selected) {
							final int charWidth = BaseScreen.font.charWidth(ch);
							int savedColor = g.getColor();
							g.setColor(0x911818);
							if (kind != BUTTON && kind != RIM
							// no highlight cover for button in cell
							&& !(parent instanceof Cell && ((Cell)parent).style != null && ((Cell)parent).style.equals("btn"))
							){
								g.fillRect(b.cursorX, b.cursorY + scrollX, charWidth, BaseScreen.lineHeight);
							}
							g.setColor(savedColor);
						}
						
						// scrollX moves characters vertically here, which produces the rolling
						// effect inside a clipped row.
						g.drawChar(ch, b.cursorX, b.cursorY + scrollX, Graphics.LEFT | Graphics.TOP);
						
						if (kind == UNDERLINE) {
							final int charWidth = BaseScreen.font.charWidth(ch);
							final int charHeight = BaseScreen.font.getHeight();
							g.drawLine(b.cursorX, b.cursorY + scrollX + charHeight - 2, b.cursorX + charWidth, b.cursorY + scrollX + charHeight - 2);
						}
                        }
					}
					// Characters at or above 255 advance by the average width instead of the
					// font's width.
					if (ch < 255) {
						// the width of character may be zero
						b.cursorX += BaseScreen.font.charWidth(ch);
					} else {
						b.cursorX += BaseScreen.charWidthAvg;
					}
				}
				// Closes the last line box; a single box means one line, so the button hugs the
				// text, otherwise it takes the full width.
				if (lastClipBox != null) {
					lastClipBox[2] = b.cursorX;
					lastClipBox[3] = (short)(b.cursorY + b.rowHeight);
					boxes.addElement(lastClipBox);
					if (kind == BUTTON || kind == RIM) {
						if ((boxes.size() <= 1)
							&& !(buttonStyle != null && buttonStyle.equals("lr"))
						) {
		            		cellWidth = (short)(lastClipBox[2] - saveX + /*divider*/6);
							cellHeight = (short)(lastClipBox[3] - saveY + /*cover frame*/4);							
						} else {
							cellWidth = (short)(availWidth + /*divider*/6);
							cellHeight = (short)(lastClipBox[3] - saveY + /*cover frame*/4);
						}
                    }
				} 
				// Height of all flowed rows, from the first row's top to the bottom of the last
				// row.
				int rowHeight = b.cursorY + b.rowHeight - rowTopY;
				
				// round scrolling of rolling rows
				if (r != null 
					&& r.roll != null && r.roll.equals("y")) {
					// Rolls up 2 pixels per paint while the text is taller than the row. Example:
					// row 30, text 50: scrollX runs 0, -2, ... to -52, then restarts at 20 so the
					// text enters from below.
					if (r.heightLimit > 0 && rowHeight > r.heightLimit) {
		                scrollX -= 2;
		                if (scrollX < -rowHeight) {
		                    scrollX = (short) (r.heightLimit - /*keep last row on screen*/10);
		                }
					}
	 				// The cursor advances by the row's fixed height, not the text's, and the saved
	 				// clip is restored.
	 				b.cursorY = (short)(rowTopY + r.heightLimit);

	 				g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
		} else {
            // paint and do not wrap the text
            if (BaseScreen.font.stringWidth(text) > availWidth) {
                // scroll now
                scrollX -= 2;
                // Example: text 120 wide in 80: scrollX falls by 2 per paint and, once below -120,
                // jumps to 75 so the text re-enters from the right.
                if (scrollX < -BaseScreen.font.stringWidth(text)) {
                    scrollX = (short) (availWidth - /*keep last row on screen*/5);
                }
                
                if (b.isVisible()) {
                    // The clip limits the moving text to its one-line slot and is then restored
                    // for the later drawing.
                    int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
                    g.setClip(b.cursorX, b.cursorY, availWidth, BaseScreen.lineHeight);						
			        boolean visible = true;
			        if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
	                if (visible) {
                        drawText(g, text, b.cursorX + scrollX, b.cursorY, Graphics.LEFT | Graphics.TOP, selected);
	                }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            } else if (b.isVisible()) {
				// Text that fits is centred in the available width and does not scroll.
				boolean visible = true;
				if (flashMode != null && flashMode.equals("ff")) {
					visible = BaseScreen.tick % 3 > 0;
				} else if (flashMode != null && flashMode.equals("fs")) {
					visible = BaseScreen.tick % 5 > 0;
				}
				if (visible) {
					drawText(g, text, b.cursorX + (availWidth >> 1), b.cursorY, Graphics.HCENTER | Graphics.TOP, selected); 
				}
			}
			// The scroll layout records a single box of one line.
			clipBox = new short[]{
				b.cursorX, b.cursorY,
				(short)(b.cursorX + availWidth),
				(short)(b.cursorY + BaseScreen.lineHeight)};
			boxes.addElement(clipBox);
		}
		}
	
		// Leaves room below a button or rim for its frame.
		if (kind == BUTTON || kind == RIM) {
			// for cell border
			b.rowHeight += 3;
		}
			
		// A focused cell's frame alternates between the parent box and one pixel outside it.
		if (b.isVisible() && selected && kind == CELL) {
			g.setColor(0x00ff00);
	        if (blinkTick % 2 == 0) {
			    g.drawRoundRect(this.parent.left - 1, this.parent.top - 1, this.parent.width + 2, this.parent.heightLimit + 2, 4, 4);
		    } else {
			    g.drawRoundRect(this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 4, 4);
		    }
        }

        // Hit boxes stay null when nothing was laid out. left and top then follow the first
        // box.
        if (hitRects == null && boxes.size() > 0) {
			// The boxes are copied into a fresh array, so hitRects holds this paint's layout only.
			hitRects = new short[boxes.size()][4];
			boxes.copyInto(hitRects);
			left = hitRects[0][0];
			top = hitRects[0][1];
        }

        // Items whose command opens a child form ("m:") get a marker icon 10 pixels from the
        // parent's right edge, centred vertically.
        if ((kind == MENU || kind == CELL || kind == RIM) && (command != null && command.startsWith("m:"))) {
            Painter.markerIcons.drawFrame(g, this.parent.left + this.parent.width - /*mark icon width*/10, this.parent.top + (this.parent.heightLimit >> 1), 0, 0);
        }
        
		boolean visible = true;
        if (flashMode != null && flashMode.equals("ff")) {
			visible = BaseScreen.tick % 3 > 0;
		} else if (flashMode != null && flashMode.equals("fs")) {
			visible = BaseScreen.tick % 5 > 0;
		}
		// "m0".."m2" pass border styles 0..2, while "m3" uses the other drawBorder call; all of
		// them follow the flash setting.
		if (markStyle != null && markStyle.equals("m0")) {
            if (visible) {
                Painter.drawBorder(g, this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 0);
            }
        } else if (markStyle != null && markStyle.equals("m1")) {
            if (visible) {
                Painter.drawBorder(g, this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 1);
            }
        } else if (markStyle != null && markStyle.equals("m2")) {
            if (visible) {
				Painter.drawBorder(g, this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 2);
			}
		} else if (markStyle != null && markStyle.equals("m3")) {
            if (visible) {
				Painter.drawBorder(g, this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit);
			}
		}

		// nothing moved down: step the cursor right
		if (top == b.cursorY) {	
			// Leaves a 3 pixel gap before the next item on the same row.
			b.cursorX += 3;
		}
		return b;
	}

	/**
	 * Lays out the picture when picId is set: it wraps to a new row if needed, records a hit box,
	 * raises rowHeight to the picture's height, draws by kind with the cover and count on top, and
	 * moves the cursor right by the width plus 2. Without a picture b comes back unchanged.
	 */
	private Bounds paintLayout(Graphics g, Bounds b, Vector boxes) {
		final boolean selected = this == this.getForm().getFocused();
		if (picId >= 0) {
			if (this.parent instanceof Cell) {
				// whether we are in a centered image cell without text
				Cell c;
				// A centred cell with no text puts the picture in the middle of the box. Example:
				// boxWidth 60, picture 20 wide gives cursorX = left + 20; the vertical step is
				// skipped when no height is set.
				if ((c = (Cell)this.parent).align == 1
					&& text == null) {
					b.cursorX = (short)(left + (boxWidth >> 1) - (getPicWidth(b, picId) >> 1));
					// -32768 marks an unset height
					if (this.parent.heightLimit != -32768) {
						b.cursorY = (short)(top + (this.parent.heightLimit >> 1) - (getPicHeight(b, picId) >> 1));
					}
				} else if (b.cursorX + getPicWidth(b, picId) > left + boxWidth) {
					// A picture that would cross the right margin starts a new row.
					b.cursorY += b.rowHeight;
					b.cursorX = left;
				}
				// NOTE: no overlapped clip boxes for cell
				boxes.addElement(new short[]{
					b.cursorX, b.cursorY,
					(short)(b.cursorX + this.parent.width),
					(short)(b.cursorY + this.parent.heightLimit)});
			} else {
				if (b.cursorX + getPicWidth(b, picId) > left + boxWidth) {
					b.cursorY += b.rowHeight;
					b.cursorX = left;
				}
				boxes.addElement(new short[]{
					b.cursorX, b.cursorY,
					(short)(b.cursorX + getPicWidth(b, picId)),
					(short)(b.cursorY + getPicHeight(b, picId))});
			}

			// A picture taller than the row makes the row that tall, so the next line starts below
			// it.
			if (b.rowHeight < getPicHeight(b, picId)) {
				b.rowHeight = (short)getPicHeight(b, picId);
			}

			if (b.isVisible()) {
				// show image if visible
				if (kind == IMAGE) {
					// Flashing hides only the picture; the focus frame is still drawn.
					boolean visible = true;
					if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
                    if (visible) {
						drawPic(g, b, b.cursorX, b.cursorY);
					}
					
					if (selected) {
						g.setColor(0x00ff00);
						if (blinkTick % 2 == 0) {
							// The frame alternates between one pixel outside the picture and its
							// exact edge.
							g.drawRect(b.cursorX - 1, b.cursorY - 1, getPicWidth(b, picId) + 1, getPicHeight(b, picId) + 1);
						} else {
							g.drawRect(b.cursorX, b.cursorY, getPicWidth(b, picId) - 1, getPicHeight(b, picId) - 1);
						}
					} // EOF selected
				} else if (kind == MENU) {
					// The menu indicator is drawn only when focused, left of the centred text by
					// textOffset or at the cursor when no offset is known yet.
					if (selected) {
						if (textOffset > 0) {
							// menu left indicator
							b.painter.drawIcon(g, blinkTick / 2 % 3, b.cursorX + (availWidth >> 1) - textOffset, b.cursorY + (BaseScreen.lineHeight >> 1) - 5, 0);
						} else {
							b.painter.drawIcon(g, blinkTick / 2 % 3, b.cursorX, b.cursorY + (BaseScreen.lineHeight >> 1) - 5, 0);
						}
					}
				} else if (kind == CHAT) {
                // simple animation
					b.painter.drawIcon(g, picId + (blinkTick / 2 % 2), b.cursorX, b.cursorY + 3, 0);
				} else if (kind == CELL) {
					if (selected) {
						g.setColor(0x911818);
						g.fillRoundRect(this.parent.left, this.parent.top, this.parent.width, this.parent.heightLimit, 4, 4);
					}
					boolean visible = true;
					if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
					if (visible) {
						drawPic(g, b, b.cursorX, b.cursorY);
					}
				} else if (kind == BUTTON) {
					boolean visible = true;
					if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
                    if (visible) {
						drawPic(g, b, b.cursorX, b.cursorY);
					}
					
					if (selected) {
						g.setColor(0x00ff00);
						// border stays inside the button
						if (blinkTick % 2 == 0) {
							// Unlike IMAGE, both frames stay within the picture's area.
							g.drawRect(b.cursorX, b.cursorY, getPicWidth(b, picId), getPicHeight(b, picId));
						} else {
							g.drawRect(b.cursorX + 1, b.cursorY + 1, getPicWidth(b, picId) - 2, getPicHeight(b, picId) - 2);
						}
					} // EOF selected
				} else if (kind == RIM) {
					boolean visible = true;
					if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
                    if (visible) {
						drawPic(g, b, b.cursorX, b.cursorY);
					}
					
					// draw different style widget cover
					if (rimStyle == null || rimStyle.equals("r0")) {
						// When focused, the border is skipped on every third tick, which makes it
						// blink.
						if (!selected || blinkTick % 3 != 0) {
							Painter.drawBorder(g, b.cursorX, b.cursorY, this.getPicWidth(b, picId), this.getPicHeight(b, picId), 0);
						}
					} else if (rimStyle.equals("r1")) {
						if (!selected || blinkTick % 3 != 0) {
							Painter.drawBorder(g, b.cursorX, b.cursorY, this.getPicWidth(b, picId), this.getPicHeight(b, picId), 1);
						}
					} else if (rimStyle.equals("r2")) {
						if (!selected || blinkTick % 3 != 0) {
							Painter.drawBorder(g, b.cursorX, b.cursorY, this.getPicWidth(b, picId), this.getPicHeight(b, picId), 2);
						}
					}
				} // EOF kind				
				
				if (coverId != -1) {
					boolean visible = true;
					if (flashMode != null && flashMode.equals("ff")) {
						visible = BaseScreen.tick % 3 > 0;
					} else if (flashMode != null && flashMode.equals("fs")) {
						visible = BaseScreen.tick % 5 > 0;
					}
					if (visible) {
						// Centres the cover over the picture using (picture size - cover size) /
						// 2; when picData is set the size helpers ignore their id argument, so
						// both sizes match and the offset is 0.
						b.painter.drawIcon(g, coverId, b.cursorX + ((getPicWidth(b, picId) - getPicWidth(b, coverId)) >> 1), b.cursorY + ((getPicHeight(b, picId) - getPicHeight(b, coverId)) >> 1), 0);
					}
				}
				
				// Inside a cell the count is white and flashes; elsewhere it uses the current
				// colour and ignores flashMode.
				if (number > 0) {
					if (this.parent instanceof Cell) {
						boolean visible = true;
						if (flashMode != null && flashMode.equals("ff")) {
							visible = BaseScreen.tick % 3 > 0;
						} else if (flashMode != null && flashMode.equals("fs")) {
							visible = BaseScreen.tick % 5 > 0;
						}
						if (visible) {
							// item count in white
							g.setColor(0xffffff);
							b.painter.drawDigits(g, number, b.cursorX, b.cursorY + 1);
						}
					} else {
						b.painter.drawDigits(g, number, b.cursorX, b.cursorY + 1);
					}
				}
			} // EOF visible

			// The 2 pixel gap keeps the picture apart from the text drawn after it.
			b.cursorX += getPicWidth(b, picId) + 2;
		}
		return b;
	}

	/**
	 * Tests the point against the boxes from the last paint with strict bounds, so edges do not
	 * count. Example: box {10,20,50,32}: (10,25) is outside, (11,25) inside. Before any layout
	 * hitRects is null and nothing hits.
	 */
	public final boolean contains(int x, int y) {
		if (hitRects != null) {
			for (int index = 0; index < hitRects.length; index++) {
				if (x > hitRects[index][0] && y > hitRects[index][1]
					&& x < hitRects[index][2] && y < hitRects[index][3]) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Only a command and visibility count here; the actionable field set by "isa" is not read.
	 */
	public final boolean isActionable() {
		if (command != null
                && visible) {
            return true;
        }
		return false;
	}
	
	/**
	 * Runs only on up, down or fire, clearing the key state before executing; nothing happens when
	 * the form has no display.
	 */
	public final void activate() {
		Form2 f = this.getForm();
        if (null == f.display) return;
		// activation by key
		if (f.display.isKeyPressed(BaseScreen.keyUp) || f.display.isKeyPressed(BaseScreen.keyDown) || f.display.isKeyPressed(BaseScreen.keyFire)) {
			f.display.clearKeys();
			execute();
		}
	}

	/**
	 * The coordinates are not used: any touch routed here executes the command.
	 */
	public final void onTouch(int x, int y) {
		execute();
	}

	/**
	 * Parses "type:sub:digits:x:p4:p5", optionally followed by "|" and a secondary spec in the
	 * same form; field 3 is not read. Example "5:0:0102:x:7:8" gives picType 5 and picData
	 * {1,2,7,8,0}. Inputs shorter than 3 characters leave the current pictures untouched, and
	 * non-numeric fields throw NumberFormatException from the parse calls.
	 */
	public final void parseSpecs(String specs) {
		if (specs == null || specs.length() < 3) {
			return;
		}

        String spec, secondarySpec = null;

        // process the secondary picture if any
        final int index;
        index = specs.indexOf('|');
        if (index >= 0) {
            spec = specs.substring(0, index);
            secondarySpec = specs.substring(index + 1);
        } else {
            spec = specs;
        }
		
		String[] fields;
		fields = GameHelper.splitByChar(spec, ':');
		// Any field count other than six removes the primary picture, falling back to the icon
		// picId.
		if (fields.length != 6) {
			this.picData = null;
		} else {
			this.picType = Short.parseShort(fields[0]);
			// A non-built-in type keeps only the id from field 1. Example: "3:42:::0:0" gives
			// picData {42}.
			if (!isBuiltinPic(this.picType)) {
				this.picData = new short[1];
				this.picData[0] = Short.parseShort(fields[1]);
			} else  {
				if (picType == 0 || picType == 1) {
					this.picSubType = Byte.parseByte(fields[1]);
				}
				String data = fields[2];
				// The digit string must split into two-digit pairs; an odd length removes the
				// picture.
				if (null == data || data.length() % 2 != 0) {
					this.picData = null;
				} else {
					// Three spare entries: fields 4 and 5, then the fight flag slot, which starts
					// at 0.
					this.picData = new short[(data.length()) / 2 + 3];
					final int len = this.picData.length;
					for (int j = 0; j < len - 3; j++) {
						this.picData[j] = Short.parseShort(data.substring(j << 1, (j << 1) + 2), 10);
					}
					this.picData[len - 3] = Short.parseShort(fields[4]);
					this.picData[len - 2] = Short.parseShort(fields[5]);
				}
			}
		}

        if (secondarySpec == null) {
            this.picData2 = null;
        } else {
            fields = GameHelper.splitByChar(secondarySpec, ':');
            if (fields.length != 6) {
                this.picData2 = null;
            } else {
                // The secondary spec is always read in digit form, whatever its type.
                this.picType2 = Short.parseShort(fields[0]);
                String data = fields[2];
				if (null == data || data.length() % 2 != 0) {
					this.picData2 = null;
				} else {
					this.picData2 = new short[(data.length()) / 2 + 3];
					final int len = this.picData2.length;
					for (int j = 0; j < len - 3; j++) {
						this.picData2[j] = Short.parseShort(data.substring(j << 1, (j << 1) + 2), 10);
					}
					this.picData2[len - 3] = Short.parseShort(fields[4]);
					this.picData2[len - 2] = Short.parseShort(fields[5]);
				}
            }
        }
	}
	
	/**
	 * Builds "type:sub:digits:" for built-in pictures, writing each entry as two digits (values
	 * 0..99 come back unchanged) and leaving out the extra parameters. Example: picData
	 * {1,2,7,8,0} of type 5 gives "5:0:0102:". A non-built-in picture gives "type:id::", or null
	 * for a negative id.
	 */
	public final String toSpec() {
		if (picData == null) {
			return null;
		} else {
			String digits = "";
			if (isBuiltinPic(picType)) {
				for (int j = 0, len = picData.length; j < len - 3; j++) {
					digits += (picData[j] / 10);
					digits += (picData[j] % 10);
				}
				return picType + ":" + picSubType + ":" + digits + ":";
			} else {
				if (picData[0] < 0) {
					return null;
				} 
				return picType + ":" + picData[0] + ":" + "" + ":";
			}
		}
	}
	
	/**
	 * Same digit encoding for the secondary picture, with an empty sub type field:
	 * "type::digits:".
	 */
	public final String toSecondarySpec() {
		if (picData2 == null) {
			return null;
		} else {
			String digits = "";
			for (int j = 0, len = picData2.length; j < len - 3; j++) {
				digits += (picData2[j] / 10);
				digits += (picData2[j] % 10);
			}
			return picType2 + "::" + digits + ":";
		}
	}

	
	/**
	 * Reads the item's attributes and its text from the parser and leaves it positioned after the
	 * closing "a" element. The order matters: readCommon runs before the later attributes, a list
	 * form overrides any "cmd", and the hotkey is put before the text.
	 */
	public final void load(XmlParser parser) {
        String s;
		
		s = parser.getAttributeValue(null, "pic");
		if (s != null) {
			this.picId = Short.parseShort(s);
		}

		// A bad "c" colour is printed and ignored, keeping white; a bad "bc" throws instead.
		try {
		    s = parser.getAttributeValue(null, "c");
		    if (s != null && s.length() > 0 && !s.equals("null")) {
                this.color = Integer.parseInt(s, 16);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
        s = parser.getAttributeValue(null, "bc");
        if (s != null && !s.equals("")) {
            bgColor = Integer.parseInt(s, 16);
        }
		readCommon(parser);

		s = parser.getAttributeValue(null, "id");
        if (s != null) {
			// The id is cut to a byte. Example: "300" becomes 44.
			this.id = (byte)Integer.parseInt(s);
		}

		// Other "pl" values keep the current layout.
		String layout = parser.getAttributeValue(null, "pl");
		if (layout != null && layout.equals("min")) 	{
		    this.layout = LAYOUT_VER_CENTER;
		}
		if (layout != null && layout.equals("s")) 	{
		    this.layout = LAYOUT_SCROLL;
		}
		
		this.command = parser.getAttributeValue(null, "cmd");

        // Every item in a list form gets command "s", which returns its choice to the calling
        // item.
        if (this.parent instanceof Form2) {
             if (((Form2)this.parent).kind.equals("list")) {
                 this.command = "s";
             }
		}
		s = parser.getAttributeValue(null, "num");
		if (s != null) {
			this.number = Byte.parseByte(s);
		}

		s = parser.getAttributeValue(null, "type");
        if (s != null) {
            if (s.equals("menu")) {
				kind = MENU;
                // A menu without its own picture gets icon 0, so paintLayout runs and the
                // indicator can be drawn.
                if (this.picId == -1) {
                    this.picId = 0;
                }
			} else if (s.equals("cell")) {
				kind = CELL;
			} else if (s.equals("but")) {
				kind = BUTTON;
			} else if (s.equals("chat")) {
				kind = CHAT;
			} else if (s.equals("undln")) {
				kind = UNDERLINE;
			} else if (s.equals("rim")) {
				kind = RIM;
			}
		}
			
		/** button style; "lr" keeps the full width
		  */
		s = parser.getAttributeValue(null, "btn");
        // Only "lr" changes the button sizing in paint.
        if (s != null) {
			buttonStyle = s;
		}

		/** flash mode: "ff" or "fs"
		  */
		flashMode = parser.getAttributeValue(null, "flash");
		
		/** alternative text
		  */
		s = parser.getAttributeValue(null, "alt");
		if (s != null && s.length() > 0) {
			tip = s;
		}

        /* rim style: r0, r1 or r2 */
        rimStyle = parser.getAttributeValue(null, "rim");

		/** actionable widget
		  */
		s = parser.getAttributeValue(null, "isa");
		// Any value, even an empty one, marks the item as actionable.
		if (s != null) {
			actionable =  true;
		}

		/** shortcut hot key, prefixed to the text
		  */
		s = parser.getAttributeValue(null, "hk");
		// Only the first character is used.
		if (s != null && s.length() > 0) {
			this.hotkey = s.charAt(0);
		}

        /**
          * user defined soft keys
          */
        s = parser.getAttributeValue(null, "udk1");
		if (s != null && s.length() > 0) {
			key1 = Byte.parseByte(s);
		}
        s = parser.getAttributeValue(null, "udk2");
		if (s != null && s.length() > 0) {
			key2 = Byte.parseByte(s);
		}
        s = parser.getAttributeValue(null, "udk1_s");
		if (s != null && s.length() > 0) {
			key1Label = s;	
		}
        s = parser.getAttributeValue(null, "udk2_s");
		if (s != null && s.length() > 0) {
			key2Label = s;
		}

        // onOk, onOther and onFail handlers
        onOkCommand = parser.getAttributeValue(null, "oc");
        // Read as given; an attribute that is not present leaves the handler null, so it is
        // skipped in execute.
        onOtherCommand = parser.getAttributeValue(null, "ot");
        onFailCommand = parser.getAttributeValue(null, "of");
        

        value = parser.getAttributeValue(null, "val");
        // Runs after "val" is read, and replaces any picture spec given before.
        parseSpecs(parser.getAttributeValue(null, "eq"));
		
		/** cover id
          * picture drawn centered over the widget's picture
		  */	
		s = parser.getAttributeValue(null, "cov");
        // Shown centred over the picture by paintLayout; -1 means none.
        if (s != null) {
	        coverId = Short.parseShort(s);
        }
		
		s = parser.getAttributeValue(null, "del");
        if (s != null) {
	        deleteValue = s;
        }
        s = parser.getAttributeValue(null, "hide");
        // Every value except "n" hides the item.
        if (s != null && !s.equals("n")) {
            visible = false;
        }
        // Mark Border
        s = parser.getAttributeValue(null, "mark");
        if (s != null) {
            markStyle = s;
        }
		String txt = parser.readText();
		// The hotkey character becomes part of the displayed and returned text.
		if (hotkey != '\0') {
			txt = hotkey + txt;
		}
		// Blank text is not set, so an item without a picture paints nothing.
		if (0 != txt.trim().length()) {
			setText(txt);
		}
		FormItem.skipToEnd(parser, "a");
	}

	public final void setColor(int color) {
        this.color = color;
	}

	/**
	 * Adds the form's hint to the command, then branches on its first field. Example: "m:shop"
	 * with hint "3" opens child "shop" with hint "3"; "buy:7" is passed whole to onCommand. The
	 * "cmd" given to the oc script is the buffer left after parsing, so for "m" and "s" it holds
	 * only the remainder.
	 */
	final void execute() {
		if (command == null) {
            return;
        }
        // Items showing picture 10010 never execute.
        if (picId == 10010) return;
        Form2 f = this.getForm();
        
        StringBuffer buff = new StringBuffer(command);
		if (f.hint != null) {
			buff.append(':').append(f.hint);
		}

		// Picture 10000 runs only the fail handler with the full command and skips the normal
		// action and the other handlers.
		if (picId == 10000) {
            // only the fail handler runs for this picture
            if (null != onFailCommand) {
                f.getCommandBox().put("cmd", new StringValue(buff.toString()));
                f.getCommandBox().run(onFailCommand);
            }
            return;
        }

		String cmd = readUntil(buff, ':');
		if (cmd.equals("m")) {
			cmd = readUntil(buff, ':');
			Form2 child;
			if ((child = f.findChild(cmd)) != null) {
				// Whatever follows the child's name becomes the child's hint; an empty rest keeps
				// its old hint.
				if (buff.length() > 0) {
					child.hint = buff.toString();
				}
				// A form with a text box shows the value of the item that opens it, one line per
				// line of the value (a quest entry's NPC and progress).
				if (value != null && child.hasUpBox()) {
					child.setUpText(value.replace('\n', '^'));
				}
				// accept new form to current display
				f.accept(child);
				// Marked running after accept so the child starts working from the next update.
				child.running = true;
			}
		} else if (cmd.equals("s")) {
			f.dismiss();
			// After dismissing the list, the next form in the chain is the one that opened it; its
			// focused input field or text row takes this item's text and value.
			Node n = f.next();
			if (n instanceof Form2) {
				Form2 caller = (Form2)n;
				if (null != caller && caller.getFocused() instanceof InputField) {
					// just update the text of form
					InputField widget = (InputField)caller.getFocused();
					widget.text = this.getText();
					widget.value = this.value;
				} else if (null != caller && caller.getFocused() instanceof TextWidget) {
					// A text row that opened the list, such as a key settings row, takes them too.
					caller.getFocused().setText(this.getText());
					((TextWidget)caller.getFocused()).value = this.value;
				}
			}
		} else {
			// The first field was removed by readUntil, so it is put back before the command goes
			// to the form.
			buff.insert(0, ':');
			buff.insert(0, cmd);
			f.onCommand(this, buff.toString());
		}
		if (null != onOkCommand) {
			f.getCommandBox().put("cmd", new StringValue(buff.toString()));
			// Both scripts read this item's name as nm (a shortcut chooser cell's bar entry).
			f.getCommandBox().put("nm", new StringValue(name));
			f.getCommandBox().run(onOkCommand);
		}
		Node n;
		// Runs on the form that follows this one in the chain, which after an "s" command is the
		// calling form.
		if (null != onOtherCommand && (n = f.next()) instanceof Form2) {
			((Form2)n).getCommandBox().put("nm", new StringValue(name));
			((Form2)n).getCommandBox().run(onOtherCommand);
		}

	}
	
	/**
	 * Removes characters from the buffer up to and including the separator
	 * and returns the ones before it
	 */
	public static String readUntil(StringBuffer buff, char separator) {
		char ch;
		StringBuffer ret = new StringBuffer();

		// Example: "m:shop:3" returns "m" and leaves "shop:3"; without the separator the whole
		// buffer is returned and the buffer emptied.
		while (buff.length() > 0) {
			ch = buff.charAt(0);
			buff.deleteCharAt(0);
			if (ch != separator) {
				ret.append(ch);
			} else {
				break;
			}
		}
		return ret.toString();
	}

	/**
	 * The literal string "null" clears the command, as attribute values may carry it.
	 */
	public final void setCommand(String command) {
        if (null != command && command.equals("null")) {
            this.command = null;
        } else {
            this.command = command;
        }
	}

	/**
	 * The id is cut to a short.
	 */
	public final void setPicId(int id) {
		this.picId = (short)id;
	}
	
	public final int getPicId() {
		return this.picId;
	}

	/**
	 * Without picData the size is that of the icon picId; a built-in type asks the painter with -1
	 * (refreshing the fight flag first), type -3 measures the icon in picData[0], and other types
	 * measure sprite picData[0]. The picId argument is used only in the first case.
	 */
	private int getPicWidth(Bounds b, int picId) {
		if (picData == null) {
			return Painter.iconWidth(picId);
		} else if (isBuiltinPic(this.picType)) {
			// refresh the fight flag
			picData[picData.length - 1] = (short)(picData[picData.length - 1] % FLAG_MODIFY_PIC_ID);
			if (value != null && value.equals("showFight")) {
				picData[picData.length - 1] += FLAG_MODIFY_PIC_ID;
			}
			return b.painter.getSpriteOffsetX(this.picType, -1);
		} else if (this.picType == -3) {
			return Painter.iconWidth(picData[0]);
		} else {
			return b.painter.getSpriteOffsetX(this.picType, picData[0]);
		}
	}

	/**
	 * Built-in sprites are cut to the parent's heightLimit when one is set. Example: sprite 60
	 * tall, limit 40 gives 40.
	 */
	private int getPicHeight(Bounds b, int picId) {
		if (picData == null) {
			return Painter.iconHeight(picId);
		} else if (isBuiltinPic(this.picType)) {
			// refresh the fight flag
			picData[picData.length - 1] = (short)(picData[picData.length - 1] % FLAG_MODIFY_PIC_ID);
			if (value != null && value.equals("showFight")) {
				picData[picData.length - 1] += FLAG_MODIFY_PIC_ID;
			}
			// -32768 marks an unset height
			if (this.parent.heightLimit != -32768
				&& b.painter.getSpriteOffsetY(this.picType, -1) > this.parent.heightLimit)
			{
				return this.parent.heightLimit;
			}
			return b.painter.getSpriteOffsetY(this.picType, -1);
		} else if (this.picType == -3) {
			return Painter.iconHeight(picData[0]);
		} else {
			return b.painter.getSpriteOffsetY(this.picType, picData[0]);
		}
	}
	
	/**
	 * Same four cases as the size helpers; a built-in sprite is drawn within the parent's box, and
	 * the secondary sequence is drawn over it with the last flag true.
	 */
	private void drawPic(Graphics g, Bounds b, int x, int y) {
		if (picData == null) {
			// draw simple image
			b.painter.drawIcon(g, picId, x, y, 0);
		} else if (isBuiltinPic(this.picType)) {
			// refresh the fight flag
			picData[picData.length - 1] = (short)(picData[picData.length - 1] % FLAG_MODIFY_PIC_ID);
			if (value != null && value.equals("showFight")) {
				picData[picData.length - 1] += FLAG_MODIFY_PIC_ID;
			}
			b.painter.drawSpriteFrame(g, this.picType, this.picSubType, picData, x, y, this.parent.width, this.parent.heightLimit, 0, false);
			if (picData2 != null) {
				b.painter.drawSpriteFrame(g, this.picType, this.picSubType, picData2, x, y, this.parent.width, this.parent.heightLimit, 0, true);
			}
		} else {
			if (this.picType == -3) {
				b.painter.drawIcon(g, picData[0], x, y, 0);
			} else {
				b.painter.drawSpriteAt(g, this.picType, picData[0], x, y, 0);
			}
		}
	}
	
	/**
	 * Draws a string, with a highlight behind it when selected
	 * and a line under it for underline widgets
	 */
	private void drawText(Graphics g, String s, int x, int y, int anchor, boolean selected) {
		// Only the text paths that draw whole strings use this; the character flow draws its own
		// highlight and underline.
		int lineHeight = BaseScreen.lineHeight;	
		
		// Adjust the coordinates according to the flags
        if (selected) {
			int width = BaseScreen.font.stringWidth(s);
			int highlightX = x;
			int highlightY = y;
			int savedColor = g.getColor();
			g.setColor(0x911818);
			
			// Moves the highlight to match the anchor. Example: HCENTER at x 100 with width 40
			// starts it at 80.
			if ((anchor | Graphics.RIGHT) == anchor) {
				highlightX = x - width;
			}
			if ((anchor | Graphics.HCENTER) == anchor) {
				highlightX = x - width / 2;
			}
			if ((anchor | Graphics.VCENTER) == anchor) {
				highlightY = y - lineHeight / 2;
			}
			if ((anchor | Graphics.BOTTOM) == anchor) {
				highlightY = y - lineHeight;
			}
			
			if (kind != BUTTON && kind != RIM
			// no highlight cover for button in cell
			&& !(parent instanceof Cell && ((Cell)parent).style != null && ((Cell)parent).style.equals("btn"))
			) {
				g.fillRect(highlightX, highlightY, width, lineHeight);
			}
			g.setColor(savedColor);
		}
		
		g.drawString(s, x, y, anchor);
		
		// NOTE for underline widget
		if (kind == UNDERLINE) {
			final int width = BaseScreen.font.stringWidth(s);
			final int charHeight = BaseScreen.font.getHeight();
			g.drawLine(x, y + charHeight - 2, x + width, y + charHeight - 2);
		}
	}

	/**
	 * Types 0, 1, 5..49 and 500 or more are built-in; 2..4, 50..499 and negatives such as -3 are
	 * not.
	 */
	private static boolean isBuiltinPic(short picType) {
		if (picType != 0 && picType != 1
			&& !(picType >= 5 && picType < MAX_PIC_SUB_TYPE)
			&& !(picType >= 500)
			) {
			return false;
		}
		return true;
	}

    /** Update its mark style */
	public final void setMark(String markStyle) {
		// The literal string "null" clears the mark.
		this.markStyle = markStyle;
        if (this.markStyle != null && this.markStyle.equals("null")) {
			this.markStyle = null;
        }
    }    

}
