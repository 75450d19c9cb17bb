/*
 * Holds one skill read from a ByteStream in fixed field order, plus a static table of per-slot
 * presentation values. When slot indexes the table, readFrom copies columns 0, 2, 3 and 4 into
 * animation, effectRange, sound and sprite. A column-2 value of 200 or more becomes extraPower
 * (value minus 200) and effectRange is set to -1. The static get...Of methods read the same table
 * by slot and return -1 for any slot outside it. The constructor sets the defaults with code
 * "attack".
 */
package unnamed;

import java.io.IOException;

import main.ByteStream;

public final class Skill
{
    public byte category;
    public String code;
    public String displayName;
    public String description;
    public byte element;
    public byte cooldown;
    public byte range;
    public short damage;
    public byte hits;
    public short interval;
    public byte tier;
    public byte passive;
    public byte level;
    public boolean instant;
    public short delay;
    /**
     * The constructor replaces this initial 9 with 145.
     */
    public short duration = 9;
    public byte priority;
    /**
     * Stays -1 unless the slot's column-2 value is 200 or more.
     */
    public byte extraPower = -1;
    /**
     * Index into the table; -1 or any out-of-range value leaves the derived fields at -1.
     */
    private byte slot = -1;
    public byte animation = -1;
    public short effectRange = -1;
    public byte sound = -1;
    public short sprite = -1;
    // Per slot: { column 0, column 1, range (200+ encodes extra power), column 3, sprite }
    private static short[][] table = new short[][] { { 0, 1, 200, 0, 99 }, { 0, 1, 200, 0, 99 }, { 0, 1, -1, 0, 99 }, { 0, 1, 24, 0, 100 }, { 0, 1, 23, 0, 100 }, { 0, 1, 24, 0, 100 }, { 0, 1, 25, 0, 100 }, { 0, 1, 94, 0, 100 }, { 0, 1, 28, 0, 100 }, { 0, 1, 42, 0, 98 }, { 0, 1, 202, 0, 98 }, { 0, 3, 200, 1, 100 }, { 0, 1, 200, 0, 100 }, { 0, 1, 200, 0, 100 }, { 0, 1, 201, 0, 103 }, { 0, 3, 35, 1, 97 }, { 0, 1, 203, 0, 97 }, { 0, 1, 47, 0, 100 }, { 2, 0, 14, 0, -1 }, { 0, 1, 89, 0, 100 }, { 0, 1, 90, 0, 100 }, { 1, 1, 52, 0, -1 }, { 0, 1, 54, 0, 100 }, { 2, 2, 10, 1, -1 }, { 1, 1, 91, 0, -1 }, { 1, 2, 55, 1, -1 }, { 0, 1, 204, 0, 21 }, { 2, 0, 57, 0, -1 }, { 2, 0, 56, 0, -1 }, { 2, 1, 51, 0, -1 }, { 0, 3, 59, 1, 21 }, { 0, 1, 58, 0, 21 }, { 0, 1, 203, 0, 97 }, { 0, 2, 65, 1, 97 }, { 0, 1, 203, 0, 97 }, { 0, 1, 70, 0, 98 }, { 2, 1, 10, 0, -1 }, { 0, 3, 71, 1, 98 }, { 2, 1, 83, 0, -1 }, { 0, 1, 73, 0, 98 }, { 0, 1, 74, 0, 98 }, { 0, 1, 68, 0, 100 }, { 0, 2, 24, 1, 100 }, { 0, 1, 24, 0, 22 }, { 0, 1, 75, 0, 100 }, { 2, 0, 2, 0, -1 } };
    
    public Skill() {
        this.category = 0;
        this.code = "attack";
        this.displayName = "\u666e\u901a\u653b\u51fb";
        this.description = "\u666e\u901a\u7269\u7406\u653b\u51fb";
        this.element = 1;
        this.cooldown = 1;
        this.range = 1;
        this.damage = 0;
        this.hits = 0;
        this.interval = 0;
        this.slot = -1;
        this.tier = 1;
        this.delay = 0;
        this.duration = 145;
    }
    
    /**
     * Reads must follow the stream's field order. An exception is printed and stops reading, so
     * later fields keep their earlier values.
     */
    public final void readFrom(final ByteStream b) {
        try {
            this.category = b.readByte();
            this.code = b.readUTF2();
            this.displayName = b.readUTF2();
            this.cooldown = b.readByte();
            this.range = b.readByte();
            this.slot = b.readByte();
            this.tier = b.readByte();
            this.passive = b.readByte();
            this.duration = b.readShort();
            this.element = b.readByte();
            this.damage = b.readShort();
            this.hits = b.readByte();
            this.interval = b.readShort();
            this.delay = b.readShort();
            this.priority = b.readByte();
            this.description = b.readUTF2();
            // For example, slot 10 ({0, 1, 202, 0, 98}) gives animation 0, extraPower 2,
            // effectRange -1, sound 0 and sprite 98.
            if (this.slot >= 0 && this.slot < Skill.table.length) {
                this.animation = (byte)Skill.table[this.slot][0];
                this.effectRange = Skill.table[this.slot][2];
                if (this.effectRange >= 200) {
                    this.extraPower = (byte)(this.effectRange - 200);
                    this.effectRange = -1;
                }
                this.sound = (byte)Skill.table[this.slot][3];
                this.sprite = Skill.table[this.slot][4];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns column 0, the same value readFrom stores as animation.
     */
    public static byte getCategoryOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            return (byte)Skill.table[slot][0];
        }
        return -1;
    }
    
    /**
     * Column 1 is read only here; readFrom does not copy it.
     */
    public static byte getVariantOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            return (byte)Skill.table[slot][1];
        }
        return -1;
    }
    
    /**
     * Slot 0 stores 200, an extra-power code, so this returns -1; slot 3 returns 24.
     */
    public static short getRangeOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            if (Skill.table[slot][2] >= 200) {
                return -1;
            }
            return Skill.table[slot][2];
        }
        else {
            return -1;
        }
    }
    
    /**
     * Slot 14 stores 201 and returns 1; slot 2 stores -1, which is below 200, so it also returns
     * -1.
     */
    public static byte getExtraPowerOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            if (Skill.table[slot][2] >= 200) {
                return (byte)(Skill.table[slot][2] - 200);
            }
            return -1;
        }
        else {
            return -1;
        }
    }
    
    public static byte getSoundOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            return (byte)Skill.table[slot][3];
        }
        return -1;
    }
    
    /**
     * -1 results both from rows that store -1, such as slot 18, and from slots outside the table.
     */
    public static short getSpriteOf(final byte slot) {
        if (slot >= 0 && slot < Skill.table.length) {
            return Skill.table[slot][4];
        }
        return -1;
    }
}
