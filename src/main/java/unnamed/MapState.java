package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The current map: its names, the scene attributes and the scene's static object lists. One
 * object, created by MapView as its ModeConfig and reached as MapView.modeConfig.
 *
 * Scene attributes (packet 0x02001001 and /gif/xumijie.scene), read by loadScene, big-endian:
 *   u1 gridRows, u1 gridCols   scene cells along the first (x) and the second (y) tile index;
 *                              scene id = row * gridCols + col
 *   s2 cellWidth, s2 cellHeight   tiles per cell along x and y (must be 60 and 60)
 *   s2 tileWidth, s2 tileHeight   pixel size of a tile diamond
 *   s2 elevationStep              pixels per height level
 *   s4 backgroundColor            0xRRGGBB behind the tiles
 *   u1 hudMode                    0 world HUD, 1 the other HUD
 *
 * Scene cell (packet 0x02001002 answering 0x02000000, and /gif/xumijie/1.dat), read by
 * loadSceneIndex and loadFrames, cellWidth x cellHeight tiles:
 *   for x, for y: s2 tile    bits 0-9 tile id (0 empty), 10-11 transform, 12-13 animation frame,
 *                            14 walkable, 15 background (drawn into the back buffer)
 *   for x, for y: u1 flags   bits 0-3 height, 7 the cell has a layer-0 entry (bit 4 is kept free)
 *   s2 n; n x 6 bytes        layer 0 (middle, drawn into the back buffer on flags bit 7)
 *   s2 n; n x 6 bytes        layer 2 (lower, drawn under the objects)
 *   s2 n; n x 6 bytes        layer 3 (upper, drawn over the objects)
 * A layer entry is u1 x, u1 y (inside the cell, 0..59), s4 value: bits 0-9 tile id, 10-11
 * transform, 12-15 lift in height steps, 28 hidden.
 */
public class MapState {

  public static byte mapTypeA;

  public static byte mapTypeB;

  public static byte pkMode;

  MapView view;

  public String mapName = "";

  public String mapLabel = "";

  public byte layerIndex;

  /** Map id of the scene cell that the next loadSceneIndex holds. */
  public short serverMapId;

  /** Map id of the scene cell that the next loadFrames holds. */
  public int localMapId;

  public int cellWidth = 60;

  public int cellHeight = 60;

  public byte gridRows = 1;

  public byte gridCols = 1;

  public int tileWidth;

  public int tileHeight;

  public int elevationStep;

  public int sceneWidth;

  public int sceneHeight;

  public int backgroundColor;

  public byte hudMode;

  public int miniScale;

  public int minRow;

  public Vector mapObjects = new Vector();

  public Vector taskNpcs = new Vector();

  public Vector otherNpcs = new Vector();

  public String sceneX = "0";

  public String sceneY = "0";

  public String sceneDir = "0";

  public MapState(MapView view) {
    this.view = view;
  }

