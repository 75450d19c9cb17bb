/*
 * Keeps a 3 by 3 block of map cells around the player in the view's tile, flag and layer arrays,
 * and runs as a background thread that slides this block whenever the player comes near its edge.
 * Each cell is cellWidth by cellHeight tiles, and a grid tile (x, y) belongs to cell x / cellWidth
 * * 3 + y / cellHeight; cellSceneIds gives the scene id of each cell in the map's gridRows by
 * gridCols scene grid, or -1. A slide moves tiles, 6-byte layer records, path nodes, NPCs and
 * sprites into their new cells. Before cells are overwritten, it saves them as MapChunk entries in
 * a cache that evicts an entry before adding once it holds 27. It then refills the freed cells
 * from that cache, or pushes a request packet into PacketDispatcher and queues a record in
 * pendingSends. initScene sets the cell sizes and offset tables that the slide code relies on, and
 * run does not slide while pendingSends holds a record.
 */
package unnamed;

import java.util.Vector;

import main.ByteStream;
import main.MainCanvas;

public final class MapLoader extends Thread {
    /**
     * The view this loader fills: its tiles and tileFlags arrays, the three layer byte arrays, its
     * NPC list and its ready and redraw flags are all written here.
     */
    MapView map;
    // 各格子中图层数据的字节数：[0]=第0层，[1]=第2层，[2]=第3层
    public short[][] layerCounts = new short[3][9];
    // 九宫格中按列、按行分组的格子
    private byte[][] rotationGroupsA;
    // 九宫格中四个2x2的格子组
    private byte[][] rotationGroupsB;
    // 斜向移动后需要清空的五个格子
    private byte[][] rotationGroupsC;
    // 直线移动时在rotationGroupsA中的起始组与步长，斜向移动时在rotationGroupsB中的
    private byte[][] moveDeltas;
    // 各格子相对中心格子的行列偏移
    private byte[][] neighborOffsets;
    // 各方向上的边缘格子
    public byte[][] ringCells;
    // 移动后精灵屏幕坐标的偏移
    private short[][] moveOffsets;
    // 移动后格子坐标的偏移
    private short[][] scrollSteps;
    /**
     * Tile rows per cell, copied from the mode config by initScene. It is static, so every
     * instance shares it. A cell's rows start at cell / 3 * cellWidth, so cell 5 with a width of
     * 60 starts at row 60.
     */
    public static int cellWidth;
    /**
     * Tile columns per cell. A cell's columns start at cell % 3 * cellHeight, so cell 5 with a
     * height of 60 starts at column 120.
     */
    public static int cellHeight;
    // 待完成的数据包请求
    Vector pendingSends;
    // 触边阀值
    private short edgeMargin;
    // 九宫格整体的宽高（格子数）
    private short regionWidth;
    /**
     * Also the stride of path node indices, which are stored as row * regionHeight + col.
     */
    private short regionHeight;
    // 当前处理或请求的地图id
    private short currentMapId;
    // 九宫格id, -1代表不存在
    public short[] cellSceneIds;
    // 上一次的地图id记录
    private short[] previousSceneIds;
    /**
     * Cache of MapChunk snapshots keyed by map id and scene name. reorderChunks moves each chunk
     * that is used to the end, so evictChunk finds the least recently used entries at the front.
     */
    public Vector loadedChunks;
    /**
     * Set whenever a chunk has to be requested instead of copied from the cache; run clears it
     * only together with transitioning.
     */
    public boolean pendingReload;
    /**
     * Set when a cached chunk is copied into the block; run turns it into map.needsRedraw and
     * clears it.
     */
    private boolean changed;
    /**
     * run resets it to false once it has used it to close a pending reload.
     */
    public boolean transitioning;
    public boolean enabled;
    private byte[] lastDirection;
    // 场景的地图行列数
    private byte gridRows;
    /**
     * With gridRows, the size of the scene grid; a scene at scene row r and column c has id r *
     * gridCols + c.
     */
    private byte gridCols;

