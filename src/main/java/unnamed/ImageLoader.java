/*
 * Runs a background thread that turns queued raw image bytes into Image objects when they are
 * needed. enqueue adds a {pack, group, slot} triple to a static queue and skips exact duplicates.
 * run polls that queue and takes the oldest entry. It finds the image index in column 4 of the
 * slot's tile record, decodes the bytes held in imageCache and stores the Image in GameData's
 * array for that pack. imageCache must already hold a byte[][] at a pack's index before any entry
 * for that pack is dequeued.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread
{
    /**
     * Indexed by pack id; each element is a byte[][] of encoded images, and each entry is nulled
     * once it has been decoded.
     */
    public static Vector imageCache;
    private short packId;
    private short group;
    private short slot;
    /**
     * FIFO of short[3] {packId, group, slot} requests, shared by every loader and every caller of
     * enqueue.
     */
    private static Vector queue;
    
    static {
        ImageLoader.imageCache = new Vector();
        ImageLoader.queue = new Vector();
    }
    
    public ImageLoader() {
        // -1 means no entry is being processed; run resets it to -1 after each decode.
        this.packId = -1;
        this.start();
    }
    
    public final void run() {
        while (true) {
            if (ImageLoader.queue.size() > 0) {
                final short[] entry = (short[])ImageLoader.queue.firstElement();
                this.packId = entry[0];
                this.group = entry[1];
                this.slot = entry[2];
                ImageLoader.queue.removeElementAt(0);
                // Each slot owns five shorts in its group's row, and slot * 5 + 4 picks the last
                // one, the image index; for slot 2 that is element 14.
                final short[][] tiles = GameData.getTiles(this.packId);
                // Decode the raw bytes only if the image is not created yet, then release the bytes
                if (GameData.getImages(entry[0]) == null || GameData.getImages(entry[0])[tiles[this.group][this.slot * 5 + 4]] == null) {
                    final short packId = entry[0];
                    final short group = entry[1];
                    final short slot = entry[2];
                    final byte[][] rawData = (byte[][])ImageLoader.imageCache.elementAt(packId);
                    final Image loaded = Image.createImage(rawData[tiles[group][slot * 5 + 4]], 0, rawData[tiles[group][slot * 5 + 4]].length);
                    Image[] images = GameData.getImages(packId);
                    if (images == null) {
                        // The first image decoded for a pack allocates an array as long as the
                        // pack's raw data, so every image index has a place.
                        images = new Image[rawData.length];
                    }
                    images[tiles[group][slot * 5 + 4]] = loaded;
                    GameData.images.setElementAt(images, packId);
                    // Nulling the bytes lets them be reclaimed, and the null-image check above
                    // keeps this index from being decoded again.
                    rawData[tiles[group][slot * 5 + 4]] = null;
                    ImageLoader.imageCache.setElementAt(rawData, packId);
                    this.packId = -1;
                }
            }
            // The loop sleeps 100 ms after every pass, so at most one entry is decoded per pass.
            try {
                synchronized (this) {
                    this.wait(100L);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Scans the queue for an identical pending triple and returns early if it finds one. Triples
     * that were already processed are no longer queued and can be added again; run then skips them
     * if their image exists.
     */
    public static void enqueue(final short packId, final short group, final short slot) {
        final short[] entry = { 0, 0, 0 };
        entry[0] = packId;
        entry[1] = group;
        entry[2] = slot;
        for (int size = ImageLoader.queue.size(), i = 0; i < size; ++i) {
            final short[] existing;
            if ((existing = (short[])ImageLoader.queue.elementAt(i))[0] == entry[0] && existing[1] == entry[1] && existing[2] == entry[2]) {
                return;
            }
        }
        ImageLoader.queue.addElement(entry);
    }
}
