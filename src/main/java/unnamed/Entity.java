/*
 * Holds one map object's tile position, map cell, screen position and drawing data, with
 * coordinates worked out through the shared view and player from PacketDispatcher. placeAt turns a
 * map position into a cell, a loaded-block slot, local tile indices and a pixel position. getViewX
 * and getViewY then offset that pixel position by the camera and tile height. parseData fills
 * layer, extra and frames from colon-separated text; draw, paint and update are empty here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameHelper;

public class Entity
{
    public short tileX;
    public short tileY;
    public short layer;
    public short extra;
    public short snapTileX;
    public short snapTileY;
    public short lastTileX;
    public short lastTileY;
    public short mapCellX;
    public short mapCellY;
    public byte kind;
    public int width;
    public int height;
    public int baseX;
    public int baseY;
    public long stamp;
    public byte state;
    public short[] frames;
    public boolean visible;
    public byte flags;
    public short hitSize;
    public EntityRef owner;
    public int screenX;
    public int screenY;
    public String name;

    public Entity() {
        // Tile indices of -1 mark an entity that has not been placed yet; placeAt sets real
        // values.
        this.tileX = -1;
        this.tileY = -1;
        // Stays -1 unless parseData reads a non-empty second field.
        this.extra = -1;
        this.hitSize = 40;
        this.visible = true;
    }

    public void parseData(String text) {
        StringBuffer buffer = new StringBuffer(text);
        // Fields are read in a fixed order: layer, optional extra, frames, optional fourth field;
        // a non-numeric layer throws NumberFormatException.
        this.layer = Short.parseShort(TextWidget.readUntil(buffer, ':'));
        final String extraText = TextWidget.readUntil(buffer, ':');
        if (extraText.length() > 0) {
            this.extra = Short.parseShort(extraText);
        }
        this.frames = GameHelper.parseShortArray(TextWidget.readUntil(buffer, ':'));
        final String lastText = TextWidget.readUntil(buffer, ':');
        if (lastText.length() > 0) {
            // parsed only to validate the field; the value is not kept
            Byte.parseByte(lastText);
        }
    }

    public final int getViewY() {
        // Raises the sprite by the tile's height level; e.g. screenY 300, cameraY 100, height 2,
        // heightStep 8 gives 184.
        return this.screenY - PacketDispatcher.getView().cameraY - PacketDispatcher.getView().getHeight(this.tileX, this.tileY) * PacketDispatcher.getView().heightStep;
    }

    public final int getViewX() {
        return this.screenX - PacketDispatcher.getView().cameraX;
    }

    public final int mapToScreenY(final int mapY) {
        if (this.kind == 100) {
            return this.screenY;
        }
        // Shifts by the anchor's map-to-screen offset; e.g. anchor baseY 200, screenY 80, mapY 230
        // gives 110.
        return mapY - PacketDispatcher.getPlayer().baseY + PacketDispatcher.getPlayer().screenY;
    }

    public final int mapToScreenX(final int mapX) {
        // Entities of kind 100 ignore the argument and report their own screen position.
        if (this.kind == 100) {
            return this.screenX;
        }
        return mapX - PacketDispatcher.getPlayer().baseX + PacketDispatcher.getPlayer().screenX;
    }

    public void draw(final Graphics graphics) {
    }

    public void paint(final Graphics graphics) {
    }

    public void update() {
    }

    public final void setTile(final short tileX, final short tileY) {
        // Sets only the tile indices; the snap, last and screen fields keep their old values.
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public final boolean placeAt(final int mapCellX, final int mapCellY) {
        this.mapCellX = (short) PacketDispatcher.getView().modeConfig.toCellX(mapCellX, mapCellY);
        this.mapCellY = (short) PacketDispatcher.getView().modeConfig.toCellY(mapCellX, mapCellY);
        // index of the loaded block holding this cell, or -1 when it is not loaded
        final byte slot = PacketDispatcher.getView().mapLoader.indexOfScene((short)(this.mapCellX / MapLoader.cellWidth * PacketDispatcher.getView().modeConfig.gridCols + this.mapCellY / MapLoader.cellHeight));
        // On failure the map cell fields are already updated, but tile and screen fields are left
        // unchanged.
        if (slot == -1) {
            return false;
        }
        // Loaded blocks sit three to a row, so slot / 3 picks the block row and % gives the offset
        // inside it; e.g. slot 4, blockWidth 8, cell 19 gives 8 + 3 = 11. The X-derived index goes
        // to tileX, the first index as MapView and MapLoader use it.
        this.lastTileX = (this.snapTileX = (this.tileX = (short)(slot / 3 * MapLoader.cellWidth + this.mapCellX % MapLoader.cellWidth)));
        this.lastTileY = (this.snapTileY = (this.tileY = (short)(slot % 3 * MapLoader.cellHeight + this.mapCellY % MapLoader.cellHeight)));
        final int originX = PacketDispatcher.getView().modeConfig.toWorldX(this.mapCellX, this.mapCellY);
        final int originY = PacketDispatcher.getView().modeConfig.toWorldY(this.mapCellX, this.mapCellY);
        this.screenX = PacketDispatcher.getView().tileToPixelX(this.tileX, this.tileY);
        this.screenY = PacketDispatcher.getView().tileToPixelY(this.tileX, this.tileY);
        // Uses the parameter, not the field, adding the position's offset from its cell's world
        // origin; e.g. position 105 with origin 96 adds 9.
        this.screenX += mapCellX - originX;
        this.screenY += mapCellY - originY;
        return true;
    }
}
