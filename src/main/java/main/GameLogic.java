/*
 * Runs a scripted sequence from a table of NoticeBanner rows. triggerObject puts row ids, as
 * decimal strings, into the static events queue and, for rows with a non-negative stamp, calls
 * handleObject to place the player or spawn or move a unit. render is called once per frame. It
 * walks the queue, turns each id back into a row index by subtracting MainCanvas.lastTick, expires
 * rows by time, paints banner rows and moves on to the next stage. Every stage change clears the
 * queue, adds that stage's scenarioData length to lastTick, increments stage and calls
 * startIntroStage. All timing is measured from startTime, which no method here assigns, so it must
 * be set from outside before triggering.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.EffectQueue;
import unnamed.ObjectManager;
import unnamed.PacketDispatcher;
import unnamed.TitledUnit;
import unnamed.Unit;
import unnamed.Vehicle;

public final class GameLogic {

    /**
     * Rows indexed by id minus an offset. The constructor only allocates the slots, so each one
     * must be filled before triggerObject or render reads it, or they throw NullPointerException.
     */
    NoticeBanner[] objects;
    /**
     * Milliseconds since startTime, recomputed before each use. render compares it with
     * startSecond * 1000 and lifetime.
     */
    private long elapsedTime;
    long startTime;
    /**
     * Static queue of ids stored as strings; render parses them back with Integer.parseInt.
     */
    public static Vector events = new Vector();
    /**
     * Last unit built by handleObject when no existing unit matched.
     */
    private Unit cursor;
    /**
     * Counts render calls and wraps to 0 at 10000. In stage 5 it paces animation changes to every
     * fifth frame.
     */
    private int tickCount;
    /**
     * Current stage index, shared statically. It indexes scenarioData, and handleObject and render
     * branch on it.
     */
    public static byte stage;

    /**
     * Allocates count empty slots for the rows.
     */
    public GameLogic(byte count, boolean flag) {
        objects = new NoticeBanner[count];
    }

    /**
     * Queues an object and, for a grouped one, its partner, then follows the partner's nextId
     * link. nextId holds an absolute id, and subtracting offset gives the array index. The chain
     * stops at an index outside the array, such as a nextId of -1 with offset 0.
     */
    public final void triggerObject(int index, int offset) {

        // This range check is what ends the chain recursion below.
        if (index < 0 || index >= objects.length) {
            return;
        }
        // A blocked row is skipped together with everything chained after it.
        if (objects[index].blocked == 0) {
            elapsedTime = System.currentTimeMillis() - startTime;
            byte nextId = objects[index].nextId;
            byte stamp = objects[index].stamp;
            if (nextId != -1) {
                // If the partner is blocked, neither row is queued and the chain stops here.
                // Example with offset 0: row 3 has nextId 4, and row 4 has nextId -1. This queues
                // "3" and "4", then recurses with index -1, which returns.
                if (objects[nextId - offset].blocked == 0) {
                    // A negative stamp is queued without spawning, and render paints it as a
                    // banner.
                    if (stamp >= 0) {
                        handleObject(objects[index]);
                        handleObject(objects[nextId - offset]);
                    }
                    // The partner is queued by the nextId that links to it, not by its own id.
                    events.addElement(Integer.toString(objects[index].id));
                    events.addElement(Integer.toString(nextId));
                    triggerObject(objects[nextId - offset].nextId - offset, offset);
                }
            } else {
                // A row without a partner is queued alone and ends the chain.
                if (stamp >= 0) {
                    handleObject(objects[index]);
                }
                events.addElement(Integer.toString(objects[index].id));
            }
        }
    }

    /**
     * Applies a triggered object. An actor of 100 drives the player, and any other value
     * spawns or moves a unit whose stamp matches the row's stamp.
     */
    private void handleObject(NoticeBanner banner) {
        // Actor 100 is the player row. stage 0 places the player from scratch, and later stages
        // walk the existing player toward the target.
        if (banner.actor == 100) {
            if (stage > 0) {
                if (PacketDispatcher.getPlayer() != null) {
                    if ((banner.walkMode == 0)
                        || (banner.walkMode == 1)) {
                        PacketDispatcher.getPlayer().stamp = 100;

                        // The target is converted through the player's offset from its base. With
                        // targetX 120, baseX 100 and screenX 60, mapX is 80.
                        int mapX = banner.targetX - PacketDispatcher.getPlayer().baseX
                                + PacketDispatcher.getPlayer().screenX;
                        int mapY = banner.targetY - PacketDispatcher.getPlayer().baseY
                                + PacketDispatcher.getPlayer().screenY;

                        short tileY = PacketDispatcher.getView().toTileY(mapX, mapY);
                        short tileX = PacketDispatcher.getView().toTileX(mapX, mapY);

                        // tryTarget takes the tile y (row) before the tile x.
                        PacketDispatcher.getPlayer().tryTarget(tileY, tileX, true);
                    }

                    // State and facing are applied even when walkMode is neither 0 nor 1.
                    PacketDispatcher.getPlayer().setState(banner.action);
                    PacketDispatcher.getPlayer().setFacing(banner.direction);
                }
            } else {
                // stage 0 sets the base position, resets the camera and then reads the tile from
                // the player's screen position.
                PacketDispatcher.getPlayer().setState(banner.action);
                PacketDispatcher.getPlayer().setFacing(banner.direction);

                PacketDispatcher.getPlayer().baseX = banner.posX;
                PacketDispatcher.getPlayer().baseY = banner.posY;
                PacketDispatcher.getPlayer().stamp = 100;

                PacketDispatcher.getView().camera.reset();

                // tileY, lastTileY and snapTileY get the same tile, so no step is pending; the x
                // chain below does the same.
                PacketDispatcher.getPlayer().snapTileY = 
                PacketDispatcher.getPlayer().lastTileY = 
                PacketDispatcher.getPlayer().tileY = 
                PacketDispatcher.getView().toTileY(PacketDispatcher.getPlayer().screenX,
                        PacketDispatcher.getPlayer().screenY);
                PacketDispatcher.getPlayer().snapTileX = 
                PacketDispatcher.getPlayer().lastTileX = 
                PacketDispatcher.getPlayer().tileX = 
                PacketDispatcher.getView().toTileX(PacketDispatcher.getPlayer().screenX,
                        PacketDispatcher.getPlayer().screenY);
                // The player joins the entity list only on this stage-0 path.
                ObjectManager.add(PacketDispatcher.getPlayer());
            }

            // Stamp 101 enters with a companion group.
            if (banner.stamp == 101) {
                PacketDispatcher.getPlayer().companion = new Vehicle(PacketDispatcher.getPlayer());
                PacketDispatcher.getPlayer().companion.init(PacketDispatcher.getGame().codes[0]);
                return;
            }
            // For any stamp but 101 this drops the companion and replaces the action set
            // above with action 0.
            PacketDispatcher.getPlayer().companion = null;
            PacketDispatcher.getPlayer().flagged = false;
            PacketDispatcher.getPlayer().setState((byte) 0);

            return;
        }

        // In later stages the first unit whose stamp matches is updated in place and the method
        // returns. If none matches, or at stage 0, a new unit is built below.
        if (stage > 0) {
            for (int idx = 0; idx < ObjectManager.entities.size(); idx++) {
                Unit unit;
                if ((unit = (Unit) ObjectManager.entities.elementAt(idx)).stamp == banner.stamp) {
                    unit.setState(banner.action);
                    unit.setFacing(banner.direction);
                    // script picks the battle script that the unit parses.
                    unit.parseData(PacketDispatcher.getGame().battleScripts[banner.script]);
                    // script picks the battle script, and scripts 2 and 7 add a companion
                    // group.
                    if (banner.script == 2) {
                        unit.companion = new Vehicle(unit);
                        unit.companion.init(PacketDispatcher.getGame().unitLayouts[2]);
                    } else if (banner.script == 7) {
                        unit.companion = new Vehicle(unit);
                        unit.companion.init(PacketDispatcher.getGame().unitFormations[2]);
                    }
                    unit.baseX = banner.posX;
                    unit.baseY = banner.posY;
                    // The map position becomes a screen position, and the tiles are read from that
                    // screen position.
                    unit.screenX = unit.mapToScreenX(unit.baseX);
                    unit.screenY = unit.mapToScreenY(unit.baseY);

                    short tileY = PacketDispatcher.getView().toTileY(unit.screenX, unit.screenY);
                    unit.tileY = unit.lastTileY = unit.snapTileY = tileY;
                    short tileX = PacketDispatcher.getView().toTileX(unit.screenX, unit.screenY);
                    unit.tileX = unit.lastTileX = unit.snapTileX = tileX;
                    // Writes the same reference back into its slot.
                    ObjectManager.entities.setElementAt(unit, idx);
                    new StringBuffer("id=").append(banner.id).toString();
                    new StringBuffer("type=").append(banner.walkMode).toString();

                    // The target goes map to screen to tile, and tryTarget is again given the row
                    // before the column.
                    if ((banner.walkMode == 0)
                        || (banner.walkMode == 1)) {
                        unit.tryTarget(
                                PacketDispatcher.getView().toTileY(unit.mapToScreenX(banner.targetX),
                                        unit.mapToScreenY(banner.targetY)),
                                PacketDispatcher.getView().toTileX(unit.mapToScreenX(banner.targetX),
                                        unit.mapToScreenY(banner.targetY)),
                                true);
                    }
                    return;
                }
            }

        }

        // New units get an empty name.
        cursor = new TitledUnit();

        cursor.setState(banner.action);
        cursor.setFacing(banner.direction);
        cursor.parseData(PacketDispatcher.getGame().battleScripts[banner.script]);
        cursor.name = "";

        if (banner.script == 2) {
            cursor.companion = new Vehicle(cursor);
            cursor.companion.init(PacketDispatcher.getGame().unitLayouts[2]);
        } else if (banner.script == 7) {
            cursor.companion = new Vehicle(cursor);
            cursor.companion.init(PacketDispatcher.getGame().unitFormations[2]);
        }

        // The stamp lets later objects with the same stamp find this unit again.
        cursor.stamp = banner.stamp;

        cursor.baseX = banner.posX;
        cursor.baseY = banner.posY;

        cursor.screenX = cursor.mapToScreenX(cursor.baseX);
        cursor.screenY = cursor.mapToScreenY(cursor.baseY);

        cursor.snapTileY = 
        cursor.lastTileY = 
        cursor.tileY = 
        PacketDispatcher.getView().toTileY(cursor.screenX,
                cursor.screenY);
        cursor.snapTileX = 
        cursor.lastTileX = 
        cursor.tileX = 
        PacketDispatcher.getView().toTileX(cursor.screenX,
                cursor.screenY);

        if ((banner.walkMode == 0) || (banner.walkMode == 1)) {
            short tileX = PacketDispatcher.getView().toTileX(cursor.mapToScreenX(banner.targetX),
                    cursor.mapToScreenY(banner.targetY));
            short tileY = PacketDispatcher.getView().toTileY(cursor.mapToScreenX(banner.targetX),
                    cursor.mapToScreenY(banner.targetY));
            cursor.tryTarget(tileY, tileX, true);
        }
        // The new unit joins the entity list only after its position and target are set.
        ObjectManager.add(cursor);
    }

    public final void render(Graphics graphics) {
        // idx advances only at the bottom. Every break leaves the loop after a stage change.
        int idx = 0;
        while (idx < events.size()) {
            int eventId;
            // The queue holds absolute ids. With lastTick 30, the event "33" reads row 3.
            int objIndex = (eventId = Integer.parseInt(events.elementAt(idx).toString()))
                    - MainCanvas.lastTick;

            // A player row whose walk target is reached within 10 units on each axis ends the
            // stage. With target (200, 150), baseX must be 190 to 210 and baseY 140 to 160.
            if (objects[objIndex].stamp >= 0) {
                if (objects[objIndex].actor == 100) {
                    if ((objects[objIndex].walkMode == 0)
                            || (objects[objIndex].walkMode == 1)) {
                        if (((PacketDispatcher.getPlayer().baseX <= objects[objIndex].targetX + 10)
                                && (PacketDispatcher.getPlayer().baseX >= objects[objIndex].targetX - 10))
                                && ((PacketDispatcher.getPlayer().baseY <= objects[objIndex].targetY + 10)
                                        && (PacketDispatcher.getPlayer().baseY >= objects[objIndex].targetY - 10))) {
                            // Every stage end clears the queue, moves lastTick past this stage's
                            // ids, advances stage, starts it and leaves the loop.
                            events.removeAllElements();
                            MainCanvas.lastTick += PacketDispatcher.getGame().scenarioData[GameLogic.stage].length;
                            GameLogic.stage++;
                            PacketDispatcher.getGame().startIntroStage(GameLogic.stage);
                            break;
                        }
                    }
                }
            }

            // Refreshed per event, so rows later in the queue see a later time.
            elapsedTime = System.currentTimeMillis() - startTime;
            // An object lives from startSecond to startSecond + lifetime seconds of elapsed time. With
            // startSecond 3 and lifetime 2 it is painted while 3000 <= elapsed < 5000 ms and expires at
            // 5000.
            if ((objects[objIndex].startSecond + objects[objIndex].lifetime) * 1000L <= elapsedTime) {
                new StringBuffer("移除对象=").append(events.elementAt(idx)).toString();

                // Ids 8, 29 and 35 end the stage when they expire.
                if ((eventId == 8) || (eventId == 29) || (eventId == 35)) {
                    events.removeAllElements();
                    MainCanvas.lastTick += PacketDispatcher.getGame().scenarioData[GameLogic.stage].length;
                    GameLogic.stage++;
                    PacketDispatcher.getGame().startIntroStage(GameLogic.stage);
                    break;
                }
                // Ids of 63 or more set game state 14 and stop the camera. They stay queued, so
                // this repeats on every frame while they remain.
                if (eventId >= 63) {
                    PacketDispatcher.getGame().setState((byte) 14);
                    PacketDispatcher.getView().camera.stop();
                } else {
                    events.removeElementAt(idx);
                    // the next event moved into this slot: it is checked at the same index
                    idx--;
                }
            } else if ((elapsedTime >= objects[objIndex].startSecond * 1000L)
                    && ((objects[objIndex].startSecond + objects[objIndex].lifetime) * 1000L > elapsedTime)) {
                // Only negative stamps are drawn here as banners, since the others were spawned as
                // units by triggerObject.
                if (objects[objIndex].stamp < 0) {
                    // Rows with scrollLines move their text 2 pixels per frame.
                    if (objects[objIndex].scrollLines > 0) {
                        objects[objIndex].scrollOffset += 2;
                    }
                    objects[objIndex].paint(graphics);
                }
            }

            // Stage 4 ends 5000 ms in. Since this check is inside the loop, it only runs while at
            // least one event is queued.
            if ((stage == 4) && (elapsedTime >= 5000)) {
                events.removeAllElements();
                MainCanvas.lastTick += PacketDispatcher.getGame().scenarioData[GameLogic.stage].length;
                GameLogic.stage++;
                PacketDispatcher.getGame().startIntroStage(GameLogic.stage);
                break;
            } else if (stage == 5) {
                // From 8000 to 18000 ms, each unit not in state 1 and without stamp 5 or 6 gets
                // state 4. The player, stamp 100, gets effect 90 only when elapsed lands exactly
                // on an even second, such as 10000. elapsedTime is recomputed per unit, so the
                // test is taken anew for each one.
                if ((elapsedTime >= 8000) && (elapsedTime <= 18000)) {
                    for (int unitIdx = 0; unitIdx < ObjectManager.entities.size(); unitIdx++) {
                        Unit unit;

                        if (((unit = (Unit) ObjectManager.entities.elementAt(unitIdx)).state != 1)
                                && ((unit.stamp != 5)
                                        && ((unit.stamp != 6)))) {
                            unit.setState((byte) 4);
                            if ((unit.stamp == 100) && ((((elapsedTime / 1000) % 2) == 0)
                                    && ((elapsedTime % 1000) == 0))) {
                                EffectQueue.addOnTarget(unit, 90, true);
                            }
                        }
                        elapsedTime = System.currentTimeMillis() - startTime;
                    }

                    // From 12000 ms, on every fifth frame, the first unit passing the kind, stamp
                    // and state checks gets anim state 1. The return skips the remaining events,
                    // so tickCount is incremented here in place of the increment at the end.
                    if (elapsedTime >= 12000) {
                        if ((tickCount % 5) == 0) {
                            for (int unitIdx = 0; unitIdx < ObjectManager.entities.size(); unitIdx++) {
                                Unit unit;
                                if (((unit = (Unit) ObjectManager.entities.elementAt(unitIdx)).kind != 100)
                                        && ((unit.stamp != 2)
                                                && ((unit.stamp != 5) && ((unit.stamp != 6)
                                                        && ((unit.stamp != 55) && (unit.state != 1)))))) {
                                    unit.setAnimState((byte) 1);
                                    tickCount++;
                                    return;
                                }
                            }
                        }

                    }
                } else if (elapsedTime >= 21000) {
                    events.removeAllElements();
                    MainCanvas.lastTick += PacketDispatcher.getGame().scenarioData[GameLogic.stage].length;
                    GameLogic.stage++;
                    PacketDispatcher.getGame().startIntroStage(GameLogic.stage);
                    break;
                }
            }

            idx++;
        }

        // The wrap keeps tickCount % 5 meaningful without ever letting the counter overflow.
        tickCount++;
        if (tickCount >= 10000) {
            tickCount = 0;
        }
    }
}
