/*
 * Draws a scene minimap: a tile grid received as bytes is rendered once into an offscreen image by
 * an isometric projection, coloured from a table read from /elemColor.dat, and each frame that
 * image is blitted with markers for monsters, NPCs, players, the local player, team members and
 * hostile entities. In world mode a cursor moves over allNodes, a list rebuilt by setNodes with
 * the local player first, then monsters, NPCs and players; direction keys or taps pick a node, and
 * the fire key or a repeat tap opens a path-to popup. showFindPathForm offers the same NPCs and
 * players as rows of an XML list form. The constructor loads the colour table, loadScene must run
 * before drawScene can blit the image, and setNodes must run before key, touch or cursor code can
 * use the selection; leaving the map calls unloadScene, which drops the image and the shared tile
 * grid.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameHelper;
import main.MainCanvas;

public final class SceneMap
{
    // key codes minus 10 give the direction: 0 up, 1 down, 2 left, 3 right
    private static final byte[] DIRECTION_KEYS = { BaseScreen.keyUp, BaseScreen.keyDown, BaseScreen.keyLeft, BaseScreen.keyRight };
    /**
     * Column-major grid of tile type bytes, indexed [col][row]; it is static, so every instance
     * shares the grid that the last loadScene filled and that unloadScene nulls.
     */
    private static byte[][] tiles = null;
    private int sceneCols;
    private int sceneRows;
    /**
     * Pixels added to every projected x so that column 0 at the last row lands at x = 1; loadScene
     * sets it to tileWidth * rows / 2, e.g. 80 for 80 rows.
     */
    private int originOffset;
    /**
     * A tile covers 2 by 1 pixels at scale 1; changing these alters both the projection and the
     * offscreen image size computed in loadScene.
     */
    private int tileWidth = 2;
    private int tileHeight = 1;
    private int[] elemColors = null;
    /**
     * Lookup used by drawTiles, indexed by the unsigned tile byte, so it needs an entry for every
     * tile value the scene uses; it stays null if reading the colour file fails before the
     * assignment.
     */
    private int[] colorTable;
    /**
     * Index of the selected node in allNodes; key navigation and taps set it, and the selected
     * node is read back from allNodes at this index.
     */
    public int selectedIndex = 0;
    /**
     * Selection before the latest tap, compared in handleTouch to detect a repeat tap on the same
     * node.
     */
    private int lastIndex = 0;
    private boolean blink = false;
    public byte direction;
    public byte mode;
    public byte phase;
    private int scale = 1;
    /**
     * Screen position of the scene image's top-left corner; drawScene recomputes it each frame in
     * world mode, and handleTouch subtracts it to turn a tap into map pixels.
     */
    private int offsetX;
    private int offsetY;
    public boolean inWorld;
    private boolean wasDragging = false;
    /**
     * Set when the smoothed camera has caught up with the target, or whenever the local player is
     * selected; only then is the selected name drawn above the cursor.
     */
    private boolean centered = false;
    private Image doorImage = null;
    public Image sceneImage = null;
    private Image headImage = null;
    private Vector monsters = new Vector();
    private Vector npcs = new Vector();
    private Vector players = new Vector();
    /**
     * Navigation list rebuilt by setNodes: index 0 is the local player's own node with kind -1,
     * then monsters, NPCs and players in their vectors' order.
     */
    private Vector allNodes = new Vector();
    /**
     * Hex colours for the c attribute of list rows, chosen by node type: index 0 for types 0 to 2,
     * index 1 for 3 and 4, index 2 for 5 and 6.
     */
    private String[] colorCodes = { "ff0000", "ffff00", "a9a9a9" };
    /**
     * One list row; {row} receives tileY and {col} receives tileX, while the visible {zuobiao}
     * text reads x,y.
     */
    private String rowTemplate = "<tr><td><a c='{color}'>{type}</a><a>{name}</a></td><td><a cmd='g:lookNpc:{row},{col}' oc='cancelAll()'>{zuobiao}</a></td></tr>";
    private boolean showNpcs = true;
    private boolean showPlayers = true;
    private boolean showOthers = true;
    public MapNode selected;
    /**
     * Map-pixel position of the selected node, before offsetX/offsetY are added; every place that
     * changes the selection recomputes it.
     */
    private int targetX;
    private int targetY;
    /**
     * Cached width of the selected name, halved to centre the label over the cursor.
     */
    private int targetNameWidth;
    private String tipText = "按确定键传送到游标选中的地方。按左软键，弹出自动寻路列表，信息更全。";
    /**
     * True when the hint is wider than the strip between the margins, so drawScene scrolls it
     * instead of drawing it centred.
     */
    private boolean tipScrolls = false;
    private int tipX;
    /**
     * Distance the hint has moved past the left margin; it only decides when the scroll restarts.
     */
    private int tipOffset;
    /**
     * Inset of the hint strip from each side of the screen.
     */
    private int tipMargin = 52;
    /**
     * Last four wanted camera positions, oldest first, averaged by drawScene to smooth scrolling;
     * all start at zero.
     */
    private int[][] history = new int[4][2];
    /**
     * Cursor bob phase, stepping by 2 through -8..8 once per frame.
     */
    private byte bobOffset = -8;
    /**
     * Toggles between 0 and 1 each frame to alternate the two cursor arrow frames.
     */
    private byte frame = 0;
    
    /**
     * Builds the path-finding list: one row per NPC, then one per player, spliced into
     * /xml/findPathNpc.xml at {npc}. A row's command carries row,col as tileY,tileX, so a node at
     * tileX 12, tileY 30 yields g:lookNpc:30,12 and the visible text 12,30. NPC rows get a ！ or ？
     * marker for odd or even type; player rows get an empty marker. If loading the form throws,
     * the trace is printed and the form is still handed to the game.
     */
    public final void showFindPathForm() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<tr><td><a>名字</a></td><td><a>坐标</a></td></tr>");
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            final MapNode mapNode = (MapNode) this.npcs.elementAt(i);
            // Names pass through escapeXml because they land inside the XML markup.
            String html = Painter.replace(this.rowTemplate, "{name}", escapeXml(mapNode.name));
            final String withRow = Painter.replace(html, "{row}", new StringBuffer().append(mapNode.tileY).toString());
            html = Painter.replace(withRow, "{col}", new StringBuffer().append(mapNode.tileX).toString());
            html = Painter.replace(html, "{zuobiao}", new StringBuffer(String.valueOf(mapNode.tileX)).append(",").append(mapNode.tileY).toString());
            // Types 0 to 6 map in pairs onto the three colorCodes entries; e.g. type 4 takes
            // colorCodes[1] and, being even, the ？ marker.
            if (mapNode.type < 3) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[0]);
                if (mapNode.type % 2 != 0) {
                    html = Painter.replace(colored, "{type}", "！");
                }
                else {
                    html = Painter.replace(colored, "{type}", "？");
                }
            }
            else if (mapNode.type >= 3 && mapNode.type < 5) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[1]);
                if (mapNode.type % 2 != 0) {
                    html = Painter.replace(colored, "{type}", "！");
                }
                else {
                    html = Painter.replace(colored, "{type}", "？");
                }
            }
            else if (mapNode.type >= 5 && mapNode.type < 7) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[2]);
                if (mapNode.type % 2 != 0) {
                    html = Painter.replace(colored, "{type}", "！");
                }
                else {
                    html = Painter.replace(colored, "{type}", "？");
                }
            }
            sb.append(html);
        }
        for (int size = this.players.size(), j = 0; j < size; ++j) {
            final MapNode mapNode = (MapNode) this.players.elementAt(j);
            String html = Painter.replace(this.rowTemplate, "{name}", escapeXml(mapNode.name));
            final String withRow = Painter.replace(html, "{row}", new StringBuffer().append(mapNode.tileY).toString());
            html = Painter.replace(withRow, "{col}", new StringBuffer().append(mapNode.tileX).toString());
            html = Painter.replace(html, "{zuobiao}", new StringBuffer(String.valueOf(mapNode.tileX)).append(",").append(mapNode.tileY).toString());
            // Players use the same colour ranges as NPCs, but both parity branches fill {type}
            // with an empty string.
            if (mapNode.type < 3) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[0]);
                if (mapNode.type % 2 == 0) {
                    html = Painter.replace(colored, "{type}", "");
                }
                else {
                    html = Painter.replace(colored, "{type}", "");
                }
            }
            else if (mapNode.type >= 3 && mapNode.type < 5) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[1]);
                if (mapNode.type % 2 == 0) {
                    html = Painter.replace(colored, "{type}", "");
                }
                else {
                    html = Painter.replace(colored, "{type}", "");
                }
            }
            else if (mapNode.type >= 5 && mapNode.type < 7) {
                final String colored = Painter.replace(html, "{color}", this.colorCodes[2]);
                if (mapNode.type % 2 == 0) {
                    html = Painter.replace(colored, "{type}", "");
                }
                else {
                    html = Painter.replace(colored, "{type}", "");
                }
            }
            sb.append(html);
        }
        final String xml = Painter.replace(GameHelper.readTextResource("/xml/findPathNpc.xml"), "{npc}", sb.toString());
        final Form2 form = new Form2(PacketDispatcher.getGame(), PacketDispatcher.getGame());
        try {
            form.load(Painter.openResource(xml), "form");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        PacketDispatcher.getGame().accept(form);
    }
    
    /**
     * Maps each setting string to a visibility flag: exactly "0" shows that group, any other
     * string hides it, and a null argument throws NullPointerException from equals. The flags
     * govern NPC icons, player markers and team members in drawScene; the list form does not read
     * them.
     */
    public final void setFlags(final String npcSetting, final String playerSetting, final String otherSetting) {
        if (npcSetting.equals("0")) {
            this.showNpcs = true;
        }
        else {
            this.showNpcs = false;
        }
        if (playerSetting.equals("0")) {
            this.showPlayers = true;
        }
        else {
            this.showPlayers = false;
        }
        if (otherSetting.equals("0")) {
            this.showOthers = true;
        }
        else {
            this.showOthers = false;
        }
    }
    
    /**
     * Places the hint once: if it fits between the margins it is centred there, otherwise it
     * scrolls and starts from mid-screen. With a 240-pixel screen and a 100-pixel hint, the strip
     * is 240 - 104 = 136 wide and tipX = 52 + (136 - 100) / 2 = 70. It also loads the colour table
     * and the door and head images that drawScene needs.
     */
    public SceneMap(final boolean inWorld) {
        this.inWorld = inWorld;
        if (BaseScreen.font.stringWidth(this.tipText) > BaseScreen.screenWidth - (this.tipMargin << 1)) {
            this.tipScrolls = true;
            this.tipX = BaseScreen.screenWidth >> 1;
        }
        else {
            this.tipX = this.tipMargin + ((BaseScreen.screenWidth - (this.tipMargin << 1) - BaseScreen.font.stringWidth(this.tipText)) >> 1);
        }
        this.loadColorTable();
        this.doorImage = GameHelper.loadImage("/worldRes/door.png");
        this.headImage = GameHelper.loadImage("/worldRes/curSceneHead.png");
    }
    
    /**
     * Copies the player's current map cell into the first node of kind -1, which setNodes places
     * at index 0; if no such node exists nothing changes.
     */
    public final void syncSelfPosition() {
        for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
            final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
            if (mapNode.kind == -1) {
                mapNode.tileX = PacketDispatcher.getPlayer().mapCellX;
                mapNode.tileY = PacketDispatcher.getPlayer().mapCellY;
                break;
            }
        }
    }
    
    /**
     * Stores the three vectors as given and rebuilds allNodes with a fresh self node at index 0,
     * so navigation indices follow self, monsters, NPCs, players. The selection is reset to that
     * self node, with its map-pixel target and name width recomputed.
     */
    public final void setNodes(final Vector monsters, final Vector npcs, final Vector players) {
        this.monsters = monsters;
        this.npcs = npcs;
        this.players = players;
        this.allNodes.removeAllElements();
        final MapNode mapNode = new MapNode(new StringBuffer("我(").append(PacketDispatcher.getPlayer().name).append(")").toString(), PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, (byte)(-1), (byte)(-1));
        this.allNodes.addElement(mapNode);
        this.appendNodes(this.monsters);
        this.appendNodes(this.npcs);
        this.appendNodes(this.players);
        this.selected = (MapNode) this.allNodes.elementAt(0);
        this.targetX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
        this.targetY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
        this.targetNameWidth = BaseScreen.font.stringWidth(this.selected.name);
    }
    
    private void appendNodes(final Vector vector) {
        for (int size = vector.size(), i = 0; i < size; ++i) {
            this.allNodes.addElement(vector.elementAt(i));
        }
    }
    
    /**
     * Per-frame render and input pass. It advances the cursor animation, draws the framed box,
     * moves the camera toward the selected node, blits the scene image, and in world mode overlays
     * markers, the cursor, the scrolling hint and the selected name. Then, when no form is open, a
     * direction key moves the selection, otherwise the soft keys and fire open menus or leave the
     * map. loadScene must have set sceneImage first.
     */
    public final void drawScene(final Graphics graphics) {
        // bobOffset steps by 2 and wraps to -8 once it passes 8, a nine-frame cycle through -8..8.
        this.bobOffset += 2;
        if (this.bobOffset > 8) {
            this.bobOffset = -8;
        }
        ++this.frame;
        if (this.frame > 1) {
            this.frame = 0;
        }
        MainCanvas.drawLabeledBox(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight, PacketDispatcher.getView().modeConfig.mapName, "操作", "返回");
        if (this.inWorld) {
            this.centered = false;
            // Camera position that would put the target at the screen centre, in map pixels.
            final int wantedX = this.targetX - (BaseScreen.screenWidth >> 1);
            final int wantedY = this.targetY - (BaseScreen.screenHeight >> 1);
            // average the last camera targets to smooth the scrolling
            final int last = this.history.length - 1;
            // Shifts each entry one slot toward the front, dropping the oldest, so the newest goes
            // in the last slot.
            for (int i = 0; i < last; ++i) {
                this.history[i][0] = this.history[i + 1][0];
                this.history[i][1] = this.history[i + 1][1];
            }
            this.history[last][0] = wantedX;
            this.history[last][1] = wantedY;
            int sumX = 0;
            int sumY = 0;
            for (int j = 0; j <= last; ++j) {
                sumX += this.history[j][0];
                sumY += this.history[j][1];
            }
            // Example: with history 0, 0, 0 and a new wanted x of 100, avgX is 400 / 4... that is
            // (0 + 0 + 0 + 100) / 4 = 25.
            final int avgX = sumX / (last + 1);
            final int avgY = sumY / (last + 1);
            // Addition binds tighter than the shift, so this is (offsetX - avgX) >> 1, moving the
            // offset halfway toward -avgX; with offsetX -100 and avgX 25 it becomes -125 >> 1 =
            // -63.
            this.offsetX = -avgX + this.offsetX >> 1;
            this.offsetY = -avgY + this.offsetY >> 1;
            // Holds only when the four stored targets average exactly to the current one, e.g.
            // after the target has stayed put for four frames.
            if (avgX == wantedX) {
                this.centered = true;
            }
        }
        // Restricts drawing to the map window inside the box border: 13 pixels in from each side,
        // 30 from the top and 35 from the bottom.
        graphics.setClip(13, 30, BaseScreen.screenWidth - 26, BaseScreen.screenHeight - 65);
        // Anchor 20 is TOP|LEFT in MIDP, so offsetX/offsetY is the image's top-left corner.
        graphics.drawImage(this.sceneImage, this.offsetX, this.offsetY, 20);
        if (this.inWorld) {
            // Markers are placed with the offset as smoothed above, captured before the offset is
            // reset further down for the cursor.
            final int baseX = this.offsetX;
            final int baseY = this.offsetY;
            this.blink = !this.blink;
            for (int size = this.monsters.size(), i = 0; i < size; ++i) {
                final MapNode mapNode = (MapNode) this.monsters.elementAt(i);
                final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1) - 10 + baseX;
                final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1) - 5 + baseY;
                // Each monster marker is built from the door sheet: the 14x14 frame drawn mirrored
                // 11 pixels to the right and plain at x, then a 13x6 inner region picked by type.
                graphics.drawRegion(this.doorImage, 0, 0, 14, 14, Painter.TRANS_MIRROR, x + 11, y, 20);
                graphics.drawRegion(this.doorImage, 0, 0, 14, 14, 0, x, y, 20);
                int srcX;
                int srcY;
                // Type 0 takes the sheet region at 14,8, type 2 at 14,0, types 3 and 4 at 28,0,
                // and every other type at 28,8.
                if (mapNode.type == 0) {
                    srcX = 14;
                    srcY = 8;
                }
                else if (mapNode.type == 2) {
                    srcX = 14;
                    srcY = 0;
                }
                else if (mapNode.type == 3 || mapNode.type == 4) {
                    srcX = 28;
                    srcY = 0;
                }
                else {
                    srcX = 28;
                    srcY = 8;
                }
                graphics.drawRegion(this.doorImage, srcX, srcY, 13, 6, 0, x + 6, y + 4, 20);
            }
            if (this.showNpcs) {
                for (int size = this.npcs.size(), i = 0; i < size; ++i) {
                    final MapNode mapNode = (MapNode) this.npcs.elementAt(i);
                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1) - 4;
                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1) - 16;
                    // Types below 7 use icon 338 + type - 1, e.g. type 2 gives 339; higher types
                    // use type - 4, e.g. type 9 gives 5.
                    if (mapNode.type < 7) {
                        MainCanvas.settings.drawIcon(graphics, 338 + mapNode.type - 1, x + baseX, y + baseY, 0);
                    }
                    else {
                        MainCanvas.settings.drawIcon(graphics, mapNode.type - 4, x + baseX, y + baseY, 0);
                    }
                }
            }
            if (this.showPlayers) {
                for (int size = this.players.size(), i = 0; i < size; ++i) {
                    final MapNode mapNode = (MapNode) this.players.elementAt(i);
                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                    // Anchor 33 is BOTTOM|HCENTER, so the 8x23 figure stands on the node's point;
                    // players use the column at x 8 of npcIcon, while the local player and team
                    // members use the column at 0.
                    graphics.drawRegion(PacketDispatcher.getView().npcIcon, 8, 0, 8, 23, 0, x + baseX, y + baseY, 33);
                }
            }
            final int selfX = this.tileToScreenX(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
            final int selfY = this.tileToScreenY(PacketDispatcher.getPlayer().mapCellX, PacketDispatcher.getPlayer().mapCellY, 1);
            // Keeps the self node in allNodes on the player's live cell, so navigation and taps
            // measure from where the player now is.
            if (this.allNodes.size() > 0) {
                final MapNode self = (MapNode) this.allNodes.elementAt(0);
                self.tileX = PacketDispatcher.getPlayer().mapCellX;
                self.tileY = PacketDispatcher.getPlayer().mapCellY;
            }
            // When the local player is selected, the camera target follows the player and the name
            // label is always shown.
            if (this.selected != null && this.selected.kind == -1) {
                this.targetX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
                this.targetY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
                this.centered = true;
            }
            // Sets the offset to centre the target exactly; the cursor below uses this value, and
            // the next frame's smoothing halves from it.
            this.offsetX = (BaseScreen.screenWidth >> 1) - this.targetX;
            this.offsetY = (BaseScreen.screenHeight >> 1) - this.targetY;
            graphics.drawRegion(PacketDispatcher.getView().npcIcon, 0, 0, 8, 23, 0, selfX + baseX, selfY + baseY, 33);
            if (PacketDispatcher.getPlayer().hasBubble) {
                graphics.drawImage(this.headImage, selfX + baseX, selfY + baseY - 25, 33);
            }
            if (this.showOthers) {
                for (int length = PacketDispatcher.getPlayer().teamSlots.length, i = 0; i < length; ++i) {
                    final NameTag member;
                    // A team member is drawn only when the slot is filled and its caption is
                    // present, is not 离线, and equals the current map name.
                    if ((member = PacketDispatcher.getPlayer().teamSlots[i]) != null && member.caption != null && !member.caption.equals("离线") && PacketDispatcher.getView().modeConfig.mapName.equals(member.caption)) {
                        final int x = this.tileToScreenX(member.mapCellX, member.mapCellY, 1);
                        final int y = this.tileToScreenY(member.mapCellX, member.mapCellY, 1);
                        graphics.drawRegion(PacketDispatcher.getView().npcIcon, 0, 0, 8, 23, 0, x + baseX, y + baseY, 33);
                        // Member names are drawn in blue (0x0000FF), raised to 30 pixels when the
                        // head image takes the space above the figure, and to 20 otherwise.
                        graphics.setColor(255);
                        if (member.hasBubble) {
                            graphics.drawImage(this.headImage, x + baseX, y + baseY - 25, 33);
                            graphics.drawString(member.name, x + baseX, y + baseY - 30, 33);
                        }
                        else {
                            graphics.drawString(member.name, x + baseX, y + baseY - 20, 33);
                        }
                    }
                }
            }
            // Entities of kind 0 whose ownerSide differs from the player's get a small red ring
            // with a short diagonal stroke at their cell.
            for (int i = 0; i < ObjectManager.entities.size(); ++i) {
                final Entity entity;
                if ((entity = (Entity) ObjectManager.entities.elementAt(i)).kind == 0) {
                    final NameTag actor = (NameTag) entity;
                    final int x = this.tileToScreenX(actor.mapCellX, actor.mapCellY, 1);
                    final int y = this.tileToScreenY(actor.mapCellX, actor.mapCellY, 1);
                    if (actor.ownerSide != PacketDispatcher.getPlayer().ownerSide) {
                        graphics.setColor(16711680);
                        graphics.drawLine(x + baseX + 1, y + baseY + 1, x + baseX + 2, y + baseY + 2);
                        graphics.drawArc(x + baseX, y + baseY, 3, 3, 0, 360);
                    }
                }
            }
            if (this.selected != null) {
                int cursorX = 0;
                int cursorY = 0;
                // Cursor height depends on the selected node's kind so the arrow clears its
                // marker: kind 0 goes 22 pixels up, kind 1 goes 35, kind -1 goes 43, and kind 2
                // sits on the point.
                if (this.selected.kind == 0) {
                    cursorX = this.targetX + this.offsetX + 2;
                    cursorY = this.targetY + this.offsetY - 22;
                }
                else if (this.selected.kind == 1) {
                    cursorX = this.targetX + this.offsetX - 1;
                    cursorY = this.targetY + this.offsetY - 35;
                }
                else if (this.selected.kind == 2) {
                    cursorX = this.targetX + this.offsetX;
                    cursorY = this.targetY + this.offsetY;
                }
                else if (this.selected.kind == -1) {
                    cursorX = this.targetX + this.offsetX;
                    cursorY = this.targetY + this.offsetY - 43;
                }
                // bob is the negated absolute value of bobOffset, so the cursor rises by up to 8
                // pixels and returns.
                int bob = this.bobOffset;
                if (this.bobOffset > 0) {
                    bob = -this.bobOffset;
                }
                // Frame 0 draws the arrow as a left half plus its mirrored, rotated copy to the
                // right; frame 1 draws the single 8-pixel column at x 8 of the sprite.
                if (this.frame == 0) {
                    Painter.arrowSprite.drawRegion(graphics, 0, 0, 8, 21, 0, cursorX - 8, cursorY + bob, 20);
                    Painter.arrowSprite.drawRegion(graphics, 0, 0, 8, 21, Painter.TRANS_MIRROR_ROT180, cursorX, cursorY + bob, 20);
                }
                else if (this.frame == 1) {
                    Painter.arrowSprite.drawRegion(graphics, 8, 0, 8, 21, 0, cursorX - 5, cursorY + bob, 20);
                }
                // The hint scrolls 4 pixels a frame; once tipX is left of the margin, tipOffset
                // counts the same distance, and when it exceeds the text width the hint restarts
                // at the right edge. With a 300-pixel hint and a 52 margin, tipX first drops below
                // 52 at 48, and tipOffset passes 300 at 304 after 76 frames, when tipX would be
                // -252 and the text's right end at 48, already outside the strip.
                if (this.tipScrolls) {
                    this.tipX -= 4;
                    if (this.tipX < this.tipMargin) {
                        this.tipOffset += 4;
                    }
                    if (this.tipOffset > BaseScreen.font.stringWidth(this.tipText)) {
                        this.tipX = BaseScreen.screenWidth - this.tipMargin;
                        this.tipOffset = 0;
                    }
                }
                // The clip limits the hint to the 19-pixel strip between the margins, then is
                // widened to the whole screen for the name label.
                graphics.setClip(this.tipMargin, BaseScreen.screenHeight - 31, BaseScreen.screenWidth - (this.tipMargin << 1), 19);
                Painter.drawText(graphics, this.tipText, this.tipX, BaseScreen.screenHeight - 31, 0, 16776960, 20);
                graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                // The name is centred over the cursor and drawn 30 pixels above it in yellow
                // (0xFFFF00).
                if (this.centered) {
                    Painter.drawText(graphics, this.selected.name, cursorX - (this.targetNameWidth >> 1), cursorY - 30, 0, 16776960, 20);
                }
            }
        }
        // Restores the map window clip before input handling.
        graphics.setClip(13, 30, BaseScreen.screenWidth - 26, BaseScreen.screenHeight - 65);
        // Keys are read only while no form is open, so an open popup takes the input.
        if (PacketDispatcher.getGame().getCurrentForm() == null) {
            byte pressed = -1;
            // The first pressed key in up, down, left, right order wins.
            for (int i = 0; i < DIRECTION_KEYS.length; ++i) {
                if (PacketDispatcher.getGame().isKeyPressed(DIRECTION_KEYS[i])) {
                    pressed = (byte)(DIRECTION_KEYS[i] - 10);
                    break;
                }
            }
            // With no direction key, or no selection, the left soft key opens the scene menu, the
            // right soft key leaves the map, and fire opens the path-to popup for the selected
            // node.
            if (pressed == -1 || this.selected == null) {
                if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.keySoftLeft)) {
                    PacketDispatcher.getGame().loadFormFile("/xml/scenePop.xml");
                    PacketDispatcher.getGame().repaint();
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.keySoftRight)) {
                    if (this.inWorld) {
                        // Leaving switches to game state 4 in world mode, or sets
                        // MainCanvas.state2 to 6 otherwise, then frees the scene image and tile
                        // grid.
                        PacketDispatcher.getGame().setState((byte)4);
                    }
                    else {
                        MainCanvas.state2 = 6;
                    }
                    PacketDispatcher.getGame().repaint();
                    this.unloadScene();
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.keyFire)) {
                    // The popup text is 寻路到 followed by the escaped name, substituted for {text};
                    // the form is shown modal.
                    final String xml = Painter.replace(GameHelper.readTextResource("/xml/sceneToPop.xml"), "{text}", new StringBuffer("寻路到").append(escapeXml(this.selected.name)).toString());
                    final Form2 form = new Form2(PacketDispatcher.getGame(), PacketDispatcher.getGame());
                    try {
                        form.load(Painter.openResource(xml), "form");
                        PacketDispatcher.getGame().accept(form);
                        PacketDispatcher.getGame().setModal(true);
                        PacketDispatcher.getGame().repaint();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // move the cursor to the nearest node in the pressed direction
                int newIndex;
                if (pressed >= 0 && pressed < 4) {
                    this.targetX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
                    this.targetY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
                    // Candidates are measured from the selected node's map pixel; the gap across
                    // the pressed direction counts three times, so nodes nearly in line win.
                    final int fromX = this.targetX;
                    final int fromY = this.targetY;
                    // Starting best at 1000 ignores nodes whose weighted distance is 1000 or more;
                    // if no node qualifies, bestIndex keeps the current index and the cursor
                    // stays.
                    int best = 1000;
                    int bestIndex = this.selectedIndex;
                    switch (pressed) {
                        case 0: {
                            for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
                                if (i != this.selectedIndex) {
                                    final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
                                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                                    // Up accepts only nodes strictly above; e.g. from 100,100 a
                                    // node at 100,80 scores 20 while one at 110,95 scores 30 + 5 =
                                    // 35, so the first wins.
                                    final int distance = Math.abs(fromX - x) * 3 + Math.abs(fromY - y);
                                    if (best > distance && fromY > y) {
                                        best = distance;
                                        bestIndex = i;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
                                if (i != this.selectedIndex) {
                                    final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
                                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                                    final int distance = Math.abs(fromX - x) * 3 + Math.abs(y - fromY);
                                    if (best > distance && fromY < y) {
                                        best = distance;
                                        bestIndex = i;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
                                if (i != this.selectedIndex) {
                                    final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
                                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                                    // Left and right weight the vertical gap three times instead,
                                    // and accept only nodes strictly to that side.
                                    final int distance = Math.abs(fromX - x) + Math.abs(fromY - y) * 3;
                                    if (best > distance && fromX > x) {
                                        best = distance;
                                        bestIndex = i;
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
                                if (i != this.selectedIndex) {
                                    final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
                                    final int x = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                                    final int y = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                                    final int distance = Math.abs(fromX - x) + Math.abs(fromY - y) * 3;
                                    if (best > distance && fromX < x) {
                                        best = distance;
                                        bestIndex = i;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (bestIndex != -1) {
                        newIndex = bestIndex;
                    }
                    else {
                        newIndex = this.selectedIndex;
                    }
                }
                else {
                    newIndex = this.selectedIndex;
                }
                // Whatever the outcome, the selected node, its target and the cached name width
                // are refreshed from the index.
                this.selectedIndex = newIndex;
                this.selected = (MapNode) this.allNodes.elementAt(this.selectedIndex);
                this.targetX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
                this.targetY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
                this.targetNameWidth = BaseScreen.font.stringWidth(this.selected.name);
                PacketDispatcher.getGame().repaint();
            }
            PacketDispatcher.getGame().repaint();
        }
    }
    
    /**
     * Reads a big-endian short column count, a short row count, then cols x rows tile bytes in
     * column-major order, and renders them once into an offscreen image of (cols + rows) by (cols
     * + rows) pixels at scale 1. If the stream ends inside the tile data, the EOFException is
     * printed and the unread tiles stay 0 before the image is drawn. The image is then centred on
     * screen and the game switches to state 7.
     */
    public final void loadScene(final byte[] data) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            this.sceneCols = dataInputStream.readShort();
            this.sceneRows = dataInputStream.readShort();
            // With tileWidth 2 this equals rows; e.g. 80 rows give an origin offset of 80.
            this.originOffset = this.tileWidth * this.sceneRows >> 1;
            SceneMap.tiles = new byte[this.sceneCols][this.sceneRows];
            for (int i = 0; i < this.sceneCols; ++i) {
                for (int j = 0; j < this.sceneRows; ++j) {
                    SceneMap.tiles[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Example: 100 columns and 80 rows give a 180 by 180 image.
        final int width = (this.tileWidth / 2 * this.sceneCols + this.tileWidth / 2 * this.sceneRows) * this.scale;
        final int height = (this.tileHeight * this.sceneCols + this.tileHeight * this.sceneRows) * this.scale;
        final Image image = Image.createImage(width, height);
        final Graphics graphics = image.getGraphics();
        // The image is cleared to black first, so pixels no tile rectangle covers stay black.
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        this.drawTiles(graphics, 0, 0, this.sceneCols, this.sceneRows, this.scale, false);
        this.sceneImage = image;
        // Subtraction binds before the shift, so this is (screen - image) / 2, centring the image;
        // it goes negative when the image is larger than the screen.
        this.offsetX = BaseScreen.screenWidth - this.sceneImage.getWidth() >> 1;
        this.offsetY = BaseScreen.screenHeight - this.sceneImage.getHeight() >> 1;
        PacketDispatcher.getGame().setState((byte)7);
    }
    
    /**
     * Reads /elemColor.dat: a short count, then that many UTF strings whose first two characters
     * are dropped and the rest parsed as hex, e.g. "0xff0000" gives 0xFF0000. Any failure prints a
     * trace; if it happens before the final assignment, colorTable stays null.
     */
    private void loadColorTable() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(Painter.openResource("/elemColor.dat"));
            this.elemColors = new int[dataInputStream.readShort()];
            for (int i = 0; i < this.elemColors.length; ++i) {
                final String utf;
                this.elemColors[i] = Integer.parseInt((utf = dataInputStream.readUTF()).substring(2, utf.length()), 16);
            }
            // Tiles index the colours by tile type, so two types of one colour keep both entries.
            this.colorTable = this.elemColors;
            dataInputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the five XML special characters with entities so a name cannot break the quoted
     * attributes or tags of the form markup; null passes through as null, and other characters are
     * copied unchanged.
     */
    private static String escapeXml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    // isometric projection of a tile to map pixels
    private int tileToScreenX(final int col, final int row, final int scale) {
        // x grows by one pixel per step of col - row at scale 1, then is shifted by originOffset;
        // e.g. col 5, row 2 gives 3 + originOffset.
        return (this.tileWidth * scale * (col - row) >> 1) + this.originOffset * scale;
    }
    
    /**
     * y is half of col + row, floored, times scale; the second term is 0 while tileHeight is 1.
     * E.g. col 5, row 2 gives 7 >> 1 = 3.
     */
    private int tileToScreenY(final int col, final int row, final int scale) {
        return (this.tileHeight * (col + row) >> 1) * scale + (this.tileHeight >> 1) * scale;
    }
    
    /**
     * Drops the image and the shared static tile grid, so loadScene must run again before the map
     * is drawn.
     */
    private void unloadScene() {
        this.sceneImage = null;
        SceneMap.tiles = null;
    }
    
    /**
     * Fills one tileWidth x tileHeight rectangle per tile, scaled and centred on the projected
     * point, in the colour the tile byte selects in colorTable; counts beyond the scene size are
     * clamped to it.
     */
    private void drawTiles(final Graphics graphics, final int x, final int y, final int cols, final int rows, final int scale, final boolean flag) {
        int colCount = cols;
        int rowCount = rows;
        if (colCount > this.sceneCols) {
            colCount = this.sceneCols;
        }
        if (rowCount > this.sceneRows) {
            rowCount = this.sceneRows;
        }
        for (int i = 0; i < colCount; ++i) {
            for (int j = 0; j < rowCount; ++j) {
                // Masking with 0xFF reads the byte as 0..255, so a byte of -1 indexes entry 255.
                final int tile = SceneMap.tiles[i][j] & 0xFF;
                final int color = this.colorTable[tile];
                final int tileX = this.tileToScreenX(i, j, scale);
                final int tileY = this.tileToScreenY(i, j, scale);
                graphics.setColor(color);
                graphics.fillRect(tileX - this.tileWidth * scale / 2, tileY - this.tileHeight * scale / 2, this.tileWidth * scale, this.tileHeight * scale);
            }
        }
    }
    
    /**
     * Handles a tap in screen pixels. The bottom-right button area leaves the map like the right
     * soft key and also sets modal, or hands the game a null form when one is open; the
     * bottom-left area opens the scene menu. Any other tap selects the first node within 6 pixels
     * of the point, and a tap that leaves the selection unchanged, including one that hits no
     * node, opens the path-to popup.
     */
    public final void handleTouch(final int x, final int y) {
        if (x > BaseScreen.screenWidth - 52 && y > BaseScreen.screenHeight - 30 && x < BaseScreen.screenWidth - 12 && y < BaseScreen.screenHeight - 12) {
            if (PacketDispatcher.getGame().getCurrentForm() == null) {
                if (this.inWorld) {
                    PacketDispatcher.getGame().setState((byte)4);
                }
                else {
                    MainCanvas.state2 = 6;
                }
                this.unloadScene();
                PacketDispatcher.getGame().repaint();
                PacketDispatcher.getGame().setModal(true);
                return;
            }
            PacketDispatcher.getGame().accept((Form2) null);
        }
        else if (x > 12 && y > BaseScreen.screenHeight - 30 && x < 52 && y < BaseScreen.screenHeight - 12) {
            PacketDispatcher.getGame().loadFormFile("/xml/scenePop.xml");
            PacketDispatcher.getGame().repaint();
        }
        else {
            this.lastIndex = this.selectedIndex;
            int hitIndex = this.selectedIndex;
            // convert the touch point to map pixels relative to the selected node
            final int selX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
            final int selY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
            // selX cancels out, so mapX is simply x - offsetX: with offsetX -40, a tap at x 100 is
            // map pixel 140.
            final int dx = x - (selX + this.offsetX);
            final int dy = y - (selY + this.offsetY);
            final int mapX = selX + dx;
            final int mapY = selY + dy;
            this.blink = !this.blink;
            // Nodes are tested in allNodes order, so where markers overlap, the local player, then
            // monsters, NPCs and players take precedence.
            for (int size = this.allNodes.size(), i = 0; i < size; ++i) {
                final MapNode mapNode = (MapNode) this.allNodes.elementAt(i);
                final int nodeX = this.tileToScreenX(mapNode.tileX, mapNode.tileY, 1);
                final int nodeY = this.tileToScreenY(mapNode.tileX, mapNode.tileY, 1);
                if (mapX >= nodeX - 6 && mapX <= nodeX + 6 && mapY >= nodeY - 6 && mapY <= nodeY + 6) {
                    hitIndex = i;
                    break;
                }
            }
            this.selectedIndex = hitIndex;
            this.selected = (MapNode) this.allNodes.elementAt(this.selectedIndex);
            this.targetX = this.tileToScreenX(this.selected.tileX, this.selected.tileY, 1);
            this.targetY = this.tileToScreenY(this.selected.tileX, this.selected.tileY, 1);
            this.targetNameWidth = BaseScreen.font.stringWidth(this.selected.name);
            // The same index as before the tap counts as a repeat tap, which confirms the target.
            if (this.lastIndex == this.selectedIndex) {
                final String xml = Painter.replace(GameHelper.readTextResource("/xml/sceneToPop.xml"), "{text}", new StringBuffer("寻路到").append(escapeXml(this.selected.name)).toString());
                final Form2 form = new Form2(PacketDispatcher.getGame(), PacketDispatcher.getGame());
                try {
                    form.load(Painter.openResource(xml), "form");
                    PacketDispatcher.getGame().accept(form);
                    PacketDispatcher.getGame().setModal(true);
                    PacketDispatcher.getGame().repaint();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PacketDispatcher.getGame().repaint();
        }
    }
}