    public MapLoader(MapView map) {
        // Groups 0 to 2 each hold the three cells that share a column block, and groups 3 to 5 the
        // three that share a row block. A straight move walks three consecutive groups base,
        // base+step and base+2*step; direction 1 uses 3, 4 and 5.
        this.rotationGroupsA = new byte[][]{{0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
        // shiftCells copies each cell of group dirNum onto the cell at the same position in group
        // dirNum+dirVal. Groups 0 and 1 give the pairs 0→4, 3→7, 4→8 and 1→5, a move by one block
        // on both axes.
        this.rotationGroupsB = new byte[][]{{0, 3, 4, 1}, {4, 7, 8, 5}, {2, 1, 4, 5}, {4, 3, 6, 7}};
        // Row dirNum lists the five cells that are not targets of the matching diagonal shift.
        // They hold the same cells as ringCells for that direction, so they are emptied and then
        // refilled.
        this.rotationGroupsC = new byte[][]{{2, 1, 0, 3, 6}, {6, 7, 8, 5, 2}, {8, 5, 2, 1, 0}, {0, 3, 6, 7, 8}};
        // For the odd, straight directions an entry is {base, step} into rotationGroupsA; for the
        // even, diagonal ones it is {dirNum, dirVal} into rotationGroupsB. Direction 7, for
        // example, gives base 5 and step -1, so it walks groups 5, 4 and 3.
        this.moveDeltas = new byte[][]{{0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}};
        // Entry d is {row delta, column delta} of cell d from the center, so d = (dr + 1) * 3 +
        // (dc + 1); cell 5 is {0, 1}. Entry 4 is empty, and the loops that read this table skip k
        // 4.
        this.neighborOffsets = new byte[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        // Entry d lists the cells whose data must be reloaded after a move toward d.
        // updateNeighborIds reuses the same table to clear the cells that lie outside the scene
        // grid when the center sits on edge d. Entry 4 is empty, meaning an interior center clears
        // nothing.
        this.ringCells = new byte[][]{{0, 1, 3, 2, 6}, {1, 0, 2}, {2, 1, 5, 0, 8}, {3, 0, 6}, {}, {5, 2, 8}, {6, 3, 7, 0, 8}, {7, 6, 8}, {8, 5, 7, 2, 6}};
        // Only a default; initScene replaces it with half a cell width.
        this.edgeMargin = 30;
        this.pendingReload = true;
        this.enabled = false;
        this.lastDirection = new byte[2];
        this.map = map;
        // Both id arrays are indexed by cell number, 0 to 8.
        this.cellSceneIds = new short[9];
        this.previousSceneIds = new short[9];
        this.pendingSends = new Vector();
        this.loadedChunks = new Vector();
        // No scene sits in any cell before the first map, so entering it caches nothing.
        clearSceneIds();
    }

    // 将指定索引的缓存块移到列表末尾
    public final Vector reorderChunks(int index) {
        // Builds a new Vector that holds every element except index, then appends that element.
        // For example, [A, B, C] with index 0 gives [B, C, A]. When index is already last, the
        // same Vector is returned without copying. Callers must assign the result back to
        // loadedChunks.
        int size = this.loadedChunks.size();
        if (index == size - 1)
            return this.loadedChunks;
        Vector reordered = new Vector();
        MapChunk moved = null;
        for (int i = 0; i < size; i++) {
            if (i == index)
                moved = (MapChunk) this.loadedChunks.elementAt(i);
            else
                reordered.addElement((MapChunk) this.loadedChunks.elementAt(i));
        }
        reordered.addElement(moved);
        return reordered;
    }

    // 获取地图在缓冲区中的索引id-通过id和场景名，找不到时返回最后一个索引
    public final int indexOfChunk(int mapId) {
        // When no chunk matches, the method returns the last index, so reorderChunks leaves the
        // order unchanged. On an empty cache that value is -1, which reorderChunks also treats as
        // the last index.
        int size = this.loadedChunks.size();
        for (int j = 0; j < size; j++) {
            MapChunk chunk;
            if ((chunk = (MapChunk) this.loadedChunks
                    .elementAt(j)).mapId == mapId
                    && this.map.modeConfig.mapName
                    .equals(chunk.sceneName))
                return j;
        }
        return this.loadedChunks.size() - 1;
    }

    //  初始化场景
    public final void initScene() {
        // The static cell sizes must be set first, because updateHeroPosition and the offset
        // tables below are computed from them.
        cellWidth = this.map.modeConfig.cellWidth;
        cellHeight = this.map.modeConfig.cellHeight;
        this.gridRows = this.map.modeConfig.gridRows;
        this.gridCols = this.map.modeConfig.gridCols;
        this.pendingSends.removeAllElements();
        // Half a cell, as one margin for both axes: with cellWidth 60, run shifts the block once
        // the player's tile is below 30 or above 150 on either axis.
        this.edgeMargin = (short) (cellWidth >> 1);
        // The block spans three cells per axis; cellWidth 60 gives 180 rows.
        this.regionWidth = (short) (cellWidth * 3);
        this.regionHeight = (short) (cellHeight * 3);
        this.map.mapWidth = this.regionWidth;
        this.map.mapHeight = this.regionHeight;
        this.map.tileWidth = this.map.modeConfig.tileWidth;
        this.map.tileHeight = this.map.modeConfig.tileHeight;
        this.map.heightStep = this.map.modeConfig.elevationStep;
        // The multiplication binds before the shift, so this is half of tileWidth * regionHeight;
        // tileWidth 32 and regionHeight 180 give 2880.
        this.map.originX = this.map.tileWidth * this.regionHeight >> 1;
        // Fresh zeroed arrays and empty layers mean the block holds nothing until
        // loadNeighborChunks or a server reply fills it.
        this.map.tiles = new short[this.regionWidth][this.regionHeight];
        this.map.tileFlags = new byte[this.regionWidth][this.regionHeight];
        this.map.lowerLayer = new byte[0];
        this.map.middleLayer = new byte[0];
        this.map.upperLayer = new byte[0];
        // updateHeroPosition must run before refreshCurrentScene, which reads the player's
        // mapCellX and mapCellY to choose the center scene.
        updateHeroPosition();
        refreshCurrentScene();
        int spanX = cellWidth * this.map.modeConfig.tileWidth;
        int spanY = cellHeight * this.map.modeConfig.tileHeight;
        // Entry d is how far grid contents move in tiles when the block slides toward d. Contents
        // move one cell away from the edge the player neared, so direction 1, near low x, adds
        // cellWidth to x, and direction 0 adds a cell on both axes.
        this.scrollSteps = new short[][]
                {{(short) cellWidth, (short) cellHeight},
                        {(short) cellWidth, 0},
                        {(short) cellWidth, (short) (0 - cellHeight)},
                        {0, (short) cellHeight},
                        {0, 0},
                        {0, (short) (0 - cellHeight)},
                        {(short) (0 - cellWidth), (short) cellHeight},
                        {(short) (0 - cellWidth), 0},
                        {(short) (0 - cellWidth), (short) (0 - cellHeight)}};
        // spanX and spanY are one cell's size in pixels along each tile axis. moveOffsets[d] is the
        // matching screen shift. For example, direction 1 adds (spanX/2, spanY/2).
        this.moveOffsets = new short[][]
                {{0, (short) spanY}, {(short) (spanX >> 1), (short) (spanY >> 1)},
                        {(short) spanX, 0}, {(short) -(spanX >> 1),
                        (short) (spanY >> 1)}, {0, 0},
                        {(short) (spanX >> 1), (short) (0 - (spanY >> 1))},
                        {(short) (0 - spanX), 0}, {(short) -(spanX >> 1),
                        (short) (0 - (spanY >> 1))}, {0, (short) (0 - spanY)}};
        // When MainCanvas.state2 is 12, the block is left empty here and no chunk is copied or
        // requested.
        if (MainCanvas.state2 != 12)
            loadNeighborChunks();
    }

    // 从缓存加载九宫格的地图数据，缺失的向服务器请求
    private void loadNeighborChunks() {
        // Starts by dropping every queued request record, including one that refreshCurrentScene
        // may have just added, and rebuilds the queue from this load. The center cell is handled
        // first because only a cache hit there sets map.ready.
        this.pendingSends.removeAllElements();
        PacketDispatcher.getView().ready = false;
        byte requested = 0;
        // sendMapRequest writes currentMapId into its packet, so this field must hold the id
        // before the lookup and the request.
        this.currentMapId = this.cellSceneIds[4];
        MapChunk centerChunk;
        if ((centerChunk = findChunk(this.currentMapId)) != null) {
            this.changed = true;
            // 将缓存块复制到索引4的格子
            for (int row = 0; row < this.map.modeConfig.cellWidth; row++) {
                System.arraycopy(centerChunk.tiles[row], 0, this.map.tiles[1 * cellWidth + row],
                        1 * cellHeight, 60);
                System.arraycopy(centerChunk.flags[row], 0, this.map.tileFlags[1 * cellWidth + row],
                        1 * cellHeight, 60);
            }
            // The count stored is the byte length of the records, so 10 records store 60. Other
            // code only tests these counts for being above zero, and buildChunk uses them to
            // decide whether to look for a cell's records at all.
            if (centerChunk.groundData.length > 0) {
                insertLayerData(2, (byte) 4, centerChunk.groundData);
                this.layerCounts[1][4] = (short) centerChunk.groundData.length;
            }
            if (centerChunk.objectData.length > 0) {
                insertLayerData(0, (byte) 4, centerChunk.objectData);
                this.layerCounts[0][4] = (short) centerChunk.objectData.length;
            }
            if (centerChunk.overlayData.length > 0) {
                insertLayerData(3, (byte) 4, centerChunk.overlayData);
                this.layerCounts[2][4] = (short) centerChunk.overlayData.length;
            }
            // Layer 4 takes the cell's objects from modeConfig.mapObjects instead of from the
            // chunk, so no data array is passed.
            insertLayerData(4, (byte) 4, null);
            // Marks the chunk as just used, which keeps it away from the front where evictChunk
            // looks.
            this.loadedChunks = reorderChunks(indexOfChunk(this.currentMapId));
            this.map.ready = true;
            this.map.needsRedraw = true;
            PacketDispatcher.getGame().setDirty(true);
        } else {
            // 缓冲里没有，向服务器请求
            this.pendingReload = true;
            // requested counts the replies still expected; it is a byte, which is enough for at
            // most nine cells.
            sendMapRequest(33554432, null);
            requested = 1;
        }
        // Cells with id -1 lie outside the scene grid and are neither loaded nor requested.
        for (int j = 0; j < this.cellSceneIds.length; j++) {
            if ((j != 4) && (this.cellSceneIds[j] != -1)) {
                this.currentMapId = this.cellSceneIds[j];
                MapChunk chunk;
                if ((chunk = findChunk(this.currentMapId)) != null) {
                    this.changed = true;
                    // A cell number gives its block as cell / 3 rows and cell % 3 columns of
                    // cells. Cell 5 with 60 by 60 cells fills rows 60 to 119 and columns 120 to
                    // 179.
                    byte cell = (byte) j;
                    for (int k = 0; k < this.map.modeConfig.cellWidth; k++) {
                        System.arraycopy(chunk.tiles[k], 0, this.map.tiles[cell / 3
                                * cellWidth + k], cell % 3
                                * cellHeight, 60);
                        System.arraycopy(chunk.flags[k], 0, this.map.tileFlags[cell / 3
                                * cellWidth + k], cell % 3
                                * cellHeight, 60);
                    }
                    if (chunk.groundData.length > 0) {
                        insertLayerData(2, cell,
                                chunk.groundData);
                        this.layerCounts[1][cell] = (short) chunk.groundData.length;
                    }

                    if (chunk.objectData.length > 0) {
                        insertLayerData(0, cell,
                                chunk.objectData);
                        this.layerCounts[0][cell] = (short) chunk.objectData.length;
                    }

                    if (chunk.overlayData.length > 0) {
                        insertLayerData(3, cell,
                                chunk.overlayData);
                        this.layerCounts[2][cell] = (short) chunk.overlayData.length;
                    }

                    insertLayerData(4, cell, null);
                    this.loadedChunks = reorderChunks(indexOfChunk(this.currentMapId));
                } else {
                    this.pendingReload = true;
                    sendMapRequest(33554432, null);
                    requested++;
                }
            }
        }
        byte[] request;
        (request = new byte[2])[1] = requested;
        if (requested > 0)
            this.pendingSends.addElement(request);
    }

    // 从缓存中移除一块：优先移除其他场景的，否则移除不是中心地图的
    private void evictChunk() {
        // The front of the cache holds the least recently used chunks. This method must only be
        // called on a non-empty cache; the callers shown call it only when the cache holds 27
        // entries.
        MapChunk chunk = (MapChunk) this.loadedChunks.elementAt(0);
        // A front chunk from another scene can never match findChunk in this scene, so it goes
        // first.
        if (!this.map.modeConfig.mapName.equals(chunk.sceneName)) {
            this.loadedChunks.removeElementAt(0);
            return;
        }
        boolean removed = false;
        int size = this.loadedChunks.size();
        // Finds the first chunk of another scene anywhere in the list. Index 0 is checked again,
        // but it is already known to belong to the current scene.
        for (int i = 0; i < size; i++) {
            chunk = (MapChunk) this.loadedChunks
                    .elementAt(i);
            if (!this.map.modeConfig.mapName
                    .equals(chunk.sceneName)) {
                this.loadedChunks.removeElementAt(i);
                removed = true;
                break;
            }
        }
        // Every chunk belongs to this scene, so the oldest one that is not the center's map is
        // dropped. If every entry has the center's id, nothing is removed.
        if (!removed) {
            size = this.loadedChunks.size();
            for (int i = 0; i < size; i++) {
                chunk = (MapChunk) this.loadedChunks
                        .elementAt(i);
                if (chunk.mapId != this.cellSceneIds[4]) {
                    this.loadedChunks.removeElementAt(i);
                    break;
                }
            }
        }
    }

    // 将九宫格中尚未缓存的地图块加入缓存
    public final void loadMissingChunks() {
        // Saves every cell that has a scene but no cached chunk as a new chunk taken from the
        // current block contents. reloadScene calls it before it replaces the arrays, which is the
        // only point where those contents still exist.
        for (int i = 0; i < 9; i++) {
            if (this.cellSceneIds[i] >= 0) {
                boolean missing = true;

                for (int k = 0, l = this.loadedChunks.size(); k < l; k++) {
                    MapChunk chunk;
                    if ((chunk = (MapChunk) this.loadedChunks
                            .elementAt(k)).mapId == this.cellSceneIds[i]
                            && this.map.modeConfig.mapName
                            .equals(chunk.sceneName)) {
                        missing = false;
                        break;
                    }
                }

                if (missing) {
                    // Evicts one entry before adding, so a successful eviction keeps the cache at
                    // 27.
                    if (this.loadedChunks.size() >= 27) {
                        evictChunk();
                    }

                    MapChunk built;
                    // buildChunk returns null for a cell with no non-zero tile, so empty cells are
                    // never cached.
                    if ((built = buildChunk(this.map.modeConfig.mapName,
                            this.cellSceneIds[i], i)) != null) {
                        this.loadedChunks.addElement(built);
                    }
                }
            }
        }
    }

    // 斜向移动时平移九宫格中的四个格子
    private void shiftCells(byte dirNum, byte dirVal) {
        // Worked case, direction 0: dirNum 0 and dirVal 1 copy group 0 {0,3,4,1} onto group 1
        // {4,7,8,5}, giving 0→4, 3→7, 4→8 and 1→5. This first loop caches the four target cells
        // while their old contents are still in place.
        for (int k = 0; k < 4; k++) {
            if (this.previousSceneIds[this.rotationGroupsB[dirNum + dirVal][k]] >= 0) {
                boolean missing = true;

                for (int index = 0, chunks = this.loadedChunks.size(); index < chunks; index++) {
                    MapChunk chunk;
                    if ((chunk = (MapChunk) this.loadedChunks
                            .elementAt(index)).mapId == this.previousSceneIds[this.rotationGroupsB[dirNum + dirVal][k]]
                            && this.map.modeConfig.mapName.equals(chunk.sceneName)) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    if (this.loadedChunks.size() >= 27) {
                        evictChunk();
                    }
                    MapChunk built;
                    if ((built = buildChunk(this.map.modeConfig.mapName,
                            this.previousSceneIds[this.rotationGroupsB[dirNum + dirVal][k]],
                            this.rotationGroupsB[dirNum + dirVal][k])) != null)
                        this.loadedChunks.addElement(built);
                }
            }
        }
        // Cell 4 is both a source and a target. With dirVal 1 it is a source at k 2 and a target
        // at k 0, so the groups are walked from the end and it is copied on before it is
        // overwritten; with dirVal -1 it is a source at k 0 and a target at k 2.
        for (int k = dirVal > 0 ? 3 : 0; k >= 0 && k < 4; k -= dirVal) {
            // to* is the target cell's top-left tile and from* the source cell's; both come from
            // the cell-to-block formula.
            int toX = this.rotationGroupsB[dirNum + dirVal][k] / 3
                    * cellWidth;
            int toY = this.rotationGroupsB[dirNum + dirVal][k] % 3
                    * cellHeight;
            int fromX = this.rotationGroupsB[dirNum][k] / 3
                    * cellWidth;
            int fromY = this.rotationGroupsB[dirNum][k] % 3
                    * cellHeight;
            // Copies one whole cell: cellWidth rows of cellHeight tiles each, for both tiles and
            // flags.
            for (int row = fromX, end = fromX + cellWidth, dest = toX; row < end; dest++) {
                System.arraycopy(this.map.tiles[row], fromY, this.map.tiles[dest], toY,
                        cellHeight);
                System.arraycopy(this.map.tileFlags[row], fromY, this.map.tileFlags[dest], toY,
                        cellHeight);
                row++;
            }
            // The target's old records are removed by coordinate, and only when it had a scene.
            // This must happen before the source's records are shifted in, since a later removal
            // would match and delete the records that just moved there. The counts are zeroed with
            // the records.
            if (this.previousSceneIds[this.rotationGroupsB[dirNum + dirVal][k]] >= 0) {
                if (this.layerCounts[1][this.rotationGroupsB[dirNum
                        + dirVal][k]] > 0) {
                    removeCellEntries(2,
                            this.rotationGroupsB[dirNum + dirVal][k]);
                    this.layerCounts[1][this.rotationGroupsB[dirNum
                            + dirVal][k]] = 0;
                }

                if (this.layerCounts[0][this.rotationGroupsB[dirNum
                        + dirVal][k]] > 0) {
                    removeCellEntries(0,
                            this.rotationGroupsB[dirNum + dirVal][k]);
                    this.layerCounts[0][this.rotationGroupsB[dirNum
                            + dirVal][k]] = 0;
                }

                if (this.layerCounts[2][this.rotationGroupsB[dirNum
                        + dirVal][k]] > 0) {
                    removeCellEntries(3,
                            this.rotationGroupsB[dirNum + dirVal][k]);
                    this.layerCounts[2][this.rotationGroupsB[dirNum
                            + dirVal][k]] = 0;
                }
                // The center's NPCs have already moved on; its sprites move with shiftEntities.
                if (this.rotationGroupsB[dirNum + dirVal][k] != 4)
                    removeCellEntries(4, this.rotationGroupsB[dirNum + dirVal][k]);
            }

            // A difference of 4 moves a record one block on both axes in the same sign. A
            // difference of 2 adds a block to x and takes one from y. For example, 2→4 moves block
            // (0,2) to block (1,1).
            if (this.layerCounts[1][this.rotationGroupsB[dirNum][k]] > 0) {
                for (int j = 0; j < this.map.lowerLayer.length; j += 6) {
                    // The compound byte assignment keeps the low 8 bits, and every read masks with
                    // 0xff, so grid coordinates must stay within 0 to 255.
                    if ((this.map.lowerLayer[j] & 0xff)
                            / cellWidth * 3
                            + (this.map.lowerLayer[j + 1] & 0xff)
                            / cellHeight == this.rotationGroupsB[dirNum][k]) {
                        if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 4) {
                            this.map.lowerLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                            this.map.lowerLayer[j + 1] += cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                        } else if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 2) {
                            this.map.lowerLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                            this.map.lowerLayer[j + 1] -= cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                        }
                    }
                }

                // The layer count moves with its records, and the source is zeroed so a later
                // group does not move it twice.
                this.layerCounts[1][this.rotationGroupsB[dirNum
                        + dirVal][k]] = this.layerCounts[1][this.rotationGroupsB[dirNum][k]];

                this.layerCounts[1][this.rotationGroupsB[dirNum][k]] = 0;
            }

            if (this.layerCounts[0][this.rotationGroupsB[dirNum][k]] > 0) {
                for (int j = 0; j < this.map.middleLayer.length; j += 6) {
                    if ((this.map.middleLayer[j] & 0xff)
                            / cellWidth * 3
                            + (this.map.middleLayer[j + 1] & 0xff)
                            / cellHeight == this.rotationGroupsB[dirNum][k]) {
                        if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 4) {
                            this.map.middleLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                            this.map.middleLayer[j + 1] += cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                        } else if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 2) {
                            this.map.middleLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                            this.map.middleLayer[j + 1] -= cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                        }
                    }
                }

                this.layerCounts[0][this.rotationGroupsB[dirNum
                        + dirVal][k]] = this.layerCounts[0][this.rotationGroupsB[dirNum][k]];

                this.layerCounts[0][this.rotationGroupsB[dirNum][k]] = 0;
            }

            if (this.layerCounts[2][this.rotationGroupsB[dirNum][k]] > 0) {
                for (int j = 0; j < this.map.upperLayer.length; j += 6) {
                    if ((this.map.upperLayer[j] & 0xff)
                            / cellWidth * 3
                            + (this.map.upperLayer[j + 1] & 0xff)
                            / cellHeight == this.rotationGroupsB[dirNum][k]) {
                        if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 4) {
                            this.map.upperLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                            this.map.upperLayer[j + 1] += cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                        } else if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 2) {
                            this.map.upperLayer[j] += cellWidth
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                            this.map.upperLayer[j + 1] -= cellHeight
                                    * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                        }
                    }
                }

