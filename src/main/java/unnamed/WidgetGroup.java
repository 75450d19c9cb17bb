package unnamed;

import main.ByteStream;

/**
 * Groups several units. owner2 always sits in children, at index 0 after init or at index hold
 * after load.
 */
public final class WidgetGroup extends Unit
{
    private byte count;
    private byte selected;
    Unit owner2;
    public Unit[] children;
    
    public WidgetGroup(final Unit owner2) {
        super();
        this.count = 1;
        this.selected = 1;
        this.owner2 = owner2;
    }
    
    public final void init(final String data) {
        this.children = new Unit[1];
        this.children[0] = this.owner2;
        this.parseData(data);
        // Sprite ids of 500 and above need loaded tiles; when the tiles are missing, sprite 2
        // frame 0 is used instead.
        if (this.layer >= 500 && GameData.getTiles(this.layer) == null) {
            this.layer = 2;
            this.extra = 0;
        }
        this.owner2.flagged = true;
        // The stack height is the sum of both equip-slot values plus 5.
        this.owner2.hitSize = (short)(GameData.getCategorySize(this.layer) + GameData.getCategorySize(this.owner2.layer) + 5);
        this.owner2.setState((byte)0);
    }
    
    public final void load(final ByteStream b) {
        try {
            this.count = b.readByte();
            this.owner2.hold = b.readByte();
            // children is allocated only when hold is a valid index below count. Otherwise
            // children keeps its previous value, and if that is null the loop below reads no child
            // data.
            if (this.count > 0 && this.owner2.hold >= 0 && this.owner2.hold < this.count) {
                this.children = new Unit[this.count];
                this.children[this.owner2.hold] = this.owner2;
                this.selected = 1;
            }
            this.parseData(b.readUTF2());
            if (this.layer >= 500 && GameData.getTiles(this.layer) == null) {
                this.layer = 2;
                this.extra = 0;
            }
            this.owner2.flagged = true;
            // Runs count+1 times and skips hold. Each other pass reads one child string into the
            // next empty slot, but only while an empty slot exists.
            for (int count = b.readByte(), i = 0; i < count + 1; ++i) {
                if (i != this.owner2.hold) {
                    final ByteStream byteStream = b;
                    final WidgetGroup widgetGroup = this;
                    try {
                        if (widgetGroup.children != null) {
                            for (int j = 0; j < widgetGroup.children.length; ++j) {
                                if (widgetGroup.children[j] == null) {
                                    widgetGroup.children[j] = new Unit();
                                    widgetGroup.children[j].parseData(byteStream.readUTF2());
                                    final WidgetGroup widgetGroup2 = widgetGroup;
                                    // selected counts filled children, starting at 1 for owner2.
                                    ++widgetGroup2.selected;
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            this.owner2.hitSize = (short)(GameData.getCategorySize(this.layer) + GameData.getCategorySize(this.owner2.layer) + 5);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    public final void isIdleState(final byte selected) {
        this.selected = selected;
    }
}
