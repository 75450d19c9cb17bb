package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

public final class MapView {

  public boolean ready;

  // indexed by the two flip bits of a tile part: bit 0 horizontal, bit 1 vertical
  public static final int[] TRANSFORMS = {0, Painter.TRANS_MIRROR, Painter.TRANS_MIRROR_ROT180, Painter.TRANS_ROT180};

  public int mapWidth = 0;
  public int mapHeight = 0;
  public int tileWidth = 0;
  public int tileHeight = 0;
  public int heightStep = 0;

  private Image[] images;

  private int[] tileOffsets;

  private Vector imageCache = new Vector();

  private short[] cachedIds = new short[0];

  private String version = "1.0";

  /**
   * Width at index id * 2 and height at id * 2 + 1, each a byte read back with & 0xFF, so sizes up
   * to 255 round-trip.
   */
  private byte[] imageSizes;
  public int originX = 0;
  public int cameraX;
  public int cameraY;
  int screenWidth;
  public int screenHeight;
  public MiscRenderer camera;
  public MapLoader mapLoader;
  public ModeConfig modeConfig;

  // Name of the door the player last stepped on, sent with the door message.
  public String label;

  public Form2 messageBox = new Form2();

  public boolean needsReload;

  public boolean animationMode;

  public boolean sceneVisible;
  private byte[] rawTileData;

  private byte[] tileData;

  private short tileCount = 0;

  private int tileDataOffset = 0;

  public boolean needsRedraw;

  /**
   * Bits 0-9 tile id (0 is empty), 10-11 transform, 12-13 animation frame, 14 walkable, 15
   * background.
   */
  public short[][] tiles;

  /**
   * Bits 0-3 height (0..15), bit 4 sprite present, bit 7 middle-layer entry.
   */
  public byte[][] tileFlags;

  public byte[] lowerLayer = new byte[0];

  public byte[] middleLayer = new byte[0];

  public byte[] upperLayer = new byte[0];

  private int miniScaleX = 2;

  private int miniScaleY = 1;

  public static int minimapWidth = 60;

  public static int minimapHeight = 60;

  // Transform GameData passes when it draws a unit as a map tile.
  public static short[] iconIds = {0};

  public Image minimapImage = null;

  private int minimapZoom = 1;

  public int minimapX;

  public int minimapY;

  private int playerMiniX;

  private int playerMiniY;

  private short imageCount;

  private short[] extraImageIds;

  private short[] requiredImageIds;

  private byte[] pendingImages;

  public boolean imagesPrepared = false;

  public boolean imagesLoaded = false;

  public String[] markerNames;

  public short[][] markerPositions = new short[4][2];

  public byte[] markerTypes = new byte[4];

  public boolean drawEnabled = true;

  private boolean blink = false;

  public Vector npcs = new Vector();

  private Vector overlayItems = new Vector();

  private Vector effectItems = new Vector();

  public String title;

  public Image npcIcon = null;

  private int[] candidateCells = new int[16];

  private int[] candidateScores = new int[32];

  private Vector collectedImageIds = new Vector();

  /**
   * The first image cached under an id is kept, and later calls with that id change nothing.
   * cachedIds mirrors the cache ids in insertion order.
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

  public MapView(int paramInt1, int paramInt2) {
    new Random();
    new Vector();
    this.screenWidth = paramInt1;
    this.screenHeight = paramInt2;
    // The minimap is square, a quarter of the screen width capped at 100, and sits at the right
    // edge. The sizes are static, so all instances share them.
    minimapHeight = minimapWidth = (minimapWidth = this.screenWidth / 4) > 100 ? 100 : minimapWidth;
    this.minimapX = this.screenWidth - minimapWidth;
    this.minimapY = 0;

    loadTileDefinitions("/refe.refx", null);
    this.camera = new MiscRenderer(this);

    this.mapLoader = new MapLoader(this);

    this.modeConfig = new ModeConfig(this);

    this.npcIcon = GameHelper.loadImage("/worldRes/npc.png");
  }

  public final void clearMarkers() {
    this.npcs.removeAllElements();
    this.effectItems.removeAllElements();
    this.overlayItems.removeAllElements();
    this.modeConfig.mapObjects.removeAllElements();
    this.modeConfig.otherNpcs.removeAllElements();
    this.modeConfig.taskNpcs.removeAllElements();
  }

  public final boolean loadExtraImageList(String paramString, byte[] paramArrayOfByte) {
    try {
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
      short i = localDataInputStream.readShort();
      new StringBuffer("picLen=").append(i).toString();
      this.extraImageIds = new short[i];
      for (int j = 0; j < i; j++)
        this.extraImageIds[j] = localDataInputStream.readShort();
      localDataInputStream.close();
      return true;
    } catch (Exception localException) {
      localException.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the same array when the value is present, otherwise a copy one longer with the value
   * at the end.
   */
  private static short[] appendUnique(short[] paramArrayOfShort, short paramShort) {
    boolean bool = true;
    for (short s : paramArrayOfShort) {
      if (s == paramShort)
        bool = false;
    }
    if (bool) {
      short[] arrayOfShort = new short[paramArrayOfShort.length + 1];
      System.arraycopy(paramArrayOfShort, 0, arrayOfShort, 0, paramArrayOfShort.length);
      arrayOfShort[paramArrayOfShort.length] = paramShort;
      return arrayOfShort;
    }
    return paramArrayOfShort;
  }

  public final boolean loadImageList(String paramString, byte[] paramArrayOfByte) {
    try {
      DataInputStream localDataInputStream;
      if (paramString != null) {
        localDataInputStream = new DataInputStream(Painter.openResource(paramString));
      } else {
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
      }
      short i = localDataInputStream.readShort();
      this.requiredImageIds = new short[i];
      for (int j = 0; j < i; j++)
        this.requiredImageIds[j] = localDataInputStream.readShort();
      // Extra ids must already be set by loadExtraImageList to be merged. Both lists hold tile
      // ids, which collectImageIds turns into image ids.
      if (this.extraImageIds != null) {
        int length = this.extraImageIds.length;
        for (int j = 0; j < length; j++)
          this.requiredImageIds = appendUnique(this.requiredImageIds, this.extraImageIds[j]);
      }
      collectImageIds(this.requiredImageIds);
      short total = (short) this.requiredImageIds.length;
      this.pendingImages = new byte[total];
      for (int j = 0; j < total; j++)
        this.pendingImages[j] = 1;

      // The pack stays open until loadAllImages or stage 3 of loadImagesStep closes it.
      Painter.openPack("png");
      this.images = null;
      this.imageSizes = null;
      // Images from the previous list are dropped and reloaded into new arrays sized by imageCount
      // from loadTileDefinitions.
      this.images = new Image[this.imageCount];
      this.imageSizes = new byte[this.imageCount << 1];
      this.imagesPrepared = true;
      localDataInputStream.close();
      return true;
    } catch (Exception localException) {
      localException.printStackTrace();
      return false;
    }
  }