                this.layerCounts[2][this.rotationGroupsB[dirNum
                        + dirVal][k]] = this.layerCounts[2][this.rotationGroupsB[dirNum][k]];

                this.layerCounts[2][this.rotationGroupsB[dirNum][k]] = 0;
            }

            int nodeCount;
            // Path nodes store row * regionHeight + col. With regionHeight 180 and 60 by 60 cells,
            // index 18020 is row 100, col 20, in cell 3; the move 3→7 adds 60 to both, giving
            // 28880 in cell 7.
            if ((nodeCount = PacketDispatcher.getPlayer().pathNodes.size()) > 0)
                for (int j = 0; j < nodeCount; j++) {
                    PathNode node;

                    int col = (node = (PathNode) PacketDispatcher.getPlayer().pathNodes
                            .elementAt(j)).index % this.regionHeight;
                    int row = node.index / this.regionHeight;

                    if ((row / cellWidth * 3 + col / cellHeight) == this.rotationGroupsB[dirNum][k]) {
                        int delta;
                        if (Math.abs(delta = this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 4) {
                            row += cellWidth * delta / 4;
                            col += cellHeight * delta / 4;
                        } else if (Math.abs(delta) == 2) {
                            row += cellWidth * delta / 2;
                            col -= cellHeight * delta / 2;
                        }
                        node.index = row * this.regionHeight + col;
                    }
                }

            int npcCount;
            // NPCs in map.npcs shift the same way here. Entities in ObjectManager are shifted
            // later, all together, by shiftEntities.
            if ((npcCount = this.map.npcs.size()) > 0)
                for (int j = 0; j < npcCount; j++) {
                    MapNode npc;
                    if ((npc = (MapNode) this.map.npcs
                            .elementAt(j)).tileX
                            / cellWidth * 3
                            + npc.tileY
                            / cellHeight == this.rotationGroupsB[dirNum][k]) {
                        if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 4) {
                            npc.tileX += cellWidth * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                            npc.tileY += cellHeight * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 4);
                        } else if (Math.abs(this.rotationGroupsB[dirNum + dirVal][k]
                                - this.rotationGroupsB[dirNum][k]) == 2) {
                            npc.tileX += cellWidth * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                            npc.tileY -= cellHeight * ((this.rotationGroupsB[dirNum
                                    + dirVal][k] - this.rotationGroupsB[dirNum][k]) / 2);
                        }
                    }
                }
        }
        // These five cells now hold stale data. Zeroing them stops buildChunk from saving them,
        // and performMove refills them from ringCells.
        for (int k = 0; k < 5; k++) {
            int startX = this.rotationGroupsC[dirNum][k]
                    / 3 * cellWidth;
            int endX = startX + cellWidth;
            int startY = this.rotationGroupsC[dirNum][k] % 3
                    * cellHeight;
            int endY = startY + cellHeight;
            for (int x = startX; x < endX; x++)
                for (int y = startY; y < endY; y++) {
                    this.map.tiles[x][y] = 0;
                    this.map.tileFlags[x][y] = 0;
                }
        }
    }

    // 从当前九宫格中截取一个格子的数据生成缓存块
    private MapChunk buildChunk(String sceneName, int mapId, int cell) {
        // Copies the cell's block out of the grid. Chunk row r is block row cell / 3 * cellWidth +
        // r.
        MapChunk chunk = new MapChunk(this);
        int startX = cell / 3 * cellWidth;
        int endX = startX + cellWidth;
        int startY = cell % 3 * cellHeight;
        for (int x = startX, row = 0; x < endX; row++) {
            System.arraycopy(this.map.tiles[x], startY, chunk.tiles[row], 0,
                    cellHeight);
            System.arraycopy(this.map.tileFlags[x], startY, chunk.flags[row], 0, cellHeight);
            x++;
        }
        // If every tile in the 60 by 60 area is 0, the cell is treated as empty and null is
        // returned, so nothing is cached.
        boolean hasTiles = false;
        for (int row = 0; (row < 60) && (!hasTiles); row++) {
            for (int col = 0; col < 60; col++)
                if (chunk.tiles[row][col] != 0) {
                    hasTiles = true;
                    break;
                }
        }
        // 全是空的
        if (!hasTiles)
            return null;
        // Takes only the first unbroken run of records that fall in the cell. insertLayerData
        // appends each cell's records as one block, and the shifts move whole blocks, so the
        // method relies on a cell's records staying adjacent.
        int start = 0;
        int count = 0;
        int length = this.map.lowerLayer.length;
        //假如数据不为0
        if (this.layerCounts[1][cell] > 0) {
            for (int i = 0; i < length; i += 6) {
                int x = this.map.lowerLayer[i] & 0xff;
                int y = this.map.lowerLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == cell) {
                    if (count == 0)
                        start = i;
                    count++;
                } else if (count > 0)
                    break;
            }

            // Copies the run, then stores coordinates local to the cell. With cellWidth 60, a grid
            // x of 130 becomes 10; insertLayerData adds the block offset back when the chunk is
            // loaded.
            chunk.groundData = new byte[count * 6];

            System.arraycopy(this.map.lowerLayer, start, chunk.groundData, 0,
                    count * 6);
            for (int i = 0; i < chunk.groundData.length; i += 6) {
                int x = chunk.groundData[i] & 0xff;
                int y = chunk.groundData[i + 1] & 0xff;
                chunk.groundData[i] = (byte) (x % cellWidth);
                chunk.groundData[i + 1] = (byte) (y % cellHeight);
            }
        } else {
            chunk.groundData = new byte[0];
        }
        if (this.layerCounts[0][cell] > 0) {
            start = 0;
            count = 0;
            length = this.map.middleLayer.length;
            for (int i = 0; i < length; i += 6) {
                int x = this.map.middleLayer[i] & 0xff;
                int y = this.map.middleLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == cell) {
                    if (count == 0)
                        // 记录本次截取的第一个对象属性的位置
                        start = i;
                    count++;
                } else if (count > 0)
                    break;
            }
            chunk.objectData = new byte[count * 6];
            // 用截取的第一个位置和遍历本次所有的对象属性数据的长度，进行对象属性数据截取
            System.arraycopy(this.map.middleLayer, start, chunk.objectData, 0,
                    count * 6);
            for (int i = 0; i < chunk.objectData.length; i += 6) {
                int x = chunk.objectData[i] & 0xff;
                int y = chunk.objectData[i + 1] & 0xff;
                chunk.objectData[i] = (byte) (x % cellWidth);
                chunk.objectData[i + 1] = (byte) (y % cellHeight);
            }
        } else {
            chunk.objectData = new byte[0];
        }
        if (this.layerCounts[2][cell] > 0) {
            start = 0;
            count = 0;
            length = this.map.upperLayer.length;
            for (int i = 0; i < length; i += 6) {
                int x = this.map.upperLayer[i] & 0xff;
                int y = this.map.upperLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == cell) {
                    if (count == 0)
                        start = i;
                    count++;
                } else if (count > 0)
                    break;
            }

            chunk.overlayData = new byte[count * 6];
            System.arraycopy(this.map.upperLayer, start, chunk.overlayData, 0,
                    count * 6);
            for (int i = 0; i < chunk.overlayData.length; i += 6) {
                int x = chunk.overlayData[i] & 0xff;
                int y = chunk.overlayData[i + 1] & 0xff;
                chunk.overlayData[i] = (byte) (x % cellWidth);
                chunk.overlayData[i + 1] = (byte) (y % cellHeight);
            }
        } else {
            chunk.overlayData = new byte[0];
        }
        // findChunk and the cache checks match on both fields, so chunks with the same id in
        // another scene are never used here.
        chunk.mapId = mapId;
        chunk.sceneName = sceneName;
        return chunk;
    }

    // 将某格子中的图层数据坐标平移到相邻格子
    private void shiftLayerEntries(int fromLayer, int fromCell, int toCell) {
        // Used only for straight moves. A cell difference of ±1 moves y by one cellHeight, and ±3
        // moves x by one cellWidth; any other difference changes nothing. It does not touch
        // layerCounts; the caller moves those.
        if (fromLayer == 0) {
            int length = this.map.middleLayer.length;
            for (int i = 0; i < length; i += 6) {
                int x = this.map.middleLayer[i] & 0xff;
                int y = this.map.middleLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == fromCell) {
                    if (Math.abs(toCell - fromCell) == 1) {
                        // The byte cast keeps the low 8 bits; the 0xff masks on read give back
                        // values from 0 to 255.
                        this.map.middleLayer[i + 1] = (byte) (y + cellHeight
                                * (toCell - fromCell));
                    } else if (Math.abs(toCell - fromCell) == 3) {
                        int offset = cellWidth * ((toCell - fromCell) / 3);
                        this.map.middleLayer[i] = (byte) (x + offset);
                    }
                }
            }

        } else if (fromLayer == 2) {
            int length = this.map.lowerLayer.length;
            for (int i = 0; i < length; i += 6) {
                int x = this.map.lowerLayer[i] & 0xff;
                int y = this.map.lowerLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == fromCell) {
                    if (Math.abs(toCell - fromCell) == 1) {
                        this.map.lowerLayer[i + 1] = (byte) (y + cellHeight
                                * (toCell - fromCell));
                    } else if (Math.abs(toCell - fromCell) == 3) {
                        int offset = cellWidth * ((toCell - fromCell) / 3);
                        this.map.lowerLayer[i] = (byte) (x + offset);
                    }
                }
            }

        } else if (fromLayer == 3) {
            int length = this.map.upperLayer.length;
            for (int i = 0; i < length; i += 6) {
                int x = this.map.upperLayer[i] & 0xff;
                int y = this.map.upperLayer[i + 1] & 0xff;
                if (x / cellWidth * 3 + y / cellHeight == fromCell) {
                    if (Math.abs(toCell - fromCell) == 1) {
                        this.map.upperLayer[i + 1] = (byte) (y + cellHeight
                                * (toCell - fromCell));
                    } else if (Math.abs(toCell - fromCell) == 3) {
                        int offset = cellWidth * ((toCell - fromCell) / 3);
                        this.map.upperLayer[i] = (byte) (x + offset);
                    }
                }
            }

        } else if (fromLayer == 4) {
            // Layer 4 moves only the NPCs in map.npcs. Sprites in ObjectManager are moved
            // separately by shiftEntities.
            int size = this.map.npcs.size();
            for (int i = 0; i < size; i++) {
                MapNode npc;
                if ((npc = (MapNode) this.map.npcs
                        .elementAt(i)).tileX
                        / cellWidth * 3
                        + npc.tileY / cellHeight == fromCell) {
                    if (Math.abs(toCell - fromCell) == 1) {
                        npc.tileY += cellHeight * (toCell - fromCell);
                    } else if (Math.abs(toCell - fromCell) == 3) {
                        int offset = cellWidth * ((toCell - fromCell) / 3);
                        npc.tileX += offset;
                    }
                }
            }

        }
    }

    // 删除属于指定格子的数据
    private void removeCellEntries(int fromLayer, byte cell) {
        // Counts every record in the cell but removes count * 6 bytes from the first match onward,
        // so it depends on the cell's records being adjacent.
        int count = 0;
        int start = 0;
        switch (fromLayer) {
            case 2: {
                int length = this.map.lowerLayer.length;
                for (int i = 0; i < length; i += 6) {
                    int x = this.map.lowerLayer[i] & 0xff;
                    int y = this.map.lowerLayer[i + 1] & 0xff;
                    if (x / cellWidth * 3 + y / cellHeight == cell) {
                        if (count == 0)
                            // 记录截取的起始位置
                            start = i;
                        count++;
                    }
                }
                if (count > 0) {
                    // 生成的长度是原始长度减去删除的部分
                    byte[] newGroundData = new byte[this.map.lowerLayer.length - (count * 6)];
                    System.arraycopy(this.map.lowerLayer, 0,
                            newGroundData, 0,
                            start);
                    System.arraycopy(this.map.lowerLayer, start + count * 6, newGroundData,
                            start, length - (start + count * 6));
                    this.map.lowerLayer = newGroundData;
                }
                break;
            }
            case 0: {
                int length = this.map.middleLayer.length;
                for (int i = 0; i < length; i += 6) {
                    int x = this.map.middleLayer[i] & 0xff;
                    int y = this.map.middleLayer[i + 1] & 0xff;
                    if (x / cellWidth * 3 + y / cellHeight == cell) {
                        if (count == 0)
                            start = i;
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] tmpObject = new byte[this.map.middleLayer.length - (count * 6)];
                    System.arraycopy(this.map.middleLayer, 0, tmpObject, 0,
                            start);
                    System.arraycopy(this.map.middleLayer, start + count * 6,
                            tmpObject, start,
                            length - (start + count * 6));

                    this.map.middleLayer = tmpObject;
                }
                break;
            }
            case 3: {
                int length = this.map.upperLayer.length;
                for (int i = 0; i < length; i += 6) {
                    int x = this.map.upperLayer[i] & 0xff;
                    int y = this.map.upperLayer[i + 1] & 0xff;
                    if (x / cellWidth * 3 + y / cellHeight == cell) {
                        if (count == 0)
                            start = i;
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] newObject = new byte[this.map.upperLayer.length
                            - (count * 6)];
                    System.arraycopy(this.map.upperLayer, 0, newObject, 0,
                            start);
                    System.arraycopy(this.map.upperLayer, start + count * 6,
                            newObject, start,
                            length - (start + count * 6));

                    this.map.upperLayer = newObject;
                }
                break;
            }
            case 4:
                // Walks backwards because removeElement shifts later elements down; a forward loop
                // would skip the element after each removal.
                for (int i = this.map.npcs.size() - 1; i >= 0; i--) {
                    MapNode npc;
                    short tileX = (npc = (MapNode) this.map.npcs
                            .elementAt(i)).tileX;
                    short tileY = npc.tileY;
                    if (tileX / cellWidth * 3 + tileY / cellHeight == cell)
                        this.map.npcs.removeElement(npc);
                }
                for (int i = ObjectManager.entities.size() - 1; i >= 0; i--) {
                    Entity sprite;
                    if ((sprite = (Entity) ObjectManager.entities
                            .elementAt(i)).flags == 100) {
                        short tileX = sprite.tileX;
                        short tileY = sprite.tileY;
                        if (tileX / cellWidth * 3 + tileY / cellHeight == cell) {
                            PacketDispatcher.getView().setSpriteFlag(sprite.tileX, sprite.tileY, false);
                            ObjectManager.entities.removeElement(sprite);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // 将区块数据合并到缓冲区数据中。
    public final void insertLayerData(int layer, byte cell, byte[] data) {
        if (layer == 4) {
            // Layer 4 builds the objects of one cell from modeConfig.mapObjects. Each object is
            // matched to a cell through its scene id.
            int size = this.map.modeConfig.mapObjects.size();
            for (int i = 0; i < size; i++) {
                MapNode source;
                short tileX = (source = (MapNode) this.map.modeConfig.mapObjects
                        .elementAt(i)).tileX;
                short tileY = source.tileY;
                // Same numbering as cellSceneIds. With 60 by 60 cells and gridCols 5, tile (130,
                // 70) lies in scene 2 * 5 + 1 = 11.
                int sceneIndex = tileX
                        / this.map.modeConfig.cellWidth
                        * this.map.modeConfig.gridCols
                        + tileY / this.map.modeConfig.cellHeight;
                byte sceneCell;
                // indexOfScene returns -1 for a scene outside the block, which never equals a cell
                // from 0 to 8, so such objects are skipped.
                if ((sceneCell = indexOfScene((short) sceneIndex)) == cell) {
                    int localX = tileX % this.map.modeConfig.cellWidth;
                    int localY = tileY % this.map.modeConfig.cellHeight;
                    // Local tile plus the cell's block start: if scene 11 is in cell 7, tile (130,
                    // 70) maps to (120 + 10, 60 + 10) = (130, 70).
                    int gridX = sceneCell / 3 * this.map.modeConfig.cellWidth + localX;
                    int gridY = sceneCell % 3 * this.map.modeConfig.cellHeight + localY;
                    // Kinds 6, 2 and 5 become TitledUnit sprites. They are tagged with flags 100,
                    // the mark that removeCellEntries looks for, and the view's sprite flag is set
                    // at their tile. Every other kind becomes a MapNode NPC.
                    if ((source.kind == 6) || (source.kind == 2)
                            || (source.kind == 5)) {
                        TitledUnit unit = new TitledUnit();
                        unit.flags = 100;
                        unit.mapCellX = source.tileX;
                        unit.mapCellY = source.tileY;
                        unit.tileX = (short) gridX;
                        unit.tileY = (short) gridY;
                        // The screen position comes from the grid tile, and the base position from
                        // the object's world tile.
                        unit.screenX = this.map.tileToPixelX(unit.tileX,
                                unit.tileY);
                        unit.screenY = this.map.tileToPixelY(unit.tileX,
                                unit.tileY);
                        unit.baseX = this.map.modeConfig.toWorldX(
                                unit.mapCellX, unit.mapCellY);
                        unit.baseY = this.map.modeConfig.toWorldY(
                                unit.mapCellX, unit.mapCellY);
                        unit.name = source.name;
                        unit.hitSize = 90;
                        unit.parseData("-1:613::");
                        ObjectManager.entities.addElement(unit);

                        PacketDispatcher.getView().setSpriteFlag(unit.tileX, unit.tileY, true);
                    } else {
                        MapNode npc = new MapNode(
                                source.name, (short) gridX,
                                (short) gridY, source.type,
                                source.kind);
                        PacketDispatcher.getView().npcs
                                .addElement(npc);
                    }
                }
            }
        } else {
            int oldLength = 0;
            // For layers 0, 2 and 3, data must not be null, and its length must be a multiple of
            // 6, since each pass reads a whole record. Any other layer value builds an array that
            // is never stored.
            int dataLength = data.length;
            if (layer == 0) {
                oldLength = this.map.middleLayer.length;
            } else if (layer == 2) {
                oldLength = this.map.lowerLayer.length;
            } else if (layer == 3) {
                oldLength = this.map.upperLayer.length;
            }
            // 初始化长度为原始长度+新的长度的临时的内存空间
            byte[] tmpData = new byte[oldLength + dataLength];
            if (layer == 0) {
                System.arraycopy(this.map.middleLayer, 0, tmpData, 0, oldLength);
            } else if (layer == 2) {
                System.arraycopy(this.map.lowerLayer, 0, tmpData, 0, oldLength);
            } else if (layer == 3) {
                System.arraycopy(this.map.upperLayer, 0, tmpData, 0, oldLength);
            }
            // Converts local coordinates to grid ones. For cell 7 with 60 by 60 cells, local (10,
            // 5) becomes (130, 65); the other four bytes are copied as they are.
            int offset = 0;
            while (offset < dataLength) {
                tmpData[oldLength + offset] = (byte) (data[offset] + cell
                        / 3 * cellWidth);
                tmpData[oldLength + offset + 1] = (byte) (data[offset + 1] + cell
                        % 3 * cellHeight);
                tmpData[oldLength + offset + 2] = data[offset + 2];
                tmpData[oldLength + offset + 3] = data[offset + 3];
                tmpData[oldLength + offset + 4] = data[offset + 4];
                tmpData[oldLength + offset + 5] = data[offset + 5];
                offset += 6;
            }
            // New records go after the old ones, so the cell's records form one adjacent block, as
            // buildChunk and removeCellEntries expect.
            if (layer == 0) {
                this.map.middleLayer = tmpData;
            } else if (layer == 2) {
                this.map.lowerLayer = tmpData;
            } else if (layer == 3) {
                this.map.upperLayer = tmpData;
            }
        }
    }

    // 在地图缓冲区的中间移动，加载新移动方向的地图并向服务器请求缺失的地图
    private void performMove(byte[] move) {
        // The old ids are kept so that cells about to be overwritten can still be cached under the
        // scene they held.
        System.arraycopy(this.cellSceneIds, 0,
                this.previousSceneIds, 0,
                this.previousSceneIds.length);
        // The new center is the old one plus the move's offsets in the scene grid. With gridCols 5
        // and center 12, direction 1 {-1,0} gives 7 and direction 8 {1,1} gives 18.
        this.cellSceneIds[4] = (short) (this.cellSceneIds[4] +
                this.neighborOffsets[move[0]][0] * this.map.modeConfig.gridCols
                + this.neighborOffsets[move[0]][1]);
        clearNeighborIds();
        updateNeighborIds();
        // Odd directions are straight moves; even ones are diagonal and go to shiftCells.
        if (move[0] % 2 != 0) {
            // For direction 1, base 3 and step 1 select groups 3 {0,1,2}, 4 {3,4,5} and 5 {6,7,8}.
            // Contents move from 4 to 5, then from 3 to 4.
            int base = this.moveDeltas[move[0]][0];
            int step = this.moveDeltas[move[0]][1];
            for (int k = 0; k < 3; k++) {
                // Caches the far group's cells before the middle group is copied over them.
                if (this.previousSceneIds[this.rotationGroupsA[base
                        + step + step][k]] >= 0) {
                    boolean missing = true;
                    for (int j = 0, size = this.loadedChunks.size(); j < size; j++) {
                        MapChunk chunk;
                        if ((chunk = (MapChunk) this.loadedChunks
                                .elementAt(j)).mapId == this.previousSceneIds[this.rotationGroupsA[base
                                + step + step][k]]
                                && this.map.modeConfig.mapName
                                .equals(chunk.sceneName)) {
                            missing = false;
                            break;
                        }
                    }
                    if (missing) {
                        if (this.loadedChunks.size() >= 27) {
                            evictChunk();
                        }
                        MapChunk built;
                        if ((built = buildChunk(this.map.modeConfig.mapName,
                                this.previousSceneIds[this.rotationGroupsA[base
                                        + step + step][k]],
                                this.rotationGroupsA[base + step + step][k])) != null)
                            this.loadedChunks.addElement(built);
                    }
                }
            }
            // The middle group is moved to the far group first; copying the near group first would
            // overwrite the middle cells before they were saved. Moving layer records in this
            // order also keeps records from being shifted twice.
            for (int k = 0; k < 3; k++) {
                int toX = this.rotationGroupsA[base + step
                        + step][k] / 3
                        * cellWidth;
                int toY = this.rotationGroupsA[base + step
                        + step][k] % 3
                        * cellHeight;
                int fromX = this.rotationGroupsA[base + step][k]
                        / 3 * cellWidth;
                int fromY = this.rotationGroupsA[base + step][k]
                        % 3 * cellHeight;
                for (int row = fromX, end = fromX + cellWidth, dest = toX; row < end; dest++) {
                    System.arraycopy(this.map.tiles[row], fromY,
                            this.map.tiles[dest], toY,
                            cellHeight);
                    System.arraycopy(this.map.tileFlags[row], fromY,
                            this.map.tileFlags[dest], toY,
                            cellHeight);
                    row++;
                }

                // The far cell's old records and NPCs are removed only when it had a scene, and
                // before the middle cell's records are moved in.
                if (this.previousSceneIds[this.rotationGroupsA[base
                        + step + step][k]] >= 0) {
                    if (this.layerCounts[1][this.rotationGroupsA[base
                            + step + step][k]] > 0) {
                        removeCellEntries(2,
                                this.rotationGroupsA[base + step + step][k]);
                        this.layerCounts[1][this.rotationGroupsA[base
                                + step + step][k]] = 0;
                    }

                    if (this.layerCounts[0][this.rotationGroupsA[base
                            + step + step][k]] > 0) {
                        removeCellEntries(0,
                                this.rotationGroupsA[base + step + step][k]);
                        this.layerCounts[0][this.rotationGroupsA[base
                                + step + step][k]] = 0;
                    }
                    if (this.layerCounts[2][this.rotationGroupsA[base
                            + step + step][k]] > 0) {
                        removeCellEntries(3,
                                this.rotationGroupsA[base + step + step][k]);
                        this.layerCounts[2][this.rotationGroupsA[base
                                + step + step][k]] = 0;
                    }
                    removeCellEntries(4,
                            this.rotationGroupsA[base + step + step][k]);
                }
                int nodeCount;
                if ((nodeCount = PacketDispatcher.getPlayer().pathNodes.size()) > 0)
                    for (int j = 0; j < nodeCount; j++) {
                        PathNode node;
                        int col = (node = (PathNode) PacketDispatcher
                                .getPlayer().pathNodes.elementAt(j)).index
                                % this.regionHeight;
                        int row = node.index / this.regionHeight;
                        // For a straight move, a difference of ±1 moves the node one cellHeight
                        // along col, and ±3 moves it one cellWidth along row. With direction 1, a
                        // node at row 100, col 20 (cell 3) moves to row 160, in cell 6.
                        if ((row / cellWidth * 3 + col / cellHeight) == this.rotationGroupsA[base
                                + step][k]) {
                            int delta;
                            if (Math.abs(delta = this.rotationGroupsA[base + step + step][k]
                                    - this.rotationGroupsA[base + step][k]) == 1)
                                col += cellHeight * delta;
                            else if (Math.abs(delta) == 3)
                                row += cellWidth * (delta / 3);
                            node.index = row
                                    * this.regionHeight + col;
                        }
                    }
                if (this.layerCounts[1][this.rotationGroupsA[base + step][k]] > 0) {
                    shiftLayerEntries(2,
                            this.rotationGroupsA[base + step][k],
                            this.rotationGroupsA[base + step
                                    + step][k]);
                    // Counts follow their records and the source is zeroed. The second pass can
                    // then move the near group in without removing anything first.
                    this.layerCounts[1][this.rotationGroupsA[base
                            + step + step][k]] = this.layerCounts[1][this.rotationGroupsA[base
                            + step][k]];
                    this.layerCounts[1][this.rotationGroupsA[base + step][k]] = 0;
                }
                if (this.layerCounts[0][this.rotationGroupsA[base + step][k]] > 0) {
                    shiftLayerEntries(0,
                            this.rotationGroupsA[base + step][k],
                            this.rotationGroupsA[base + step
                                    + step][k]);
                    this.layerCounts[0][this.rotationGroupsA[base
                            + step + step][k]] = this.layerCounts[0][this.rotationGroupsA[base
                            + step][k]];
                    this.layerCounts[0][this.rotationGroupsA[base + step][k]] = 0;
                }
                if (this.layerCounts[2][this.rotationGroupsA[base + step][k]] > 0) {
                    shiftLayerEntries(3,
                            this.rotationGroupsA[base + step][k],
                            this.rotationGroupsA[base + step
                                    + step][k]);
                    this.layerCounts[2][this.rotationGroupsA[base
                            + step + step][k]] = this.layerCounts[2][this.rotationGroupsA[base
                            + step][k]];
                    this.layerCounts[2][this.rotationGroupsA[base + step][k]] = 0;
                }
                // NPCs move too; shiftLayerEntries only changes the tile coordinates of those
                // inside the source cell.
                shiftLayerEntries(4,
                        this.rotationGroupsA[base + step][k],
                        this.rotationGroupsA[base + step
                                + step][k]);
            }
            // Second pass: near group into middle group. The middle cells' records have already
            // moved out and their counts are zero.
            for (int k = 0; k < 3; k++) {
                int toX = this.rotationGroupsA[base + step][k]
                        / 3 * cellWidth;
                int toY = this.rotationGroupsA[base + step][k]
                        % 3 * cellHeight;
                int fromX = this.rotationGroupsA[base][k]
                        / 3 * cellWidth;
                int fromY = this.rotationGroupsA[base][k]
                        % 3 * cellHeight;
                for (int row = fromX, end = fromX + cellWidth, dest = toX; row < end; dest++) {
                    System.arraycopy(this.map.tiles[row], fromY,
                            this.map.tiles[dest], toY,
                            cellHeight);
                    System.arraycopy(this.map.tileFlags[row], fromY,
                            this.map.tileFlags[dest], toY,
                            cellHeight);
                    row++;
                }
                int nodeCount;
                if ((nodeCount = PacketDispatcher.getPlayer().pathNodes.size()) > 0)
                    for (int j = 0; j < nodeCount; j++) {
                        PathNode node;
                        int col = (node = (PathNode) PacketDispatcher
                                .getPlayer().pathNodes.elementAt(j)).index
                                % this.regionHeight;
                        int row = node.index / this.regionHeight;
                        if ((row / cellWidth * 3 + col / cellHeight) == this.rotationGroupsA[base][k]) {
                            int delta;
                            if (Math.abs(delta = this.rotationGroupsA[base + step][k]
                                    - this.rotationGroupsA[base][k]) == 1)
                                col += cellHeight * delta;
                            else if (Math.abs(delta) == 3)
                                row += cellWidth * (delta / 3);
                            node.index = row
                                    * this.regionHeight + col;
                        }
                    }
                if (this.layerCounts[1][this.rotationGroupsA[base][k]] > 0) {
                    shiftLayerEntries(2,
                            this.rotationGroupsA[base][k],
                            this.rotationGroupsA[base + step][k]);
                    this.layerCounts[1][this.rotationGroupsA[base
                            + step][k]] = this.layerCounts[1][this.rotationGroupsA[base][k]];
                    this.layerCounts[1][this.rotationGroupsA[base][k]] = 0;
                }
                if (this.layerCounts[0][this.rotationGroupsA[base][k]] > 0) {
                    shiftLayerEntries(0,
                            this.rotationGroupsA[base][k],
                            this.rotationGroupsA[base + step][k]);
                    this.layerCounts[0][this.rotationGroupsA[base
                            + step][k]] = this.layerCounts[0][this.rotationGroupsA[base][k]];
                    this.layerCounts[0][this.rotationGroupsA[base][k]] = 0;
                }
                if (this.layerCounts[2][this.rotationGroupsA[base][k]] > 0) {
                    shiftLayerEntries(3,
                            this.rotationGroupsA[base][k],
                            this.rotationGroupsA[base + step][k]);
                    this.layerCounts[2][this.rotationGroupsA[base
                            + step][k]] = this.layerCounts[2][this.rotationGroupsA[base][k]];
                    this.layerCounts[2][this.rotationGroupsA[base][k]] = 0;
                }
                shiftLayerEntries(4,
                        this.rotationGroupsA[base][k],
                        this.rotationGroupsA[base + step][k]);
            }
            // 清空新出现且不存在地图的格子
            for (int k = 0; k < 3; k++) {
                // Cells that still have a scene keep their old tiles until the ring loop copies a
                // cached chunk over them.
                if (this.cellSceneIds[this.rotationGroupsA[base][k]] == -1) {
                    int startX = this.rotationGroupsA[base][k]
                            / 3 * cellWidth;
                    int endX = startX + cellWidth;
                    int startY = this.rotationGroupsA[base][k]
                            % 3 * cellHeight;
                    int endY = startY + cellHeight;
                    for (int x = startX; x < endX; x++)
                        for (int y = startY; y < endY; y++) {
                            this.map.tiles[x][y] = 0;
                            this.map.tileFlags[x][y] = 0;
                        }
                }
            }
        } else {
            // Diagonal moves pass {dirNum, dirVal} from moveDeltas to shiftCells.
            shiftCells(this.moveDeltas[move[0]][0],
                    this.moveDeltas[move[0]][1]);
        }
        // Runs after the grid has moved, so that sprites stay on the same world tiles.
        shiftEntities(move[0]);
        byte requested = 0;
        byte absent = 0;
        int count = this.ringCells[move[0]].length;
        for (int l = 0; l < count; l++)
            System.out.print(" " + this.cellSceneIds[this.ringCells[move[0]][l]]);
        count = this.ringCells[move[0]].length;
        // ringCells[dir] lists the cells that the move leaves empty. There are 3 for a straight
        // move and 5 for a diagonal one, matching the count run puts into move[1].
        for (int l = 0; l < count; l++) {
            // currentMapId must be set before findChunk and sendMapRequest; the request packet
            // carries it.
            this.currentMapId = this.cellSceneIds[this.ringCells[move[0]][l]];
            if (this.currentMapId >= 0) {
                MapChunk chunk;
                if ((chunk = findChunk(this.currentMapId)) != null) {
                    this.changed = true;

                    // Refills the freed cell the same way loadNeighborChunks does.
                    byte target = this.ringCells[move[0]][l];
                    for (int row = 0; row < this.map.modeConfig.cellWidth; row++) {
                        System.arraycopy(chunk.tiles[row],
                                0, this.map.tiles[target
                                        / 3 * cellWidth + row],
                                target % 3 * cellHeight, 60);
                        System.arraycopy(chunk.flags[row], 0,
                                this.map.tileFlags[target
                                        / 3 * cellWidth + row],
                                target % 3 * cellHeight, 60);
                    }
                    if (chunk.groundData.length > 0) {
                        insertLayerData(2, target, chunk.groundData);
                        this.layerCounts[1][target] = (short) chunk.groundData.length;
                    }

                    if (chunk.objectData.length > 0) {
                        insertLayerData(0, target, chunk.objectData);
                        this.layerCounts[0][target] = (short) chunk.objectData.length;
                    }

                    if (chunk.overlayData.length > 0) {
                        insertLayerData(3, target, chunk.overlayData);
                        this.layerCounts[2][target] = (short) chunk.overlayData.length;
                    }

                    insertLayerData(4, target, null);
                    // 将刚使用的缓存块移到列表末尾
                    this.loadedChunks = reorderChunks(indexOfChunk(this.currentMapId));

                    for (int i = 0; i < 9; i++)
                        System.out.print(" " + this.layerCounts[0][i]);
                    for (int i = 0; i < 9; i++)
                        System.out.print(" " + this.layerCounts[1][i]);
                } else {
                    this.pendingReload = true;
                    sendMapRequest(33554432, null);
                    requested++;
                }
            } else {
                // absent counts ring cells with no scene. No data or reply is expected for them.
                absent++;
            }
        }
        // On entry move[1] is the number of ring cells (3 or 5). If none of them has a scene,
        // nothing will arrive, so the map is marked dirty at once.
        if (absent == move[1])
            this.map.needsRedraw = true;
        // The move array is reused as the request record: byte 1 now counts the requests sent. It
        // is queued only when that count is above zero.
        move[1] = requested;
        if (move[1] > 0)
            this.pendingSends.addElement(move);
    }

    // 按地图id和场景名查找缓存块
    private MapChunk findChunk(short id) {
        // Returns the first chunk that matches both the id and the current scene name, or null.
        // Callers treat null as a cache miss.
        int size = this.loadedChunks.size();
        for (int j = 0; j < size; j++) {
            MapChunk chunk;
            if (((chunk = (MapChunk) this.loadedChunks
                    .elementAt(j)).mapId == id)
                    && (this.map.modeConfig.mapName
                    .equals(chunk.sceneName))) {
                return chunk;
            }
        }

        return null;
    }

    // 清除 周边的场景ID
    private void clearNeighborIds() {
        // Keeps only the center's id, so updateNeighborIds can fill the rest from it.
        int length = this.cellSceneIds.length;
        for (int j = 0; j < length; j++)
            if (j != 4)
                this.cellSceneIds[j] = -1;
    }

    // 清除场景ID
    public final void clearSceneIds() {
        // Marks every cell as empty; the constructor uses it so nothing is cached before the first
        // map.
        int length = this.cellSceneIds.length;
        for (int j = 0; j < length; j++)
            this.cellSceneIds[j] = -1;
    }

    // 更新附近的地图id
    private void updateNeighborIds() {
        if ((this.gridRows >= 3) && (this.gridCols >= 3)) {
            for (int k = 0; k < 9; k++)
                if (k != 4) {
                    // Plain offset arithmetic wraps around scene rows. With gridCols 5, center 5
                    // sits in the left column, yet cell 3 becomes 4, the last scene of row 0, so
                    // the cells outside the grid must be cleared below.
                    this.cellSceneIds[k] = (short) (this.cellSceneIds[4] +
                            this.neighborOffsets[k][0] * this.map.modeConfig.gridCols +
                            this.neighborOffsets[k][1]);
                }
            byte edge;
            // The edge code chosen is the index into ringCells of the cells outside the grid:
            // corners 0, 2, 6 and 8, sides 1, 3, 5 and 7, and 4 for an interior center, which
            // clears nothing. For gridRows 4, gridCols 5: center 3 gives 1, center 5 gives 3,
            // center 9 gives 5, center 17 gives 7, and center 7 gives 4.
            if (this.cellSceneIds[4] == 0) {
                edge = 0;
            } else if (this.cellSceneIds[4] == this.map.modeConfig.gridCols - 1) {
                edge = 2;
            } else if (this.cellSceneIds[4] == (this.map.modeConfig.gridRows - 1)
                    * this.map.modeConfig.gridCols) {
                edge = 6;
            } else if (this.cellSceneIds[4] == this.map.modeConfig.gridRows
                    * this.map.modeConfig.gridCols - 1) {
                edge = 8;
            } else if ((this.cellSceneIds[4] <= 0)
                    || (this.cellSceneIds[4] >= this.map.modeConfig.gridCols - 1)) {
                if ((this.cellSceneIds[4] + 1)
                        % this.map.modeConfig.gridCols == 0) {
                    edge = 5;
                } else if ((this.cellSceneIds[4] >= this.map.modeConfig.gridRows
                        * this.map.modeConfig.gridCols - 1)
                        || (this.cellSceneIds[4] <= (this.map.modeConfig.gridRows - 1)
                        * this.map.modeConfig.gridCols)) {
                    if (this.cellSceneIds[4] % this.map.modeConfig.gridCols == 0) {
                        edge = 3;
                    } else {
                        edge = 4;
                    }
                } else
                    edge = 7;
            } else
                edge = 1;

            // Cells in the chosen ring lie outside the scene grid and are set to -1.
            for (int l = 0; l < this.ringCells[edge].length; l++)
                this.cellSceneIds[this.ringCells[edge][l]] = -1;

        } else if ((this.gridRows == 1) && (this.gridCols == 1)) {
            // 1x1 的场景没有相邻地图
        } else if ((this.gridRows == 2) && (this.gridCols == 2)) {
            // Each small grid is a fixed table. Cell k holds the scene at the center's row plus dr
            // and column plus dc, when that lies inside the grid. For example, in 2 by 3, center 1
            // gets 0 on the left, 2 on the right and 3, 4, 5 below.
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[5] = 1;
                this.cellSceneIds[7] = 2;
                this.cellSceneIds[8] = 3;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[3] = 0;
                this.cellSceneIds[6] = 2;
                this.cellSceneIds[7] = 3;
            } else if (this.cellSceneIds[4] == 2) {
                this.cellSceneIds[1] = 0;
                this.cellSceneIds[2] = 1;
                this.cellSceneIds[5] = 3;
            } else if (this.cellSceneIds[4] == 3) {
                this.cellSceneIds[0] = 0;
                this.cellSceneIds[1] = 1;
                this.cellSceneIds[3] = 2;
            }
        } else if ((this.gridRows == 1) && (this.gridCols == 2)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[5] = 1;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[3] = 0;
            }
        } else if ((this.gridRows == 2) && (this.gridCols == 1)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[7] = 1;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[1] = 0;
            }
        } else if ((this.gridRows == 1) && (this.gridCols == 3)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[5] = 1;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[3] = 0;
                this.cellSceneIds[5] = 2;
            } else if (this.cellSceneIds[4] == 2) {
                this.cellSceneIds[3] = 1;
            }
        } else if ((this.gridRows == 3) && (this.gridCols == 1)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[7] = 1;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[1] = 0;
                this.cellSceneIds[7] = 2;
            } else if (this.cellSceneIds[4] == 2) {
                this.cellSceneIds[1] = 1;
            }
        } else if ((this.gridRows == 2) && (this.gridCols == 3)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[5] = 1;
                this.cellSceneIds[7] = 3;
                this.cellSceneIds[8] = 4;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[3] = 0;
                this.cellSceneIds[5] = 2;
                this.cellSceneIds[6] = 3;
                this.cellSceneIds[7] = 4;
                this.cellSceneIds[8] = 5;
            } else if (this.cellSceneIds[4] == 2) {
                this.cellSceneIds[3] = 1;
                this.cellSceneIds[6] = 4;
                this.cellSceneIds[7] = 5;
            } else if (this.cellSceneIds[4] == 3) {
                this.cellSceneIds[1] = 0;
                this.cellSceneIds[2] = 1;
                this.cellSceneIds[5] = 4;
            } else if (this.cellSceneIds[4] == 4) {
                this.cellSceneIds[0] = 0;
                this.cellSceneIds[1] = 1;
                this.cellSceneIds[2] = 2;
                this.cellSceneIds[3] = 3;
                this.cellSceneIds[5] = 5;
            } else if (this.cellSceneIds[4] == 5) {
                this.cellSceneIds[0] = 1;
                this.cellSceneIds[1] = 2;
                this.cellSceneIds[3] = 4;
            }
        } else if ((this.gridRows == 3) && (this.gridCols == 2)) {
            if (this.cellSceneIds[4] == 0) {
                this.cellSceneIds[5] = 1;
                this.cellSceneIds[7] = 2;
                this.cellSceneIds[8] = 3;
            } else if (this.cellSceneIds[4] == 1) {
                this.cellSceneIds[3] = 0;
                this.cellSceneIds[6] = 2;
                this.cellSceneIds[7] = 3;
            } else if (this.cellSceneIds[4] == 2) {
                this.cellSceneIds[1] = 0;
                this.cellSceneIds[2] = 1;
                this.cellSceneIds[5] = 3;
                this.cellSceneIds[7] = 4;
                this.cellSceneIds[8] = 5;
            } else if (this.cellSceneIds[4] == 3) {
                this.cellSceneIds[0] = 0;
                this.cellSceneIds[1] = 1;
                this.cellSceneIds[3] = 2;
                this.cellSceneIds[6] = 4;
                this.cellSceneIds[7] = 5;
            } else if (this.cellSceneIds[4] == 4) {
                this.cellSceneIds[1] = 2;
                this.cellSceneIds[2] = 3;
                this.cellSceneIds[5] = 5;
            } else if (this.cellSceneIds[4] == 5) {
                this.cellSceneIds[0] = 2;
                this.cellSceneIds[1] = 3;
                this.cellSceneIds[3] = 4;
            }
        } else {
            // The other grids have one side below 3 and the other above 3, such as one row of
            // four maps. Each neighbor is the scene at the center's row and column plus the cell's
            // offsets, where that lies inside the grid.
            for (int k = 0; k < 9; k++) {
                if (k == 4)
                    continue;
                // Row and column come from the center id; a neighbor is kept only when both stay
                // within the grid.
                int row = this.cellSceneIds[4] / this.gridCols + this.neighborOffsets[k][0];
                int col = this.cellSceneIds[4] % this.gridCols + this.neighborOffsets[k][1];
                if (row >= 0 && row < this.gridRows && col >= 0 && col < this.gridCols)
                    this.cellSceneIds[k] = (short) (row * this.gridCols + col);
            }
        }
    }

    // 世界格子坐标转为九宫格内的坐标
    public final short toBlockX(int mapX, byte cellId) {
        // Grid row for a world tile row: the cell's row block plus the tile's offset in its cell.
        // With cellWidth 60, mapX 130 in cell 5 gives 60 + 10 = 70.
        return (short) (cellId / 3 * this.map.modeConfig.cellWidth + mapX % this.map.modeConfig.cellWidth);
    }

    public final short toBlockY(int mapY, byte cellId) {
        // Grid column: the cell's column block plus mapY % cellHeight.
        return (short) (cellId % 3 * this.map.modeConfig.cellHeight + mapY % this.map.modeConfig.cellHeight);
    }

    // World pixel to world tile.
    public final short tileRow(int x, int y) {
        // Delegates to the mode config; tileColumn below gives the second coordinate.
        return this.map.modeConfig.toCellX(x, y);
    }

    public final short tileColumn(int x, int y) {
        return this.map.modeConfig.toCellY(x, y);
    }

    // Tile of the loaded block to the cell number x * mapHeight + y that findPath also uses.
    public final int cellNumber(short x, short y) {
        // With mapHeight 180, tile (100, 20) is number 18020, the same encoding used by path node
        // indices.
        return x * this.map.mapHeight + y;
    }

    // Wakes run at once instead of after its 100 ms wait.
    public final void refresh() {
        synchronized (this) {
            // notify must be called while holding this object's monitor, which is the same one run
            // waits on.
            notify();
        }
    }

    public final byte indexOfScene(short sceneId) {
        // Returns the first cell holding sceneId, or -1. Empty cells hold -1, so asking for -1
        // returns the first empty cell.
        for (byte index = 0; index < 9; index++) {
            if (this.cellSceneIds[index] == sceneId) {
                return index;
            }
        }
        return -1;
    }

    public final void reloadScene() {
        // Snapshots the cells into the cache before the arrays are replaced, and uses the old
        // cellSceneIds. The cells are then rebuilt around the player's current position.
        ObjectManager.removeFinished();
        this.map.npcs.removeAllElements();
        // Must come before the new arrays below, since buildChunk reads the current tiles and
        // layer records.
        loadMissingChunks();
        this.map.tiles = new short[this.regionWidth][this.regionHeight];
        this.map.tileFlags = new byte[this.regionWidth][this.regionHeight];
        this.map.lowerLayer = new byte[0];
        this.map.middleLayer = new byte[0];
        this.map.upperLayer = new byte[0];
        updateHeroPosition();
        refreshCurrentScene();
        // Fills the new block from the cache and requests the rest. It runs after
        // refreshCurrentScene has set the new ids.
        loadNeighborChunks();
        this.map.updatePlayerMinimapPosition();
    }

    // 刷新场景
    private void refreshCurrentScene() {
        // The center scene comes from the player's world tile, so updateHeroPosition must have run
        // first.
        clearNeighborIds();
        this.cellSceneIds[4] = this.map.modeConfig.worldToCellX(
                PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY);
        updateNeighborIds();
        byte count = 0;
        for (int i = 0; i < 9; i++) {
            if (this.cellSceneIds[i] != -1) {
                count++;
            }
        }
        byte[] request;
        (request = new byte[2])[1] = count;

        // The record counts every cell with a scene. It is skipped when MainCanvas.state2 is 12,
        // and loadNeighborChunks clears the queue before adding its own record.
        if ((count > 0) && (MainCanvas.state2 != 12)) {
            this.pendingSends.addElement(request);
        }
    }

    // 移动后平移精灵坐标
    private void shiftEntities(byte direction) {
        int size = ObjectManager.entities.size();
        for (int j = 0; j < size; j++) {
            Entity sprite = (Entity) ObjectManager.entities.elementAt(j);
            // Every entity gets the screen shift and the tile shift for the move; summons below
            // only get the screen shift.
            sprite.screenX += this.moveOffsets[direction][0];
            sprite.screenY += this.moveOffsets[direction][1];
            sprite.tileX += this.scrollSteps[direction][0];
            sprite.tileY += this.scrollSteps[direction][1];

            // The snapshot tiles are shifted too, so every stored grid position keeps pointing at
            // the same world tile.
            sprite.snapTileX += this.scrollSteps[direction][0];
            sprite.snapTileY += this.scrollSteps[direction][1];

            sprite.lastTileX += this.scrollSteps[direction][0];
            sprite.lastTileY += this.scrollSteps[direction][1];
        }

        size = ObjectManager.summons.size();
        for (int j = 0; j < size; j++) {
            EntityRef emote;
            (emote = (EntityRef) ObjectManager.summons
                    .elementAt(j)).screenX += this.moveOffsets[direction][0];
            emote.screenY += this.moveOffsets[direction][1];
        }
    }

    // 更新主角的坐标信息
    public final void updateHeroPosition() {
        // The world tile comes from the player's base pixel position.
        PacketDispatcher.getPlayer().mapCellX = this.map.modeConfig.toCellX(
                PacketDispatcher.getPlayer().baseX, PacketDispatcher.getPlayer().baseY);
        PacketDispatcher.getPlayer().mapCellY = this.map.modeConfig.toCellY(
                PacketDispatcher.getPlayer().baseX, PacketDispatcher.getPlayer().baseY);
        // The player's grid tile is always placed in the center cell: local offset plus one cell.
        // With cellWidth 60, world tile 130 becomes 70.
        PacketDispatcher.getPlayer().lastTileX
                = PacketDispatcher.getPlayer().tileX
                = (short) (PacketDispatcher.getPlayer().mapCellX
                % cellWidth + cellWidth);
        PacketDispatcher.getPlayer().lastTileY
                = PacketDispatcher.getPlayer().tileY
                = (short) (PacketDispatcher.getPlayer().mapCellY
                % cellHeight + cellHeight);
        int worldx = this.map.modeConfig.toWorldX(
                PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY);
        int worldy = this.map.modeConfig.toWorldY(
                PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY);
        int heroScreenY = this.map.tileToPixelY(
                PacketDispatcher.getPlayer().mapCellX % cellWidth + cellWidth,
                PacketDispatcher.getPlayer().mapCellY % cellHeight + cellHeight);
        int heroScreenX = this.map.tileToPixelX(
                PacketDispatcher.getPlayer().mapCellX % cellWidth + cellWidth,
                PacketDispatcher.getPlayer().mapCellY % cellHeight + cellHeight);
        // Base position plus the difference between the grid pixel and the world pixel of the same
        // tile. This keeps the player's offset within its tile.
        PacketDispatcher.getPlayer().screenX = PacketDispatcher.getPlayer().baseX + heroScreenX - worldx;
        PacketDispatcher.getPlayer().screenY = PacketDispatcher.getPlayer().baseY + heroScreenY - worldy;
    }

    private void sendMapRequest(int type, String text) {
        ByteStream outStream;
        (outStream = new ByteStream()).writeInt(33554432);
        outStream.writeUTF(this.map.modeConfig.mapName);
        outStream.writeShort(this.currentMapId);
        PacketDispatcher.receive(outStream.toByteArray());
        outStream.close();
    }

    // 后台线程：人物靠近九宫格边缘时移动九宫格
    public final void run() {
        short tileX;
        short tileY;
        boolean nearMinX;
        boolean nearMinY;
        boolean nearMaxX;
        boolean nearMaxY;
        byte edgeCount;
        while (true)
            try {
                while (true) {
                    // Each pass turns the load flags into a redraw, then checks the edges, then
                    // waits up to 100 ms.
                    tileX = PacketDispatcher.getPlayer().tileX;
                    tileY = PacketDispatcher.getPlayer().tileY;
                    // A cache hit sets changed and a request sets pendingReload. When both are
                    // set, nothing is cleared until transitioning is true.
                    if (this.changed && this.pendingReload) {
                        if (this.transitioning) {
                            this.transitioning = false;
                            this.changed = false;
                            this.pendingReload = false;
                            this.map.needsRedraw = true;
                        }

                    } else if (this.changed) {
                        this.changed = false;
                        this.map.needsRedraw = true;

                    } else if (this.pendingReload && this.transitioning) {
                        this.transitioning = false;
                        this.pendingReload = false;
                        this.map.needsRedraw = true;
                    }
                    nearMinX = false;
                    nearMinY = false;
                    nearMaxX = false;
                    nearMaxY = false;
                    edgeCount = 0;
                    // 没有未完成的请求时才检测是否触边
                    if ((this.pendingSends.size() <= 0) && (tileX >= 0)
                            && (tileY >= 0)) {
                        if (tileX < this.edgeMargin) {
                            nearMinX = true;
                            edgeCount = 1;
                        }
                        if (tileY < this.edgeMargin) {
                            nearMinY = true;
                            edgeCount++;
                        }
                        // Both upper bounds use the same margin, which was derived from cellWidth.
                        if (tileX > this.regionWidth - this.edgeMargin) {
                            nearMaxX = true;
                            edgeCount++;
                        }
                        if (tileY > this.regionHeight - this.edgeMargin) {
                            nearMaxY = true;
                            edgeCount++;
                        }
                        if (edgeCount > 0) {
                            byte[] direction = new byte[2];
                            // One edge gives a straight move with 3 ring cells; two edges give a
                            // diagonal with 5. Near low x gives direction 1, high x 7, low y 3 and
                            // high y 5. Low x with high y gives 2.
                            if (edgeCount == 1) {
                                if (nearMinX) {
                                    direction[0] = 1;
                                } else if (nearMaxX) {
                                    direction[0] = 7;
                                } else if (nearMaxY) {
                                    direction[0] = 5;
                                } else if (nearMinY) {
                                    direction[0] = 3;
                                }
                                direction[1] = 3;
                            } else if (edgeCount == 2) {
                                if ((nearMinX) && (nearMaxY)) {
                                    direction[0] = 2;
                                } else if ((nearMaxX) && (nearMaxY)) {
                                    direction[0] = 8;
                                } else if ((nearMinX) && (nearMinY)) {
                                    direction[0] = 0;
                                } else if ((nearMaxX) && (nearMinY)) {
                                    direction[0] = 6;
                                }
                                direction[1] = 5;
                            }
                            for (int j = 0; j < this.cellSceneIds.length; j++)
                                System.out.print(this.cellSceneIds[j] + " ");
                            this.lastDirection[0] = direction[0];
                            this.lastDirection[0] = direction[1];
                            // 这里进行了移动
                            performMove(direction);
                        }
                    }

                    // wait releases the monitor; refresh can end the 100 ms wait early.
                    synchronized (this) {
                        wait(100L);
                    }
                }
            } catch (InterruptedException ex) {
                // After an interrupt the trace is printed and the outer loop starts polling again.
                ex.printStackTrace();
            }
    }
}
