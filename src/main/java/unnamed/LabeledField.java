/*
 * Draws a form row with an optional label followed by a value display picked by style. Style 0 is
 * an empty dark box, style 1 a gradient progress bar, style 2 a bar drawn by Painter.drawBar, and
 * style 3 three numbers each followed by an icon. load reads XML attributes and splits the "c"
 * text according to the style, so style must be known first. paint lays the item out at the Bounds
 * cursor and moves the cursor right by the width plus 3. Unless the text alignment is 0, digits in
 * the value text are drawn as 7-pixel icon frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class LabeledField extends FormItem
{
    /**
     * When present, the label takes room from the value area: the value starts 2 px after the
     * label, and the area shrinks by the label width plus 4.
     */
    private String label;
    private int labelColor;
    private int valueColor;
    private String text;
    private int barColor;
    private int barFillColor;
    private int progress;
    private String firstText;
    private String secondText;
    private String thirdText;
    /**
     * Divisor for the bar fill; paint replaces 0 with 1 and shows "--/--".
     */
    private int maxValue;
    /**
     * 0 to 3 select the displays drawn in paint; any other value draws only the panel, label and
     * text.
     */
    private byte style;
    /**
     * 0 centres the text with the font; any other value centres by measured width and draws digits
     * as icons. Defaults to 1.
     */
    private byte textAlign;
    /**
     * A non-null command makes a visible item actionable.
     */
    private String command;
    /**
     * When set, paint returns at once, so the item takes no space and leaves the cursor where it
     * was.
     */
    private String deleteAction;
    
    public LabeledField(final FormItem parent) {
        super();
        this.labelColor = 16777215;
        this.valueColor = 16777215;
        this.barColor = 16752439;
        this.barFillColor = 6949632;
        this.firstText = "0";
        this.secondText = "0";
        this.thirdText = "0";
        this.maxValue = 1;
        this.textAlign = 1;
        this.command = null;
        this.parent = parent;
    }
    
    public final boolean isActionable() {
        return this.command != null && this.visible;
    }
    
    /**
     * The comparisons are strict, so points on the border do not count as inside.
     */
    public final boolean contains(final int px, final int py) {
        return px > this.left && py > this.top && px < this.left + this.width && py < this.top + this.height;
    }
    
    public final Bounds paint(final Graphics g, final Bounds p) {
        if (this.deleteAction != null) {
            return p;
        }
        if (!this.visible) {
            return p;
        }
        // -32768 marks an unset width. Unset widths become 80, but a set childWidth on the parent
        // overrides any width, including a loaded one.
        if (this.width == -32768) {
            this.width = 80;
        }
        if (this.parent.childWidth != -32768) {
            this.width = this.parent.childWidth;
        }
        // The height is the font height plus 4 px of padding, except style 2, which uses a fixed
        // 26.
        this.height = (short)(BaseScreen.fontHeight + 4);
        if (this.style == 2) {
            this.height = 26;
        }
        this.left = p.cursorX;
        this.top = p.cursorY;
        int x = this.left + 4;
        int w = this.width - 8;
        if (this.style != 3) {
            // The panel is highlighted when this item is the form's focused item; style 3 draws no
            // panel.
            p.painter.drawPanel(g, this.left, this.top, this.width, this.height + 1, (byte)2, this.getForm().getFocused() == this);
        }
        if (this.label != null) {
            g.setColor(this.labelColor);
            g.drawString(this.label, x, this.top + (this.height - BaseScreen.fontHeight >> 1), 20);
            // For example, a width of 80 and a 30 px label give x = left + 36 and w = 80 - 8 - 30
            // - 4 = 38.
            x = this.left + 4 + BaseScreen.font.stringWidth(this.label) + 2;
            w = this.width - 8 - BaseScreen.font.stringWidth(this.label) - 4;
        }
        switch (this.style) {
            case 0: {
                g.setColor(0);
                g.fillRect(x, this.top + 4, w, this.height - 8);
                g.setColor(2236962);
                g.drawRect(x, this.top + 4, w, this.height - 8 - 1);
                break;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(x, this.top + 4, w, this.height - 8);
                if (this.maxValue == 0) {
                    this.maxValue = 1;
                    this.progress = 0;
                    this.text = "--/--";
                }
                // A positive progress too small to fill one pixel still gets a 3 px sliver. With w
                // 38 and max 100, progress 2 gives 76 / 100 = 0, so 3 px is drawn, while progress
                // 50 gives 19 px.
                if (this.progress > 0 && this.progress * w / this.maxValue == 0) {
                    Painter.fillGradient(g, x, this.top + 4, 3, this.height - 8, this.barColor, this.barFillColor);
                }
                else {
                    Painter.fillGradient(g, x, this.top + 4, this.progress * w / this.maxValue, this.height - 8, this.barColor, this.barFillColor);
                }
                g.setColor(2236962);
                g.drawRect(x, this.top + 4, w, this.height - 8 - 1);
                break;
            }
            case 2: {
                if (this.maxValue == 0) {
                    this.maxValue = 1;
                    this.progress = 0;
                    this.text = "--/--";
                }
                Painter.drawBar(g, x, this.top + 2, w, this.progress, this.maxValue, (byte)0);
                break;
            }
        }
        if (this.text != null) {
            g.setColor(this.valueColor);
            if (this.style == 3) {
                // Style 3 builds right to left. The last icon sits 19 px inside the value area's
                // right edge, each text ends 2 px before the next icon to its right, and each
                // further icon starts 21 px left of the text before it.
                int iconX = x + w - 19;
                p.painter.drawIcon(g, 451, iconX, this.top + (this.height - 17) / 2, 0);
                int thirdX = iconX - (2 + BaseScreen.font.stringWidth(this.thirdText));
                // Width 0 makes drawText use the measured width, so with a nonzero alignment the
                // text starts exactly at thirdX; with alignment 0 it is centred on thirdX instead.
                drawText(g, this.thirdText, thirdX, this.top, 0, this.height, this.textAlign);
                iconX = thirdX - 21;
                p.painter.drawIcon(g, 450, iconX, this.top + (this.height - 17) / 2, 0);
                int secondX = iconX - (2 + BaseScreen.font.stringWidth(this.secondText));
                drawText(g, this.secondText, secondX, this.top, 0, this.height, this.textAlign);
                iconX = secondX - 21;
                p.painter.drawIcon(g, 449, iconX, this.top + (this.height - 17) / 2, 0);
                int firstX = iconX - (2 + BaseScreen.font.stringWidth(this.firstText));
                drawText(g, this.firstText, firstX, this.top, 0, this.height, this.textAlign);
            }
            else {
                drawText(g, this.text, x, this.top, w, this.height, this.textAlign);
            }
        }
        // rowHeight tells a following Spacer how far to move the cursor down.
        p.rowHeight = this.height;
        p.cursorX += this.width + 3;
        return p;
    }
    
    /**
     * With align 0 the whole string is centred with the font. Otherwise each digit counts as 7 px,
     * the run is centred in w and drawn char by char, and digit d uses icon 482 + d. For example,
     * "12" in w 30 measures 14, so drawing starts at x + 8.
     */
    private static void drawText(final Graphics g, final String text, final int x, final int y, int w, final int h, final byte align) {
        int textWidth = 0;
        if (align == 0) {
            g.drawString(text, x + (w - BaseScreen.font.stringWidth(text) >> 1), y + (h - BaseScreen.fontHeight) / 2, 20);
            return;
        }
        for (int length = text.length(), i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            if (Painter.isDigit(ch)) {
                textWidth += 7;
            }
            else {
                textWidth += BaseScreen.font.charWidth(ch);
            }
        }
        // A non-positive width centres on the text itself, so drawing starts at x.
        if (w <= 0) {
            w = textWidth;
        }
        int cx = x + (w - textWidth) / 2;
        for (int count = text.length(), j = 0; j < count; ++j) {
            final char ch = text.charAt(j);
            // digits are drawn as sprite frames
            if (Painter.isDigit(ch)) {
                MainCanvas.settings.drawIcon(g, 482 + Byte.parseByte(new StringBuffer(String.valueOf(ch)).toString()), cx, y + (h - 10) / 2, 0);
                cx += 7;
            }
            else {
                g.drawChar(ch, cx, y + (h - BaseScreen.fontHeight) / 2, 20);
                cx += BaseScreen.font.charWidth(ch);
            }
        }
    }
    
    public final void load(final XmlParser a) {
        // readCommon runs first for the attributes shared by all form items.
        readCommon(a);
        a.getAttributeValue(null, "w");
        final String del = a.getAttributeValue(null, "del");
        if (del != null) {
            this.deleteAction = del;
        }
        // A missing "cmd" leaves command null, so the item is not actionable.
        this.command = a.getAttributeValue(null, "cmd");
        final String alt = a.getAttributeValue(null, "alt");
        if (alt != null && alt.length() > 0) {
            this.tip = alt;
        }
        final String style = a.getAttributeValue(null, "t");
        if (style != null && style.length() > 0) {
            // A non-numeric "t" or "nt" throws NumberFormatException out of load.
            this.style = Byte.parseByte(style);
        }
        final String align = a.getAttributeValue(null, "nt");
        if (align != null && align.length() > 0) {
            this.textAlign = Byte.parseByte(align);
        }
        this.label = a.getAttributeValue(null, "lab");
        this.text = a.getAttributeValue(null, "c");
        if (this.text != null) {
            // The "c" text must be "progress/max"; for example "30/100" gives progress 30 and max
            // 100. Without a '/', substring(0, -1) throws.
            if (this.style == 1 || this.style == 2) {
                final int index = this.text.indexOf("/");
                this.progress = Integer.parseInt(this.text.substring(0, index).trim());
                this.maxValue = Integer.parseInt(this.text.substring(index + 1).trim());
            }
            else if (this.style == 3 && this.text.indexOf(58) > 0) {
                this.firstText = Painter.getField(this.text, 0);
                this.secondText = Painter.getField(this.text, 1);
                this.thirdText = Painter.getField(this.text, 2);
            }
        }
        // Colours are read as hexadecimal RGB strings.
        final String lc = a.getAttributeValue(null, "lc");
        if (lc != null && lc.length() > 0) {
            this.labelColor = Integer.parseInt(lc, 16);
        }
        final String cc = a.getAttributeValue(null, "cc");
        if (cc != null && cc.length() > 0) {
            this.valueColor = Integer.parseInt(cc, 16);
        }
        final String pcb = a.getAttributeValue(null, "pcb");
        if (pcb != null && pcb.length() > 0) {
            this.barColor = Integer.parseInt(pcb, 16);
        }
        final String pcd = a.getAttributeValue(null, "pcd");
        if (pcd != null && pcd.length() > 0) {
            this.barFillColor = Integer.parseInt(pcd, 16);
        }
        // Consumes the rest of the element up to its closing "b" tag.
        FormItem.skipToEnd(a, "b");
    }
}
