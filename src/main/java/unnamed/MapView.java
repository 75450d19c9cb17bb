/*
 * Draws an isometric diamond-grid map and answers questions about its cells. Tile definitions are
 * read once into an expanded byte table; image lists then name the images that table needs, and
 * these load all at once or in three stages from an image pack. Each cell packs a tile id,
 * transform, animation frame, walk and background bits in tiles and a height and flags in
 * tileFlags; three 6-byte-entry layers add tiles outside the grid. paint moves the camera through
 * setCamera, which refreshes a wrapping back buffer through renderArea, then draws layers,
 * markers, the path, foreground tiles with sprites, labels and the minimap. The same cell
 * arithmetic drives pixel-to-cell conversion, A* path search and tile picking.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

public final class MapView {

  /**
   * Returned by isReady and shouldReportPosition, and set back to false by clear.
   */
  public boolean ready;

  // indexed by the two flip bits of a tile part: bit 0 horizontal, bit 1 vertical
  public static final int[] TRANSFORMS = {0, Painter.TRANS_MIRROR, Painter.TRANS_MIRROR_ROT180, Painter.TRANS_ROT180};

  /**
   * Map size in cells. Every cell accessor checks x against mapWidth and y against mapHeight, and
   * path cells are numbered x * mapHeight + y.
   */
  public int mapWidth = 0;
  public int mapHeight = 0;
  /**
   * Pixel size of one diamond cell. Both are divisors in the pixel-to-cell formulas, so they must
   * be non-zero before paint, renderArea or toTileX run.
   */
  public int tileWidth = 0;
  public int tileHeight = 0;
  /**
   * Pixels a cell is raised for each unit of the height stored in the low four bits of tileFlags.
   */
  public int heightStep = 0;

  /**
   * Indexed by image id and sized by imageCount. drawTile reads images[imageId] directly, so every
   * image a drawn tile uses must be loaded first.
   */
  private Image[] images;

  /**
   * For each tile id, the start of its 8-byte header in tileData, counted from the end of the
   * offset table (tileDataOffset).
   */
  private int[] tileOffsets;

  /**
   * CachedImage entries, at most one per id, because cacheImage keeps the first image given for an
   * id.
   */
  private Vector imageCache = new Vector();

  /**
   * Ids of imageCache in the same order, grown by one whenever cacheImage adds an entry.
   */
  private short[] cachedIds = new short[0];

  /**
   * Read from the tile definition resource and sent first in sendImageCache.
   */
  private String version = "1.0";

  /**
   * Two bytes per image id, width then height. They are read back with & 0xFF, so sizes 0 to 255
   * survive and larger ones wrap.
   */
  private byte[] imageSizes;
  /**
   * Pixel x where a cell with x == y sits; every projection adds it, and the inverse projections
   * subtract it.
   */
  public int originX = 0;
  /**
   * World pixel shown at the top-left of the screen; setCamera is the only code here that changes
   * it.
   */
  public int cameraX;
  public int cameraY;
  int screenWidth;
  public int screenHeight;
  public BackBuffer camera;
  public MapLoader mapLoader;
  public ModeConfig modeConfig;

  // Name of the door the player last stepped on, sent with the door message.
  public String doorName;

  public Form2 messageBox = new Form2();

  public boolean needsReload;

  public boolean animationMode;

  public boolean sceneVisible;
  /**
   * Tile data exactly as read, with 3-byte headers.
   */
  private byte[] rawTileData;

  /**
   * Expanded tile data: a big-endian int offset per tile, then per tile an 8-byte header (animated
   * flag, a bit, two span values, zeros, part count) followed by its parts.
   */
  private byte[] tileData;

  /**
   * Number of tile definitions; valid tile ids run from 0 to tileCount - 1.
   */
  private short tileCount = 0;

  /**
   * Byte length of the offset table, 4 * tileCount, added to every tileOffsets value.
   */
  private int tileDataOffset = 0;

  /**
   * When set, the next paint marks the back buffer dirty, so setCamera re-renders all of it.
   */
  public boolean needsRedraw;

  /**
   * Per cell bits: 0x3FF tile id, 0xC00 transform, 0x3000 current animation frame, 0x4000
   * walkable, 0x8000 drawn into the back buffer instead of each frame.
   */
  public short[][] tiles;

  /**
   * Per cell bits: 0xF height, 0x10 set while a sprite may stand there, 0x80 makes renderArea look
   * the cell up in middleLayer.
   */
  public byte[][] tileFlags;

  /**
   * Entries of 6 bytes: cell x, cell y, then a big-endian int with tile id 0x3FF, transform 0xC00
   * and lift 0xF000. drawLayer paints it over the back buffer.
   */
  public byte[] lowerLayer = new byte[0];

  /**
   * Same 6-byte entries, drawn into the back buffer by renderArea; bit 0x10000000 hides an entry.
   */
  public byte[] middleLayer = new byte[0];

  /**
   * Same format as lowerLayer, drawn after foreground tiles and sprites.
   */
  public byte[] upperLayer = new byte[0];

  /**
   * Horizontal minimap scale; tileScreenX multiplies cell differences by it.
   */
  private int miniScaleX = 2;

  private int miniScaleY = 1;

  /**
   * Static, so every MapView shares it; the constructor overwrites both sizes with a quarter of
   * the screen width, capped at 100.
   */
  public static int minimapWidth = 60;

  public static int minimapHeight = 60;

  // Transform GameData passes when it draws a unit as a map tile.
  public static short[] unitTransforms = {0};

  /**
   * drawMinimap draws nothing at all while this is null.
   */
  public Image minimapImage = null;

  /**
   * Passed as zoom to tileScreenX and tileScreenY for minimap icons.
   */
  private int minimapZoom = 1;

  public int minimapX;

  public int minimapY;

  /**
   * Player position on the minimap image, half of tileScreenX and tileScreenY at zoom 1, set by
   * updatePlayerMinimapPosition.
   */
  private int playerMiniX;

  private int playerMiniY;

  /**
   * Number of image slots read from the tile definitions; sizes images and imageSizes.
   */
  private short imageCount;

  /**
   * Tile ids from loadExtraImageList; loadImageList merges them in, so they must be loaded before
   * it to count.
   */
  private short[] extraImageIds;

  /**
   * After loadImageList, the sorted distinct image ids that the listed tiles use.
   */
  private short[] requiredImageIds;

  /**
   * One flag per requiredImageIds entry, 1 until loadImagesStep loads that image.
   */
  private byte[] pendingImages;

  /**
   * Set once loadImageList has read its list and opened the image pack.
   */
  public boolean imagesPrepared = false;

  /**
   * Set by stage 3 of loadImagesStep, even if some images failed.
   */
  public boolean imagesLoaded = false;

  public String[] markerNames;

  public short[][] markerPositions = new short[4][2];

  public byte[] markerTypes = new byte[4];

  /**
   * drawPath draws the walking path only while this is true.
   */
  public boolean drawEnabled = true;

  /**
   * Flipped on each drawMinimap call, so markers pinned to the edge show on every other frame.
   */
  private boolean blink = false;

  /**
   * MapNode markers used by drawMarkers, drawMarkerLabels and getTileName.
   */
  public Vector npcs = new Vector();

  private Vector overlayItems = new Vector();

  private Vector effectItems = new Vector();

  public String title;

  /**
   * Icon drawn for team members on the minimap; drawRegion takes its top 8 by 23 pixels.
   */
  public Image npcIcon = null;

  /**
   * Scratch for pickTile: the packed cell of each of its 16 probes.
   */
  private int[] candidateCells = new int[16];

  /**
   * Scratch for pickTile: two triangle scores per probe, upper then lower.
   */
  private int[] candidateScores = new int[32];

  /**
   * Scratch list of Integer image ids built by collectImageIds.
   */
  private Vector collectedImageIds = new Vector();

  /**
   * Adds the image under id unless an entry with that id already exists, so the first image given
   * for an id stays cached; cachedIds grows by one in step with imageCache.
   */
  public final void cacheImage(Image image, short id) {
    boolean missing = true;
    int size = this.imageCache.size();
    for (int i = 0; i < size; i++) {
      CachedImage entry = (CachedImage) this.imageCache.elementAt(i);
      if (entry.id == id) {
        missing = false;
        break;
      }
    }
    if (missing) {
      CachedImage entry = new CachedImage(this);
      entry.image = image;
      entry.id = id;
      this.imageCache.addElement(entry);
      short newId = entry.id;
      short[] ids;
      if (this.cachedIds.length == 0) {
        ids = new short[1];
        ids[0] = newId;
      } else {
        ids = new short[this.cachedIds.length + 1];
        System.arraycopy(this.cachedIds, 0, ids, 0, this.cachedIds.length);
        ids[this.cachedIds.length] = newId;
      }
      this.cachedIds = ids;
    }
  }

  /**
   * Linear search of imageCache; null when no entry has this id.
   */
  private Image findCachedImage(int id) {
    int size = this.imageCache.size();
    for (int i = 0; i < size; i++) {
      CachedImage entry = (CachedImage) this.imageCache.elementAt(i);
      if (entry.id == id) {
        return entry.image;
      }
    }
    return null;
  }

  /**
   * Uses width and height as the screen size that sets the camera view, the minimap position and
   * the clip reset.
   */
  public MapView(int width, int height) {
    this.screenWidth = width;
    this.screenHeight = height;
    // Sets both minimap sizes to a quarter of the width, at most 100: a 240-pixel screen gives 60
    // by 60, a 480-pixel screen gives 100 by 100.
    minimapHeight = minimapWidth = (minimapWidth = this.screenWidth / 4) > 100 ? 100 : minimapWidth;
    this.minimapX = this.screenWidth - minimapWidth;
    this.minimapY = 0;

    // Tile definitions are read before anything else, because loadImageList and every drawing
    // method index tileOffsets and tileData.
    loadTileDefinitions("/refe.refx", null);
    this.camera = new BackBuffer(this);

    this.mapLoader = new MapLoader(this);

    this.modeConfig = new ModeConfig(this);

    this.npcIcon = GameHelper.loadImage("/worldRes/npc.png");
  }

  /**
   * Empties the marker lists here and the three lists in modeConfig; tiles and layers are left
   * untouched.
   */
  public final void clearMarkers() {
    this.npcs.removeAllElements();
    this.effectItems.removeAllElements();
    this.overlayItems.removeAllElements();
    this.modeConfig.mapObjects.removeAllElements();
    this.modeConfig.otherNpcs.removeAllElements();
    this.modeConfig.taskNpcs.removeAllElements();
  }

  /**
   * path is not read; data must hold a big-endian short count followed by that many shorts.
   * Returns false on any read failure.
   */
  public final boolean loadExtraImageList(String path, byte[] data) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      short count = in.readShort();
      // The old list is replaced before the ids are read, so a short data array leaves a partly
      // filled array behind.
      this.extraImageIds = new short[count];
      for (int j = 0; j < count; j++)
        this.extraImageIds[j] = in.readShort();
      in.close();
      return true;
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * Returns ids itself when id is already there, else a copy one longer with id at the end: [3, 5]
   * plus 5 stays [3, 5]; plus 7 gives [3, 5, 7].
   */
  private static short[] appendUnique(short[] ids, short id) {
    boolean missing = true;
    for (short s : ids) {
      if (s == id)
        missing = false;
    }
    // The new id goes last, so the array keeps insertion order.
    if (missing) {
      short[] grown = new short[ids.length + 1];
      System.arraycopy(ids, 0, grown, 0, ids.length);
      grown[ids.length] = id;
      return grown;
    }
    return ids;
  }

  /**
   * Reads from the resource at path when it is given, else from data. Returns false if reading
   * fails, after printing the stack trace.
   */
  public final boolean loadImageList(String path, byte[] data) {
    try {
      DataInputStream in;
      if (path != null) {
        in = new DataInputStream(Painter.openResource(path));
      } else {
        in = new DataInputStream(new ByteArrayInputStream(data));
      }
      // The file holds a big-endian short count and then that many tile ids.
      short count = in.readShort();
      this.requiredImageIds = new short[count];
      for (int j = 0; j < count; j++)
        this.requiredImageIds[j] = in.readShort();
      // Extra tile ids are added only when missing, so they are not listed twice.
      if (this.extraImageIds != null) {
        int length = this.extraImageIds.length;
        for (int j = 0; j < length; j++)
          this.requiredImageIds = appendUnique(this.requiredImageIds, this.extraImageIds[j]);
      }
      // The ids gathered so far are tile ids; collectImageIds replaces requiredImageIds with the
      // sorted image ids those tiles use.
      collectImageIds(this.requiredImageIds);
      short total = (short) this.requiredImageIds.length;
      // Every image starts pending, so stage 1 of loadImagesStep starts at index 0.
      this.pendingImages = new byte[total];
      for (int j = 0; j < total; j++)
        this.pendingImages[j] = 1;

      // The pack stays open until loadAllImages or stage 3 of loadImagesStep closes it.
      Painter.openPack("png");
      // Fresh arrays drop every image loaded for a previous map.
      this.images = null;
      this.imageSizes = null;
      this.images = new Image[this.imageCount];
      this.imageSizes = new byte[this.imageCount << 1];
      this.imagesPrepared = true;
      in.close();
      return true;
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * Reads from the resource at path, or from data when path is null. Failures are printed and
   * leave the fields read so far in place.
   */
  public final void loadTileDefinitions(String path, byte[] data) {
    try {
      DataInputStream in;
      if (path != null) {
        in = new DataInputStream(Painter.openResource(path));
      } else {
        in = new DataInputStream(new ByteArrayInputStream(data));
      }
      // Layout: UTF version, short tile count, short image count, int byte length, then that many
      // packed tile bytes.
      this.version = in.readUTF();
      this.tileCount = in.readShort();
      this.tileOffsets = new int[this.tileCount];
      // The packed data begins with one 4-byte offset per tile, so tile bodies start this many
      // bytes in.
      this.tileDataOffset = this.tileCount << 2;
      this.imageCount = in.readShort();
      this.images = new Image[this.imageCount];
      this.imageSizes = new byte[this.imageCount << 1];
      this.rawTileData = new byte[in.readInt()];
      in.readFully(this.rawTileData);
      // Headers are widened before the offsets are read, because expandTileData rewrites the table
      // with the shifted offsets.
      this.tileData = expandTileData(this.rawTileData, this.tileDataOffset, this.tileCount);
      int length = this.tileOffsets.length;
      // readInt(tileData, i) reads table entry i, bytes 4i to 4i + 3.
      for (int i = 0; i < length; i++)
        this.tileOffsets[i] = readInt(this.tileData, i);
      in.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // Widens every packed 3-byte tile header to 8 bytes and rewrites the offset table accordingly.
  private byte[] expandTileData(byte[] packed, int tableSize, int count) {
    // New offsets, computed as each tile is moved and written back into the table after the loop.
    int[] offsets = new int[count];
    // Each header grows from 3 to 8 bytes, so the result is 5 bytes longer for each tile.
    byte[] expanded = new byte[packed.length + count * 5];
    byte[] header = new byte[8];
    for (int i = 0; i < count; i++) {
      int offset = readInt(packed, i);
      int nextOffset = 0;
      if (i < count - 1)
        nextOffset = readInt(packed, i + 1);
      int pos = tableSize + offset;
      // The first two header bytes are a 16-bit field: bit 0 animated flag, bit 1 a second flag,
      // bits 2 to 5 and 6 to 9 two span values read by drawObjects.
      short bits = (short) (((packed[pos] & 0xFF) << 8) | packed[pos + 1] & 0xFF);
      header[0] = (byte) (bits & 0x1);
      header[1] = (byte) ((bits & 0x2) >> 1);
      header[2] = (byte) ((bits & 0x3C) >> 2);
      header[3] = (byte) ((bits & 0x3C0) >> 6);
      header[4] = 0;
      header[5] = 0;
      header[6] = 0;
      // The third packed byte is the part count and becomes header byte 7.
      header[7] = packed[tableSize + offset + 2];
      // Every earlier tile has grown by 5 bytes: tile 2 at packed offset 40 lands at 50.
      offsets[i] = offset + i * 5;
      System.arraycopy(header, 0, expanded, tableSize + offsets[i], 8);
      // Parts are copied only when the count is positive. Their length runs to the next tile's
      // offset, or to the end of the data for the last tile, minus the 3 header bytes.
      if (header[7] > 0) {
        if (i == count - 1) {
          System.arraycopy(packed, tableSize + offset + 3, expanded, tableSize + offsets[i] + 8, packed.length - offset - tableSize - 3);
        } else {
          System.arraycopy(packed, tableSize + offset + 3, expanded, tableSize + offsets[i] + 8, nextOffset - offset - 3);
        }
      }
    }
    // Writes the shifted offsets back into the table as big-endian ints, replacing the packed ones
    // copied in earlier.
    for (int j = 0; j < count; j++) {
      int tablePos = j << 2;
      int value = offsets[j];
      byte[] bytes = new byte[4];
      bytes[0] = (byte) (value >> 24);
      bytes[1] = (byte) (value >> 16 & 0xFF);
      bytes[2] = (byte) (value >> 8 & 0xFF);
      bytes[3] = (byte) (value & 0xFF & 0xFF);
      for (int m = 0; m < 4; m++)
        expanded[tablePos + m] = bytes[m];
    }
    return expanded;
  }

  /**
   * Reads the big-endian int at index, which is bytes index * 4 to index * 4 + 3.
   */
  private static int readInt(byte[] data, int index) {
    return ((data[index << 2] & 0xFF) << 24) | ((data[(index << 2) + 1] & 0xFF) << 16) | ((data[(index << 2) + 2] & 0xFF) << 8) | data[(index << 2) + 3] & 0xFF;
  }

  /**
   * Loops instead of recursing: an animated tile's parts are 2-byte tile ids, one per frame, and
   * the loop moves to the tile for frame until it reaches a plain tile.
   */
  private void drawTile(Graphics g, int tile, int x, int y, int frame, int transform) {
    // A plain tile's parts are 6 bytes each: image id (2), signed x offset (1), signed y offset
    // (2) and flip bits (1), drawn relative to (x, y).
    while (true) {
      int base = this.tileOffsets[tile];
      byte animated = this.tileData[base + this.tileDataOffset];
      byte count = this.tileData[base + this.tileDataOffset + 7];
      int parts = base + this.tileDataOffset + 8;
      if (animated == 0) {
        for (int i = 0; i < count; i++) {
          // The caller's transform is XORed with the part's own flips: a part flipped horizontally
          // on a horizontally flipped tile is drawn unflipped.
          int flips = transform ^ this.tileData[parts + i * 6 + 5];
          int offsetX = this.tileData[parts + i * 6 + 2];
          // The y offset is read as a signed 16-bit value.
          short offsetY = (short) (((this.tileData[parts + i * 6 + 3] & 0xFF) << 8) | this.tileData[parts + i * 6 + 4] & 0xFF);
          short imageId = (short) (((this.tileData[parts + i * 6] & 0xFF) << 8) | this.tileData[parts + i * 6 + 1] & 0xFF);
          Image image = this.images[imageId];
          int width = this.imageSizes[imageId << 1] & 0xFF;
          // A horizontal flip reflects the part about the tile anchor: offset 5 with width 20
          // becomes -25, so the part still ends where it began before the mirror.
          if ((flips & 0x1) != 0)
            offsetX = -offsetX - width;
          Painter.drawTransformed(g, image, x + offsetX, y + offsetY, TRANSFORMS[flips]);
        }
        return;
      }
      // A frame beyond the tile's frame count draws nothing.
      if (frame >= count)
        return;
      // animated tile: follow the reference of the requested frame
      tile = (short) (((this.tileData[parts + (frame << 1)] & 0xFF) << 8) | this.tileData[parts + (frame << 1) + 1] & 0xFF);
    }
  }

  /**
   * Full frame: back buffer, lower layer, markers, path, foreground tiles and sprites, upper
   * layer, labels, effects and the minimap, in that order.
   */
  public final void paint(Graphics g) {
    // The flag is turned into a dirty back buffer here, so setCamera in the same call re-renders
    // all of it.
    if (this.needsRedraw) {
      this.camera.dirty = true;
      this.needsRedraw = false;
    }
    // The player's cell height in pixels; subtracting it from the camera y keeps a raised player
    // in the same screen spot.
    int lift = this.heightStep * getHeight(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
    // The camera follows the player only while MainCanvas.state2 is 4, and otherwise stays where
    // it was.
    if (MainCanvas.state2 == 4) {
      setCamera(
          PacketDispatcher.getPlayer().screenX - (this.screenWidth >> 1),
          PacketDispatcher.getPlayer().screenY - ((this.screenHeight >> 1) + 20) - lift
      );
    }
    // Extends the bottom edge by 15 height steps, so raised cells whose base lies below the screen
    // are still drawn.
    int bottom = this.cameraY + this.heightStep * 15;
    // Inverse projection of the four screen corners: top-left gives minX, bottom-right maxX,
    // top-right minY, bottom-left maxY. With tile 64 by 32, originX and camera at 0 and a 240 by
    // 320 screen, maxX = (320 + 240 * 32 / 64) / 32 = 13.
    int minX = (this.cameraY + (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int maxX = (bottom + this.screenHeight + (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int minY = (this.cameraY - (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int maxY = (bottom + this.screenHeight - (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    // Clamped to the map; drawObjects treats max as exclusive, while drawLayer and the marker
    // methods include it.
    if (minX < 0)
      minX = 0;
    if (minY < 0)
      minY = 0;
    if (maxX > this.mapWidth)
      maxX = this.mapWidth;
    if (maxY > this.mapHeight)
      maxY = this.mapHeight;

    // The back buffer holds background tiles and middle-layer entries, so everything after this is
    // drawn over them.
    this.camera.draw(g);
    drawLayer(g, this.lowerLayer, minX, minY, maxX, maxY);

    drawMarkers(g, minX, minY, maxX, maxY);

    drawPath(g, PacketDispatcher.getPlayer().pathNodes);

    drawObjects(g, minX, minY, maxX, maxY);

    // The player is drawn directly when its cell lies on or beyond the edges of the range.
    if (PacketDispatcher.getPlayer().tileX <= minX || PacketDispatcher.getPlayer().tileX >= maxX || PacketDispatcher.getPlayer().tileY <= minY || PacketDispatcher.getPlayer().tileY >= maxY)
      PacketDispatcher.getPlayer().draw(g);

    drawLayer(g, this.upperLayer, minX, minY, maxX, maxY);

    drawMarkerLabels(g, minX, minY, maxX, maxY);

    // Screen effects chosen by hudMode: 0 streaks and stars, 1 particles, other values none.
    if (this.modeConfig.hudMode == 0) {
      GameHelper.drawStreaks(g);
      GameHelper.drawStars(g);
    } else if (this.modeConfig.hudMode == 1) {
      GameHelper.drawParticles(g);
    }

    // The minimap shows unless difficulty is 3; at difficulty 3 it shows only when viewSettings[3]
    // is 0.
    if (MainCanvas.difficulty != 3)
      drawMinimap(g);
    else if (MainCanvas.difficulty == 3 && PacketDispatcher.getGame().viewSettings[3] == 0)
      drawMinimap(g);
    // Restores a full-screen clip, since drawMinimap and the layers may leave a smaller one set.
    g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
  }

  /**
   * Same camera and tile steps as paint without markers, player, labels, effects or minimap, and
   * the camera always follows the player.
   */
  public final void paintMapOnly(Graphics g) {
    if (this.needsRedraw) {
      this.camera.dirty = true;
      this.needsRedraw = false;
    }
    int lift = this.heightStep * getHeight(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
    setCamera(
        PacketDispatcher.getPlayer().screenX - (this.screenWidth >> 1),
        PacketDispatcher.getPlayer().screenY - ((this.screenHeight >> 1) + 20) - lift
    );

    int bottom = this.cameraY + this.heightStep * 15;
    int minX = (this.cameraY + (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int maxX = (bottom + this.screenHeight + (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int minY = (this.cameraY - (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int maxY = (bottom + this.screenHeight - (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    if (minX < 0)
      minX = 0;
    if (minY < 0)
      minY = 0;
    if (maxX > this.mapWidth)
      maxX = this.mapWidth;
    if (maxY > this.mapHeight)
      maxY = this.mapHeight;

    this.camera.draw(g);
    drawLayer(g, this.lowerLayer, minX, minY, maxX, maxY);
    drawPath(g, PacketDispatcher.getPlayer().pathNodes);
    drawObjects(g, minX, minY, maxX, maxY);
    drawLayer(g, this.upperLayer, minX, minY, maxX, maxY);
  }

  /**
   * Projects the player's map cell at zoom 1 and halves it, the same halving drawMinimap applies
   * to NPCs, team members and players.
   */
  public final void updatePlayerMinimapPosition() {
    this.playerMiniX = tileScreenX(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
    this.playerMiniY = tileScreenY(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
    this.playerMiniX /= 2;
    this.playerMiniY /= 2;
  }

  /**
   * Frame at y 0 to 35, the map box below it at y 35, and content clipped 3 pixels inside the box.
   */
  private void drawMinimap(Graphics g) {
    if (this.minimapImage != null) {
      Painter.drawTitleBar(g, this.minimapX, 0, minimapWidth);
      Painter.cornerSprite.drawFrame(g, this.minimapX, 10, 0, 0);
      Painter.cornerSprite.drawFrame(g, this.minimapX + minimapWidth - 20, 10, 0, Painter.TRANS_MIRROR);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      Painter.drawBox(g, this.minimapX, 35, minimapWidth, minimapHeight, 1);

      // Everything drawn until the closing setClip stays inside the inner box.
      g.setClip(this.minimapX + 3, 38, minimapWidth - 6, minimapHeight - 6);
      g.setColor(0);
      g.fillRect(this.minimapX + 3, 38, minimapWidth - 6, minimapHeight - 6);

      // Shifts the image so the player's point sits at the box centre: minimapX 180, width 60 and
      // playerMiniX 100 give mapLeft 110, and the player lands at 210, the middle of 180 to 240.
      g.drawImage(this.minimapImage, this.minimapX - (this.playerMiniX - minimapWidth / 2), 35 - (this.playerMiniY - minimapHeight / 2), 0);

      int mapLeft = this.minimapX - (this.playerMiniX - minimapWidth / 2);

      int mapTop = 35 - (this.playerMiniY - minimapHeight / 2);

      int zoom = this.minimapZoom;

      int dotX = 0;
      int dotY = 0;
      // Toggled before the loop, so pinned markers of one frame all show or all hide together.
      this.blink = !this.blink;
      int markerCount = this.modeConfig.mapObjects.size();

      for (int i = 0; i < markerCount; i++) {
        MapNode cell = (MapNode) this.modeConfig.mapObjects.elementAt(i);

        // Marker types other than 0, 2, 3 and 4 are drawn at their own point, clipped to the box;
        // type 6 gets its own colour.
        if (cell.type != 0 && cell.type != 2 && cell.type != 3 && cell.type != 4) {
          dotX = mapLeft + cell.miniX;
          dotY = mapTop + cell.miniY;
          if (cell.type == 6) {
            g.setColor(255);
            g.fillArc(dotX - 2, dotY - 2, 8, 8, 0, 360);
            continue;
          }
        } else {
          // Types 0, 2, 3 and 4 are measured from the player, so they can be pinned to the box
          // edge when out of view.
          int dx = cell.miniX - PacketDispatcher.getView().playerMiniX;
          int dy = cell.miniY - PacketDispatcher.getView().playerMiniY;
          // Left and right are tested before top and bottom, so a diagonal marker is pinned to a
          // side edge. A marker at a corner is moved 4 pixels further in on both axes.
          if (Math.abs(dx) > minimapWidth >> 1 || Math.abs(dy) > minimapHeight >> 1) {
            // marker outside the visible minimap: pin it to the nearest edge
            if (dx <= -(minimapWidth >> 1)) {
              dotX = this.minimapX + 2;
              if ((dotY = 35 + minimapHeight / 2 + dy) <= 35) {
                dotX += 4;
                dotY += 4;
              } else if (dotY >= 35 + minimapHeight) {
                dotX += 4;
                dotY -= 4;
              }
            } else if (dx >= minimapWidth >> 1) {
              dotX = this.minimapX + minimapWidth - 6;
              if ((dotY = 35 + minimapHeight / 2 + dy) <= 35) {
                dotX -= 4;
                dotY += 4;
              } else if (dotY >= 35 + minimapHeight) {
                dotX -= 4;
                dotY -= 4;
              }
            } else if (dy <= -(minimapHeight >> 1)) {
              dotX = this.minimapX + minimapWidth / 2 + dx;
              dotY = 37;
              if (dotX <= this.minimapX) {
                dotX += 4;
                dotY += 4;
              } else if (dotX >= this.minimapX + minimapWidth) {
                dotX -= 4;
                dotY += 4;
              }
            } else if (dy >= minimapHeight >> 1) {
              dotX = this.minimapX + minimapWidth / 2 + dx;
              dotY = 35 + minimapHeight - 6;
              if (dotX <= this.minimapX) {
                dotX += 4;
                dotY -= 4;
              } else if (dotX >= this.minimapX + minimapWidth) {
                dotX -= 4;
                dotY -= 4;
              }
            }
            // Pinned markers are outlined only on frames where blink is true, then skipped by
            // continue.
            if (this.blink) {
              g.setColor(65280);
              g.drawArc(dotX, dotY, 2, 2, 0, 360);
            }
            continue;
          }
          dotX = mapLeft + cell.miniX;
          dotY = mapTop + cell.miniY;
        }
        g.setColor(65280);
        g.fillArc(dotX - 2, dotY - 2, 8, 8, 0, 360);
      }

      // Task NPCs are projected from their cell like the player, halved, and drawn as icons from
      // two index ranges chosen by whether type is below 7.
      int taskCount = this.modeConfig.taskNpcs.size();
      for (int i = 0; i < taskCount; i++) {
        MapNode npc = (MapNode) this.modeConfig.taskNpcs.elementAt(i);
        int npcX = tileScreenX(npc.tileX, npc.tileY, zoom);
        int npcY = tileScreenY(npc.tileX, npc.tileY, zoom);
        npcX /= 2;
        npcY /= 2;
        int iconX = mapLeft + npcX - 4 + 3;
        int iconY = mapTop + npcY - 12;

        if (npc.type < 7)
          MainCanvas.settings.drawIcon(g, 338 + npc.type - 1, iconX, iconY, 0);
        else
          MainCanvas.settings.drawIcon(g, npc.type - 4, iconX, iconY, 0);
      }

      // A team member is drawn only when its slot is filled, its caption is set, not equal to a
      // fixed string, and equal to the current map name.
      int slotCount = PacketDispatcher.getPlayer().teamSlots.length;
      for (int i = 0; i < slotCount; i++) {
        NameTag member;
        if ((member = PacketDispatcher.getPlayer().teamSlots[i]) != null && member.caption != null
            && !member.caption.equals("\u79bb\u7ebf")
            && PacketDispatcher.getView().modeConfig.mapName.equals(member.caption)) {
          int memberX = tileScreenX(member.mapCellX, member.mapCellY, zoom);
          int memberY = tileScreenY(member.mapCellX, member.mapCellY, zoom);
          memberX /= 2;
          memberY /= 2;
          // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the icon's bottom centre sits on
          // the member's point.
          g.drawRegion(this.npcIcon, 0, 0, 8, 23, 0, memberX + mapLeft, memberY + mapTop, 33);
        }
      }

      // Entities of kind 0 are players; only those on another ownerSide get a mark.
      for (int i = 0; i < ObjectManager.entities.size(); i++) {
        Entity renderable;
        if ((renderable = (Entity) ObjectManager.entities.elementAt(i)).kind == 0) {
          NameTag player = (NameTag) renderable;
          int playerX = tileScreenX(player.mapCellX, player.mapCellY, zoom);
          int playerY = tileScreenY(player.mapCellX, player.mapCellY, zoom);
          playerX /= 2;
          playerY /= 2;
          if (player.ownerSide != PacketDispatcher.getPlayer().ownerSide) {
            g.setColor(16711680);
            g.drawLine(playerX + mapLeft + 1, playerY + mapTop + 1, playerX + mapLeft + 2, playerY + mapTop + 2);
            g.drawArc(playerX + mapLeft, playerY + mapTop, 2, 2, 0, 360);
          }
        }
      }

      // Arrow at the box centre, turned by facing: 0, 4 and 5 rotate 270, 1, 6 and 7 rotate 90, 2
      // none, 3 rotate 180; other values draw no arrow.
      int arrowX = this.minimapX + minimapWidth / 2 - 4;
      int arrowY = 28 + minimapHeight / 2 + 4;
      if (PacketDispatcher.getPlayer().facingDir != 0 && PacketDispatcher.getPlayer().facingDir != 4 && PacketDispatcher.getPlayer().facingDir != 5) {
        if (PacketDispatcher.getPlayer().facingDir != 1 && PacketDispatcher.getPlayer().facingDir != 6 && PacketDispatcher.getPlayer().facingDir != 7) {
          if (PacketDispatcher.getPlayer().facingDir == 2) {
            Painter.arrowSprite.drawFrame(g, arrowX, arrowY, 0, 0);
          } else if (PacketDispatcher.getPlayer().facingDir == 3) {
            Painter.arrowSprite.drawFrame(g, arrowX, arrowY, 0, Painter.TRANS_ROT180);
          }
        } else {
          Painter.arrowSprite.drawFrame(g, arrowX, arrowY, 0, Painter.TRANS_ROT90);
        }
      } else {
        Painter.arrowSprite.drawFrame(g, arrowX, arrowY, 0, Painter.TRANS_ROT270);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  /**
   * Renders only background tiles and middle-layer entries for the area whose top-left corner is
   * camera (areaX, areaY). They go into g at (destX, destY) with size
   * width by height. Foreground tiles are drawn every frame by drawObjects instead.
   */
  public final void renderArea(Graphics g, int destX, int destY, int areaX, int areaY, int width, int height) {
    // Cell under the area's top-left corner, moved two cells in x so diamonds cut by the left edge
    // are still drawn.
    int startX = (areaY + (areaX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight - 2;
    int startY = (areaY - (areaX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    g.setColor(this.modeConfig.backgroundColor);
    g.setClip(destX, destY, width, height);
    g.fillRect(destX, destY, width, height);
    // Pixel of the start cell's left corner, found with the forward projection minus half a tile.
    int startPixelX = (this.tileWidth * (startX - startY) >> 1) + this.originX - (this.tileWidth >> 1);
    int startPixelY = this.tileHeight * (startX + startY) >> 1;
    // columnX and columnY are the start cell's anchor in g, so world positions shift by (destX -
    // areaX, destY - areaY).
    int columnX = destX - (areaX - startPixelX) + (this.tileWidth >> 1);
    int columnY = destY - (areaY - startPixelY) + this.tileHeight;
    // One column per tile width plus 3 extra. Each column walks down-right, x and y rising
    // together per row, and half adds the cell beside it half a row lower.
    for (int column = 0; column < width / this.tileWidth + 3; column++) {
      boolean scanning = true;
      // Negative cells are skipped, a cell past the map's far edge ends the column, and tile 0 is
      // passed over.
      int row = 0;
      while (scanning) {
        // half alternates between the two half-offset cells of each screen row of the diamond grid.
        for (int half = 0; half < 2; half++) {
          int tx = startX + row + half;
          int ty = startY + row;
          if (tx >= 0 && ty >= 0) {
            if (tx < this.mapWidth && ty < this.mapHeight) {
              int tile = getTileId(tx, ty);
              // A cell flagged 0x80 draws its middle-layer entry before its own tile. Each of the
              // four scans below stops at the first entry for this cell.
              if ((tx >= 0 && tx < this.mapWidth && ty >= 0 && ty < this.mapHeight)
                  && (this.tileFlags[tx][ty] & 0x80) >> 7 == 1) {
                int baseY = columnY + row * this.tileHeight + half * (this.tileHeight >> 1);
                byte lift = 0;
                // Lift, tile, transform and hidden bit come from the same entry, each found by a
                // separate scan of middleLayer.
                if (this.middleLayer != null) {
                  for (int pos = 0; pos < this.middleLayer.length; pos += 6) {
                    int entryX = this.middleLayer[pos] & 0xFF;
                    int entryY = this.middleLayer[pos + 1] & 0xFF;
                    if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, pos / 6);
                      if (entryX == tx && entryY == ty) {
                        lift = (byte) ((value & 0xF000) >> 12);
                        break;
                      }
                    }
                  }
                }
                int partY = baseY - lift * this.heightStep;
                int partX = columnX + half * (this.tileWidth >> 1);
                short partTile = 0;
                if (this.middleLayer != null) {
                  for (int pos = 0; pos < this.middleLayer.length; pos += 6) {
                    int entryX = this.middleLayer[pos] & 0xFF;
                    int entryY = this.middleLayer[pos + 1] & 0xFF;
                    if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, pos / 6);
                      if (entryX == tx && entryY == ty) {
                        partTile = (short) (value & 0x3FF);
                        break;
                      }
                    }
                  }
                }
                byte partTransform = 0;
                if (this.middleLayer != null) {
                  for (int pos = 0; pos < this.middleLayer.length; pos += 6) {
                    int entryX = this.middleLayer[pos] & 0xFF;
                    int entryY = this.middleLayer[pos + 1] & 0xFF;
                    if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, pos / 6);
                      if (entryX == tx && entryY == ty) {
                        partTransform = (byte) transformOf(value);
                        break;
                      }
                    }
                  }
                }
                // Entries with bit 0x10000000 set are found but not drawn.
                byte hidden = 0;
                if (this.middleLayer != null) {
                  for (int pos = 0; pos < this.middleLayer.length; pos += 6) {
                    int entryX = this.middleLayer[pos] & 0xFF;
                    int entryY = this.middleLayer[pos + 1] & 0xFF;
                    if (entryX >= 0 && entryX < this.mapWidth && entryY >= 0 && entryY < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, pos / 6);
                      if (entryX == tx && entryY == ty) {
                        hidden = (byte) ((value & 0x10000000) >> 28);
                        break;
                      }
                    }
                  }
                }
                if (hidden == 0) {
                  drawTile(g, partTile, partX, partY, 0, partTransform);
                }
              }
              // Tile 0 marks an empty cell: nothing more is drawn there, though its middle-layer
              // entry may already be drawn.
              if (tile == 0) {
                continue;
              }
              int drawY = columnY + row * this.tileHeight + half * (this.tileHeight >> 1) - getHeight(tx, ty) * this.heightStep;
              // Only tiles with the background bit go into the buffer; drawObjects draws the
              // others every frame over it.
              if (isBackgroundTile(tx, ty)) {
                drawTile(g, tile, columnX + half * (this.tileWidth >> 1), drawY, 0, getTileTransform(tx, ty));
              }
              // On the second cell of a row, the column ends once drawY lies more than tileHeight
              // + 4 pixels below the area's bottom.
              if (half <= 0 || drawY - columnY - this.tileHeight - 4 <= height) {
                continue;
              }
            }
            scanning = false;
          }
        }
        row++;
      }
      // The next column starts one cell right on screen: x + 1 and y - 1 raise x - y by 2, which
      // is one tile width.
      columnX += this.tileWidth;
      startX++;
      startY--;
    }
    // Leaves a full-screen clip for the drawing that follows.
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Converts the pixel point to a cell with the same formula as toTileX and toTileY, then checks
   * the step from (fromX, fromY).
   */
  public final boolean canMoveTo(int x, int y, int fromX, int fromY) {
    return isPassableStep((y + (x - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight,
        (y - (x - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight, fromX, fromY);
  }

  /**
   * Staying on the same cell is always allowed, even on a blocked cell.
   */
  private boolean isPassableStep(int toX, int toY, int fromX, int fromY) {
    if (toX == fromX && toY == fromY)
      return true;
    // Climbing more than 2 height units is refused; a drop of any size is allowed if the target is
    // walkable. Height 1 to 4 fails, 4 to 0 passes.
    if (getHeight(toX, toY) - getHeight(fromX, fromY) > 2)
      return false;
    return isWalkable(toX, toY);
  }

  /**
   * Inverse of tileToPixelX/Y. With tile 64 by 32 and originX 120, the point (184, 48) gives (48 +
   * 64 * 32 / 64) / 32 = 2 here and 0 in toTileY. Division truncates toward zero, so points just
   * above or left of the map round to 0.
   */
  public final short toTileX(int x, int y) {
    return (short) ((y + (x - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  /**
   * Same inverse projection with the x term subtracted; the example in toTileX gives (48 - 32) /
   * 32 = 0.
   */
  public final short toTileY(int x, int y) {
    return (short) ((y - (x - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  /**
   * Local cells form 60-cell regions, region = x / 60 * 3 + y / 60. Cell (70, 10) is region 3;
   * with scene id 7 and gridCols 5 the result is 7 / 5 * 60 + 10 = 70.
   */
  public final short toWorldX(int x, int y) {
    // x and y must keep region within mapLoader.cellSceneIds; an id of -1 means no scene and gives
    // -1.
    int region = x / 60 * 3 + y / 60;
    short regionId = this.mapLoader.cellSceneIds[region];
    short result = -1;
    if (regionId != -1)
      result = (short) (regionId / this.modeConfig.gridCols * 60 + x % 60);
    return result;
  }

  public final short toWorldY(int x, int y) {
    int region = x / 60 * 3 + y / 60;
    short regionId = this.mapLoader.cellSceneIds[region];
    short result = -1;
    if (regionId != -1)
      result = (short) (regionId % this.modeConfig.gridCols * 60 + y % 60);
    return result;
  }

  /**
   * Outside the map every cell accessor below returns 0 or false, so callers may pass cells beyond
   * the edges.
   */
  private int getTileTransform(int x, int y) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      return (this.tiles[x][y] & 0xC00) >> 10;
    return 0;
  }

  /**
   * Bit 0x4000 of tiles; isPassableStep and findOpenDirection use it for movement.
   */
  public final boolean isWalkable(int x, int y) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      return (this.tiles[x][y] & 0x4000) >> 14 != 0;
    return false;
  }

  /**
   * Low four bits of tileFlags, so 0 to 15; each unit raises the cell by heightStep pixels.
   */
  public final byte getHeight(int x, int y) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      return (byte) (this.tileFlags[x][y] & 0xF);
    return 0;
  }

  private int getTileId(int x, int y) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      return this.tiles[x][y] & 0x3FF;
    return 0;
  }

  /**
   * Sets or clears only bit 0x10 and leaves height and the other flags as they are.
   */
  public final void setSpriteFlag(int x, int y, boolean present) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      this.tileFlags[x][y] = (byte) (this.tileFlags[x][y] & ~0x10 | (present ? 1 : 0) << 4);
  }

  /**
   * Bit 0x8000 of tiles: renderArea draws such tiles into the back buffer and drawObjects skips
   * them.
   */
  private boolean isBackgroundTile(int x, int y) {
    if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
      return (this.tiles[x][y] & 0x8000) >> 15 != 0;
    return false;
  }

  /**
   * Draws foreground tiles and flagged sprites over a cell range, x outer and y inner, and calls
   * itself for tiles wider than one cell.
   */
  private void drawObjects(Graphics g, int minX, int minY, int maxX, int maxY) {
    // When every cell in mapLoader.ringCells[3] has a negative scene id, rows start no lower than
    // modeConfig.minRow.
    boolean noRegion = true;
    int length = this.mapLoader.ringCells[3].length;
    for (int i = 0; i < length; i++) {
      if (this.mapLoader.cellSceneIds[this.mapLoader.ringCells[3][i]] >= 0) {
        noRegion = false;
        break;
      }
    }
    if (noRegion && minY <= this.modeConfig.minRow)
      minY = this.modeConfig.minRow;
    // maxX and maxY are exclusive here.
    for (int x = minX; x < maxX; x++) {
      for (int y = minY; y < maxY; y++) {
        int tile;
        // An empty cell is passed over when the next cell is empty too; the column ends when y + 1
        // reaches maxY or the next tile spans fewer than two cells.
        if ((tile = getTileId(x, y)) == 0) {
          int nextY;
          if ((nextY = y + 1) >= maxY)
            break;
          int nextTile;
          if ((nextTile = getTileId(x, nextY)) == 0)
            continue;
          int base = this.tileOffsets[nextTile];
          byte spanA = this.tileData[base + this.tileDataOffset + 2];
          byte spanB = this.tileData[base + this.tileDataOffset + 3];
          int transform;
          // Transform 1 or 3 picks the first span value; 0 or 2 picks the second.
          if (((transform = getTileTransform(x, nextY)) != 0 && transform != 2 ? spanA : spanB) < 2)
            break;
        }
        // Tiles already drawn into the back buffer are skipped; sprites and the span check below
        // still run.
        boolean foreground = !isBackgroundTile(x, y);
        int transform = getTileTransform(x, y);
        int base = this.tileOffsets[tile];
        byte animated = this.tileData[base + this.tileDataOffset];
        byte frames = this.tileData[base + this.tileDataOffset + 7];
        byte spanA = this.tileData[base + this.tileDataOffset + 2];
        byte spanB = this.tileData[base + this.tileDataOffset + 3];
        if (foreground) {
          int screenX = (this.tileWidth * (x - y) >> 1) + this.originX - this.cameraX;
          int screenY = (this.tileHeight * (x + y) >> 1) + this.tileHeight - this.cameraY;
          byte height = getHeight(x, y);
          int frame = 0;
          // An animated cell moves one frame per call and stores it in bits 0x3000: with 3 frames,
          // stored 2 becomes 3, which wraps to 0.
          if (animated == 1) {
            boolean inside = x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight;
            frame = inside ? (this.tiles[x][y] & 0x3000) >> 12 : 0;
            // Two bits hold the stored frame, so it is kept to 0 to 3 before it is written back.
            if (++frame >= frames)
              frame = 0;
            int stored = frame;
            if (inside) {
              if (stored > 3)
                stored = 0;
              if (stored < 0)
                stored = 3;
              this.tiles[x][y] = (short) (this.tiles[x][y] & ~0x3000 | stored << 12);
            }
          }
          drawTile(g, tile, screenX, screenY - height * this.heightStep, frame, transform);
        }
        // Sprites are drawn only on cells with the 0x10 flag, after the cell's tile; each visible
        // entity standing exactly on the cell is drawn.
        if ((x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
            && (this.tileFlags[x][y] & 0x10) >> 4 != 0) {
          int count = ObjectManager.count();
          for (int i = 0; i < count; i++) {
            Entity sprite;
            if ((sprite = ObjectManager.getAt(i)) != null && sprite.visible && x == sprite.tileX && y == sprite.tileY)
              sprite.draw(g);
          }
        }
        byte span;
        // Here transform 1 or 3 picks the second span value. A span of 3 at (10, 4) redraws
        // columns 8 and 9 from row 5 to maxY, so those cells are drawn over the wide tile.
        if (foreground && (span = transform != 0 && transform != 2 ? spanB : spanA) > 1)
          drawObjects(g, x - span + 1, y + 1, x, maxY);
      }
    }
  }

  /**
   * Minimap x: miniScaleX * (x - y) / 2 plus an offset of miniScaleX * modeConfig.miniScale * zoom
   * / 2. With miniScaleX 2, miniScale 40 and zoom 1, cell (5, 3) gives 2 + 40 = 42.
   */
  public final int tileScreenX(int x, int y, int zoom) {
    // zoom scales only this offset, while tileScreenY multiplies its whole result.
    int offset = this.miniScaleX * this.modeConfig.miniScale * zoom >> 1;
    int projected = this.miniScaleX * (x - y) / 2;
    return projected + offset;
  }

  /**
   * Minimap y: miniScaleY * (x + y) / 2 times zoom; cell (5, 3) at zoom 1 gives 4.
   */
  public final int tileScreenY(int x, int y, int zoom) {
    return (this.miniScaleY * (x + y) >> 1) * zoom;
  }

  /**
   * Draws a tile at a cell with the same anchor and height lift as drawObjects, using the current
   * camera.
   */
  public final void drawTileAt(Graphics g, int tile, int x, int y, int transform, int frame) {
    drawTile(g, tile, (this.tileWidth * (x - y) >> 1) + this.originX - this.cameraX,
        (this.tileHeight * (x + y) >> 1) + this.tileHeight - this.cameraY - getHeight(x, y) * this.heightStep,
        frame, transform);
  }

  /**
   * Returns 1 for a plain tile and the header's count, its number of frame references, for an
   * animated one.
   */
  public final int getFrameCount(int tile) {
    byte count = 1;
    int base = this.tileOffsets[tile];
    if (this.tileData[base + this.tileDataOffset] != 0)
      count = this.tileData[base + this.tileDataOffset + 7];
    return count;
  }

  /**
   * Returns 0 for an empty array, so a tile with no parts measures 0.
   */
  private static int min(int[] values) {
    if (values.length == 0)
      return 0;
    int result = values[0];
    for (int i = 0; i < values.length; i++) {
      if (result > values[i])
        result = values[i];
    }
    return result;
  }

  private static int max(int[] values) {
    if (values.length == 0)
      return 0;
    int result = values[0];
    for (int i = 0; i < values.length; i++) {
      if (result < values[i])
        result = values[i];
    }
    return result;
  }

  /**
   * flag is passed down unchanged and not otherwise read. Flip bits are not applied.
   */
  public final int measureTileWidth(boolean flag, int tile) {
    int base = this.tileOffsets[tile];
    int parts = base + this.tileDataOffset + 8;
    byte count = this.tileData[base + this.tileDataOffset + 7];
    // A plain tile's width runs from its leftmost part offset to its furthest right edge: a part
    // at -10 of width 30 and one at 5 of width 40 give 45 - (-10) = 55.
    if (this.tileData[base + this.tileDataOffset] == 0) {
      int[] lefts = new int[count];
      int[] rights = new int[count];
      for (int i = 0; i < count; i++) {
        short imageId = (short) (((this.tileData[parts + i * 6] & 0xFF) << 8) | this.tileData[parts + i * 6 + 1] & 0xFF);
        lefts[i] = this.tileData[parts + i * 6 + 2];
        int width = this.imageSizes[imageId << 1] & 0xFF;
        rights[i] = (short) (lefts[i] + width);
      }
      return max(rights) - min(lefts);
    }
    // An animated tile is as wide as its widest frame, measured recursively.
    int[] widths = new int[count];
    for (int i = 0; i < count; i++)
      widths[i] = measureTileWidth(flag, (short) (((this.tileData[parts + (i << 1)] & 0xFF) << 8) | this.tileData[parts + (i << 1) + 1] & 0xFF));
    return max(widths);
  }

  /**
   * Same as measureTileWidth on the y axis, using each part's signed y offset and the stored image
   * height.
   */
  public final int measureTileHeight(boolean flag, int tile) {
    int base = this.tileOffsets[tile];
    int parts = base + this.tileDataOffset + 8;
    byte count = this.tileData[base + this.tileDataOffset + 7];
    if (this.tileData[base + this.tileDataOffset] == 0) {
      int[] tops = new int[count];
      int[] bottoms = new int[count];
      for (int i = 0; i < count; i++) {
        short imageId = (short) (((this.tileData[parts + i * 6] & 0xFF) << 8) | this.tileData[parts + i * 6 + 1] & 0xFF);
        tops[i] = (short) ((this.tileData[parts + i * 6 + 3] & 0xFF) << 8 | this.tileData[parts + i * 6 + 4] & 0xFF);
        int height = this.imageSizes[(imageId << 1) + 1] & 0xFF;
        bottoms[i] = (short) (tops[i] + height);
      }
      return max(bottoms) - min(tops);
    }
    int[] heights = new int[count];
    for (int i = 0; i < count; i++)
      heights[i] = measureTileHeight(flag, (short) (((this.tileData[parts + (i << 1)] & 0xFF) << 8) | this.tileData[parts + (i << 1) + 1] & 0xFF));
    return max(heights);
  }

  /**
   * Loads every required image as "p" + id + ".png" from the pack opened by loadImageList, then
   * closes it. A failed image is printed and skipped; pendingImages and imagesLoaded are not
   * touched.
   */
  public final void loadAllImages() {
    int length = this.requiredImageIds.length;
    for (int i = 0; i < length; i++) {
      try {
        // Image ids index images directly, so every id must be below imageCount.
        this.images[this.requiredImageIds[i]] = Painter.loadPackImage(new StringBuffer("p").append(this.requiredImageIds[i]).append(".png").toString());
        this.imageSizes[this.requiredImageIds[i] << 1] = (byte) this.images[this.requiredImageIds[i]].getWidth();
        this.imageSizes[(this.requiredImageIds[i] << 1) + 1] = (byte) this.images[this.requiredImageIds[i]].getHeight();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    Painter.closePack();
  }

  // Loads the pending images in three stages: a third, then half of the rest, then all remaining.
  public final void loadImagesStep(int stage) {
    // The loop only finds the first pending index and sizes the batch from the entries left after
    // it.
    int start = -1;
    int end = -1;
    int i = 0;
    int length = this.pendingImages.length;
    while (i < length) {
      if (this.pendingImages[i] == 0) {
        i++;
        continue;
      }
      start = i;
      // Stage 1 takes a third of what remains, stage 2 half, stage 3 all. With 30 images: 0 to 9,
      // then 10 + 20 / 2 gives 10 to 19, then 20 to 29.
      if (stage == 1) {
        end = i + (this.pendingImages.length - i) / 3;
      } else if (stage == 2) {
        end = i + (this.pendingImages.length - i) / 2;
      } else if (stage == 3) {
        end = this.pendingImages.length;
      }
      if (end > this.pendingImages.length)
        end = this.pendingImages.length;
      break;
    }
    // A stage other than 1, 2 or 3 leaves end at -1, so nothing loads.
    if (start != -1) {
      for (int k = start; k < end; k++) {
        try {
          this.images[this.requiredImageIds[k]] = Painter.loadPackImage(new StringBuffer("p").append(this.requiredImageIds[k]).append(".png").toString());
          // When the pack returns null, an image passed to cacheImage under the same id is used.
          // If both are missing, getWidth throws and the entry stays pending for the next stage.
          if (this.images[this.requiredImageIds[k]] == null)
            this.images[this.requiredImageIds[k]] = findCachedImage(this.requiredImageIds[k]);
          this.imageSizes[this.requiredImageIds[k] << 1] = (byte) this.images[this.requiredImageIds[k]].getWidth();
          this.imageSizes[(this.requiredImageIds[k] << 1) + 1] = (byte) this.images[this.requiredImageIds[k]].getHeight();
          // Cleared only after the size is recorded, so a failed entry is where the next stage
          // begins.
          this.pendingImages[k] = 0;
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    // Stage 3 closes the pack and reports loading done, whatever failed.
    if (stage == 3) {
      Painter.closePack();
      this.imagesLoaded = true;
    }
  }

  // Moves the camera and repaints only the strips of the wrapping back buffer that came into view.
  private void setCamera(int cameraX, int cameraY) {
    // The back buffer is a wrapping image: offsetX and offsetY give where the camera's corner
    // falls in it, and originX and originY are the world point that was at buffer offset 0.
    this.cameraX = cameraX;
    this.cameraY = cameraY;
    if (this.camera != null) {
      BackBuffer buffer = this.camera;
      int x = this.cameraX;
      int y = this.cameraY;
      // A dirty buffer, or a move larger than the buffer on either axis, leaves nothing reusable,
      // so the whole buffer is re-rendered with zero offsets.
      if (buffer.dirty || Math.abs(x - buffer.lastX) > buffer.bufferWidth || Math.abs(y - buffer.lastY) > buffer.bufferHeight) {
        buffer.offsetX = 0;
        buffer.offsetY = 0;
        buffer.originX = x;
        buffer.originY = y;
        // Renders the whole buffer through renderArea into the buffer's own graphics, with camera
        // (x, y) at its corner.
        buffer.map.renderArea(buffer.bufferGraphics, 0, 0, x, y, buffer.bufferWidth, buffer.bufferHeight);
        buffer.dirty = false;
        MapView map = buffer.map;
        // After a full render, every entity's cell gets the sprite flag, so drawObjects draws each
        // entity.
        for (int i = 0; i < ObjectManager.entities.size(); i++) {
          Entity sprite = (Entity) ObjectManager.entities.elementAt(i);
          map.setSpriteFlag(sprite.tileX, sprite.tileY, true);
        }
      } else {
        // Incremental case: first the rows that came into view across the full width, then the
        // columns that came into view.
        int right = x + buffer.bufferWidth;
        int top = y > buffer.lastY ? buffer.lastY + buffer.bufferHeight : y;
        int bottom = y > buffer.lastY ? y + buffer.bufferHeight : buffer.lastY;
        // World x where the buffer wraps. With width 240, originX 0 and x 100, it is 100 + 140 =
        // 240, so each strip is painted as [x, 240) and [240, x + 240).
        int splitX = x + (buffer.bufferWidth - (x - buffer.originX)) % buffer.bufferWidth;
        int splitY = buffer.lastY;
        int wrapY = buffer.lastY;
        boolean wrappedY = false;
        // top and bottom bound the new rows: moving down, lastY + H to y + H; moving up, y to
        // lastY.
        if (top != bottom) {
          if (y > buffer.lastY) {
            // When the new rows cross a wrap line, they are split there. The offset and origin are
            // moved to that line between the first and second pair of repaintArea calls.
            if (y - (buffer.originY + buffer.bufferHeight) > 0 && buffer.lastY - (buffer.originY + buffer.bufferHeight) < 0) {
              splitY = buffer.originY + (buffer.bufferHeight << 1);
              wrapY = buffer.originY + buffer.bufferHeight;
              wrappedY = true;
            } else if (y - buffer.originY > 0 && buffer.lastY - buffer.originY < 0) {
              splitY = buffer.originY + buffer.bufferHeight;
              wrapY = buffer.originY;
              wrappedY = true;
            }
            // Each band is painted in two pieces, left and right of splitX.
            if (wrappedY) {
              buffer.repaintArea(x, top, splitX, splitY);
              buffer.repaintArea(splitX, top, right, splitY);
              buffer.offsetY = (buffer.offsetY + (wrapY - buffer.lastY) + buffer.bufferHeight) % buffer.bufferHeight;
              if (buffer.offsetY == 0)
                buffer.originY = wrapY;
              buffer.repaintArea(x, splitY, splitX, bottom);
              buffer.repaintArea(splitX, splitY, right, bottom);
            }
          } else if (y < buffer.lastY) {
            // Moving up, the wrap line is the current originY or one buffer height above it.
            if (buffer.originY - y > 0 && buffer.lastY - buffer.originY > 0) {
              wrapY = splitY = buffer.originY;
              wrappedY = true;
            } else if (buffer.originY - buffer.bufferHeight - y > 0 && buffer.lastY - (buffer.originY - buffer.bufferHeight) > 0) {
              wrapY = splitY = buffer.originY - buffer.bufferHeight;
              wrappedY = true;
            }
            if (wrappedY) {
              buffer.repaintArea(x, splitY, splitX, bottom);
              buffer.repaintArea(splitX, splitY, right, bottom);
              buffer.offsetY = (buffer.offsetY + (wrapY - buffer.lastY) + buffer.bufferHeight) % buffer.bufferHeight;
              if (buffer.offsetY == 0)
                buffer.originY = wrapY;
              buffer.repaintArea(x, top, splitX, splitY);
              buffer.repaintArea(splitX, top, right, splitY);
            }
          }
          // With no wrap line crossed, the new rows are painted in one band, split only at splitX.
          if (!wrappedY) {
            buffer.repaintArea(x, top, splitX, bottom);
            buffer.repaintArea(splitX, top, right, bottom);
          }
        }
        // The column strips span the new camera's full height, y to y + H, and are split at
        // splitRow, the world y where the buffer wraps.
        int lower = y + buffer.bufferHeight;
        int left = x > buffer.lastX ? buffer.lastX + buffer.bufferWidth : x;
        int rightEdge = x > buffer.lastX ? x + buffer.bufferWidth : buffer.lastX;
        // Mirrors splitX on the y axis, using the y offset already updated above.
        int splitRow = y + (buffer.bufferHeight - (y - buffer.originY)) % buffer.bufferHeight;
        int splitColumn = buffer.lastX;
        int wrapX = buffer.lastX;
        boolean wrappedX = false;
        if (left != rightEdge) {
          if (x > buffer.lastX) {
            if (x - (buffer.originX + buffer.bufferWidth) > 0 && buffer.lastX - (buffer.originX + buffer.bufferWidth) < 0) {
              splitColumn = buffer.originX + (buffer.bufferWidth << 1);
              wrapX = buffer.originX + buffer.bufferWidth;
              wrappedX = true;
            } else if (x - buffer.originX > 0 && buffer.lastX - buffer.originX < 0) {
              splitColumn = buffer.originX + buffer.bufferWidth;
              wrapX = buffer.originX;
              wrappedX = true;
            }
            if (wrappedX) {
              buffer.repaintArea(left, y, splitColumn, splitRow);
              buffer.repaintArea(left, splitRow, splitColumn, lower);
              // As on the y axis, the offset and origin move to the wrap line between the two
              // halves of a crossing strip.
              buffer.offsetX = (buffer.offsetX + (wrapX - buffer.lastX) + buffer.bufferWidth) % buffer.bufferWidth;
              if (buffer.offsetX == 0)
                buffer.originX = wrapX;
              buffer.repaintArea(splitColumn, y, rightEdge, splitRow);
              buffer.repaintArea(splitColumn, splitRow, rightEdge, lower);
            }
          } else if (x < buffer.lastX) {
            if (buffer.originX - x > 0 && buffer.lastX - buffer.originX > 0) {
              wrapX = splitColumn = buffer.originX;
              wrappedX = true;
            } else if (buffer.originX - buffer.bufferWidth - x > 0 && buffer.lastX - (buffer.originX - buffer.bufferWidth) > 0) {
              wrapX = splitColumn = buffer.originX - buffer.bufferWidth;
              wrappedX = true;
            }
            if (wrappedX) {
              buffer.repaintArea(splitColumn, y, rightEdge, splitRow);
              buffer.repaintArea(splitColumn, splitRow, rightEdge, lower);
              buffer.offsetX = (buffer.offsetX + (wrapX - buffer.lastX) + buffer.bufferWidth) % buffer.bufferWidth;
              if (buffer.offsetX == 0)
                buffer.originX = wrapX;
              buffer.repaintArea(left, y, splitColumn, splitRow);
              buffer.repaintArea(left, splitRow, splitColumn, lower);
            }
          }
          if (!wrappedX) {
            buffer.repaintArea(left, y, rightEdge, splitRow);
            buffer.repaintArea(left, splitRow, rightEdge, lower);
          }
        }
        // The offsets advance by the movement left after any wrap line. Without a wrap, wrapX is
        // lastX, so offsetX grows by x - lastX, modulo the width.
        buffer.offsetX = (buffer.offsetX + (x - wrapX) + buffer.bufferWidth) % buffer.bufferWidth;
        buffer.offsetY = (buffer.offsetY + (y - wrapY) + buffer.bufferHeight) % buffer.bufferHeight;
        if (buffer.offsetX == 0)
          buffer.originX = x;
        if (buffer.offsetY == 0)
          buffer.originY = y;
      }
      // The next call compares against these to find what came into view.
      buffer.lastX = x;
      buffer.lastY = y;
    }
  }

  /**
   * Screen-space centre of a cell before the camera, with the same x as the drawing anchor.
   */
  public final int tileToPixelX(int x, int y) {
    return (this.tileWidth * (x - y) >> 1) + this.originX;
  }

  /**
   * Half a tile below the cell's top point, while drawing anchors are a whole tile below.
   */
  public final int tileToPixelY(int x, int y) {
    return (this.tileHeight * (x + y) >> 1) + (this.tileHeight >> 1);
  }

  /**
   * Linear search of the open list by cell index; null when absent.
   */
  private static PathNode findOpenNode(Vector nodes, int index) {
    int size = nodes.size();
    for (int i = 0; i < size; i++) {
      PathNode node;
      if ((node = (PathNode) nodes.elementAt(i)).index == index)
        return node;
    }
    return null;
  }

  // keeps the open list ordered by total cost
  private static void insertSorted(Vector nodes, PathNode added) {
    // Binary search for the first node with a larger total, so equal totals go after the ones
    // already there: totals [10, 20, 20, 30] plus 20 insert at index 3.
    int low = 0;
    int high = nodes.size() - 1;
    while (low <= high) {
      int mid = low + high >> 1;
      PathNode node = (PathNode) nodes.elementAt(mid);
      if (added.total < node.total) {
        high = mid - 1;
        continue;
      }
      low = mid + 1;
    }
    // open stays ordered by total, so findPath always expands element 0, the cheapest.
    nodes.insertElementAt(added, low);
  }

  /**
   * Linear search of the closed list by cell index; null when absent.
   */
  private static PathNode findClosedNode(Vector nodes, int index) {
    int size = nodes.size();
    for (int i = 0; i < size; i++) {
      PathNode node;
      if ((node = (PathNode) nodes.elementAt(i)).index == index)
        return node;
    }
    return null;
  }

  /**
   * A* over cells numbered x * mapHeight + y, with 8-way moves costing 10 straight and 14 diagonal
   * and a Manhattan estimate times 10. Returns the path goal first, without the start cell.
   */
  public final Vector findPath(byte type, int fromX, int fromY, int toX, int toY) {
    // A cell's index keeps x in the quotient and y in the remainder of division by mapHeight.
    int start = fromX * this.mapHeight + fromY;
    int goal = toX * this.mapHeight + toY;
    Vector open = new Vector();
    Vector closed = new Vector();
    Vector path = new Vector();
    open.addElement(new PathNode(start, 0, 0));
    int steps = 0;
    boolean found = false;
    // Stops after at most 501 expansions; an unfinished search counts as not found and returns an
    // empty path.
    while (open.size() != 0 && steps++ <= 500) {
      PathNode current = (PathNode) open.elementAt(0);
      open.removeElement(current);
      closed.addElement(current);
      if (current.index == goal) {
        found = true;
        break;
      }
      // Directions 1 to 9 cover the 3 by 3 block; direction 5 is the current cell, which is
      // already closed and so rejected.
      for (int dir = 1; dir <= 9; dir++) {
        // dx shifts the index by one and so moves y; dy shifts by mapHeight and so moves x.
        int dx = (dir - 1) % 3 - 1;
        int dy = (dir - 1) / 3 - 1;
        int next = current.index + this.mapHeight * dy + dx;
        int currentX = current.index / this.mapHeight;
        int currentY = current.index % this.mapHeight;
        int nextX = next / this.mapHeight;
        int nextY = next % this.mapHeight;
        // The remainder check rejects index steps that wrap between columns: with mapHeight 50,
        // index 99 (x 1, y 49) plus 1 is 100 (x 2, y 0) and is refused.
        if (next >= 0 && next < this.mapHeight * this.mapWidth && Math.abs(nextY - currentY) <= 1 && isPassableStep(nextX, nextY, currentX, currentY) && findClosedNode(closed, next) == null) {
          PathNode node;
          if ((node = findOpenNode(open, next)) == null) {
            int nodeY = next % this.mapHeight;
            int nodeX = next / this.mapHeight;
            int goalY = goal % this.mapHeight;
            int goalX = goal / this.mapHeight;
            // Estimate to the goal: (|dy| + |dx|) * 10, the same unit as a straight step.
            int estimate = (Math.abs(goalY - nodeY) + Math.abs(goalX - nodeX)) * 10;
            PathNode created;
            // Equal offsets on both axes mean a diagonal step, costing 14 against 10 for a
            // straight one.
            if (Math.abs(dx) == Math.abs(dy)) {
              created = new PathNode(next, current.cost + 14, estimate);
            } else {
              created = new PathNode(next, current.cost + 10, estimate);
            }
            created.parent = current;
            insertSorted(open, created);
          } else {
            int delta;
            int cost;
            // For a node already open, the step cost is worked out from the index difference;
            // diagonal neighbours differ by mapHeight ± 1.
            if ((delta = node.index - current.index) != -this.mapHeight - 1 && delta != -this.mapHeight + 1 && delta != this.mapHeight - 1
                && delta != this.mapHeight + 1) {
              cost = current.cost + 10;
            } else {
              cost = current.cost + 14;
            }
            // A cheaper route updates the parent, cost and total; the node keeps its place in the
            // open list.
            if (node.cost > cost) {
              node.parent = current;
              node.cost = (short) cost;
              node.total = (short) (node.cost + node.heuristic);
            }
          }
        }
      }
    }
    if (found) {
      // The goal was the last node moved to closed before the loop stopped.
      PathNode node = (PathNode) closed.elementAt(closed.size() - 1);
      // A goal on the start cell gives an empty path.
      if (node.index != start)
        do {
          path.addElement(node);
        } while ((node = node.parent).index != start);
    } else if (type != 0 && type == 1 && !PacketDispatcher.getPlayer().positionSent) {
      PacketDispatcher.getPlayer().posX = PacketDispatcher.getView().toWorldX(PacketDispatcher.getPlayer().snapTileX, PacketDispatcher.getPlayer().snapTileY);
      PacketDispatcher.getPlayer().posY = PacketDispatcher.getView().toWorldY(PacketDispatcher.getPlayer().snapTileX, PacketDispatcher.getPlayer().snapTileY);
      PacketDispatcher.getPlayer().showMessage(50331657, null);
    }
    return path;
  }

  // Finds the tile under a screen point by testing the two triangles of each candidate diamond.
  public final int pickTile(int x, int y) {
    // Probes 16 cells down from the point, one tile height apart, because raised cells further
    // down are drawn higher and may cover it.
    for (int i = 0; i < 16; i++) {
      // x and y are world pixels like toTileX takes, with no camera offset.
      int probeY = y + i * this.tileHeight;
      short tx = toTileX(x, probeY);
      short ty = toTileY(x, probeY);
      int lift = this.heightStep * getHeight(tx, ty);
      int halfW = this.tileWidth >> 1;
      int halfH = this.tileHeight >> 1;
      // Upper triangle: top, left and right corners of the raised diamond. Lower triangle: left,
      // right and bottom corners.
      int[][] upper = new int[3][2];
      int[][] lower = new int[3][2];
      upper[0][0] = halfW * (tx - ty) + this.originX;
      upper[0][1] = halfH * (tx + ty) - lift - halfH;
      lower[0][0] = upper[1][0] = upper[0][0] - halfW;
      lower[0][1] = upper[1][1] = upper[0][1] + halfH;
      lower[1][0] = upper[2][0] = upper[0][0] + halfW;
      lower[1][1] = upper[2][1] = upper[0][1] + halfH;
      lower[2][0] = upper[0][0];
      lower[2][1] = upper[0][1] + this.tileHeight;
      this.candidateScores[i * 2] = triangleDistance(x, y, upper);
      this.candidateScores[i * 2 + 1] = triangleDistance(x, y, lower);
      // The cell is packed as tx << 16 | ty: cell (3, 7) gives 196615.
      this.candidateCells[i] = tx << 16 | ty;
      // The first probe whose triangle holds the point exactly wins.
      if (this.candidateScores[i * 2] == 0 || this.candidateScores[i * 2 + 1] == 0)
        return this.candidateCells[i];
    }
    // Otherwise the probe with the lowest score wins; two scores per probe, so best / 2 is its
    // index.
    int best = 0;
    int bestScore = 1000000;
    for (int i = 0; i < 32; i++) {
      if (this.candidateScores[i] < bestScore) {
        bestScore = this.candidateScores[i];
        best = i;
      }
    }
    return this.candidateCells[best / 2];
  }

  // zero when the point lies inside the triangle, growing with the distance outside it
  private static int triangleDistance(int x, int y, int[][] corners) {
    // Sum of the three sub-triangles' doubled areas minus the whole one. For corners (0,0), (4,0),
    // (0,4) and doubled area 16: point (1,1) gives 8 + 4 + 4 - 16 = 0, and point (4,4) gives 48 -
    // 16 = 32.
    int area = Math.abs((corners[0][0] - corners[2][0]) * (corners[1][1] - corners[2][1]) - (corners[0][1] - corners[2][1]) * (corners[1][0] - corners[2][0]));
    return Math.abs((x - corners[2][0]) * (corners[1][1] - corners[2][1]) - (y - corners[2][1]) * (corners[1][0] - corners[2][0]))
        + Math.abs((corners[0][0] - corners[2][0]) * (y - corners[2][1]) - (corners[0][1] - corners[2][1]) * (x - corners[2][0]))
        + Math.abs((corners[0][0] - x) * (corners[1][1] - y) - (corners[0][1] - y) * (corners[1][0] - x)) - area;
  }

  /**
   * Draws a marker on every second node; nodes hold cell indexes, decoded as x = index /
   * mapHeight.
   */
  private void drawPath(Graphics g, Vector nodes) {
    int size;
    if (this.drawEnabled && (size = nodes.size()) > 0) {
      for (int i = 0; i < size; i++) {
        if (i % 2 == 0) {
          PathNode node = (PathNode) nodes.elementAt(i);
          int ty = node.index % this.mapHeight;
          int tx = node.index / this.mapHeight;
          int frame;
          int offsetX;
          int offsetY;
          // The marker sprite and its offsets switch every two ticks of BaseScreen.tick.
          if ((frame = BaseScreen.tick / 2 % 2) == 0) {
            offsetX = 11;
            offsetY = 6;
          } else {
            offsetX = 8;
            offsetY = 4;
          }
          Painter.pathMarkers[frame].drawFrame(g, tileToPixelX(tx, ty) - this.cameraX - offsetX,
              tileToPixelY(tx, ty) - this.cameraY - getHeight(tx, ty) * this.heightStep - offsetY, 0, 0);
        }
      }
    }
  }

  public final boolean isReady() {
    return this.ready;
  }

  /**
   * command is not read. The message holds a fixed int, version, the entry count and each cached
   * id in cache order, and goes to PacketDispatcher.receive.
   */
  public final void sendImageCache(int command) {
    ByteStream stream = new ByteStream();
    stream.writeInt(33554480);
    stream.writeUTF(this.version);
    int size = this.imageCache.size();
    stream.writeInt(size);
    for (int i = 0; i < size; i++)
      stream.writeShort(((CachedImage) this.imageCache.elementAt(i)).id);
    PacketDispatcher.receive(stream.toByteArray());
    stream.close();
  }

  /**
   * Big-endian int from bytes 2 to 5 of 6-byte layer entry index.
   */
  private static int readLayerValue(byte[] layer, int index) {
    return (layer[index * 6 + 2] & 0xFF) << 24 | (layer[index * 6 + 3] & 0xFF) << 16 | (layer[index * 6 + 4] & 0xFF) << 8
        | layer[index * 6 + 5] & 0xFF;
  }

  private static int transformOf(int value) {
    return (value & 0xC00) >> 10;
  }

  /**
   * Bits 16 to 21 of a layer value: 0x450000 gives 5.
   */
  public static int decodeFieldLow(int value) {
    return (value & 0x3F0000) >> 16;
  }

  /**
   * Bits 22 to 27 of a layer value.
   */
  public static int decodeFieldHigh(int value) {
    return (value & 0xFC00000) >> 22;
  }

  /**
   * Draws each layer entry inside the cell range, both ends included, raised by the entry's own
   * lift (bits 12 to 15), not the cell's height.
   */
  private void drawLayer(Graphics g, byte[] layer, int minX, int minY, int maxX, int maxY) {
    for (int i = 0; i < layer.length; i += 6) {
      int tx = layer[i] & 0xFF;
      int ty = layer[i + 1] & 0xFF;
      // Entry coordinates are unsigned bytes, so layers reach cells 0 to 255 only.
      if (tx >= minX && tx <= maxX && ty >= minY && ty <= maxY) {
        int value = readLayerValue(layer, i / 6);
        int tile = value & 0x3FF;
        int transform = transformOf(value);
        int screenX = (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX;
        int screenY = (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY;
        drawTile(g, tile, screenX, screenY - ((value & 0xF000) >> 12) * this.heightStep, 0, transform);
      }
    }
  }

  /**
   * Markers of type 6, 2 or 5 are not drawn here; the others get an animated tile at their cell.
   */
  private void drawMarkers(Graphics g, int minX, int minY, int maxX, int maxY) {
    int size = this.npcs.size();
    for (int i = 0; i < size; i++) {
      MapNode marker;
      // The same type filter is used by drawMarkerLabels, so a drawn marker also gets a label.
      if ((marker = (MapNode) this.npcs.elementAt(i)).type != 6 && marker.type != 2 && marker.type != 5) {
        short tx = marker.tileX;
        short ty = marker.tileY;
        if (tx >= minX && tx <= maxX && ty >= minY && ty <= maxY) {
          byte height = getHeight(tx, ty);
          // The fixed tile id is drawn with the marker's own frame, so each marker animates on its
          // own.
          drawTile(g, 426, (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX,
              (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY - height * this.heightStep, marker.frame, 0);
          // Advances only while the marker is in view, cycling 0 to 3.
          marker.frame++;
          if (marker.frame > 3)
            marker.frame = 0;
        }
      }
    }
  }

  /**
   * Centres each shown marker's name 100 pixels above its cell base, raised by the cell height.
   */
  private void drawMarkerLabels(Graphics g, int minX, int minY, int maxX, int maxY) {
    int size = this.npcs.size();
    for (int i = 0; i < size; i++) {
      MapNode marker;
      if ((marker = (MapNode) this.npcs.elementAt(i)).type != 6 && marker.type != 2 && marker.type != 5) {
        short tx = marker.tileX;
        short ty = marker.tileY;
        if (tx >= minX && tx <= maxX && ty >= minY && ty <= maxY) {
          byte height = getHeight(tx, ty);
          int screenX = (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX;
          int screenY = (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY;
          int stringWidth = BaseScreen.font.stringWidth(marker.name);
          Painter.drawText(g, marker.name, screenX - (stringWidth >> 1), screenY - height * this.heightStep - 100, 255, 16777215, 20);
        }
      }
    }
  }

  // Replaces the tile list with the sorted, distinct image ids used by those tiles.
  private void collectImageIds(short[] tileIds) {
    // For each frame index up to the tile's count, the tile's images are gathered. For a plain
    // tile the count is its part count and the frame is ignored, so the same images repeat and are
    // filtered out.
    this.collectedImageIds.removeAllElements();
    for (short tile : tileIds) {
      int base = this.tileOffsets[tile];
      byte frames = this.tileData[base + this.tileDataOffset + 7];
      for (int i = 0; i < frames; i++)
        collectTileImages(tile, i);
    }
    this.requiredImageIds = new short[this.collectedImageIds.size()];
    for (int i = 0; i < this.requiredImageIds.length; i++) {
      Integer integer = (Integer) this.collectedImageIds.elementAt(i);
      this.requiredImageIds[i] = (short) integer.intValue();
    }
    // Exchange sort, ascending, so loadImagesStep loads images in id order.
    for (int i = 0; i < this.requiredImageIds.length - 1; i++) {
      for (int k = i + 1; k < this.requiredImageIds.length; k++) {
        if (this.requiredImageIds[i] > this.requiredImageIds[k]) {
          short swap = this.requiredImageIds[i];
          this.requiredImageIds[i] = this.requiredImageIds[k];
          this.requiredImageIds[k] = swap;
        }
      }
    }
  }

  /**
   * Walks tiles as drawTile does, through frame references to a plain tile, and adds each image id
   * not collected yet.
   */
  private void collectTileImages(int tile, int frame) {
    while (true) {
      int base = this.tileOffsets[tile];
      byte animated = this.tileData[base + this.tileDataOffset];
      byte count = this.tileData[base + this.tileDataOffset + 7];
      int parts = base + this.tileDataOffset + 8;
      if (animated == 0) {
        for (int i = 0; i < count; i++) {
          short imageId = (short) (((this.tileData[parts + i * 6] & 0xFF) << 8) | this.tileData[parts + i * 6 + 1] & 0xFF);
          boolean missing = true;
          int size = this.collectedImageIds.size();
          for (int k = 0; k < size; k++) {
            if (imageId == ((Integer) this.collectedImageIds.elementAt(k)).intValue()) {
              missing = false;
              break;
            }
          }
          if (missing)
            this.collectedImageIds.addElement(new Integer(imageId));
        }
        return;
      }
      // A frame beyond an animated tile's count adds nothing.
      if (frame >= count)
        return;
      tile = (short) (((this.tileData[parts + (frame << 1)] & 0xFF) << 8) | this.tileData[parts + (frame << 1) + 1] & 0xFF);
    }
  }


  /**
   * The player's moves are reported only while the map is ready, so no position goes out for a
   * map still loading.
   */
  public final boolean shouldReportPosition(short x, short y) {
    // x and y are not read.
    return this.ready;
  }

  /** Name of the NPC or door standing on the tile, or null. */
  public final String getTileName(short x, short y) {
    // Searches from the last marker added, so the newest marker on a cell wins.
    for (int i = this.npcs.size() - 1; i >= 0; i--) {
      MapNode npc = (MapNode) this.npcs.elementAt(i);
      if (npc.tileX == x && npc.tileY == y)
        return npc.name;
    }
    return null;
  }

  /** Label of the map the tile belongs to. */
  public final String getTileLabel(short x, short y) {
    // Every cell gets the same label, modeConfig.mapLabel.
    return this.modeConfig.mapLabel;
  }

  /**
   * A step to the cell x * mapHeight + y: direction 4 when that cell is walkable, otherwise the
   * first walkable neighbour as d (x moves by d / 3 - 1, y by d % 3 - 1), or -1 when all nine are
   * blocked.
   */
  public final byte findOpenDirection(int cell) {
    int x = cell / this.mapHeight;
    int y = cell % this.mapHeight;
    if (isWalkable(x, y))
      return 4;
    // Direction 4 is the cell itself, so when the cell is blocked the loop rechecks it and moves
    // on; d = 0 tests (x - 1, y - 1).
    for (byte d = 0; d < 9; d++) {
      if (isWalkable(x + d / 3 - 1, y + d % 3 - 1))
        return d;
    }
    return -1;
  }

  /**
   * Applies a findOpenDirection result to y: d = 5 adds 1, d = 3 subtracts 1.
   */
  public final short shiftRow(short y, byte d) {
    return (short) (y + d % 3 - 1);
  }

  /**
   * Applies a findOpenDirection result to x: d = 7 adds 1, d = 1 subtracts 1.
   */
  public final short shiftColumn(short x, byte d) {
    return (short) (x + d / 3 - 1);
  }

  /** Before the map is loaded again: forget its markers; the map is not ready until it comes. */
  public final void clear() {
    // Markers go first, and the ready flag drops so shouldReportPosition stops reporting.
    clearMarkers();
    this.ready = false;
  }
}
