package unnamed;

/**
 * Source rectangle of one world-map tile in /worldRes/worldMap.png.
 */
public final class TileRegion {

  public int srcX;

  public int srcY;

  public int srcW;

  public int srcH;

  public TileRegion(WorldMapView owner, short x, short y, byte w, byte h) {
    this.srcX = x;
    this.srcY = y;
    this.srcW = w;
    this.srcH = h;
  }
}
