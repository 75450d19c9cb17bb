/*
 * Mutable data holder with public fields; only mode and flags get defaults, and it has no
 * behaviour.
 */
package main;

public final class ArchiveEntry {
    public byte mode = 0;
    public short flags = 0;
    public String owner;
    public String path;
    public String name;
    public long size;
    public long timestamp;
    public byte kind;
    public String target;
}