  private static DataInputStream open(String path, byte[] data) {
    if (path != null)
      return new DataInputStream(Painter.openResource(path));
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Reads the scene attributes. A read error is printed and leaves the fields partly set.
   */
  public final void loadScene(String path, byte[] data) {
    try {
      DataInputStream in = open(path, data);
      this.gridRows = in.readByte();
      this.gridCols = in.readByte();
      this.cellWidth = in.readShort();
      this.cellHeight = in.readShort();
      this.tileWidth = in.readShort();
      this.tileHeight = in.readShort();
      this.elevationStep = in.readShort();
      this.backgroundColor = in.readInt();
      this.hudMode = in.readByte();
      in.close();
      this.sceneWidth = this.gridRows * this.cellWidth;
      this.sceneHeight = this.gridCols * this.cellHeight;
      // The minimap projection x - y is shifted right by the scene's y extent, so it is never
      // negative. Rows above the center cells are skipped while no cell left of them is loaded.
      this.miniScale = this.sceneHeight;
      this.minRow = this.cellHeight;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The scene attributes of a map being entered: read them, then lay out the 3x3 block around the
   * player, which asks the server for the cells not cached.
   */
  public final void loadSceneData(String path, byte[] data) {
    loadScene(path, data);
    this.view.mapLoader.initScene();
  }

  /** A scene cell from the server, for map id serverMapId. */
  public final void loadSceneIndex(String path, byte[] data) {
    MapLoader loader = this.view.mapLoader;
    placeChunk(path, data, this.serverMapId);
    // One more of the requested cells has come. When none is left, run marks the map dirty.
    if (loader.pendingSends.size() > 0) {
      byte[] request = (byte[]) loader.pendingSends.elementAt(0);
      if (--request[1] <= 0)
        loader.pendingSends.removeElementAt(0);
    }
    if (loader.pendingSends.size() == 0)
      loader.transitioning = true;
  }

  /** A scene cell from a resource or bytes, for map id localMapId. */
  public final void loadFrames(String path, byte[] data) {
    placeChunk(path, data, this.localMapId);
    this.view.needsRedraw = true;
  }

  /**
   * Reads one scene cell and copies it into the slot of the 3x3 block that holds the map id. A
   * cell that is not in the block is dropped.
   */
  private void placeChunk(String path, byte[] data, int mapId) {
    try {
      MapLoader loader = this.view.mapLoader;
      DataInputStream in = open(path, data);
      MapChunk chunk = new MapChunk(loader);
      for (int x = 0; x < this.cellWidth; x++)
        for (int y = 0; y < this.cellHeight; y++)
          chunk.tiles[x][y] = in.readShort();
      for (int x = 0; x < this.cellWidth; x++)
        in.readFully(chunk.flags[x]);
      chunk.objectData = new byte[in.readShort() * 6];
      in.readFully(chunk.objectData);
      chunk.groundData = new byte[in.readShort() * 6];
      in.readFully(chunk.groundData);
      chunk.overlayData = new byte[in.readShort() * 6];
      in.readFully(chunk.overlayData);
      in.close();
      byte cell = loader.indexOfScene((short) mapId);
      if (cell < 0)
        return;
      int x0 = cell / 3 * this.cellWidth;
      int y0 = cell % 3 * this.cellHeight;
      for (int x = 0; x < this.cellWidth; x++) {
        System.arraycopy(chunk.tiles[x], 0, this.view.tiles[x0 + x], y0, this.cellHeight);
        System.arraycopy(chunk.flags[x], 0, this.view.tileFlags[x0 + x], y0, this.cellHeight);
      }
      if (chunk.groundData.length > 0) {
        loader.insertLayerData(2, cell, chunk.groundData);
        loader.layerCounts[1][cell] = (short) chunk.groundData.length;
      }
      if (chunk.objectData.length > 0) {
        loader.insertLayerData(0, cell, chunk.objectData);
        loader.layerCounts[0][cell] = (short) chunk.objectData.length;
      }
      if (chunk.overlayData.length > 0) {
        loader.insertLayerData(3, cell, chunk.overlayData);
        loader.layerCounts[2][cell] = (short) chunk.overlayData.length;
      }
      loader.insertLayerData(4, cell, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** World pixel to world tile, the inverse of toWorldX and toWorldY. */
  public final short toCellX(int px, int py) {
    return (short) ((py + (px - worldOriginX()) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  public final short toCellY(int px, int py) {
    return (short) ((py - (px - worldOriginX()) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  /** World tile to the world pixel of its anchor, laid out like MapView.tileToPixelX. */
  public final int toWorldX(int tx, int ty) {
    return (this.tileWidth * (tx - ty) >> 1) + worldOriginX();
  }

  public final int toWorldY(int tx, int ty) {
    return (this.tileHeight * (tx + ty) >> 1) + (this.tileHeight >> 1);
  }

  private int worldOriginX() {
    return this.tileWidth * this.sceneHeight >> 1;
  }

  /** Scene id of the cell holding a world tile. */
  public final short worldToCellX(int tx, int ty) {
    return (short) (tx / this.cellWidth * this.gridCols + ty / this.cellHeight);
  }

  /** Height of a world tile in the loaded block, 0 when its cell is not loaded. */
  public final byte regionAt(short tx, short ty) {
    int x = blockX(tx, ty);
    if (x < 0)
      return 0;
    return this.view.getHeight(x, blockY(tx, ty));
  }

  /** Tile flags of a world tile in the loaded block, 0 when its cell is not loaded. */
  public final byte flagsAt(short tx, short ty) {
    int x = blockX(tx, ty);
    if (x < 0)
      return 0;
    return this.view.tileFlags[x][blockY(tx, ty)];
  }

  private int blockX(int tx, int ty) {
    byte cell = this.view.mapLoader.indexOfScene(worldToCellX(tx, ty));
    if (cell < 0)
      return -1;
    return cell / 3 * this.cellWidth + tx % this.cellWidth;
  }

  private int blockY(int tx, int ty) {
    byte cell = this.view.mapLoader.indexOfScene(worldToCellX(tx, ty));
    return cell % 3 * this.cellHeight + ty % this.cellHeight;
  }
}
