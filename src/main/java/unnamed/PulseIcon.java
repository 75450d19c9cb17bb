/*
 * Map marker of kind 3 loaded from a ByteStream record: stamp, pixel position, name, data string
 * and name colour in hex. load flags the marker's tile in the view and registers it with
 * ObjectManager, but only when placeAt accepts the position. paint draws two icons at random
 * offsets each frame, and draw puts the name 40 px above the marker. update advances blinkTimer
 * and flags the tile again on every tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

public final class PulseIcon extends Unit
{
    private int color;
    private byte blinkTimer;
    
    public PulseIcon() {
        super();
        this.color = 16777215;
        // blinkTimer cycles from -108 up to 127 and wraps back. isActive holds above -108, so it
        // is false only at the wrap point or just after resetBlink.
        this.blinkTimer = -108;
        this.kind = 3;
    }
    
    public final void load(final ByteStream b) {
        try {
            this.stamp = b.readLong();
            // the position arrives as map pixels, which placeAt turns into tiles
            final int x = b.readInt();
            final int y = b.readInt();
            this.name = b.readUTF2();
            this.parseData(b.readUTF2());
            // A non-hex colour throws, and the catch below leaves the marker unregistered.
            this.color = Integer.parseInt(b.readUTF2(), 16);
            if (!this.placeAt(x, y)) {
                return;
            }
            PacketDispatcher.getView().setSpriteFlag(this.tileX, this.tileY, true);
            ObjectManager.add(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        // Offsets come from GameHelper.randomInt on every call, so the icons shift each frame.
        MainCanvas.settings.drawIcon(g, 336, this.getViewX() + GameHelper.randomInt(10), this.getViewY() - 10 + GameHelper.randomInt(5), 0);
        MainCanvas.settings.drawIcon(g, 337, this.getViewX() + GameHelper.randomInt(10), this.getViewY() - 12 + GameHelper.randomInt(5), 0);
    }
    
    public final void draw(final Graphics g) {
        Painter.drawText(g, this.name, this.getViewX(), this.getViewY() - 40, 0, this.color, 17);
    }
    
    public final void update() {
        ++this.blinkTimer;
        // Wrapping at 127 keeps the byte from overflowing to -128.
        if (this.blinkTimer == 127) {
            this.blinkTimer = -108;
        }
        PacketDispatcher.getView().setSpriteFlag(this.tileX, this.tileY, true);
    }
    
    public final void resetBlink() {
        // From -128, the marker reads inactive for the next 20 updates and active from the 21st.
        this.blinkTimer = -128;
    }
    
    public final boolean isActive() {
        return this.blinkTimer > -108;
    }
}