  /**
   * Format: UTF version, short tile count, short image count, int block length, then the block.
   * The version is later sent back by sendImageCache. A read error is printed and leaves the
   * fields partly set.
   */
  public final void loadTileDefinitions(String paramString, byte[] paramArrayOfByte) {
    try {
      DataInputStream localDataInputStream;
      if (paramString != null) {
        localDataInputStream = new DataInputStream(Painter.openResource(paramString));
      } else {
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
      }
      this.version = localDataInputStream.readUTF();
      this.tileCount = localDataInputStream.readShort();
      this.tileOffsets = new int[this.tileCount];
      new StringBuffer("\u56fe\u7d20\u7684\u6570\u91cfpicLen========================================")
        .append(this.tileCount)
        .toString();
      // The block starts with one 4-byte offset per tile, so headers are addressed at offset plus
      // tileDataOffset. With 100 tiles they start at byte 400.
      this.tileDataOffset = this.tileCount << 2;
      this.imageCount = localDataInputStream.readShort();
      new StringBuffer("\u56fe\u7247\u7684\u6570\u91cfpicCount========================================")
        .append(this.imageCount)
        .toString();
      this.images = new Image[this.imageCount];
      this.imageSizes = new byte[this.imageCount << 1];
      this.rawTileData = new byte[localDataInputStream.readInt()];
      localDataInputStream.readFully(this.rawTileData);
      this.tileData = expandTileData(this.rawTileData, this.tileDataOffset, this.tileCount);
      int j = this.tileOffsets.length;
      for (int i = 0; i < j; i++)
        this.tileOffsets[i] = readInt(this.tileData, i);
      localDataInputStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // Widens every packed 3-byte tile header to 8 bytes and rewrites the offset table accordingly.
  private byte[] expandTileData(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    int[] arrayOfInt = new int[paramInt2];
    byte[] arrayOfByte1 = new byte[paramArrayOfByte.length + paramInt2 * 5];
    byte[] arrayOfByte2 = new byte[8];
    for (int i = 0; i < paramInt2; i++) {
      // Offsets must ascend, because the body of tile i is taken to run up to the start of tile i
      // + 1.
      int j = readInt(paramArrayOfByte, i);
      int k = 0;
      if (i < paramInt2 - 1)
        k = readInt(paramArrayOfByte, i + 1);
      int pos = paramInt1 + j;
      short s = (short) (((paramArrayOfByte[pos] & 0xFF) << 8) | paramArrayOfByte[pos + 1] & 0xFF);
      arrayOfByte2[0] = (byte) (s & 0x1);
      arrayOfByte2[1] = (byte) ((s & 0x2) >> 1);
      arrayOfByte2[2] = (byte) ((s & 0x3C) >> 2);
      arrayOfByte2[3] = (byte) ((s & 0x3C0) >> 6);
      arrayOfByte2[4] = 0;
      arrayOfByte2[5] = 0;
      arrayOfByte2[6] = 0;
      arrayOfByte2[7] = paramArrayOfByte[paramInt1 + j + 2];
      // Every earlier header grew by 5 bytes. Old offsets 0, 15 and 40 become 0, 20 and 50.
      arrayOfInt[i] = j + i * 5;
      System.arraycopy(arrayOfByte2, 0, arrayOfByte1, paramInt1 + arrayOfInt[i], 8);
      // The body follows the 3 old header bytes and is copied only when the count is positive. The
      // last tile's body runs to the end of the block.
      if (arrayOfByte2[7] > 0) {
        if (i == paramInt2 - 1) {
          System.arraycopy(paramArrayOfByte, paramInt1 + j + 3, arrayOfByte1, paramInt1 + arrayOfInt[i] + 8, paramArrayOfByte.length - j - paramInt1 - 3);
        } else {
          System.arraycopy(paramArrayOfByte, paramInt1 + j + 3, arrayOfByte1, paramInt1 + arrayOfInt[i] + 8, k - j - 3);
        }
      }
    }
    // The offset table at the front is rewritten big-endian with the shifted offsets, so readInt
    // on the result gives positions in the widened layout.
    for (int j = 0; j < paramInt2; j++) {
      int k = j << 2;
      int value = arrayOfInt[j];
      byte[] arrayOfByte3 = new byte[4];
      arrayOfByte3[0] = (byte) (value >> 24);
      arrayOfByte3[1] = (byte) (value >> 16 & 0xFF);
      arrayOfByte3[2] = (byte) (value >> 8 & 0xFF);
      arrayOfByte3[3] = (byte) (value & 0xFF & 0xFF);
      for (int m = 0; m < 4; m++)
        arrayOfByte1[k + m] = arrayOfByte3[m];
    }
    return arrayOfByte1;
  }

  /**
   * Reads the big-endian int at index paramInt, which is bytes paramInt * 4 to paramInt * 4 + 3.
   */
  private static int readInt(byte[] paramArrayOfByte, int paramInt) {
    return ((paramArrayOfByte[paramInt << 2] & 0xFF) << 24) | ((paramArrayOfByte[(paramInt << 2) + 1] & 0xFF) << 16) | ((paramArrayOfByte[(paramInt << 2) + 2] & 0xFF) << 8) | paramArrayOfByte[(paramInt << 2) + 3] & 0xFF;
  }

  /**
   * A static tile (byte 0 equal to 0) has byte-7 parts of 6 bytes each: image id in bytes 0-1,
   * signed x offset in byte 2, signed 16-bit y offset in bytes 3-4 and flip bits in byte 5. An
   * animated tile has byte-7 frames, each a 2-byte tile id. A frame index at or past the frame
   * count draws nothing.
   */
  private void drawTile(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    while (true) {
      int i = this.tileOffsets[paramInt1];
      byte b = this.tileData[i + this.tileDataOffset];
      byte b1 = this.tileData[i + this.tileDataOffset + 7];
      int j = i + this.tileDataOffset + 8;
      if (b == 0) {
        for (int b2 = 0; b2 < b1; b2++) {
          // The part's own flips are XORed with the caller's, so mirroring a whole tile also
          // mirrors each of its parts.
          int k = paramInt5 ^ this.tileData[j + b2 * 6 + 5];
          int m = this.tileData[j + b2 * 6 + 2];
          short s1 = (short) (((this.tileData[j + b2 * 6 + 3] & 0xFF) << 8) | this.tileData[j + b2 * 6 + 4] & 0xFF);
          short s2 = (short) (((this.tileData[j + b2 * 6] & 0xFF) << 8) | this.tileData[j + b2 * 6 + 1] & 0xFF);
          Image image = this.images[s2];
          int n = this.imageSizes[s2 << 1] & 0xFF;
          // A horizontal mirror reflects the part about the tile anchor. An offset of 5 with width
          // 20 becomes -25, so the part spans -25..-5 instead of 5..25.
          if ((k & 0x1) != 0)
            m = -m - n;
          Painter.drawTransformed(paramGraphics, image, paramInt2 + m, paramInt3 + s1, TRANSFORMS[k]);
        }
        return;
      }
      if (paramInt4 >= b1)
        return;
      // animated tile: follow the reference of the requested frame
      paramInt1 = (short) (((this.tileData[j + (paramInt4 << 1)] & 0xFF) << 8) | this.tileData[j + (paramInt4 << 1) + 1] & 0xFF);
    }
  }

  public final void paint(Graphics paramGraphics) {
    if (this.needsRedraw) {
      this.camera.dirty = true;
      this.needsRedraw = false;
      new StringBuffer("\u7b2c\u4e8c\u5c42\u7684\u6570\u636e\u91cf\u662f\uff1a").append(this.lowerLayer.length / 6).toString();
    }
    // The camera is lifted by the player's own height, plus 20 pixels, so a raised player stays
    // near the middle of the screen.
    int m = this.heightStep * getHeight(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
    if (MainCanvas.state2 == 4) {
      setCamera(
          PacketDispatcher.getPlayer().screenX - (this.screenWidth >> 1),
          PacketDispatcher.getPlayer().screenY - ((this.screenHeight >> 1) + 20) - m
      );
    }
    // The lower bound of the range reaches heightStep * 15 further down, the highest lift four
    // height bits allow. Raised tiles whose base is below the screen are still drawn.
    int k = this.cameraY + this.heightStep * 15;
    // The four screen corners are converted to tiles: the top-left gives the least x, the
    // bottom-right the greatest x, the top-right the least y and the bottom-left the greatest y.
    int i = (this.cameraY + (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int n = (k + this.screenHeight + (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int i1 = (this.cameraY - (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int i2 = (k + this.screenHeight - (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    if (i < 0)
      i = 0;
    if (i1 < 0)
      i1 = 0;
    if (n > this.mapWidth)
      n = this.mapWidth;
    if (i2 > this.mapHeight)
      i2 = this.mapHeight;

    // Draw order decides overlap: back buffer, lower layer, markers, path, objects, player, upper
    // layer, then labels, HUD and minimap.
    this.camera.draw(paramGraphics);
    drawLayer(paramGraphics, this.lowerLayer, i, i1, n, i2);

    drawMarkers(paramGraphics, i, i1, n, i2);

    drawPath(paramGraphics, PacketDispatcher.getPlayer().pathNodes);

    drawObjects(paramGraphics, i, i1, n, i2);

    // Inside the range the player is drawn by drawObjects. It is drawn here only when on or past
    // the range border.
    if (PacketDispatcher.getPlayer().tileX <= i || PacketDispatcher.getPlayer().tileX >= n || PacketDispatcher.getPlayer().tileY <= i1 || PacketDispatcher.getPlayer().tileY >= i2)
      PacketDispatcher.getPlayer().draw(paramGraphics);

    drawLayer(paramGraphics, this.upperLayer, i, i1, n, i2);

    drawMarkerLabels(paramGraphics, i, i1, n, i2);

    if (this.modeConfig.hudMode == 0) {
      GameHelper.drawStreaks(paramGraphics);
      GameHelper.drawStars(paramGraphics);
    } else if (this.modeConfig.hudMode == 1) {
      GameHelper.drawParticles(paramGraphics);
    }

    // The minimap is drawn in every screen mode except mode 3 with settings flag 3 set.
    if (MainCanvas.difficulty != 3)
      drawMinimap(paramGraphics);
    else if (MainCanvas.difficulty == 3 && PacketDispatcher.getGame().viewSettings[3] == 0)
      drawMinimap(paramGraphics);
    paramGraphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
  }

  /**
   * Same as paint without markers, player, labels, HUD or minimap. The camera always follows the
   * player here.
   */
  public final void paintMapOnly(Graphics paramGraphics) {
    if (this.needsRedraw) {
      this.camera.dirty = true;
      this.needsRedraw = false;
    }
    int m = this.heightStep * getHeight(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
    setCamera(
        PacketDispatcher.getPlayer().screenX - (this.screenWidth >> 1),
        PacketDispatcher.getPlayer().screenY - ((this.screenHeight >> 1) + 20) - m
    );

    int k = this.cameraY + this.heightStep * 15;
    int i = (this.cameraY + (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int n = (k + this.screenHeight + (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int i1 = (this.cameraY - (this.cameraX + this.screenWidth - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    int i2 = (k + this.screenHeight - (this.cameraX - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    if (i < 0)
      i = 0;
    if (i1 < 0)
      i1 = 0;
    if (n > this.mapWidth)
      n = this.mapWidth;
    if (i2 > this.mapHeight)
      i2 = this.mapHeight;

    this.camera.draw(paramGraphics);
    drawLayer(paramGraphics, this.lowerLayer, i, i1, n, i2);
    drawPath(paramGraphics, PacketDispatcher.getPlayer().pathNodes);
    drawObjects(paramGraphics, i, i1, n, i2);
    drawLayer(paramGraphics, this.upperLayer, i, i1, n, i2);
  }

  public final void updatePlayerMinimapPosition() {
    this.playerMiniX = tileScreenX(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
    this.playerMiniY = tileScreenY(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
    this.playerMiniX /= 2;
    this.playerMiniY /= 2;
  }

  /**
   * The minimap image is shifted so the player's projected spot sits at the centre of the box.
   */
  private void drawMinimap(Graphics paramGraphics) {
    if (this.minimapImage != null) {
      Painter.drawTitleBar(paramGraphics, this.minimapX, 0, minimapWidth);
      Painter.cornerSprite.drawFrame(paramGraphics, this.minimapX, 10, 0, 0);
      Painter.cornerSprite.drawFrame(paramGraphics, this.minimapX + minimapWidth - 20, 10, 0, Painter.TRANS_MIRROR);
      paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      Painter.drawBox(paramGraphics, this.minimapX, 35, minimapWidth, minimapHeight, 1);

      paramGraphics.setClip(this.minimapX + 3, 38, minimapWidth - 6, minimapHeight - 6);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(this.minimapX + 3, 38, minimapWidth - 6, minimapHeight - 6);

      paramGraphics.drawImage(this.minimapImage, this.minimapX - (this.playerMiniX - minimapWidth / 2), 35 - (this.playerMiniY - minimapHeight / 2), 0);

      int k = this.minimapX - (this.playerMiniX - minimapWidth / 2);

      int m = 35 - (this.playerMiniY - minimapHeight / 2);

      int i2 = this.minimapZoom;

      int i1 = 0;
      int i = 0;
      // The flag toggles on every paint, so markers pinned to the edge flash.
      this.blink = !this.blink;
      int i5 = this.modeConfig.mapObjects.size();

      for (int b2 = 0; b2 < i5; b2++) {
        Cell2 cell = (Cell2) this.modeConfig.mapObjects.elementAt(b2);

        if (cell.type != 0 && cell.type != 2 && cell.type != 3 && cell.type != 4) {
          i1 = k + cell.miniX;
          i = m + cell.miniY;
          if (cell.type == 6) {
            paramGraphics.setColor(255);
            paramGraphics.fillArc(i1 - 2, i - 2, 8, 8, 0, 360);
            continue;
          }
        } else {
          int i6 = cell.miniX - PacketDispatcher.getView().playerMiniX;
          int i7 = cell.miniY - PacketDispatcher.getView().playerMiniY;
          // Markers of types 0, 2, 3 and 4 that lie more than half a box away from the player are
          // pinned to the nearest edge. Near a corner they are pushed 4 pixels inwards.
          if (Math.abs(i6) > minimapWidth >> 1 || Math.abs(i7) > minimapHeight >> 1) {
            // marker outside the visible minimap: pin it to the nearest edge
            if (i6 <= -(minimapWidth >> 1)) {
              i1 = this.minimapX + 2;
              if ((i = 35 + minimapHeight / 2 + i7) <= 35) {
                i1 += 4;
                i += 4;
              } else if (i >= 35 + minimapHeight) {
                i1 += 4;
                i -= 4;
              }
            } else if (i6 >= minimapWidth >> 1) {
              i1 = this.minimapX + minimapWidth - 6;
              if ((i = 35 + minimapHeight / 2 + i7) <= 35) {
                i1 -= 4;
                i += 4;
              } else if (i >= 35 + minimapHeight) {
                i1 -= 4;
                i -= 4;
              }
            } else if (i7 <= -(minimapHeight >> 1)) {
              i1 = this.minimapX + minimapWidth / 2 + i6;
              i = 37;
              if (i1 <= this.minimapX) {
                i1 += 4;
                i += 4;
              } else if (i1 >= this.minimapX + minimapWidth) {
                i1 -= 4;
                i += 4;
              }
            } else if (i7 >= minimapHeight >> 1) {
              i1 = this.minimapX + minimapWidth / 2 + i6;
              i = 35 + minimapHeight - 6;
              if (i1 <= this.minimapX) {
                i1 += 4;
                i -= 4;
              } else if (i1 >= this.minimapX + minimapWidth) {
                i1 -= 4;
                i -= 4;
              }
            }
            if (this.blink) {
              paramGraphics.setColor(65280);
              paramGraphics.drawArc(i1, i, 2, 2, 0, 360);
            }
            continue;
          }
          i1 = k + cell.miniX;
          i = m + cell.miniY;
        }
        paramGraphics.setColor(65280);
        paramGraphics.fillArc(i1 - 2, i - 2, 8, 8, 0, 360);
      }

      int i8 = this.modeConfig.taskNpcs.size();
      for (int i9 = 0; i9 < i8; i9++) {
        Cell2 cell2 = (Cell2) this.modeConfig.taskNpcs.elementAt(i9);
        int i10 = tileScreenX(cell2.tileX, cell2.tileY, i2);
        int i11 = tileScreenY(cell2.tileX, cell2.tileY, i2);
        i10 /= 2;
        i11 /= 2;
        int s1 = k + i10 - 4 + 3;
        int s2 = m + i11 - 12;

        if (cell2.type < 7)
          MainCanvas.settings.drawIcon(paramGraphics, 338 + cell2.type - 1, s1, s2, 0);
        else
          MainCanvas.settings.drawIcon(paramGraphics, cell2.type - 4, s1, s2, 0);
      }

      this.modeConfig.otherNpcs.size();
      int i12 = PacketDispatcher.getPlayer().teamSlots.length;
      for (int i13 = 0; i13 < i12; i13++) {
        NameTag mob;
        if ((mob = PacketDispatcher.getPlayer().teamSlots[i13]) != null && mob.caption != null
            && !mob.caption.equals("\u79bb\u7ebf")
            && PacketDispatcher.getView().modeConfig.mapName.equals(mob.caption)) {
          int i14 = tileScreenX(mob.mapCellX, mob.mapCellY, i2);
          int i15 = tileScreenY(mob.mapCellX, mob.mapCellY, i2);
          i14 /= 2;
          i15 /= 2;
          paramGraphics.drawRegion(this.npcIcon, 0, 0, 8, 23, 0, i14 + k, i15 + m, 33);
        }
      }

      for (int i16 = 0; i16 < ObjectManager.entities.size(); i16++) {
        Entity renderable;
        if ((renderable = (Entity) ObjectManager.entities.elementAt(i16)).kind == 0) {
          NameTag player = (NameTag) renderable;
          int i17 = tileScreenX(player.mapCellX, player.mapCellY, i2);
          int i18 = tileScreenY(player.mapCellX, player.mapCellY, i2);
          i17 /= 2;
          i18 /= 2;
          // RGB 0xFF0000: only players of a team other than the player's are shown, in red.
          if (player.ownerSide != PacketDispatcher.getPlayer().ownerSide) {
            paramGraphics.setColor(16711680);
            paramGraphics.drawLine(i17 + k + 1, i18 + m + 1, i17 + k + 2, i18 + m + 2);
            paramGraphics.drawArc(i17 + k, i18 + m, 2, 2, 0, 360);
          }
        }
      }

      int arrowX = this.minimapX + minimapWidth / 2 - 4;
      int arrowY = 28 + minimapHeight / 2 + 4;
      if (PacketDispatcher.getPlayer().facingDir != 0 && PacketDispatcher.getPlayer().facingDir != 4 && PacketDispatcher.getPlayer().facingDir != 5) {
        if (PacketDispatcher.getPlayer().facingDir != 1 && PacketDispatcher.getPlayer().facingDir != 6 && PacketDispatcher.getPlayer().facingDir != 7) {
          if (PacketDispatcher.getPlayer().facingDir == 2) {
            Painter.arrowSprite.drawFrame(paramGraphics, arrowX, arrowY, 0, 0);
          } else if (PacketDispatcher.getPlayer().facingDir == 3) {
            Painter.arrowSprite.drawFrame(paramGraphics, arrowX, arrowY, 0, Painter.TRANS_ROT180);
          }
        } else {
          Painter.arrowSprite.drawFrame(paramGraphics, arrowX, arrowY, 0, Painter.TRANS_ROT90);
        }
      } else {
        Painter.arrowSprite.drawFrame(paramGraphics, arrowX, arrowY, 0, Painter.TRANS_ROT270);
      }

      paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  /**
   * Renders only background tiles and middle-layer entries for the area whose top-left corner is
   * camera (paramInt3, paramInt4). They go into paramGraphics at (paramInt1, paramInt2) with size
   * paramInt5 by paramInt6. Foreground tiles are drawn every frame by drawObjects instead.
   */
  public final void renderArea(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    // Two extra tile rows are started above the area, so tiles that overhang it from above are
    // included.
    int i7 = (paramInt4 + (paramInt3 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight - 2;
    int i8 = (paramInt4 - (paramInt3 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight;
    paramGraphics.setColor(this.modeConfig.backgroundColor);
    paramGraphics.setClip(paramInt1, paramInt2, paramInt5, paramInt6);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt5, paramInt6);
    int i9 = (this.tileWidth * (i7 - i8) >> 1) + this.originX - (this.tileWidth >> 1);
    int i10 = this.tileHeight * (i7 + i8) >> 1;
    int i11 = paramInt1 - (paramInt3 - i9) + (this.tileWidth >> 1);
    int i12 = paramInt2 - (paramInt4 - i10) + this.tileHeight;
    // Each step moves one tile width right along the screen, which is x + 1 and y - 1 in tile
    // coordinates. Two columns more than fit are walked, to cover partial tiles at both edges.
    for (int i13 = 0; i13 < paramInt5 / this.tileWidth + 3; i13++) {
      boolean scanning = true;
      int i15 = 0;
      while (scanning) {
        // i16 alternates between the two half-offset cells of each screen row of the diamond grid.
        for (int i16 = 0; i16 < 2; i16++) {
          int i17 = i7 + i15 + i16;
          int i18 = i8 + i15;
          if (i17 >= 0 && i18 >= 0) {
            if (i17 < this.mapWidth && i18 < this.mapHeight) {
              int tile = getTileId(i17, i18);
              // Bit 7 of tileFlags marks a cell that has a middle-layer entry. The layer is
              // searched linearly for the entry's lift, tile, transform and hidden bit.
              if ((i17 >= 0 && i17 < this.mapWidth && i18 >= 0 && i18 < this.mapHeight)
                  && (this.tileFlags[i17][i18] & 0x80) >> 7 == 1) {
                int i21 = i12 + i15 * this.tileHeight + i16 * (this.tileHeight >> 1);
                byte lift = 0;
                if (this.middleLayer != null) {
                  for (int i24 = 0; i24 < this.middleLayer.length; i24 += 6) {
                    int i25 = this.middleLayer[i24] & 0xFF;
                    int i26 = this.middleLayer[i24 + 1] & 0xFF;
                    if (i25 >= 0 && i25 < this.mapWidth && i26 >= 0 && i26 < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, i24 / 6);
                      if (i25 == i17 && i26 == i18) {
                        lift = (byte) ((value & 0xF000) >> 12);
                        break;
                      }
                    }
                  }
                }
                int i24 = i21 - lift * this.heightStep;
                int i25 = i11 + i16 * (this.tileWidth >> 1);
                short partTile = 0;
                if (this.middleLayer != null) {
                  for (int i28 = 0; i28 < this.middleLayer.length; i28 += 6) {
                    int i29 = this.middleLayer[i28] & 0xFF;
                    int i30 = this.middleLayer[i28 + 1] & 0xFF;
                    if (i29 >= 0 && i29 < this.mapWidth && i30 >= 0 && i30 < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, i28 / 6);
                      if (i29 == i17 && i30 == i18) {
                        partTile = (short) (value & 0x3FF);
                        break;
                      }
                    }
                  }
                }
                byte partTransform = 0;
                if (this.middleLayer != null) {
                  for (int i30 = 0; i30 < this.middleLayer.length; i30 += 6) {
                    int i31 = this.middleLayer[i30] & 0xFF;
                    int i32 = this.middleLayer[i30 + 1] & 0xFF;
                    if (i31 >= 0 && i31 < this.mapWidth && i32 >= 0 && i32 < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, i30 / 6);
                      if (i31 == i17 && i32 == i18) {
                        partTransform = (byte) transformOf(value);
                        break;
                      }
                    }
                  }
                }
                byte hidden = 0;
                if (this.middleLayer != null) {
                  for (int i32 = 0; i32 < this.middleLayer.length; i32 += 6) {
                    int i33 = this.middleLayer[i32] & 0xFF;
                    int i34 = this.middleLayer[i32 + 1] & 0xFF;
                    if (i33 >= 0 && i33 < this.mapWidth && i34 >= 0 && i34 < this.mapHeight) {
                      int value = readLayerValue(this.middleLayer, i32 / 6);
                      if (i33 == i17 && i34 == i18) {
                        hidden = (byte) ((value & 0x10000000) >> 28);
                        break;
                      }
                    }
                  }
                }
                if (hidden == 0) {
                  drawTile(paramGraphics, partTile, i25, i24, 0, partTransform);
                }
              }
              if (tile == 0) {
                continue;
              }
              int i21 = i12 + i15 * this.tileHeight + i16 * (this.tileHeight >> 1) - getHeight(i17, i18) * this.heightStep;
              if (isBackgroundTile(i17, i18)) {
                drawTile(paramGraphics, tile, i11 + i16 * (this.tileWidth >> 1), i21, 0, getTileTransform(i17, i18));
              }
              // Scanning down this column stops once a row lies more than a tile below the area,
              // or at the map edge.
              if (i16 <= 0 || i21 - i12 - this.tileHeight - 4 <= paramInt6) {
                continue;
              }
            }
            scanning = false;
          }
        }
        i15++;
      }
      i11 += this.tileWidth;
      i7++;
      i8--;
    }
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  public final boolean canMoveTo(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    return isPassableStep((paramInt2 + (paramInt1 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight,
        (paramInt2 - (paramInt1 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight, paramInt3, paramInt4);
  }

  private boolean isPassableStep(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Staying on the same tile is always allowed. Climbing more than 2 height levels is refused,
    // but a drop of any size is not.
    if (paramInt1 == paramInt3 && paramInt2 == paramInt4)
      return true;
    if (getHeight(paramInt1, paramInt2) - getHeight(paramInt3, paramInt4) > 2)
      return false;
    return isWalkable(paramInt1, paramInt2);
  }

  /**
   * Integer division rounds toward zero, so points just left of or above the map origin give tile
   * 0 rather than -1. With tileWidth 64, tileHeight 32 and originX 500, the pixel (564, 80) gives
   * (80 + 32) / 32 = 3, and toTileY gives 1.
   */
  public final short toTileX(int paramInt1, int paramInt2) {
    return (short) ((paramInt2 + (paramInt1 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  public final short toTileY(int paramInt1, int paramInt2) {
    return (short) ((paramInt2 - (paramInt1 - this.originX) * this.tileHeight / this.tileWidth) / this.tileHeight);
  }

  public final short toWorldX(int paramInt1, int paramInt2) {
    // The loaded area is a 3 by 3 grid of 60-tile regions, so x and y must be below 180. Tile (75,
    // 130) is region 1 * 3 + 2 = 5. If it maps to region 14 with regionColumns 10, world x is 1 *
    // 60 + 15 = 75. The result is -1 when the slot has no region.
    int region = paramInt1 / 60 * 3 + paramInt2 / 60;
    short regionId = this.mapLoader.cellSceneIds[region];
    short result = -1;
    if (regionId != -1)
      result = (short) (regionId / this.modeConfig.gridCols * 60 + paramInt1 % 60);
    return result;
  }

  public final short toWorldY(int paramInt1, int paramInt2) {
    int region = paramInt1 / 60 * 3 + paramInt2 / 60;
    short regionId = this.mapLoader.cellSceneIds[region];
    short result = -1;
    if (regionId != -1)
      result = (short) (regionId % this.modeConfig.gridCols * 60 + paramInt2 % 60);
    return result;
  }

  private int getTileTransform(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      return (this.tiles[paramInt1][paramInt2] & 0xC00) >> 10;
    return 0;
  }

  public final boolean isWalkable(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      return (this.tiles[paramInt1][paramInt2] & 0x4000) >> 14 != 0;
    return false;
  }

  public final byte getHeight(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      return (byte) (this.tileFlags[paramInt1][paramInt2] & 0xF);
    return 0;
  }

  private int getTileId(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      return this.tiles[paramInt1][paramInt2] & 0x3FF;
    return 0;
  }

  public final void setSpriteFlag(int paramInt1, int paramInt2, boolean paramBoolean) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      this.tileFlags[paramInt1][paramInt2] = (byte) (this.tileFlags[paramInt1][paramInt2] & ~0x10 | (paramBoolean ? 1 : 0) << 4);
  }

  private boolean isBackgroundTile(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0 && paramInt1 < this.mapWidth && paramInt2 >= 0 && paramInt2 < this.mapHeight)
      return (this.tiles[paramInt1][paramInt2] & 0x8000) >> 15 != 0;
    return false;
  }

  /**
   * Draws foreground tiles, animated frames and sprites cell by cell in row order, so that later
   * cells overlap earlier ones.
   */
  private void drawObjects(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    boolean noRegion = true;
    int length = this.mapLoader.ringCells[3].length;
    for (int i = 0; i < length; i++) {
      if (this.mapLoader.cellSceneIds[this.mapLoader.ringCells[3][i]] >= 0) {
        noRegion = false;
        break;
      }
    }
    // With no region loaded in neighbor set 3, the rows above minRow are not drawn.
    if (noRegion && paramInt2 <= this.modeConfig.minRow)
      paramInt2 = this.modeConfig.minRow;
    for (int i6 = paramInt1; i6 < paramInt3; i6++) {
      for (int i7 = paramInt2; i7 < paramInt4; i7++) {
        int tile;
        if ((tile = getTileId(i6, i7)) == 0) {
          int nextY;
          if ((nextY = i7 + 1) >= paramInt4)
            break;
          int nextTile;
          if ((nextTile = getTileId(i6, nextY)) == 0)
            continue;
          int base = this.tileOffsets[nextTile];
          byte spanA = this.tileData[base + this.tileDataOffset + 2];
          byte spanB = this.tileData[base + this.tileDataOffset + 3];
          int transform;
          if (((transform = getTileTransform(i6, nextY)) != 0 && transform != 2 ? spanA : spanB) < 2)
            break;
        }
        boolean foreground = !isBackgroundTile(i6, i7);
        int transform = getTileTransform(i6, i7);
        int base = this.tileOffsets[tile];
        byte animated = this.tileData[base + this.tileDataOffset];
        byte frames = this.tileData[base + this.tileDataOffset + 7];
        byte spanA = this.tileData[base + this.tileDataOffset + 2];
        byte spanB = this.tileData[base + this.tileDataOffset + 3];
        if (foreground) {
          int screenX = (this.tileWidth * (i6 - i7) >> 1) + this.originX - this.cameraX;
          int screenY = (this.tileHeight * (i6 + i7) >> 1) + this.tileHeight - this.cameraY;
          byte height = getHeight(i6, i7);
          int frame = 0;
          // The current frame is kept in tile bits 12-13 and advances on every draw. Those bits
          // hold only 0..3, so a later frame is drawn once and the stored value falls back to 0.
          if (animated == 1) {
            boolean inside = i6 >= 0 && i6 < this.mapWidth && i7 >= 0 && i7 < this.mapHeight;
            frame = inside ? (this.tiles[i6][i7] & 0x3000) >> 12 : 0;
            if (++frame >= frames)
              frame = 0;
            int stored = frame;
            if (inside) {
              if (stored > 3)
                stored = 0;
              if (stored < 0)
                stored = 3;
              this.tiles[i6][i7] = (short) (this.tiles[i6][i7] & ~0x3000 | stored << 12);
            }
          }
          drawTile(paramGraphics, tile, screenX, screenY - height * this.heightStep, frame, transform);
        }
        // Bit 4 of tileFlags is set by setSpriteFlag. Only cells with it set are scanned for
        // sprites.
        if ((i6 >= 0 && i6 < this.mapWidth && i7 >= 0 && i7 < this.mapHeight)
            && (this.tileFlags[i6][i7] & 0x10) >> 4 != 0) {
          ObjectManager.count();
          int count = ObjectManager.count();
          for (int i12 = 0; i12 < count; i12++) {
            Entity sprite;
            if ((sprite = ObjectManager.getAt(i12)) != null && sprite.visible && i6 == sprite.tileX && i7 == sprite.tileY)
              sprite.draw(paramGraphics);
          }
        }
        byte span;
        // Transforms 1 and 3 swap which span byte applies. A foreground tile spanning more than
        // one column has the cells below it in the columns to its left drawn again afterwards, so
        // they appear in front of it.
        if (foreground && (span = transform != 0 && transform != 2 ? spanB : spanA) > 1)
          drawObjects(paramGraphics, i6 - span + 1, i7 + 1, i6, paramInt4);
      }
    }
  }

  /**
   * Minimap projection, which callers halve. Tile (10, 4) at zoom 1 gives x = 2 * 6 / 2 +
   * miniScale and y = (14 >> 1) * 1 = 7.
   */
  public final int tileScreenX(int paramInt1, int paramInt2, int paramInt3) {
    int offset = this.miniScaleX * this.modeConfig.miniScale * paramInt3 >> 1;
    int projected = this.miniScaleX * (paramInt1 - paramInt2) / 2;
    return projected + offset;
  }

  public final int tileScreenY(int paramInt1, int paramInt2, int paramInt3) {
    return (this.miniScaleY * (paramInt1 + paramInt2) >> 1) * paramInt3;
  }

  public final void drawTileAt(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    drawTile(paramGraphics, paramInt1, (this.tileWidth * (paramInt2 - paramInt3) >> 1) + this.originX - this.cameraX,
        (this.tileHeight * (paramInt2 + paramInt3) >> 1) + this.tileHeight - this.cameraY - getHeight(paramInt2, paramInt3) * this.heightStep,
        paramInt5, paramInt4);
  }

  /**
   * Static tiles count as one frame whatever their part count.
   */
  public final int getFrameCount(int paramInt) {
    byte count = 1;
    int base = this.tileOffsets[paramInt];
    if (this.tileData[base + this.tileDataOffset] != 0)
      count = this.tileData[base + this.tileDataOffset + 7];
    return count;
  }

  /**
   * Returns 0 for an empty array, so a tile with no parts measures 0.
   */
  private static int min(int[] paramArrayOfInt) {
    if (paramArrayOfInt.length == 0)
      return 0;
    int result = paramArrayOfInt[0];
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (result > paramArrayOfInt[i])
        result = paramArrayOfInt[i];
    }
    return result;
  }

  private static int max(int[] paramArrayOfInt) {
    if (paramArrayOfInt.length == 0)
      return 0;
    int result = paramArrayOfInt[0];
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (result < paramArrayOfInt[i])
        result = paramArrayOfInt[i];
    }
    return result;
  }

  /**
   * The result is the width of the union of all parts. Offsets are signed, so parts at x -10 width
   * 30 and x 5 width 40 give 45 - (-10) = 55. Animated tiles return their widest frame.
   */
  public final int measureTileWidth(boolean paramBoolean, int paramInt) {
    int base = this.tileOffsets[paramInt];
    int parts = base + this.tileDataOffset + 8;
    byte count = this.tileData[base + this.tileDataOffset + 7];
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
    int[] widths = new int[count];
    for (int i = 0; i < count; i++)
      widths[i] = measureTileWidth(paramBoolean, (short) (((this.tileData[parts + (i << 1)] & 0xFF) << 8) | this.tileData[parts + (i << 1) + 1] & 0xFF));
    return max(widths);
  }

  public final int measureTileHeight(boolean paramBoolean, int paramInt) {
    int base = this.tileOffsets[paramInt];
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
      heights[i] = measureTileHeight(paramBoolean, (short) (((this.tileData[parts + (i << 1)] & 0xFF) << 8) | this.tileData[parts + (i << 1) + 1] & 0xFF));
    return max(heights);
  }

  public final void loadAllImages() {
    int length = this.requiredImageIds.length;
    for (int i = 0; i < length; i++) {
      try {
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
  public final void loadImagesStep(int paramInt) {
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
      if (paramInt == 1) {
        end = i + (this.pendingImages.length - i) / 3;
      } else if (paramInt == 2) {
        end = i + (this.pendingImages.length - i) / 2;
      } else if (paramInt == 3) {
        end = this.pendingImages.length;
      }
      if (end > this.pendingImages.length)
        end = this.pendingImages.length;
      break;
    }
    if (start != -1) {
      for (int k = start; k < end; k++) {
        try {
          this.images[this.requiredImageIds[k]] = Painter.loadPackImage(new StringBuffer("p").append(this.requiredImageIds[k]).append(".png").toString());
          // When the pack lacks the image, an image cached under the same id is used instead.
          if (this.images[this.requiredImageIds[k]] == null)
            this.images[this.requiredImageIds[k]] = findCachedImage(this.requiredImageIds[k]);
          this.imageSizes[this.requiredImageIds[k] << 1] = (byte) this.images[this.requiredImageIds[k]].getWidth();
          this.imageSizes[(this.requiredImageIds[k] << 1) + 1] = (byte) this.images[this.requiredImageIds[k]].getHeight();
          // An image that fails to load stays pending, so a later stage starts again from it.
          this.pendingImages[k] = 0;
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    // Only stage 3 closes the pack opened in loadImageList and marks the images as loaded.
    if (paramInt == 3) {
      Painter.closePack();
      this.imagesLoaded = true;
    }
  }

  // Moves the camera and repaints only the strips of the wrapping back buffer that came into view.
  private void setCamera(int paramInt1, int paramInt2) {
    // A move of more than a whole buffer in either axis leaves nothing reusable, so the buffer is
    // redrawn from scratch. This limit also keeps every offset change at or above minus one buffer
    // size, so adding one buffer size before each % keeps the offsets non-negative.
    this.cameraX = paramInt1;
    this.cameraY = paramInt2;
    if (this.camera != null) {
      MiscRenderer buffer = this.camera;
      int x = this.cameraX;
      int y = this.cameraY;
      if (buffer.dirty || Math.abs(x - buffer.lastX) > buffer.bufferWidth || Math.abs(y - buffer.lastY) > buffer.bufferHeight) {
        buffer.offsetX = 0;
        buffer.offsetY = 0;
        buffer.originX = x;
        buffer.originY = y;
        buffer.map.renderArea(buffer.bufferGraphics, 0, 0, x, y, buffer.bufferWidth, buffer.bufferHeight);
        buffer.dirty = false;
        MapView map = buffer.map;
        // A full redraw lays down only background tiles, so every tile that holds a sprite is
        // flagged again for drawObjects to draw it on top.
        for (int i = 0; i < ObjectManager.entities.size(); i++) {
          Entity sprite = (Entity) ObjectManager.entities.elementAt(i);
          map.setSpriteFlag(sprite.tileX, sprite.tileY, true);
        }
      } else {
        int right = x + buffer.bufferWidth;
        int top = y > buffer.lastY ? buffer.lastY + buffer.bufferHeight : y;
        int bottom = y > buffer.lastY ? y + buffer.bufferHeight : buffer.lastY;
        // splitX is the screen column where the ring buffer wraps. Each strip is painted as two
        // rectangles so that neither crosses the seam. For example, with bufferWidth 240, originX
        // 100 and x 150, splitX is 150 + 190 = 340.
        int splitX = x + (buffer.bufferWidth - (x - buffer.originX)) % buffer.bufferWidth;
        int splitY = buffer.lastY;
        int wrapY = buffer.lastY;
        boolean wrappedY = false;
        if (top != bottom) {
          if (y > buffer.lastY) {
            // The new edge has crossed a seam of the ring that the old edge had not. The strip is
            // painted in two halves, and offsetY is moved to the seam between them so the second
            // half lands in the wrapped rows.
            if (y - (buffer.originY + buffer.bufferHeight) > 0 && buffer.lastY - (buffer.originY + buffer.bufferHeight) < 0) {
              splitY = buffer.originY + (buffer.bufferHeight << 1);
              wrapY = buffer.originY + buffer.bufferHeight;
              wrappedY = true;
            } else if (y - buffer.originY > 0 && buffer.lastY - buffer.originY < 0) {
              splitY = buffer.originY + buffer.bufferHeight;
              wrapY = buffer.originY;
              wrappedY = true;
            }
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
          if (!wrappedY) {
            buffer.repaintArea(x, top, splitX, bottom);
            buffer.repaintArea(splitX, top, right, bottom);
          }
        }
        // The horizontal strip uses the new y and the full buffer height, so it is split at
        // splitRow, where the ring wraps vertically.
        int lower = y + buffer.bufferHeight;
        int left = x > buffer.lastX ? buffer.lastX + buffer.bufferWidth : x;
        int rightEdge = x > buffer.lastX ? x + buffer.bufferWidth : buffer.lastX;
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
        // Across both steps the offsets grow by exactly x - lastX and y - lastY, because wrapX and
        // wrapY equal the seam when a wrap happened and the old position otherwise. For example,
        // offsetY 90, lastY 190, y 205 and bufferHeight 100 give (90 + 15 + 100) % 100 = 5.
        buffer.offsetX = (buffer.offsetX + (x - wrapX) + buffer.bufferWidth) % buffer.bufferWidth;
        buffer.offsetY = (buffer.offsetY + (y - wrapY) + buffer.bufferHeight) % buffer.bufferHeight;
        if (buffer.offsetX == 0)
          buffer.originX = x;
        if (buffer.offsetY == 0)
          buffer.originY = y;
      }
      // The next call measures its movement from this position.
      buffer.lastX = x;
      buffer.lastY = y;
    }
  }

  /**
   * This is the inverse of toTileX and toTileY. Tile (3, 1) with tileWidth 64, tileHeight 32 and
   * originX 500 gives (564, 80).
   */
  public final int tileToPixelX(int paramInt1, int paramInt2) {
    return (this.tileWidth * (paramInt1 - paramInt2) >> 1) + this.originX;
  }

  public final int tileToPixelY(int paramInt1, int paramInt2) {
    return (this.tileHeight * (paramInt1 + paramInt2) >> 1) + (this.tileHeight >> 1);
  }

  private static PathNode findOpenNode(Vector paramVector, int paramInt) {
    int size = paramVector.size();
    for (int i = 0; i < size; i++) {
      PathNode node;
      if ((node = (PathNode) paramVector.elementAt(i)).index == paramInt)
        return node;
    }
    return null;
  }

  // keeps the open list ordered by total cost
  private static void insertSorted(Vector paramVector, PathNode paramNode) {
    // Equal totals are inserted after the existing ones, so ties leave the open list in arrival
    // order.
    int low = 0;
    int high = paramVector.size() - 1;
    while (low <= high) {
      int mid = low + high >> 1;
      PathNode node = (PathNode) paramVector.elementAt(mid);
      if (paramNode.total < node.total) {
        high = mid - 1;
        continue;
      }
      low = mid + 1;
    }
    paramVector.insertElementAt(paramNode, low);
  }

  private static PathNode findClosedNode(Vector paramVector, int paramInt) {
    int size = paramVector.size();
    for (int i = 0; i < size; i++) {
      PathNode node;
      if ((node = (PathNode) paramVector.elementAt(i)).index == paramInt)
        return node;
    }
    return null;
  }

  /**
   * This is A* over cells numbered x * mapHeight + y. It gives up after 500 expansions and returns
   * an empty path when the goal is not reached.
   */
  public final Vector findPath(byte paramByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int start = paramInt1 * this.mapHeight + paramInt2;
    int goal = paramInt3 * this.mapHeight + paramInt4;
    Vector open = new Vector();
    Vector closed = new Vector();
    Vector path = new Vector();
    open.addElement(new PathNode(start, 0, 0));
    int steps = 0;
    boolean found = false;
    while (open.size() != 0 && steps++ <= 500) {
      PathNode current = (PathNode) open.elementAt(0);
      open.removeElement(current);
      closed.addElement(current);
      if (current.index == goal) {
        found = true;
        break;
      }
      // dir 5 is the current cell itself, which is already closed and so is skipped. dy moves x by
      // one column of mapHeight cells, and dx moves y.
      for (int dir = 1; dir <= 9; dir++) {
        int dx = (dir - 1) % 3 - 1;
        int dy = (dir - 1) / 3 - 1;
        int next = current.index + this.mapHeight * dy + dx;
        int currentX = current.index / this.mapHeight;
        int currentY = current.index % this.mapHeight;
        int nextX = next / this.mapHeight;
        int nextY = next % this.mapHeight;
        if (next >= 0 && next < this.mapHeight * this.mapWidth && Math.abs(nextY - currentY) <= 1 && isPassableStep(nextX, nextY, currentX, currentY) && findClosedNode(closed, next) == null) {
          PathNode node;
          if ((node = findOpenNode(open, next)) == null) {
            int nodeY = next % this.mapHeight;
            int nodeX = next / this.mapHeight;
            int goalY = goal % this.mapHeight;
            int goalX = goal / this.mapHeight;
            // The estimate is the Manhattan distance times 10. Straight steps cost 10 and diagonal
            // steps 14, which is roughly 10 times the square root of 2.
            int estimate = (Math.abs(goalY - nodeY) + Math.abs(goalX - nodeX)) * 10;
            PathNode created;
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
            if ((delta = node.index - current.index) != -this.mapHeight - 1 && delta != -this.mapHeight + 1 && delta != this.mapHeight - 1
                && delta != this.mapHeight + 1) {
              cost = current.cost + 10;
            } else {
              cost = current.cost + 14;
            }
            if (node.cost > cost) {
              node.parent = current;
              node.cost = (short) cost;
              node.total = (short) (node.cost + node.heuristic);
            }
          }
        }
      }
    }
    // The goal is the last node closed. The path runs from the goal back towards the start and
    // does not include the start cell.
    if (found) {
      PathNode node = (PathNode) closed.elementAt(closed.size() - 1);
      // A goal on the start cell gives an empty path.
      if (node.index != start)
        do {
          path.addElement(node);
        } while ((node = node.parent).index != start);
    } else if (paramByte != 0 && paramByte == 1 && !PacketDispatcher.getPlayer().positionSent) {
      PacketDispatcher.getPlayer().posX = PacketDispatcher.getView().toWorldX(PacketDispatcher.getPlayer().snapTileX, PacketDispatcher.getPlayer().snapTileY);
      PacketDispatcher.getPlayer().posY = PacketDispatcher.getView().toWorldY(PacketDispatcher.getPlayer().snapTileX, PacketDispatcher.getPlayer().snapTileY);
      PacketDispatcher.getPlayer().showMessage(50331657, null);
    }
    return path;
  }

  // Finds the tile under a screen point by testing the two triangles of each candidate diamond.
  public final int pickTile(int paramInt1, int paramInt2) {
    for (int i = 0; i < 16; i++) {
      int probeY = paramInt2 + i * this.tileHeight;
      short tx = toTileX(paramInt1, probeY);
      short ty = toTileY(paramInt1, probeY);
      int lift = this.heightStep * getHeight(tx, ty);
      int halfW = this.tileWidth >> 1;
      int halfH = this.tileHeight >> 1;
      int[][] upper = new int[3][2];
      int[][] lower = new int[3][2];
      // The diamond of the probed tile is raised by its own height and split at its middle row
      // into an upper and a lower triangle.
      upper[0][0] = halfW * (tx - ty) + this.originX;
      upper[0][1] = halfH * (tx + ty) - lift - halfH;
      lower[0][0] = upper[1][0] = upper[0][0] - halfW;
      lower[0][1] = upper[1][1] = upper[0][1] + halfH;
      lower[1][0] = upper[2][0] = upper[0][0] + halfW;
      lower[1][1] = upper[2][1] = upper[0][1] + halfH;
      lower[2][0] = upper[0][0];
      lower[2][1] = upper[0][1] + this.tileHeight;
      this.candidateScores[i * 2] = triangleDistance(paramInt1, paramInt2, upper);
      this.candidateScores[i * 2 + 1] = triangleDistance(paramInt1, paramInt2, lower);
      // The result packs tile x into the high 16 bits and tile y into the low 16, for example (3,
      // 5) gives 0x30005. With no exact hit, the probe whose triangle score is smallest wins.
      this.candidateCells[i] = tx << 16 | ty;
      if (this.candidateScores[i * 2] == 0 || this.candidateScores[i * 2 + 1] == 0)
        return this.candidateCells[i];
    }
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
  private static int triangleDistance(int paramInt1, int paramInt2, int[][] paramArrayOfInt) {
    int area = Math.abs((paramArrayOfInt[0][0] - paramArrayOfInt[2][0]) * (paramArrayOfInt[1][1] - paramArrayOfInt[2][1]) - (paramArrayOfInt[0][1] - paramArrayOfInt[2][1]) * (paramArrayOfInt[1][0] - paramArrayOfInt[2][0]));
    return Math.abs((paramInt1 - paramArrayOfInt[2][0]) * (paramArrayOfInt[1][1] - paramArrayOfInt[2][1]) - (paramInt2 - paramArrayOfInt[2][1]) * (paramArrayOfInt[1][0] - paramArrayOfInt[2][0]))
        + Math.abs((paramArrayOfInt[0][0] - paramArrayOfInt[2][0]) * (paramInt2 - paramArrayOfInt[2][1]) - (paramArrayOfInt[0][1] - paramArrayOfInt[2][1]) * (paramInt1 - paramArrayOfInt[2][0]))
        + Math.abs((paramArrayOfInt[0][0] - paramInt1) * (paramArrayOfInt[1][1] - paramInt2) - (paramArrayOfInt[0][1] - paramInt2) * (paramArrayOfInt[1][0] - paramInt1)) - area;
  }

  private void drawPath(Graphics paramGraphics, Vector paramVector) {
    int size;
    if (this.drawEnabled && (size = paramVector.size()) > 0) {
      for (int i = 0; i < size; i++) {
        if (i % 2 == 0) {
          PathNode node = (PathNode) paramVector.elementAt(i);
          int ty = node.index % this.mapHeight;
          int tx = node.index / this.mapHeight;
          int frame;
          int offsetX;
          int offsetY;
          if ((frame = BaseScreen.tick / 2 % 2) == 0) {
            offsetX = 11;
            offsetY = 6;
          } else {
            offsetX = 8;
            offsetY = 4;
          }
          Painter.pathMarkers[frame].drawFrame(paramGraphics, tileToPixelX(tx, ty) - this.cameraX - offsetX,
              tileToPixelY(tx, ty) - this.cameraY - getHeight(tx, ty) * this.heightStep - offsetY, 0, 0);
        }
      }
    }
  }

  public final boolean isReady() {
    return this.ready;
  }

  /**
   * Sends the tile definition version, the cache size and every cached id in cache order.
   */
  public final void sendImageCache(int paramInt) {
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

  private static int readLayerValue(byte[] paramArrayOfByte, int paramInt) {
    return (paramArrayOfByte[paramInt * 6 + 2] & 0xFF) << 24 | (paramArrayOfByte[paramInt * 6 + 3] & 0xFF) << 16 | (paramArrayOfByte[paramInt * 6 + 4] & 0xFF) << 8
        | paramArrayOfByte[paramInt * 6 + 5] & 0xFF;
  }

  private static int transformOf(int paramInt) {
    return (paramInt & 0xC00) >> 10;
  }

  /**
   * Bits 16-21 and, below, 22-27 of a layer value, each in the range 0..63.
   */
  public static int decodeFieldLow(int paramInt) {
    return (paramInt & 0x3F0000) >> 16;
  }

  public static int decodeFieldHigh(int paramInt) {
    return (paramInt & 0xFC00000) >> 22;
  }

  /**
   * Layer entries are 6 bytes: unsigned x and y bytes, then a big-endian int value. The upper
   * bounds are inclusive here, unlike the exclusive bounds in drawObjects.
   */
  private void drawLayer(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    for (int i = 0; i < paramArrayOfByte.length; i += 6) {
      int tx = paramArrayOfByte[i] & 0xFF;
      int ty = paramArrayOfByte[i + 1] & 0xFF;
      if (tx >= paramInt1 && tx <= paramInt3 && ty >= paramInt2 && ty <= paramInt4) {
        int value = readLayerValue(paramArrayOfByte, i / 6);
        int tile = value & 0x3FF;
        int transform = transformOf(value);
        int screenX = (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX;
        int screenY = (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY;
        // Value bits 12-15 lift the entry by that many height steps.
        drawTile(paramGraphics, tile, screenX, screenY - ((value & 0xF000) >> 12) * this.heightStep, 0, transform);
      }
    }
  }

  private void drawMarkers(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int size = this.npcs.size();
    for (int i = 0; i < size; i++) {
      Cell2 marker;
      if ((marker = (Cell2) this.npcs.elementAt(i)).type != 6 && marker.type != 2 && marker.type != 5) {
        short tx = marker.tileX;
        short ty = marker.tileY;
        if (tx >= paramInt1 && tx <= paramInt3 && ty >= paramInt2 && ty <= paramInt4) {
          byte height = getHeight(tx, ty);
          drawTile(paramGraphics, 426, (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX,
              (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY - height * this.heightStep, marker.frame, 0);
          // The marker tile cycles through frames 0..3, one step per paint.
          marker.frame++;
          if (marker.frame > 3)
            marker.frame = 0;
        }
      }
    }
  }

  private void drawMarkerLabels(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int size = this.npcs.size();
    for (int i = 0; i < size; i++) {
      Cell2 marker;
      if ((marker = (Cell2) this.npcs.elementAt(i)).type != 6 && marker.type != 2 && marker.type != 5) {
        short tx = marker.tileX;
        short ty = marker.tileY;
        if (tx >= paramInt1 && tx <= paramInt3 && ty >= paramInt2 && ty <= paramInt4) {
          byte height = getHeight(tx, ty);
          int screenX = (this.tileWidth * (tx - ty) >> 1) + this.originX - this.cameraX;
          int screenY = (this.tileHeight * (tx + ty) >> 1) + this.tileHeight - this.cameraY;
          int stringWidth = BaseScreen.font.stringWidth(marker.name);
          Painter.drawText(paramGraphics, marker.name, screenX - (stringWidth >> 1), screenY - height * this.heightStep - 100, 255, 16777215, 20);
        }
      }
    }
  }

  // Replaces the tile list with the sorted, distinct image ids used by those tiles.
  private void collectImageIds(short[] paramArrayOfShort) {
    this.collectedImageIds.removeAllElements();
    for (short tile : paramArrayOfShort) {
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
    // Ascending order makes the staged loading walk images in id order.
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

  private void collectTileImages(int paramInt1, int paramInt2) {
    while (true) {
      int base = this.tileOffsets[paramInt1];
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
      if (paramInt2 >= count)
        return;
      paramInt1 = (short) (((this.tileData[parts + (paramInt2 << 1)] & 0xFF) << 8) | this.tileData[parts + (paramInt2 << 1) + 1] & 0xFF);
    }
  }


  /**
   * The player's moves are reported only while the map is ready, so no position goes out for a
   * map still loading.
   */
  public final boolean shouldReportPosition(short x, short y) {
    return this.ready;
  }

  /** Name of the NPC or door standing on the tile, or null. */
  public final String getTileName(short x, short y) {
    for (int i = this.npcs.size() - 1; i >= 0; i--) {
      Cell2 npc = (Cell2) this.npcs.elementAt(i);
      if (npc.tileX == x && npc.tileY == y)
        return npc.name;
    }
    return null;
  }

  /** Label of the map the tile belongs to. */
  public final String getTileLabel(short x, short y) {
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
    for (byte d = 0; d < 9; d++) {
      if (isWalkable(x + d / 3 - 1, y + d % 3 - 1))
        return d;
    }
    return -1;
  }

  public final short shiftRow(short y, byte d) {
    return (short) (y + d % 3 - 1);
  }

  public final short shiftColumn(short x, byte d) {
    return (short) (x + d / 3 - 1);
  }

  /** Before the map is loaded again: forget its markers; the map is not ready until it comes. */
  public final void clear() {
    clearMarkers();
    this.ready = false;
  }
}
