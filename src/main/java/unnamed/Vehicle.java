/*
 * Wraps an existing rider Unit. init builds a one-seat children array holding the rider. load
 * reads the seat count and the rider's seat, then fills the remaining empty seats with new Units
 * parsed from the stream. Both paths replace a layer of 500 or more that has no tile data with
 * layer 2, flag the rider, and set the rider's hitSize from both category sizes plus 5.
 */
package unnamed;

import main.ByteStream;

/**
 * A mount carrying several units. rider always sits in children, at index 0 after init or at
 * index hold after load.
 */
public final class Vehicle extends Unit
{
    /**
     * Seat count read by load; it sizes children only when the rider's seat is valid.
     */
    private byte seatCount;
    private byte riderCount;
    Unit rider;
    public Unit[] children;
    
    public Vehicle(final Unit rider) {
        super();
        this.seatCount = 1;
        this.riderCount = 1;
        this.rider = rider;
    }
    
    public final void init(final String data) {
        this.children = new Unit[1];
        this.children[0] = this.rider;
        this.parseData(data);
        if (this.layer >= 500 && GameData.getTiles(this.layer) == null) {
            this.layer = 2;
            this.extra = 0;
        }
        this.rider.flagged = true;
        // For example, category sizes of 10 and 8 give a hitSize of 23.
        this.rider.hitSize = (short)(GameData.getCategorySize(this.layer) + GameData.getCategorySize(this.rider.layer) + 5);
        this.rider.setState((byte)0);
    }
    
    public final void load(final ByteStream b) {
        try {
            this.seatCount = b.readByte();
            this.rider.hold = b.readByte();
            // children is rebuilt only when hold is a valid seat. Otherwise it keeps its earlier
            // value, possibly null, and the loop below then parses no passengers.
            if (this.seatCount > 0 && this.rider.hold >= 0 && this.rider.hold < this.seatCount) {
                this.children = new Unit[this.seatCount];
                this.children[this.rider.hold] = this.rider;
                this.riderCount = 1;
            }
            this.parseData(b.readUTF2());
            if (this.layer >= 500 && GameData.getTiles(this.layer) == null) {
                this.layer = 2;
                this.extra = 0;
            }
            this.rider.flagged = true;
            // Runs count + 1 times and skips the rider's index. Each passenger goes into the first
            // empty seat rather than seat i; with count 2 and hold 1, indices 0 and 2 each read
            // one passenger.
            for (int count = b.readByte(), i = 0; i < count + 1; ++i) {
                if (i != this.rider.hold) {
                    try {
                        if (this.children != null) {
                            for (int j = 0; j < this.children.length; ++j) {
                                if (this.children[j] == null) {
                                    this.children[j] = new Unit();
                                    this.children[j].parseData(b.readUTF2());
                                    // riderCount counts filled children, starting at 1 for rider.
                                    ++this.riderCount;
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
            this.rider.hitSize = (short)(GameData.getCategorySize(this.layer) + GameData.getCategorySize(this.rider.layer) + 5);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Overwrites the count directly and leaves children unchanged.
     */
    public final void setRiderCount(final byte riderCount) {
        this.riderCount = riderCount;
    }
}
