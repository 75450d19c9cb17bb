package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A tile image the server sent (packet 0x02001031), kept in MapView's image cache under its
 * image id.
 */
public final class CachedImage {

  public short id;

  public Image image;

  public CachedImage(MapView owner) {
  }
}
