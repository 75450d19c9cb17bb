/*
 * Represents a map actor that walks the isometric tile grid, runs an animation state machine, and
 * draws itself with floating combat numbers and effects. Movement requests go from moveTo or
 * moveToCell through tryTarget and tryStep, which set the snap target and pathPending. The update
 * path then calls updatePath, which fetches a PathNode list from the view and steps toward it each
 * frame. Screen and base coordinates move together during a step, so map position and screen
 * position stay in step. setState filters animation changes by priority, rank and the flagged
 * offset of 41, while setAnimState handles the death and revive side effects. Most collaborators,
 * such as the view, the player and the game, are reached through static PacketDispatcher
 * accessors, so a unit must not be updated before those exist.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

public class Unit extends Entity {

    /**
     * Compared with the player's ownerSide in paint on difficulty 3 to decide which of allyView or
     * enemyView applies.
     */
    public byte ownerSide;
    /**
     * Read only by facingCode, which maps it to a code for kinds 100 and 0.
     */
    public byte phase;
    public String label;
    public int titleColor;
    public short level;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public boolean pvpEnabled;
    public byte rank;
    public byte variant;
    public byte moveRange;
    /**
     * Counted up once per paintBubble call; the bubble hides once the count passes 10.
     */
    public int bubbleTimer;
    public boolean bubbleShown;
    public String[] bubbleLines;
    /**
     * Bubble width in pixels, and also the distance the bubble is shifted left of the unit along
     * with 18 more pixels.
     */
    public static byte DEFAULT_BUBBLE_WIDTH = 80;
    /**
     * Passed to drawBubble as the text height of the bubble box.
     */
    public short bubbleOffset;
    /**
     * When set, advanceFrame also advances this vehicle's frames and those of its children.
     */
    public Vehicle companion;
    /**
     * Facing 0 to 7; updatePath turns it into a screen step, where 0 to 3 move along one screen
     * axis and 4 to 7 move diagonally.
     */
    public byte facingDir;
    /**
     * Kept across flips between facings 0 and 1 by setFacing; facesLeft reads it to decide the
     * mirroring for facings 0 and 1.
     */
    public byte lastFacing;
    /**
     * Facing before the latest setFacing call; updatePath compares it with facingDir to snap to
     * the tile centre on a turn.
     */
    private byte previousFacing;
    /**
     * Stored animation state, which may already include a rank offset and a flag offset of 41;
     * helper predicates subtract 41 before testing ranges.
     */
    public byte animState;
    public byte stepTimer;
    public byte frameIndex;
    /**
     * Pixel step per frame: index 0 is the main axis step and index 1 is the vertical part of a
     * diagonal step.
     */
    public byte[] moveDelta;
    /**
     * Set by tryStep and consumed by updatePath, which then asks the view for a fresh path.
     */
    private boolean pathPending;

    public boolean attackReady;

    /**
     * These four arrays share ten slots indexed by applyHit and reduceHit: a value, an accumulated
     * loss counter, an extra value and the time it was last set.
     */
    public short[] hpValues;

    public byte[] hpLosses;

    public short[] effectValues;

    public long[] effectTimes;
    /**
     * One Marker per hit slot, registered in EffectQueue; a matching effect id is reused rather
     * than duplicated.
     */
    private Marker[] effectMarkers;
    public String nameText;
    public String titleText;
    public Follower bubbleOwner;
    public boolean flagged;
    public byte hold;

    public short[] spriteOffsets;
    public byte shadowAlpha;

    /**
     * PathNode list consumed from its last element, so the next node to reach is always at the
     * end.
     */
    public Vector pathNodes;
    /**
     * Pending waypoints as short pairs, column at index 0 and row at index 1; updatePath pops them
     * once the current path runs out.
     */
    public Vector queuedPaths;
    /**
     * These six parallel arrays hold up to six floating numbers or icons, filled by addEffect and
     * animated by paintEffects.
     */
    byte[] effectKinds;
    int[] effectAmounts;
    byte[] effectOffsets;
    private byte[] effectPhases;
    private byte[] effectStates;
    private byte[] effectCounters;

    /**
     * Start time and length of the casting arc drawn while state is 100.
     */
    public long startTime;
    public long duration;
    /**
     * -1 disables the reaction that paint triggers during a cast; values 0 to 2 pick a reaction in
     * reactTo.
     */
    public byte targetIndex;
    public byte lastMove;
    /**
     * Set by engage; while true, setState refuses to leave a move, 38 or 3 state until
     * advanceFrame clears it at the end of a cycle.
     */
    private boolean autoMove;
    private Trail popupEffect;
    /**
     * Static visibility modes shared by all units; see paint for their values.
     */
    public static byte allyView;
    public static byte enemyView;
    // Shown by the overlays (PacketDispatcher, MainCanvas, SceneMap).
    public boolean active = true;
    public boolean showHitEffect;
    public boolean hasBubble;
    public String nameColor;
    public String tagText;
    public int tagValue;

    /**
     * Sizes the ten hit slots and six effect slots once, since every index access below assumes
     * those lengths. moveRange starts at 2, and the move step starts at 4 and 2 pixels.
     */
    public Unit() {
        label = null;
        rank = 0;
        moveRange = 2;
        bubbleOffset = 0;
        moveDelta = new byte[] { 4, 2 };

        hpValues = new short[10];
        hpLosses = new byte[10];
        effectValues = new short[10];
        effectTimes = new long[10];
        effectMarkers = new Marker[10];
        shadowAlpha = 0;

        pathNodes = new Vector();
        queuedPaths = new Vector();
        effectKinds = new byte[6];
        effectAmounts = new int[6];
        effectOffsets = new byte[6];
        effectPhases = new byte[6];
        effectStates = new byte[6];
        effectCounters = new byte[6];
        targetIndex = -1;
    }

    /**
     * Kinds 100 and 0 map phase 0 or 1 to 1, 2 or 3 to 0, and 4 to 2. Kind 2 always gives 1, and
     * every other combination gives 0.
     */
    public final byte facingCode() {
        if (kind == 100 || kind == 0) {

            switch (phase) {
                case 0:
                case 1:
                    return 1;
                case 2:
                case 3:
                    return 0;
                case 4:
                    return 2;
            }
        } else if (kind == 2) {
            return 1;
        }
        return 0;
    }

    public final void parseData(String s) {
        super.parseData(s);
        // Layers that use a height offset take their rank from the parsed extra value; rank later
        // shifts animation states in setState.
        if (GameData.usesHeightOffset(layer)) rank = (byte) extra;
    }

    /**
     * Unregisters the slot's marker from EffectQueue and empties the slot, so applyHit will create
     * a new one next time.
     */
    public final void releaseEffect(int index) {
        EffectQueue.removeItem(effectMarkers[index]);
        effectMarkers[index] = null;
    }

    public final void releaseAllEffects() {
        for (int i = 0; i < effectMarkers.length; i++)
            if (effectMarkers[i] != null) releaseEffect(i);
    }

    public final void clearFlags() {

    }

    public final void startPopup(byte typeIndex, short duration, Entity target) {
        // A negative type means no popup, and any current popupEffect is left as is.
        if (typeIndex < 0) return;

        // The trail starts two thirds of hitSize above the unit, for example 40 pixels for a
        // hitSize of 60. It is marked behind when the target is higher on screen, so paint draws
        // it before the sprite.
        popupEffect = new Trail(typeIndex, getViewX(), getViewY() - (hitSize << 1) / 3,
                target, target.getViewY() < getViewY(), duration);
    }

    public final void setFacing(byte dir) {
        // lastFacing only changes when the facing changes and the two values sum to more than 1,
        // so a flip between 0 and 1 keeps the earlier side facing.
        if (facingDir != dir && (facingDir + dir) > 1) lastFacing = facingDir;
        previousFacing = facingDir;
        // The stored value is folded into 0 to 7, for example -3 becomes 3 and 9 becomes 1.
        facingDir = (byte) (Math.abs(dir) % 8);
    }

    public void update() {
        // Dead units (state 1) do not follow paths; kind 100 uses path type 1, which holds the
        // player-only arrival and approach logic.
        if (state != 1) {
            if (kind == 100) updatePath((byte) 1);
            else updatePath((byte) 0);
        }

        // Tile coordinates follow screen pixels, and the map cell follows base pixels; both are
        // derived again every frame after the step.
        setTile(PacketDispatcher.getView().toTileX(screenX, screenY), PacketDispatcher.getView().toTileY(screenX, screenY));
        mapCellX = PacketDispatcher.getView().mapLoader.tileRow(baseX, baseY);
        mapCellY = PacketDispatcher.getView().mapLoader.tileColumn(baseX, baseY);
        // On a tile change the old tile's sprite flag is cleared before the new one is set below,
        // so only the current tile stays marked.
        if (tileX != lastTileX || tileY != lastTileY) {
            PacketDispatcher.getView().setSpriteFlag(lastTileX, lastTileY, false);
            lastTileX = tileX;
            lastTileY = tileY;
            byte shade = PacketDispatcher.getView().getHeight(tileX, tileY);
            // Shadow rises at once to a higher tile's height; paint lowers it by 2 per frame when
            // the tile is lower.
            if (shadowAlpha <= shade) {
                shadowAlpha = PacketDispatcher.getView().getHeight(lastTileX, lastTileY);
            }
        }
        // Frames advance after the move, so a dying unit may be removed here when its last frame
        // is reached.
        advanceFrame();
        PacketDispatcher.getView().setSpriteFlag(tileX, tileY, true);
        switch (state) {
            case 1:
                // A dead unit is forced into the dying animation 2 if something else replaced it.
                if (animState != 2) setState((byte) 2);
                break;
        }
    }

    /**
     * Relative mode moves the screen point to x,y and shifts base by the opposite amount, so base
     * plus screen is kept. For example, screen 100 with base 500 moved to 120 gives base 480.
     * Absolute mode sets only the base.
     */
    public void setMapPosition(int x, int y, boolean relative) {
        if (relative) {
            baseX += screenX - x;
            baseY += screenY - y;
            screenX = x;
            screenY = y;
        } else {
            baseX = x;
            baseY = y;
        }
    }

    /**
     * Absolute targets are map cells first moved to an open neighbour by findOpenDirection.
     * Relative targets are used as tiles directly. Either way the tile must be walkable before it
     * becomes the snap target.
     */
    private void tryStep(short row, short col, boolean relative) {
        short rowInt = row;
        short colInt = col;
        if (!relative) {
            byte dir = PacketDispatcher.getView().findOpenDirection(PacketDispatcher.getView().mapLoader.cellNumber(col, row));
            // No open direction: the player records the blocked cell and gets a message; other
            // units just ignore the request.
            if (dir == -1) {
                if (kind == 100) {
                    ((Player) this).blockedRow = row;
                    ((Player) this).blockedCol = col;

                    PacketDispatcher.getPlayer().showMessage(0x03000009, null);
                }
                return;
            } else {
                rowInt = PacketDispatcher.getView().shiftRow(row, dir);
                colInt = PacketDispatcher.getView().shiftColumn(col, dir);
            }
        }
        // The player gets a team message if in a team and a log line at level 4; the request is
        // dropped without touching the current path.
        if (!PacketDispatcher.getView().isWalkable(colInt, rowInt)) {
            if (kind == 100) {
                if (((Player) this).inTeam) {
                    PacketDispatcher.getPlayer().showMessage(0x2C000017, null);
                }
                MainCanvas.appendLog("目标无效！", 4);
            }
            return;
        }
        snapTileX = colInt;
        snapTileY = rowInt;

        // Asking for the tile already occupied marks the player as arrived instead of starting a
        // path.
        if (snapTileY == tileY && snapTileX == tileX) {
            if (kind == 100) {
                PacketDispatcher.getPlayer().arrived = true;
            }
        } else {
            // A new walk cancels the player's auto attack; pathPending makes the next updatePath
            // call compute the route.
            if (PacketDispatcher.getPlayer() == this) {
                PacketDispatcher.getPlayer().autoAttacking = false;
            }
            pathPending = true;
        }
    }

    public final void tryTarget(short row, short col, boolean relative) {
        // A unit standing on an unwalkable tile jumps straight to a walkable target and goes idle,
        // with no path search.
        if (!PacketDispatcher.getView().isWalkable(tileX, tileY)
                && PacketDispatcher.getView().isWalkable(col, row)) {
            tileX = col;
            tileY = row;

            screenX = (short) PacketDispatcher.getView().tileToPixelX(tileX, tileY);
            screenY = (short) PacketDispatcher.getView().tileToPixelY(tileX, tileY);

            setState((byte) 0);
        } else {
            tryStep(row, col, relative);
            // A direct request discards any queued waypoints so they do not resume after this
            // walk.
            queuedPaths.removeAllElements();
        }
    }

    /**
     * Path target, row first. Unless force is set the target is a world tile (scene-map, NPC-name
     * and team targets) and is placed in the loaded 3x3 block as Entity.placeAt does.
     */
    public void moveTo(int targetX, int targetY, boolean force) {
        if (!force) {
            // The scene is looked up with column and row swapped into worldToCellX, and
            // indexOfScene gives its slot in the loaded 3x3 block, or -1.
            byte slot = PacketDispatcher.getView().mapLoader.indexOfScene(PacketDispatcher.getView().modeConfig.worldToCellX(targetY, targetX));
            if (slot != -1) {
                // The slot picks the block row and column, and the remainder keeps the offset
                // inside the cell. For example, with a cellWidth of 20, slot 5 and a column of 47,
                // the column becomes 1*20+7 = 27. A slot of -1 leaves the target untranslated.
                targetY = slot / 3 * MapLoader.cellWidth + targetY % MapLoader.cellWidth;
                targetX = slot % 3 * MapLoader.cellHeight + targetX % MapLoader.cellHeight;
            }
        }
        tryTarget((short) targetX, (short) targetY, force);
    }

    public final void moveToCell(int row, int col) {
        // row/col are map pixels; they are turned into screen pixels through the player's offsets
        int x = row - PacketDispatcher.getPlayer().baseX + PacketDispatcher.getPlayer().screenX;
        int y = col - PacketDispatcher.getPlayer().baseY + PacketDispatcher.getPlayer().screenY;
        // The converted screen point goes in as tile row and column, taking the absolute branch of
        // tryStep.
        tryTarget(PacketDispatcher.getView().toTileY(x, y), PacketDispatcher.getView().toTileX(x, y), false);
    }

    /**
     * Handles the side effects of the life state (1 means dead) before storing it. Kind 100 is
     * treated as the player throughout.
     */
    public final void setAnimState(byte newState) {
        if (kind == 100) {
            // Leaving a non-dead state while a form named death is showing dismisses that form.
            if (state != 1
                    && PacketDispatcher.getGame().getCurrentForm() != null
                    && PacketDispatcher.getGame().getCurrentForm().getName().equals("death")) {
                PacketDispatcher.getGame().accept((Form2) null);
            }
            // Revive from death: queues effect 0x5c, resets menus, calls onRevive, makes the
            // player the current object again, shows the HUD and requests a redraw.
            if (state == 1 && newState != 1) {
                EffectQueue.addOnTarget(this, 0x5c, true);
                PacketDispatcher.getGame().resetMenus();
                PacketDispatcher.getPlayer().onRevive();
                ObjectManager.setCurrent(PacketDispatcher.getPlayer());
                PacketDispatcher.getGame().setHudVisible(true);
                MainCanvas.setMenuPhase((byte) 0);
                PacketDispatcher.getView().needsRedraw = true;
            } else if (state != 12 && newState == 12) {
                PacketDispatcher.getGame().setHudVisible(true);
            }
        } else {
            if (state == 1 && newState != 1) {
                EffectQueue.addOnTarget(this, 0x5c, true);
            }
        }

        // The state is stored before the switch, so the setState calls below already see the new
        // life state.
        state = newState;
        switch (newState) {
            case 0:
                setState((byte) 0);
                break;
            case 1:
                // When the dying unit was the current target, focus returns to the player, the
                // death time is recorded and the attack lock is released.
                if (this == ObjectManager.current) {
                    ObjectManager.setCurrent(PacketDispatcher.getPlayer());

                    PacketDispatcher.getPlayer().deathTime = BaseScreen.currentTime;
                    PacketDispatcher.getPlayer().attackLocked = false;
                }
                // Height-offset layers of rank 5 or more are reparsed with a fixed data string and
                // drop their companion, instead of playing the dying animation.
                if (GameData.usesHeightOffset(layer) && rank >= 5) {
                    parseData("-1:50::");
                    if (companion != null) {
                        companion = null;
                        flagged = false;
                    }
                } else setState((byte) 2);

                if (kind == 1 && ((TitledUnit) this).hasDeathEvent) {
                    EffectQueue.addOnTarget(this, 0x60, true);
                }
                // 0x64 is kind 100, the player: its floating effect kinds, amounts and offsets are
                // cleared. Phases, states and counters are kept.
                if (kind == 0x64) {
                    effectKinds = new byte[6];
                    effectAmounts = new int[6];
                    effectOffsets = new byte[6];
                }
                // TitledUnit subtype 3 returns to idle at once.
                if (this instanceof TitledUnit && ((TitledUnit) this).flags == 3) {
                    setState((byte) 0);
                }
                // Resets the frame so the death or idle animation starts from its first frame.
                frameIndex = 0;
                break;
        }
    }

    /**
     * Stores the hit slot value and adds the damage to the slot's loss counter; reduceHit later
     * counts it down.
     */
    public final void applyHit(byte index, short hp, byte damage, short marker, short eventId, short extra) {
        hpValues[index] = hp;
        hpLosses[index] += damage;
        // A non-negative marker plays a one-shot effect on this unit through EffectQueue.
        if (marker >= 0) {
            EffectQueue.addOnTarget(this, marker, true);
        }
        if (eventId >= 0) {
            short markerId = eventId;
            byte slot = index;
            Unit self = this;
            // When the slot already shows the same effect id, only the value and time are
            // refreshed and no second Marker is queued. A different id is released first.
            if (effectMarkers[slot] != null) {
                if (self.effectMarkers[slot].effectId == markerId) {
                    effectValues[index] = extra;
                    effectTimes[index] = BaseScreen.currentTime;
                    return;
                }
                self.releaseEffect((int) slot);
            }
            if (markerId >= 0) {
                self.effectMarkers[slot] = new Marker(self, markerId, false);
                EffectQueue.addItem(self.effectMarkers[slot]);
            }
        }
        effectValues[index] = extra;
        effectTimes[index] = BaseScreen.currentTime;
    }

    /**
     * The slot is cleared, and its marker released, once the counter reaches zero or below. For
     * example, 5 minus 3 leaves 2, while 5 minus 6 clears it.
     */
    public final void reduceHit(byte index, byte amount) {
        hpLosses[index] -= amount;
        if (hpLosses[index] <= 0) {
            hpLosses[index] = 0;
            hpValues[index] = 0;
            effectValues[index] = 0;
            effectTimes[index] = 0;
            releaseEffect(index);
        }
    }

    /**
     * Path type 0 serves other units and type 1 the player. Both first handle arrival and a
     * pending path request, then share the node-following and pixel-step code below.
     */
    public final void updatePath(byte pathType) {
        short[] nextPosition;
        int targetX;
        int targetY;
        int oldCellX;
        int oldCellY;

        switch (pathType) {
            case 0:
                // Arrived: a turn animation may finish, any other animation goes idle, and
                // leftover nodes are dropped.
                if (snapTileX == tileX && snapTileY == tileY) {
                    if (!isOnTurn(animState)) {
                        setState((byte) 0);
                    }
                    pathNodes.removeAllElements();
                    return;
                }

                if (pathPending) {
                    pathNodes = PacketDispatcher.getView().findPath(pathType, tileX, tileY, snapTileX,
                            snapTileY);
                    pathPending = false;

                    // The unit snaps to its tile centre before following the new path, so steps
                    // start from a known pixel.
                    screenX = PacketDispatcher.getView().tileToPixelX(tileX, tileY);
                    screenY = PacketDispatcher.getView().tileToPixelY(tileX, tileY);

                    // When the view returns no path, the unit teleports to the target tile and
                    // goes idle.
                    if (pathNodes == null) {
                        tileX = snapTileX;
                        tileY = snapTileY;

                        screenX = (short) PacketDispatcher.getView().tileToPixelX(tileX, tileY);
                        screenY = (short) PacketDispatcher.getView().tileToPixelY(tileX, tileY);

                        setState((byte) 0);
                    }
                }
                break;
            case 1:
                if (snapTileX == tileX && snapTileY == tileY) {
                    PacketDispatcher.getPlayer().pathing = false;

                    Form2 form;
                    // Arrival counts only if a path was actually being followed, nothing is queued
                    // and no form is on screen.
                    if (pathNodes.size() > 0 && !PacketDispatcher.getPlayer().arrived && queuedPaths.size() == 0
                            && ((form = PacketDispatcher.getGame().getCurrentForm()) == null
                                    || !form.isDisplayed())) {
                        PacketDispatcher.getPlayer().arrived = true;
                    }
                    pathNodes.removeAllElements();

                    // Any open stop form is closed on arrival.
                    form = PacketDispatcher.getGame().findForm("stop");
                    if (form != null) {
                        form.closeForm();
                    }

                    if (queuedPaths.size() == 0) {
                        return;
                    }

                    // The next queued waypoint is taken; a cell with no open direction abandons
                    // the whole route through resetPath.
                    nextPosition = (short[]) queuedPaths.elementAt(0);
                    queuedPaths.removeElementAt(0);

                    byte cellDirection = PacketDispatcher.getView().findOpenDirection(PacketDispatcher.getView().mapLoader.cellNumber(nextPosition[0],
                            nextPosition[1]));
                    if (cellDirection == -1) {
                        resetPath();
                        return;
                    }
                    tryStep(nextPosition[1], nextPosition[0], false);
                }

                if (pathPending) {
                    // A frozen player logs a message and drops the request, keeping pathPending
                    // from retrying every frame.
                    if (((Player) this).frozen) {
                        MainCanvas.appendLog("定身状态，不能移动", 5);
                        pathPending = false;
                        return;
                    }

                    pathNodes = PacketDispatcher.getView().findPath(pathType, tileX, tileY, snapTileX, snapTileY);
                    pathPending = false;

                    // Snapping to the tile centre moves base by the same correction as screen, so
                    // the gap between them is unchanged.
                    oldCellX = screenX;
                    oldCellY = screenY;
                    screenX = PacketDispatcher.getView().tileToPixelX(tileX, tileY);
                    screenY = PacketDispatcher.getView().tileToPixelY(tileX, tileY);
                    baseX += screenX - oldCellX;
                    baseY += screenY - oldCellY;
                }

                // While the player is approaching a target, walking stops as soon as the target
                // can be used or attacked.
                if (PacketDispatcher.getPlayer() == this && kind == 100 && PacketDispatcher.getPlayer().approaching) {
                    // Targets with flags 3 or 4 are interacted with once isTargetNear holds.
                    if (ObjectManager.current.flags == 3 || ObjectManager.current.flags == 4) {

                        if (PacketDispatcher.getPlayer().isTargetNear()) {
                            PacketDispatcher.getPlayer().approaching = false;
                            pathNodes.removeAllElements();
                            PacketDispatcher.getPlayer().interact();
                            return;
                        }
                    } else if (((Player) this).inTeam) {
                        boolean canAttack = false;

                        // In a team, attacking is allowed when a team skill is found, usable and
                        // matches selectedName. A ready normal attack also allows it, as does an
                        // auto skill in range.
                        for (int i = 0; i < ((Player) this).teamNames.length; i++) {
                            Skill skill = ((Player) this).findSkill(((Player) this).teamNames[i]);

                            if (skill != null && ((Player) this).tryUse(skill) && skill.displayName
                                    .equals(((Player) this).selectedName)) {
                                canAttack = true;
                                break;
                            }
                        }

                        if (!canAttack && ((Player) this).isReadyToAttack()) {
                            canAttack = true;
                        }

                        if (!canAttack && ((Player) this).autoSkillName != null) {

                            Skill skill = ((Player) this).findSkill(((Player) this).autoSkillName);

                            if (skill != null &&
                                    Player.inRange(skill, false)) {
                                canAttack = true;
                            }
                        }

                        // Stopping here clears the nodes, so the walk ends on this frame and auto
                        // attack takes over.
                        if (canAttack) {
                            PacketDispatcher.getPlayer().autoAttacking = true;
                            PacketDispatcher.getPlayer().approaching = false;
                            pathNodes.removeAllElements();
                            return;
                        }
                    } else if ((PacketDispatcher.getPlayer().autoSkillName != null &&
                            PacketDispatcher.getPlayer().tryUse(
                                    PacketDispatcher.getPlayer().findSkill(PacketDispatcher.getPlayer().autoSkillName)))
                            || PacketDispatcher.getPlayer().isReadyToAttack()) {

                        PacketDispatcher.getPlayer().autoAttacking = true;
                        PacketDispatcher.getPlayer().approaching = false;
                        pathNodes.removeAllElements();
                        return;
                    }
                }
                break;
        }

        boolean pathAdvanced = true;

        if (pathNodes.size() > 0) {
            PacketDispatcher.getPlayer().pathing = true;

            // The next node is the last element. Its index decodes as x = index / mapHeight and y
            // = index % mapHeight; for example, 123 with a mapHeight of 50 gives x 2 and y 23.
            int nodeIndex = pathNodes.size() - 1;
            PathNode destination = (PathNode) pathNodes.elementAt(nodeIndex);

            targetY = destination.index % PacketDispatcher.getView().mapHeight;
            targetX = destination.index / PacketDispatcher.getView().mapHeight;
            // Reaching a node removes it and lets the player trigger a door on that tile before
            // aiming at the following node.
            if (tileY == targetY && tileX == targetX) {
                pathNodes.removeElementAt(nodeIndex);

                if (kind == 100) {
                    ((Player) this).enterDoor(tileX, tileY);
                }

                if (pathNodes.size() <= 0) {
                    return;
                }

                nodeIndex = pathNodes.size() - 1;
                destination = (PathNode) pathNodes.elementAt(nodeIndex);

                targetY = destination.index % PacketDispatcher.getView().mapHeight;
                targetX = destination.index / PacketDispatcher.getView().mapHeight;
            }

            // A node two tiles away on one axis gets a node in between pushed to the end, so the
            // next frame aims at it. For example, from y 7 toward y 9, a node at y 8 is added. No
            // step is taken this frame.
            if (Math.abs(tileY - targetY) == 2
                    || Math.abs(tileX - targetX) == 2) {
                // a node two tiles away gets an intermediate node in between
                if (tileY - targetY == 2) {
                    pathNodes.addElement(new PathNode(tileX * PacketDispatcher.getView().mapHeight + (tileY - 1), 0, 0));
                } else if (targetY - tileY == 2) {
                    pathNodes.addElement(new PathNode(tileX * PacketDispatcher.getView().mapHeight + (tileY + 1), 0, 0));
                } else if (tileX - targetX == 2) {
                    pathNodes.addElement(new PathNode((tileX - 1) * PacketDispatcher.getView().mapHeight + tileY, 0, 0));
                } else if (-tileX + targetX == 2) {
                    pathNodes.addElement(new PathNode((tileX + 1) * PacketDispatcher.getView().mapHeight + tileY, 0, 0));
                }

                pathAdvanced = false;
            } else {
                // A tile offset picks the facing: diagonal tile moves give facings 0 to 3, and
                // single-axis moves give 4 to 7. Any other offset means no step.
                if (tileY == targetY - 1 && tileX == targetX - 1) {
                    setFacing((byte) 1);
                } else if (tileY == targetY + 1 && tileX == targetX + 1) {
                    setFacing((byte) 0);
                } else if (tileY == targetY + 1 && tileX == targetX - 1) {
                    setFacing((byte) 3);
                } else if (tileY == targetY - 1 && tileX == targetX + 1) {
                    setFacing((byte) 2);
                } else if (tileY == targetY && tileX == targetX - 1) {
                    setFacing((byte) 7);
                } else if (tileY == targetY && tileX == targetX + 1) {
                    setFacing((byte) 4);
                } else if (tileY == targetY - 1 && tileX == targetX) {
                    setFacing((byte) 6);
                } else if (tileY == targetY + 1 && tileX == targetX) {
                    setFacing((byte) 5);
                } else {
                    pathAdvanced = false;
                }

                // On a turn the unit snaps to the tile centre, keeping the base offset, so a
                // partial step in the old direction does not carry over.
                if (facingDir != previousFacing) {
                    oldCellX = screenX;
                    oldCellY = screenY;
                    screenX = PacketDispatcher.getView().tileToPixelX(tileX, tileY);
                    screenY = PacketDispatcher.getView().tileToPixelY(tileX, tileY);
                    baseX += screenX - oldCellX;
                    baseY += screenY - oldCellY;
                }
            }

            // Heading for the final node with nothing queued marks the player as arrived ahead of
            // time.
            if (kind == 100 && nodeIndex == 0 && queuedPaths.size() == 0) {
                PacketDispatcher.getPlayer().arrived = true;
            }
        } else {
            // An empty path with queued waypoints starts the next one through tryStep and waits a
            // frame for the path request.
            if (queuedPaths.size() > 0) {
                nextPosition = (short[]) queuedPaths.elementAt(0);
                queuedPaths.removeElementAt(0);

                byte cellDirection = PacketDispatcher.getView().findOpenDirection(PacketDispatcher.getView().mapLoader.cellNumber(nextPosition[0],
                        nextPosition[1]));
                if (cellDirection == -1) {
                    resetPath();
                    return;
                } else {
                    tryStep(nextPosition[1], nextPosition[0], false);
                    return;
                }
            }

            pathAdvanced = false;
            PacketDispatcher.getPlayer().pathing = false;

            // With no path and no waypoint, a pending position report is answered with a log
            // message once, and the flag is cleared.
            if (PacketDispatcher.getPlayer().positionSent) {
                MainCanvas.appendLog("寻径进行中，请稍后！", 4);
                PacketDispatcher.getPlayer().positionSent = false;
            }
        }

        if (pathAdvanced) {
            targetX = 0;
            targetY = 0;

            // A free-walking player, not in a team, not auto attacking, not approaching and not
            // locked, lets ObjectManager pick a target each step.
            if (kind == 100 && !((Player) this).inTeam
                    && !((Player) this).autoAttacking
                    && !((Player) this).approaching
                    && !((Player) this).attackLocked) {
                ObjectManager.chooseTarget();
            }

            setState((byte) 1);

            // Pixel step by facing with a step of 4 and 2: 0 and 1 move y by -4 or +4, and 2 and 3
            // move x by -4 or +4. Facings 4 to 7 move x by 4 and y by 2, with signs (-,-), (+,-),
            // (-,+) and (+,+).
            switch (facingDir) {
                case 0:
                    targetY = -moveDelta[0];
                    break;
                case 1:
                    targetY = moveDelta[0];
                    break;
                case 2:
                    targetX = -moveDelta[0];
                    break;
                case 3:
                    targetX = moveDelta[0];
                    break;
                case 4:
                    targetX = -moveDelta[0];
                    targetY = -moveDelta[1];
                    break;
                case 5:
                    targetX = moveDelta[0];
                    targetY = -moveDelta[1];
                    break;
                case 6:
                    targetX = -moveDelta[0];
                    targetY = moveDelta[1];
                    break;
                case 7:
                    targetX = moveDelta[0];
                    targetY = moveDelta[1];
                    break;
            }

            // Screen and base move by the same amount, so update derives tile and map cell from
            // the new point.
            screenX += targetX;
            screenY += targetY;
            baseX += targetX;
            baseY += targetY;

            if (kind == 100) {
                PacketDispatcher.getView().updatePlayerMinimapPosition();
            }
        }
    }

    public void paint(Graphics g) {
        int x;
        int fillWidth;
        int renderY;
        x = getViewX();
        renderY = getViewY();

        // While casting (state 100), an arc grows with elapsed time. For example, with a duration
        // of 2000 ms, 380000/2000 gives 190, so after 1000 ms the arc spans 190 degrees.
        if (state == 100) {
            g.setColor(71, 153, 243);

            if (BaseScreen.currentTime - startTime < duration) {
                if (!(this instanceof TitledUnit)) {
                    // Non-titled units with a reaction index keep reapplying it through reactTo
                    // for the whole cast.
                    if (targetIndex >= 0) {
                        reactTo(this, targetIndex);
                    }
                }
                fillWidth = (int) ((BaseScreen.currentTime - startTime) * (380000 / duration) / 1000);
                g.fillArc(x - 32, renderY - 20, 64, 40, 180, fillWidth);
            }
        }

        // The current target gets a selection mark whose frame alternates every third tick: flags
        // 1 uses frames 0 and 2, team members 0 and 3, and everyone else 3 and 1.
        if (this == ObjectManager.current) {
            int drawX = getViewX();
            int drawY = getViewY();

            if (flags == 1) {
                if (BaseScreen.tick % 3 == 0) {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 0);
                } else {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 2);
                }
            } else if (PacketDispatcher.getPlayer().containsActor(this)) {
                if (BaseScreen.tick % 3 == 0) {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 0);
                } else {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 3);
                }
            } else {
                if (BaseScreen.tick % 3 == 0) {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 3);
                } else {
                    MainCanvas.drawSelection(g, drawX, drawY, (byte) 1);
                }
            }
        }

        // A trail marked behind is drawn before the sprite; the other kind is drawn after it,
        // inside the visible block.
        if (popupEffect != null) {
            if (popupEffect.behind) {
                popupEffect.paint(g);
            }
        }

        byte e = PacketDispatcher.getView().getHeight(tileX, tileY);
        // The shadow eases down by 2 per frame toward a lower tile's height and jumps straight to
        // a height that is not lower.
        if (shadowAlpha > e) shadowAlpha -= 2;
        else shadowAlpha = (byte) e;

        // A dead unit releases its summon through ObjectManager every paint while owner is set.
        if (state == 1 && owner != null) {
            ObjectManager.releaseSummon(owner.stamp);
        }

        // An owner on layer 0 is drawn under the unit, and one on layer 1 above it.
        if (owner != null && owner.layer == 0) {
            owner.paint(g);
        }
        if (visible) {
            int screenY = getViewY();
            int screenX = getViewX();
            // Kinds 1, 2, 3 and 100 are always drawn; kind 0 may be hidden or replaced by a
            // marker; other kinds draw no sprite.
            switch (kind) {
                case 0:
                    // On difficulty 3, allyView governs own-side units that are not friends and
                    // enemyView all others: 0 draws normally, 1 draws the marker, other values
                    // draw nothing.
                    if (MainCanvas.difficulty == 3 && ownerSide == PacketDispatcher.getPlayer().ownerSide) {
                        if (PacketDispatcher.getPlayer().containsActor(this) || allyView == 0) {
                            GameData.drawUnit(g, true, screenX, screenY, this);
                        } else if (allyView == 1) {
                            g.drawImage(Painter.hiddenMarker, screenX, screenY, 3);
                        }
                    } else if ((MainCanvas.difficulty != 3) || (enemyView == 0)) {
                        GameData.drawUnit(g, true, screenX, screenY, this);
                    } else if (enemyView == 1) {
                        g.drawImage(Painter.hiddenMarker, screenX, screenY, 3);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 100:
                    GameData.drawUnit(g, true, screenX, screenY, this);
                    break;
            }

            if (owner != null && owner.layer == 1) {
                owner.paint(g);
            }

            if (popupEffect != null) {
                if (!popupEffect.behind) {
                    popupEffect.paint(g);
                }
            }
        }
    }

    public final void paintBubble(Graphics g) {
        if (bubbleShown) {
            // The post-increment lets the bubble draw once more on the call that hides it.
            if (bubbleTimer++ > 10) {
                bubbleShown = false;
            }
            drawBubble(g, bubbleLines,
                    DEFAULT_BUBBLE_WIDTH, bubbleOffset, getViewX() - 18 - DEFAULT_BUBBLE_WIDTH, getViewY() - hitSize - BaseScreen.lineHeight - 5,
                    (byte) 1);
        }
    }

    /**
     * Speech bubble: a white rounded box of the given width and text height whose last line sits
     * at y, with the text lines inside; mode 1 adds a tail from the right edge toward the speaker.
     */
    private static void drawBubble(Graphics g, String[] lines, int width, int height, int x, int y, byte mode) {
        if (lines == null) {
            return;
        }
        // top is where the first line starts: y minus the text height plus one line, so the last
        // line ends at y.
        int top = y - height + BaseScreen.lineHeight;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x - 2, top - 2, width + 4, height + 4, 6, 6);
        if (mode == 1) {
            // The tail runs from the lower right corner out toward the speaker.
            g.fillTriangle(x + width - 6, top + height + 1, x + width + 2, top + height - 6, x + width + 14, top + height + 8);
        }
        g.setColor(0);
        g.drawRoundRect(x - 2, top - 2, width + 4, height + 4, 6, 6);
        g.setFont(BaseScreen.font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, top + i * BaseScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws at most one effect per frame, the first slot with a non-zero amount. Every path
     * through a non-empty slot ends the loop, and empty slots continue. For the player, a slot's
     * delay counter must first run down to zero.
     */
    public final void paintEffects(Graphics g) {
        for (byte slot = 0; slot < 6; slot++) {
            byte offsetValue;

            if (effectAmounts[slot] > 0) {
                if (kind == 100 && effectCounters[slot] > 0) {
                    effectCounters[slot]--;
                    break;
                }

                // Kind 5 numbers shake by 0 or 4 pixels on alternate ticks once they have settled
                // (state 2).
                if (effectKinds[slot] == 5) {

                    offsetValue = 0;
                    if (effectStates[slot] == 2) {
                        offsetValue = (byte) ((BaseScreen.tick % 2) << 2);
                    }

                    paintNumber(g, getViewX() + offsetValue, (getViewY() - hitSize) - effectOffsets[slot], effectAmounts[slot], effectKinds[slot],
                            flags == 1, false);
                } else if (effectKinds[slot] == 2) {
                    // Kinds 2, 1, 4 and 8 are icons shifted sideways by the stored amount, which
                    // addEffect sets to 1. The sign of the shift follows facesLeft.
                    MainCanvas.settings.drawIcon(g, 324, getViewX() - 19 - effectAmounts[slot] * (facesLeft() ? 1 : -1), getViewY() - hitSize - effectOffsets[slot],
                            0);
                } else if (effectKinds[slot] == 1) {
                    MainCanvas.settings.drawIcon(g, 346, getViewX() - 25 - effectAmounts[slot] * (facesLeft() ? 1 : -1), getViewY() - hitSize - effectOffsets[slot],
                            0);
                } else if (effectKinds[slot] == 4) {
                    MainCanvas.settings.drawIcon(g, 344, getViewX() - 18 - effectAmounts[slot] * (facesLeft() ? 1 : -1), getViewY() - effectOffsets[slot], 0);
                } else if (effectKinds[slot] == 8) {
                    MainCanvas.settings.drawIcon(g, 345, getViewX() - 19 - effectAmounts[slot] * (facesLeft() ? 1 : -1), getViewY() - effectOffsets[slot], 0);
                } else if (effectKinds[slot] == 0 || effectKinds[slot] == 6) {
                    paintNumber(g, getViewX(), getViewY() - hitSize - effectOffsets[slot], effectAmounts[slot], effectKinds[slot],
                            flags == 1, false);

                }

                // Rise, settle, fade: state 0 speeds upward (offset 18, then 42 clamped to 35),
                // state 1 sinks 4 per frame until below 31, then state 2 counts the phase from -4
                // up to 0 and frees the slot. This trace assumes the phase starts at 0, which is
                // how a finished slot leaves it.
                if (effectOffsets[slot] < 35 && effectStates[slot] == 0) {
                    effectPhases[slot] += 6;
                    effectOffsets[slot] += 12 + effectPhases[slot];
                    if (effectOffsets[slot] > 35) {
                        effectOffsets[slot] = 35;
                        effectStates[slot] = 1;

                        break;
                    }
                } else if (effectStates[slot] == 1) {
                    effectOffsets[slot] -= 4;
                    if (effectOffsets[slot] < 31) {
                        effectPhases[slot] = -4;
                        effectStates[slot] = 2;

                        break;
                    }
                } else {
                    effectPhases[slot]++;
                    if (effectPhases[slot] == 0) {
                        effectAmounts[slot] = 0;
                        effectStates[slot] = 0;

                        break;
                    }
                }

                break;
            }

            // Positive amounts were handled above and zero means an empty slot, so only negative
            // (enemy) amounts reach the code below.
            if (effectAmounts[slot] >= 0) {

                continue;
            }

            if (effectKinds[slot] == 5) {
                MainCanvas.settings.drawIcon(g, 325, getViewX() - 16, getViewY() - 110 + effectOffsets[slot], 0);
            }
            // Enemy numbers drift up 4 pixels per frame until an offset of 20, then 2 per frame.
            // The slot is freed at 30, for example 0, 4, ... 20, 22, ... 30.
            paintNumber(g, getViewX(), getViewY() - 40 - effectOffsets[slot], effectAmounts[slot], effectKinds[slot],
                    flags == 1, true);

            if (effectOffsets[slot] < 20) {
                effectOffsets[slot] += 4;
            } else {
                effectOffsets[slot] += 2;
            }

            if (effectOffsets[slot] >= 30) {
                effectAmounts[slot] = 0;
            }
            break;
        }
    }

    /**
     * Draws a number as a sign frame followed by digit frames, centred on x. The frame set and
     * spacing depend on enemy, kind and local-player flags.
     */
    private static void paintNumber(Graphics g, int x, int y,
            int number, byte effectType, boolean isLocalPlayer,
            boolean isEnemy) {
        if (number == 0) {
            return;
        }

        if (isEnemy) {
            // Enemy values arrive negative and are turned back to positive before the digits are
            // split.
            number = 0 - number;
        }

        byte totalDigits = digitCount(number);
        byte[] digits = new byte[totalDigits];
        int frameOffset = 0;
        int offsetStep = 10;

        // slot 0 is the sign frame, the remaining slots hold the decimal digits
        for (int i = 1; i < totalDigits; i++) {
            if (i == 1) {
                digits[i] = (byte) (number / pow10(10, totalDigits - 2));
            } else if (i != totalDigits - 1) {
                int sum = 0;
                for (int j = 2; j <= i; j++) {
                    sum += digits[j - 1] * pow10(10, (totalDigits - j));
                }
                digits[i] = (byte) ((number - sum) / pow10(10, totalDigits - i - 1));
            } else {
                digits[i] = (byte) ((number - digits[i - 1] * pow10(10, totalDigits - i)) % 10);
            }
        }

        // Frame base and spacing: enemy 348 and 10, kind 5 313 and 18, non-local 280 and 12, local
        // kind 0 291 and 12, local kind 6 302 and 14. Other local kinds keep 0 and 10.
        if (isEnemy) {
            frameOffset = 348;
            offsetStep = 10;
        } else if (effectType == 5) {
            frameOffset = 313;
            offsetStep = 18;
        } else {
            if (!isLocalPlayer) {
                frameOffset = 280;
                offsetStep = 12;
            } else if (effectType == 0) {
                frameOffset = 291;
                offsetStep = 12;
            } else if (effectType == 6) {
                frameOffset = 302;
                offsetStep = 14;
            }
        }

        // Centring shifts left by half the total width, for example 4 frames at 12 pixels is 24
        // pixels.
        int baseX = x - (digitCount(number) * offsetStep >> 1);

        for (int i = 0; i < totalDigits; i++) {
            if (i == 0) {
                // The sign frame is the base plus 10, and each digit d uses the base plus d.
                MainCanvas.settings.drawIcon(g, frameOffset + 10, baseX + i * offsetStep,
                        y, 0);
            } else {
                MainCanvas.settings.drawIcon(g, frameOffset + digits[i], baseX + i * offsetStep,
                        y, 0);
            }

        }

    }

    /**
     * Returns the digit count plus one for the sign frame, for example 7 gives 2 and 345 gives 4.
     * Values of 10^8 or more, and values below 10, follow the loop as written: large values never
     * break it and keep the initial count of 1.
     */
    private static byte digitCount(int number) {
        byte count = 1;
        for (int exp = 1; exp <= 8; exp++) {
            if (number < pow10(10, exp)) {
                count = (byte) (exp + 1);
                break;
            }
        }
        return count;
    }

    /**
     * Gives 10 to the power exp by repeated multiplication; exp 0 gives 1.
     */
    private static int pow10(int base, int exp) {
        if (exp == 0)
            return 1;

        int result = 10;
        for (int i = 1; i < exp; i++)
            result *= 10;
        return result;
    }

    /**
     * Puts an effect in the first free slot, meaning an amount of 0. slotFound stays true only
     * when no free slot exists, in which case slot 0 is overwritten.
     */
    public final void addEffect(byte effectIndex, int effectValue, boolean isEnemy) {
        boolean slotFound = true;

        if (isEnemy) {
            effectValue = 0 - effectValue;
        }

        for (byte i = 0; i < 6; i++) {
            if (effectAmounts[i] == 0) {
                slotFound = false;
                effectKinds[i] = effectIndex;
                effectAmounts[i] = effectValue;
                effectOffsets[i] = 0;

                // Player effects wait three paintEffects calls before showing.
                if (kind == 100) {
                    effectCounters[i] = 3;
                }

                // Icon kinds store an amount of 1, so they take the positive branch of
                // paintEffects even when an enemy hit would have been negative.
                if (effectIndex == 1 || effectIndex == 2 || effectIndex == 4 || effectIndex == 8) {
                    effectAmounts[i] = 1;
                }
                break;
            }
        }

        if (slotFound) {
            effectKinds[0] = effectIndex;
            effectAmounts[0] = effectValue;
            effectOffsets[0] = 0;

            if (kind == 100) {
                effectCounters[0] = 3;
            }

            if (effectIndex == 1 || effectIndex == 2 || effectIndex == 4 || effectIndex == 8) {
                effectAmounts[0] = 1;
            }
        }
    }

    public final void advanceFrame() {
        // a dying unit is removed once its last frame has been shown
        if (state == 1 && animState == 2 || animState == 43) {
            boolean lastFrame;
            if (layer != -1) {
                if (frames != null && frames.length > 0) {
                    // The motion table column depends on whether frames are loaded: with frames it
                    // is indexed by animState and moveClass, without them by extra and animState.
                    // Layer -1 always counts as the last frame.
                    lastFrame = frameIndex == GameData.getMotions(layer)[GameData.getSortOrders(layer)[animState][moveClass()]].length - 1;
                } else {
                    lastFrame = frameIndex == GameData.getMotions(layer)[GameData.getSortOrders(layer)[extra][animState]].length - 1;
                }
            } else {
                lastFrame = true;
            }
            if (lastFrame) {
                // Non-player units are removed from ObjectManager; the player is kept so the
                // revive path can reuse it.
                if (kind != 100) {
                    ObjectManager.remove(this);
                }
                return;
            }
        }
        switch (kind) {
            case 0:
            case 100:
                if (++frameIndex >= GameData.getMotions(layer)[GameData.getSortOrders(layer)[animState][moveClass()]].length) {
                    frameIndex = 0;
                    // At the end of a cycle, turn animations fall back to idle. An autoMove lock
                    // on a move or similar state is released and also goes idle.
                    if (isOnTurn(animState)) {
                        setState((byte) 0);
                    }
                    if (autoMove && (isMoveState(animState) || animState == 38 || animState == 79 || animState == 3 || animState == 44)) {
                        autoMove = false;
                        setState((byte) 0);
                    }
                }
                if (companion != null) {
                    if (++companion.frameIndex >= GameData.getMotions(companion.layer)[GameData.getSortOrders(companion.layer)[companion.animState][companion.moveClass()]].length) {
                        companion.frameIndex = 0;
                    }
                    // Companion children are advanced in order until this unit is met, so this
                    // unit's own frame is not advanced twice.
                    for (int i = 0; companion.children != null && i < companion.children.length; i++) {
                        if (companion.children[i] == this) {
                            return;
                        }
                        if (++companion.children[i].frameIndex >= GameData.getMotions(companion.children[i].layer)[GameData.getSortOrders(companion.children[i].layer)[companion.children[i].animState][companion.moveClass()]].length) {
                            companion.children[i].frameIndex = 0;
                        }
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                if (layer >= 0) {
                    if (!GameData.usesHeightOffset(layer)) {
                        // Layers without a height offset index their motions by extra and
                        // animState; height-offset layers use animState and moveClass.
                        if (++frameIndex >= GameData.getMotions(layer)[GameData.getSortOrders(layer)[extra][animState]].length) {
                            frameIndex = 0;
                            if (isOnTurn(animState)) {
                                setState((byte) 0);
                            } else if (animState == 2) {
                                frameIndex = 0;
                            }
                        }
                    } else if (++frameIndex >= GameData.getMotions(layer)[GameData.getSortOrders(layer)[animState][moveClass()]].length) {
                        frameIndex = 0;
                        if (isOnTurn(animState)) {
                            setState((byte) 0);
                        } else if (animState != 2 && animState != 43) {
                            // Kind 1 animations from 5 upward that are not turn or dying states
                            // return to idle with stepTimer cleared.
                            if (kind == 1 && animState >= 5) {
                                stepTimer = 0;
                                setState((byte) 0);
                            }
                        } else {
                            frameIndex = 0;
                        }
                    }
                } else if (layer == -1 && ++frameIndex >= PacketDispatcher.getView().getFrameCount(extra)) {
                    frameIndex = 0;
                }
                if (companion != null) {
                    // For kinds 1 to 3 the companion's motion column uses this unit's moveClass,
                    // not the companion's.
                    if (++companion.frameIndex >= GameData.getMotions(companion.layer)[GameData.getSortOrders(companion.layer)[companion.animState][moveClass()]].length) {
                        companion.frameIndex = 0;
                    }
                    for (int i = 0; companion.children != null && i < companion.children.length && companion.children[i] != this; i++) {
                        if (++companion.children[i].frameIndex >= GameData.getMotions(companion.children[i].layer)[GameData.getSortOrders(companion.children[i].layer)[companion.children[i].animState][moveClass()]].length) {
                            companion.children[i].frameIndex = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Requests an animation state. It may be refused by the turn, kind 1, autoMove and priority
     * rules below; if accepted, it is shifted by rank and the flag offset.
     */
    public final void setState(byte newState) {
        // One turn animation never replaces another, so a running turn finishes first.
        if (isOnTurn(animState) && isOnTurn(newState)) {
            return;
        }
        if (kind == 1) {
            // Kind 1 keeps its state from 5 upward while stepTimer is 1; any other accepted or
            // refused path below has reset stepTimer to 0.
            if (animState >= 5 && stepTimer == 1) {
                return;
            }
            stepTimer = 0;
        }
        if (autoMove) {
            if (isMoveState(animState) && !isMoveState(newState)) {
                return;
            }
            if (animState == 38 && newState != 38) {
                return;
            }
            if (animState == 3 && newState != 3) {
                return;
            }
        }
        // a state later in this list may not replace one earlier in it
        int[] priorities = { 2, 4, 3, 19, 32, 33 };
        int currentRank = -1;
        int requestedRank = -1;
        for (int i = 0; i < priorities.length; i++) {
            if (i == 1) {
                if (isOnTurn(animState)) {
                    currentRank = i;
                }
                if (isOnTurn(newState)) {
                    requestedRank = i;
                }
            } else {
                if (animState == priorities[i]) {
                    currentRank = i;
                }
                if (newState == priorities[i]) {
                    requestedRank = i;
                }
            }
        }
        if (currentRank >= 0 && requestedRank >= 0 && requestedRank > currentRank) {
            return;
        }
        animState = newState;
        if (isOnTurn(animState)) {
            if (rank > 0) {
                animState += rank;
            }
            // Turn states and 24 start at frame -1, so the next advanceFrame increment shows frame
            // 0.
            frameIndex = -1;
        }
        if (animState == 2) {
            // Entering the dying animation zeroes hp.
            hp = 0;
        }
        if (animState == 0 && rank > 0) {
            // Idle with a rank r becomes 12+r-1, for example rank 3 gives 14. This is the 12 to 18
            // range that moveClass and the player rule below treat as idle.
            animState += 12 + (rank - 1);
        }
        if (animState == 19 && rank > 0) {
            animState += rank;
        }
        if (animState == 24) {
            if (rank > 0) {
                animState += rank;
            }
            frameIndex = -1;
        }
        // While the current target has flags 1, the player's idle states (0 or 12 to 18 after
        // removing the flag offset) are shown as state 30.
        if (kind == 100 && ObjectManager.current != null && ObjectManager.current.flags == 1) {
            byte baseState = animState;
            if (baseState >= 41) {
                baseState -= 41;
            }
            if (baseState == 0 || baseState >= 12 && baseState <= 18) {
                animState = 30;
            }
        }
        if (flagged) {
            // The flag offset is added last, which is why every predicate subtracts 41 first.
            animState += 41;
        }
    }

    /**
     * True for facing 3, or for the player while the left key is held; false for facing 2, or
     * while the right key is held. Facings 5 and 7 give true and 4 and 6 give false. For 0 and 1,
     * players and vehicles inherit the side from lastFacing 3, 5 or 7. updatePath moves facings 3,
     * 5 and 7 toward positive x.
     */
    public final boolean facesLeft() {
        if (facingDir != 3 && (kind != 100 || !PacketDispatcher.getGame().isKeyHeld(BaseScreen.leftKey))) {
            if (facingDir != 2 && (kind != 100 || !PacketDispatcher.getGame().isKeyHeld(BaseScreen.rightKey))) {
                if (facingDir == 0) {
                    if ((kind == 100 || this instanceof Vehicle) && (lastFacing == 3 || lastFacing == 5 || lastFacing == 7)) {
                        return true;
                    }
                } else if (facingDir == 1) {
                    if ((kind == 100 || this instanceof Vehicle) && (lastFacing == 3 || lastFacing == 5 || lastFacing == 7)) {
                        return true;
                    }
                } else {
                    if (facingDir == 6 || facingDir == 4) {
                        return false;
                    }
                    if (facingDir == 7 || facingDir == 5) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns this unit toward other by tile offset and, unless other is dead, the player, turning
     * or in an idle range state, turns other back. Units on the same tile change nothing.
     */
    public final void chaseUnit(Unit other) {
        if (other == null) {
            return;
        }
        boolean turnOther = true;
        if (other.state == 1 || other.kind == 100 || isOnTurn(other.animState) || isIdleState(other.animState)) {
            turnOther = false;
        }
        if (tileX != other.tileX && tileY != other.tileY) {
            // When both axes differ in the same sense, the larger gap decides. For example, this
            // at (10,8) and other at (6,7) gives facing 2 here and 3 for other. The earlier facing
            // 0 or 1 still passes through setFacing, so previousFacing ends up holding it.
            if (tileX > other.tileX && tileY > other.tileY) {
                setFacing((byte) 0);
                if (turnOther) {
                    other.setFacing((byte) 1);
                }
                if (tileX - other.tileX > tileY - other.tileY) {
                    setFacing((byte) 2);
                    if (turnOther) {
                        other.setFacing((byte) 3);
                    }
                } else {
                    setFacing((byte) 3);
                    if (turnOther) {
                        other.setFacing((byte) 2);
                    }
                }
            } else if (tileX < other.tileX && tileY < other.tileY) {
                setFacing((byte) 1);
                if (turnOther) {
                    other.setFacing((byte) 0);
                }
                if (other.tileX - tileX > other.tileY - tileY) {
                    setFacing((byte) 3);
                    if (turnOther) {
                        other.setFacing((byte) 2);
                    }
                } else {
                    setFacing((byte) 2);
                    if (turnOther) {
                        other.setFacing((byte) 3);
                    }
                }
            } else if (tileX > other.tileX && tileY < other.tileY) {
                setFacing((byte) 2);
                if (turnOther) {
                    other.setFacing((byte) 3);
                }
            } else if (tileX < other.tileX && tileY > other.tileY) {
                setFacing((byte) 3);
                if (turnOther) {
                    other.setFacing((byte) 2);
                }
            }
        } else if (tileX != other.tileX && tileY == other.tileY) {
            if (tileX > other.tileX) {
                setFacing((byte) 4);
                if (turnOther) {
                    other.setFacing((byte) 3);
                }
            } else {
                setFacing((byte) 7);
                if (turnOther) {
                    other.setFacing((byte) 2);
                }
            }
        } else if (tileX == other.tileX && tileY != other.tileY) {
            if (tileY > other.tileY) {
                setFacing((byte) 5);
                if (turnOther) {
                    other.setFacing((byte) 2);
                }
            } else {
                setFacing((byte) 6);
                if (turnOther) {
                    other.setFacing((byte) 3);
                }
            }
        }
    }

    public final void resetPath() {
        // Dropping nodes and waypoints and snapping the target to the current tile makes the next
        // updatePath see arrival.
        pathNodes.removeAllElements();
        queuedPaths.removeAllElements();

        snapTileX = tileX;
        snapTileY = tileY;

        // A diagonal screen facing (4 to 7) is replaced by one picked with
        // GameHelper.randomInt(4).
        if (facingDir >= 4) {
            setFacing((byte) GameHelper.randomInt(4));
        }

        pathPending = false;
    }

    public void onTileEvent(int x, int y) {
    }

    /**
     * Chooses the motion column used with the sort order tables: 1 or 2 for certain facing, layer
     * and state combinations, and 0 otherwise.
     */
    public final byte moveClass() {
        byte moveState = animState;
        if (moveState >= 41) {
            moveState -= 41;
        }

        // On layer 5, a vehicle whose rider has rank 5 or more always uses column 0.
        if (layer == 5 && this instanceof Vehicle && ((Vehicle) this).rider.rank >= 5) {
            return 0;
        }

        boolean isPlayerDir = false;
        if (facingDir == 0
                || facingDir == 4
                || facingDir == 5) {
            isPlayerDir = true;
        }
        if (isPlayerDir) {
            if (layer == 0
                    || layer == 1
                    || layer == 5
                    || layer == 6
                    || layer == 7
                    || layer == 8
                    || layer == 9) {
                // For facings 0, 4 and 5 on the listed layers, these states use column 1; state 1
                // counts only below rank 5.
                if (moveState == 0
                        || (moveState >= 12 && moveState <= 18)
                        || (moveState == 1 && rank < 5)
                        || (moveState >= 19 && moveState <= 23)
                        || (moveState >= 24 && moveState <= 28)
                        || moveState == 30
                        || moveState == 31
                        || (moveState >= 4 && moveState <= 11)
                        || moveState == 3
                        || moveState == 37
                        || (moveState >= 32 && moveState <= 35)) {
                    return 1;
                }
            }
            return 0;
        }

        isPlayerDir = false;
        if (facingDir == 1
                || facingDir == 6
                || facingDir == 7) {
            isPlayerDir = true;
        }
        // For facings 1, 6 and 7, turn states on layers 0 and 1 without a companion use column 2.
        if (isPlayerDir
                && companion == null
                && (layer == 0
                || layer == 1)) {
            if (moveState >= 4 && moveState <= 11) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Turn range 4 to 11 after removing the flag offset, for example 47 becomes 6 and counts.
     */
    public static boolean isOnTurn(byte state) {
        if (state >= 41) {
            state -= 41;
        }

        if (state >= 4 && state <= 11) {
            return true;
        }
        return false;
    }

    /**
     * States 19 to 23, 32 and 33 after removing the flag offset.
     */
    private static boolean isIdleState(byte state) {
        if (state >= 41) {
            state -= 41;
        }

        if ((state >= 19 && state <= 23) || state == 32 || state == 33) {
            return true;
        }
        return false;
    }

    /**
     * States 24 to 28, 34 and 35 after removing the flag offset; setState's autoMove lock holds
     * these.
     */
    private static boolean isMoveState(byte state) {
        if (state >= 41) {
            state -= 41;
        }

        if ((state >= 24 && state <= 28) || state == 34 || state == 35) {
            return true;
        }
        return false;
    }

    public final void reactTo(Unit target, byte direction) {
        if (isIdleState(direction)) {
            return;
        }

        // Direction 0 asks the target for state 19, 1 for 33 and 2 for 32, each passing through
        // the target's setState rules.
        switch (direction) {
            case 0:
                target.setState((byte) 19);
                break;
            case 1:
                target.setState((byte) 33);
                break;
            case 2:
                target.setState((byte) 32);
                break;
        }
    }

    /**
     * The attacker faces the current target. This unit's autoMove becomes the opposite of
     * prevAutoMove, and the attacker is asked for move state 24, 35 or 34. When attacker is this
     * unit, the lock holds that state until the cycle ends.
     */
    public final void engage(Unit attacker, byte direction, boolean prevAutoMove) {
        attacker.chaseUnit(ObjectManager.current);

        if (prevAutoMove) {
            autoMove = false;
        } else {
            autoMove = true;
        }

        switch (direction) {
            case 0:
                attacker.setState((byte) 24);
                break;
            case 1:
                attacker.setState((byte) 35);
                break;
            case 2:
                attacker.setState((byte) 34);
                break;
        }
    }

    /**
     * A negative value, a maximum of 0 or less, or a value beyond the maximum collapses that pair
     * to 1 of 1.
     */
    public final void clampPoints() {
        // For example, hp 120 with a maxHp of 100 becomes 1 of 1, as does any maxHp of 0.
        if (hp < 0 || maxHp <= 0 || maxHp < hp) {
            maxHp = 1;
            hp = 1;
        }

        if (mp < 0 || maxMp <= 0 || maxMp < mp) {
            maxMp = 1;
            mp = 1;
        }
    }

    /**
     * Encodes the type as an int, followed by UTF content only when given, and passes the bytes to
     * PacketDispatcher.receive for handling.
     */
    public void showMessage(int messageType, String content) {
        ByteStream stream = new ByteStream();

        stream.writeInt(messageType);
        if (content != null) {
            stream.writeUTF(content);
        }

        PacketDispatcher.receive(stream.toByteArray());
        stream.close();
    }


    /** HP and MP as percent of their maximum (hp of maxHp, mp of maxMp). */
    public final int hpPercent() {
        // Integer division truncates, for example 37 of 150 gives 24. A maximum of zero gives 0
        // instead of dividing.
        return maxHp == 0 ? 0 : hp * 100 / maxHp;
    }

    public final int mpPercent() {
        return maxMp == 0 ? 0 : mp * 100 / maxMp;
    }
}
