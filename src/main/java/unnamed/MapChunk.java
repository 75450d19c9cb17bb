package unnamed;

/**
 * One cached 60x60 scene cell of MapLoader: its tiles, tile flags and the three layers (6-byte
 * entries with cell-local x and y), keyed by map id and scene name.
 */
public final class MapChunk {

  public short[][] tiles;

  public byte[][] flags;

  public byte[] groundData = new byte[0];

  public byte[] objectData = new byte[0];

  public byte[] overlayData = new byte[0];

  public int mapId;

  public String sceneName;

  public MapChunk(MapLoader owner) {
    this.tiles = new short[MapLoader.cellWidth][MapLoader.cellHeight];
    this.flags = new byte[MapLoader.cellWidth][MapLoader.cellHeight];
  }
}
