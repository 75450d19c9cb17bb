package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as a line break. It returns x to the parent's originX and moves y down by the previous
 * line's height plus the gap.
 */
public final class Spacer extends FormItem
{
    private byte gap;
    
    public Spacer(final FormItem parent) {
        super();
        this.gap = 0;
        this.parent = parent;
    }
    
    public final Bounds paint(final Graphics g, final Bounds p) {
        p.cursorX = this.parent.originX;
        p.cursorY += p.rowHeight + this.gap;
        p.rowHeight = 0;
        return p;
    }
    
    public final void load(final XmlParser a) {
        final String height = a.getAttributeValue(null, "h");
        if (height != null) {
            // 37 is '%'. A plain number is read as a pixel gap.
            if (height.indexOf(37) < 0) {
                this.gap = Byte.parseByte(height);
            }
            // a value ending in '%' is relative to the parent's height
            else if (this.parent.heightLimit > 0) {
                // For example, "50%" of a heightLimit of 120 gives 60. The result is cast to
                // byte, so values over 127 wrap, and a non-positive heightLimit leaves the gap
                // at 0.
                this.gap = (byte)(this.parent.heightLimit * Byte.parseByte(height.substring(0, height.indexOf(37))) / 100);
            }
        }
        FormItem.skipToEnd(a, "br");
    }
}
