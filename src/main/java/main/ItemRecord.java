/*
 * Mutable record whose sub-item arrays are parallel: index j of subItems, subStates, subMaxes and
 * subAliases describes one sub-item.
 */
package main;

public final class ItemRecord {
    public String key;
    public String prefix;
    public String description;
    public String status;
    public int colorIndex;
    public String[] subItems;
    public byte[] subStates;
    public byte[] subMaxes;
    public String[][] subAliases;
}
