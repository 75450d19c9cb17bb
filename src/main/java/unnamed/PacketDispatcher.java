/*
 * Turns queued server packets into changes on the game canvas, the player, the map view and the
 * shared managers. connect creates the socket. setService must fill slots 0 to 2 with the canvas,
 * the player and the map view before dispatchQueue runs, because the getters cast those slots
 * directly. dispatchQueue drains the connection's received list oldest first, wraps each packet in
 * a ByteStream and routes it by the top byte of its leading int. Some groups are handled inline
 * and the rest go to the private handle methods. Every handler reads fields in exact wire order,
 * so skipping or adding one read shifts every later field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import main.BagView;
import main.ByteStream;
import main.ArchiveEntry;
import main.ChatManager;
import main.GameHelper;
import main.ItemRecord;
import main.MainCanvas;

/**
 * 数据包分发器
 */
public final class PacketDispatcher {

    /**
     * Three service slots, indexed by the byte passed to setService: slot 0 is read back as
     * MainCanvas, 1 as Player and 2 as MapView. An index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException. A slot holding another type makes its getter throw
     * ClassCastException.
     */
    private static Object[] services = new Object[3];
    /**
     * Shared by receive and dispatchQueue. It stays null until connect runs; receive checks for
     * that, while dispatchQueue dereferences it at once, so connect must come first.
     */
    public static SocketClient connection;

    /**
     * Each call replaces the previous SocketClient and makes no call on the old one; only the
     * newest object is used by receive and dispatchQueue.
     */
    public static void connect(String url) {
        connection = new SocketClient();
        connection.setUrl(url);
    }

    public static void setService(Object o, byte index) {
        services[index] = o;
    }

    public static MainCanvas getGame() {
        return (MainCanvas) services[0];
    }

    public static Player getPlayer() {
        return (Player) services[1];
    }

    public static MapView getView() {
        return (MapView) services[2];
    }

    /**
     * 通过连接发送数据
     */
    public static void receive(byte[] data) {
        // A missing or closed connection makes this a silent no-op, so bytes handed over before
        // connect or after close are dropped rather than queued.
        if (connection == null || connection.isClosed()) {
            return;
        }
        connection.send(data);
    }

    /**
     * 数据包分发处理
     */
    public static void dispatchQueue() throws IOException {
        // While not connected, this returns without consuming anything, so packets stay in the
        // received list until a later call.
        if (!connection.isConnected()) {
            return;
        }
        // Each packet is taken from index 0 and removed before it is parsed. A handler that throws
        // IOException therefore loses only that packet. The exception leaves dispatchQueue with
        // the later packets still queued for the next call.
        while (connection.received.size() > 0) {
            byte[] data = (byte[]) connection.received.elementAt(0);
            connection.received.removeElementAt(0);
            ByteStream r = new ByteStream(data);
            // A request that paused input (setActive/setFlag false: scene map, ride, shortcut
            // requests) waits for the server; its answer resumes input.
            getGame().setActive(true);
            int commandId;
            // 高8位为命令分组
            switch ((commandId = r.readInt()) >> 24) {
                // Example of the grouping: 16781315 is 0x01001003, and shifting it right by 24
                // leaves 1, so it lands in this case. Every id handled under a case shares that
                // top byte.
                case 1:
                    switch (commandId) {
                        case 16781315: {
                            byte type = r.readByte();
                            String msg = r.readUTF2();
                            MainCanvas.appendLog(msg, type);
                            getGame().setDirty(true);
                            break;
                        }
                        case 16781316:
                            getGame().loadFormStream(new ByteArrayInputStream(r.toByteArray()));
                            break;
                        case 16781318: {
                            byte type = r.readByte();
                            String name = r.readUTF2();
                            String value = r.readUTF2();
                            // Three fields in order: a type byte, a component name and its new
                            // value, handed as they are to updateComponent. The bag and team code
                            // below call the same method with type 2 or 3.
                            getGame().updateComponent(type, name, value);
                            break;
                        }
                        case 16781319: {
                            // Role list: sets menu phase 1 and reads a count. For each role it
                            // reads an id byte, a short delay, six strings into itemTable and one
                            // menu string. The arrays are always sized for four roles whatever the
                            // count, and roleIds is pre-filled with -1 before being overwritten.
                            MainCanvas.setMenuPhase((byte) 1);
                            getGame().roleTotal = r.readByte();
                            if (getGame().roleTotal > 0) {
                                getGame().roleIds = new byte[getGame().roleTotal];
                                byte total = getGame().roleTotal;
                                for (int i = 0; i < total; i++) {
                                    getGame().roleIds[i] = -1;
                                }
                                getGame().frameDelays = new short[4];
                                getGame().itemTable = new String[4][6];
                                getGame().menuItems = new String[4];
                            }
                            for (int i = 0; i < getGame().roleTotal; i++) {
                                getGame().roleIds[i] = r.readByte();
                                getGame().frameDelays[i] = r.readShort();
                                for (int j = 0; j < getGame().itemTable[i].length; j++) {
                                    getGame().itemTable[i][j] = r.readUTF2();
                                }
                                getGame().menuItems[i] = r.readUTF2();
                            }
                            // With a count of zero no arrays were allocated above, and the four
                            // fields are set to null so no values from an earlier list remain.
                            // State 11 and reload follow in both cases.
                            if (getGame().roleTotal == 0) {
                                getGame().roleIds = null;
                                getGame().frameDelays = null;
                                getGame().itemTable = null;
                                getGame().menuItems = null;
                            }
                            getGame().setState((byte) 11);
                            getGame().reload();
                            break;
                        }
                        case 16781324:
                            // One string is read and dropped, then a form parsed from
                            // r.toByteArray() becomes MainCanvas.currentPanel.
                            r.readUTF2();
                            MainCanvas.currentPanel = getGame().parseForm(new ByteArrayInputStream(r.toByteArray()));
                            break;
                        case 16781326: {
                            Form2 page;
                            if ((page = getGame().getForm()) != null) {
                                // Tab refresh: the index byte names a sub-form by its decimal
                                // text, so index 2 looks up "2". The content arrives as a UTF
                                // string, is encoded back to UTF-8 bytes and parsed, then copied
                                // into that sub-form, which is marked activated and selected. An
                                // index above tabCount is ignored, though setDirty still runs.
                                byte index = r.readByte();
                                if (page.tabCount >= index) {
                                    Form2 content = getGame().parseForm(new ByteArrayInputStream(r.readUTF2().getBytes("utf-8")));
                                    page.findSubForm(index + "").copyFrom(content);
                                    page.findSubForm(index + "").activated = true;
                                    page.selectItem(index + "");
                                }
                            }
                            getGame().setDirty(true);
                            break;
                        }
                        case 16781328: {
                            // The string picks which view to refresh. "maiMenu" re-accepts the
                            // current panel, "task" and "bag" call BagView, and "chat" reapplies
                            // channel flags. Any other value does nothing.
                            String flowExpr = r.readUTF2();
                            if ("maiMenu".equals(flowExpr)) {
                                getGame().accept(MainCanvas.currentPanel);
                                break;
                            }
                            if ("task".equals(flowExpr)) {
                                BagView.refreshList();
                                break;
                            }
                            if ("bag".equals(flowExpr)) {
                                BagView.renderPage();
                                break;
                            }
                            if ("chat".equals(flowExpr)) {
                                getGame().applyChannelFlags();
                            }
                            break;
                        }
                        case 16781344:
                            MainCanvas.userName = r.readUTF2();
                            System.out.println("userNameInstance:" + MainCanvas.userName);
                            break;
                        case 16781360:
                            // The state is set to 12 before the player's static data is parsed,
                            // and roleId is reset to -1 afterwards.
                            getGame().setState((byte) 12);
                            getPlayer().parseData(r.readUTF2()); //角色静态数据
                            getGame().roleId = -1;
                            break;
                        case 16781376:
                            // Deletes the records stored under defaultSkillKey and accountName.
                            // The defaultSkillKey record is the one written when the auto skill is
                            // set (117444630) and deleted when that skill is removed.
                            GameHelper.deleteRecord(MainCanvas.defaultSkillKey);
                            GameHelper.deleteRecord(MainCanvas.accountName);
                            break;
                        default:
                            break;
                    }
                    // Groups 1 and 5 close r here as well as at the end of the loop body. The
                    // other groups rely on their handler or on the close at the end of the loop.
                    r.close();
                    break;
                case 2: //地图
                    handleMap(commandId, r);
                    break;
                case 3:
                case 4:
                case 12:
                case 15:
                case 21:
                case 32:
                case 37:
                    // These groups share one handler because handleObject switches on the full id.
                    // For example, 201330688 is 0x0C001000 (group 12) and 620822528 is 0x25010000
                    // (group 37), and both are matched there.
                    handleObject(commandId, r);
                    break;
                case 5:
                    switch (commandId) {
                        case 83890176: {
                            Unit unit;
                            // Effect on another unit: an id, then an effect byte and an int,
                            // applied with false. 83890181 has the same layout but passes true. A
                            // unit that is not found leaves the two fields unread, which is
                            // harmless because r is dropped after the packet.
                            if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                                unit.addEffect(r.readByte(), r.readInt(), false);
                            }
                            break;
                        }
                        case 83890177:
                            // The player's own copy of the same update. The fixed log line is
                            // added only while a form is open and hintEnabled is set. Clearing
                            // hintEnabled means repeated packets add no more lines while it stays
                            // false.
                            getPlayer().addEffect(r.readByte(), r.readInt(), false);
                            if (getGame().getCurrentForm() != null && getGame().hintEnabled) {
                                MainCanvas.appendLog("\u60a8\u6b63\u5728\u88ab\u653b\u51fb", 3);
                                getGame().hintEnabled = false;
                            }
                            // In state 12 with autoMode 1, a hit resets the animation state to 0.
                            // autoTimer becomes currentTime plus attackCooldown and teamCommand is
                            // set, the same pair of writes the attack case below makes when the
                            // target is kind 100.
                            if (getPlayer().state == 12 && getPlayer().autoMode == 1) {
                                getPlayer().setAnimState((byte) 0);
                            }
                            getPlayer().autoTimer = BaseScreen.currentTime + getPlayer().attackCooldown;
                            getPlayer().teamCommand = true;
                            break;
                        case 83890178: {
                            // Both ids are read before either lookup, so the packet is fully
                            // consumed even when a unit is missing. The attacker chases only when
                            // both units exist, but it is set to state 4 whenever it exists on its
                            // own.
                            Unit attacker = (Unit) ObjectManager.findById(r.readLong());
                            Unit target = (Unit) ObjectManager.findById(r.readLong());
                            if (attacker != null && target != null) {
                                attacker.chaseUnit(target);
                                // The cast relies on every kind 2 unit being a Follower.
                                if (attacker.kind == 2) {
                                    ((Follower) attacker).follow(target);
                                }
                            }
                            if (attacker != null) {
                                attacker.setState((byte) 4);
                            }
                            if (target != null && target.showHitEffect) {
                                EffectQueue.addOnTarget(target, 99, true);
                            }
                            // The attacker becomes the current selection when both of these hold.
                            // First, either teamCommand is false, or the current selection exists
                            // with flags other than 1 while the player is not in state 12. Second,
                            // the current selection is not one of the player's team actors.
                            if (target != null && target.kind == 100) {
                                if ((!getPlayer().teamCommand || ObjectManager.current != null && ObjectManager.current.flags != 1
                                        && getPlayer().state != 12) && !getPlayer().containsActor(ObjectManager.current)) {
                                    ObjectManager.setCurrent(attacker);
                                }
                                getPlayer().autoTimer = BaseScreen.currentTime + getPlayer().attackCooldown;
                                getPlayer().teamCommand = true;
                            }
                            break;
                        }
                        case 83890179:
                            // Either of this pair updates one input and recomputes effectiveRate =
                            // baseRate * 1000 / (rateBonus + 1000), only while baseRate is
                            // positive. Example: baseRate 1500 and rateBonus 500 give 1500000 /
                            // 1500 = 1000; with rateBonus 0 the result equals baseRate.
                            getPlayer().baseRate = r.readShort();
                            if (getPlayer().baseRate > 0) {
                                getPlayer().effectiveRate = (short) (getPlayer().baseRate * 1000 / (getPlayer().rateBonus + 1000));
                            }
                            break;
                        case 83890180:
                            // A bonus that arrives while baseRate is 0 or less is stored but
                            // leaves effectiveRate unchanged, until a positive baseRate arrives
                            // through 83890179 and the formula runs with it.
                            getPlayer().rateBonus = r.readShort();
                            if (getPlayer().baseRate > 0) {
                                getPlayer().effectiveRate = (short) (getPlayer().baseRate * 1000 / (getPlayer().rateBonus + 1000));
                            }
                            break;
                        case 83890181: {
                            Unit unit;
                            if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                                unit.addEffect(r.readByte(), r.readInt(), true);
                            }
                            break;
                        }
                        case 83890182:
                            // Player path of 83890181: the same effect layout with true, and a
                            // different fixed log line under the same hintEnabled rule.
                            getPlayer().addEffect(r.readByte(), r.readInt(), true);
                            if (getGame().getCurrentForm() != null && getGame().hintEnabled) {
                                MainCanvas.appendLog("\u6709\u4eba\u6b63\u5728\u4e3a\u60a8\u56de\u8840", 3);
                                getGame().hintEnabled = false;
                            }
                            break;
                        case 83890183: {
                            Unit unit;
                            if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                                unit.pvpEnabled = r.readBoolean();
                            }
                            break;
                        }
                        case 83890185: {
                            Unit unit;
                            if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                                // This packet carries only the unit id. Effect 8 with value 0 is
                                // applied locally.
                                unit.addEffect((byte) 8, 0, false);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    r.close();
                    break;
                case 6:
                    handleBag(commandId, r);
                    break;
                case 7: //  技能
                    handleSkill(commandId, r);
                    break;
                case 8:
                    switch (commandId) {
                        case 134221824:
                            getPlayer().setAnimState((byte) 0);
                            break;
                        case 134221825:
                            // Starts auto mode: state 12, start time now, and a duration of the
                            // seconds byte times 1000, so 5 gives 5000. Then a count byte, the
                            // skill name and autoMode 2 are stored. autoMode 1 is the value the
                            // hit handler above checks.
                            getPlayer().state = 12;
                            getPlayer().autoStart = BaseScreen.currentTime;
                            getPlayer().autoDuration = r.readByte() * 1000;
                            getPlayer().autoCount = r.readByte();
                            getPlayer().autoSkill = r.readUTF2();
                            getPlayer().autoMode = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                case 22:
                    switch (commandId) {
                        case 150999040: {
                            // Both cases look the id up and cast the result to NameTag. 150999040
                            // is 0x09001000 and 369102848 is 0x16001000, which is why groups 9 and
                            // 22 share this switch.
                            NameTag tag;
                            if ((tag = (NameTag) ObjectManager.findById(r.readLong())) != null) {
                                tag.hovered = true;
                            }
                            break;
                        }
                        case 369102848: {
                            NameTag tag;
                            if ((tag = (NameTag) ObjectManager.findById(r.readLong())) != null) {
                                tag.pressed = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 10: // 组队
                    switch (commandId) {
                        case 167776257: {
                            // A join about the player's own stamp is ignored. If the member is
                            // already on the map, that NameTag is reused and added only when the
                            // roster lacks it. Otherwise, when the roster lacks the id, a new
                            // NameTag is built from the name, plus the stats when the boolean is
                            // true, and takes the player's ownerSide.
                            long id;
                            if ((id = r.readLong()) != getPlayer().stamp) {
                                NameTag member;
                                if ((member = (NameTag) ObjectManager.findById(id)) != null) {
                                    if (getPlayer().findActor(member.stamp) == null) {
                                        getPlayer().addTeamMember(member);
                                    }
                                } else if (getPlayer().findActor(id) == null) {
                                    (member = new NameTag()).stamp = id;
                                    member.name = r.readUTF2();
                                    if (r.readBoolean()) {
                                        member.hp = r.readInt();
                                        member.mp = r.readInt();
                                        member.maxMp = r.readInt();
                                        member.maxHp = r.readInt();
                                        member.level = r.readShort();
                                        member.parseData(r.readUTF2());
                                        member.state = r.readByte();
                                        member.caption = r.readUTF2();
                                        member.ownerSide = getPlayer().ownerSide;
                                    }
                                    getPlayer().addTeamMember(member);
                                }
                                // Roster changes rebuild the team XML and push it with
                                // updateComponent type 2. This happens only while a form is open
                                // and a form named "team" exists. Selection and teamFlag changes
                                // below use type 3 instead.
                                if (getGame().getCurrentForm() != null && getGame().findForm("team") != null) {
                                    getGame().updateComponent((byte) 2, "team", getPlayer().buildTeamXml());
                                }
                            }
                            break;
                        }
                        case 167776258:
                            getPlayer().removeMember(r.readLong());
                            if (getGame().getCurrentForm() != null && getGame().findForm("team") != null) {
                                getGame().updateComponent((byte) 2, "team", getPlayer().buildTeamXml());
                            }
                            break;
                        case 167776259:
                            getPlayer().reset();
                            break;
                        case 167776260:
                            getPlayer().updateSelection(r.readLong());
                            if (getGame().getCurrentForm() != null && getGame().findForm("team") != null) {
                                getGame().updateComponent((byte) 3, "team", getPlayer().buildTeamXml());
                            }
                            break;
                        case 167776262:
                            r.readByte();
                            break;
                        case 167776263: {
                            NameTag member;
                            if ((member = (NameTag) getPlayer().findActor(r.readLong())) != null) {
                                // The byte before the caption is read and dropped. A member
                                // missing from the roster leaves both fields unread.
                                r.readByte();
                                member.caption = r.readUTF2();
                            }
                            break;
                        }
                        case 167776264:
                            getPlayer().teamFlag = r.readByte();
                            if (getGame().getCurrentForm() != null && getGame().findForm("team") != null) {
                                getGame().updateComponent((byte) 3, "team", getPlayer().buildTeamXml());
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11: // 任务
                    handleTask(commandId, r);
                    break;
                // For these groups only the command id is read; the rest of the packet is not
                // parsed.
                case 13:
                case 17:
                case 38:
                case 40:
                    break;
                case 18:
                    switch (commandId) {
                        case 301993984:
                            // A byte, a long and two strings are passed straight to addMessage
                            // with false as the last argument.
                            ChatManager.addMessage(r.readByte(), r.readLong(), r.readUTF2(), r.readUTF2(), false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    switch (commandId) {
                        case 385880064: {
                            Unit unit;
                            if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                                // flagged is cleared and companion dropped, so the check that
                                // follows always passes and setState(0) always runs. For the
                                // player outside state 1, the canvas is dirtied, accept(null) runs
                                // and effect 94 is queued. The bubble offset is recomputed from
                                // the sprite offset minus 5.
                                unit.flagged = false;
                                unit.companion = null;
                                if (!unit.flagged) {
                                    unit.setState((byte) 0);
                                }
                                if (unit == getPlayer() && getPlayer().state != 1) {
                                    getGame().setDirty(true);
                                    getGame().accept(null);
                                    EffectQueue.addOnTarget(unit, 94, true);
                                }
                                unit.bubbleOffset = (byte) (MainCanvas.settings.getSpriteOffsetY(unit.layer, -1) - 5);
                            }
                            break;
                        }
                        case 385880065:
                            getPlayer().setAnimState((byte) 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 28:
                    switch (commandId) {
                        case 469766144:
                            // Stores the current, total and kind shorts and sets progressShown.
                            // 469766145 only hides the bar and leaves the stored numbers in place.
                            getGame().progressCurrent = r.readShort();
                            getGame().progressTotal = r.readShort();
                            getGame().progressKind = r.readShort();
                            getGame().progressShown = true;
                            break;
                        case 469766145:
                            getGame().progressShown = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    handleNotice(commandId, r);
                    break;
                case 44:
                    handleTracking(commandId, r);
                    break;
                default:
                    break;
            }
            // Each packet's stream is closed here after its handler finishes, including handlers
            // that returned early without closing it.
            r.close();
        }
    }

    /**
     * Handles map group ids (top byte 2), for example 33558529, which is 0x02001001. handleMap
     * never closes r itself and relies on the close at the end of the dispatch loop.
     */
    private static void handleMap(int commandId, ByteStream r) {
        switch (commandId) {
            case 33558529: { // 进入地图
                // Entering a map: caches and objects are cleared, missing chunks are requested,
                // and the chunk loader is started and its loaded list emptied only the first time.
                // Image flags are then reset and pendingReload set before any payload field is
                // read.
                Painter.clearCache();
                ObjectManager.reset();
                getView().mapLoader.loadMissingChunks();
                if (!getView().mapLoader.enabled) {
                    getView().mapLoader.start();
                    getView().mapLoader.enabled = true;
                    getView().mapLoader.loadedChunks.removeAllElements();
                }
                getGame().reload();
                getView().clearMarkers();
                getGame().clearDialog();
                getView().imagesPrepared = false;
                getView().imagesLoaded = false;
                getView().mapLoader.pendingReload = true;

                getView().modeConfig.mapName = r.readUTF2();
                getView().modeConfig.mapLabel = r.readUTF2();

                // 地图名过长时滚动显示
                if (BaseScreen.font.stringWidth(getView().modeConfig.mapLabel) > MapView.minimapWidth) {
                    getGame().titleScrolls = true;
                    getGame().titleX = getView().minimapX;
                    getGame().titleOverflow = 0;
                } else {
                    getGame().titleScrolls = false;
                }

                // One string is skipped. Then come the spawn position ints, a layer byte, a
                // length-prefixed attribute block copied byte by byte, and two map type bytes
                // stored in static MapState fields.
                r.readUTF2();
                getPlayer().baseX = r.readInt(); //posx
                getPlayer().baseY = r.readInt(); //posy
                getView().modeConfig.layerIndex = r.readByte();
                int len = r.readInt();
                byte[] mapAttrBuf = new byte[len];
                for (int i = 0; i < len; i++) {
                    mapAttrBuf[i] = r.readByte();
                }
                MapState.mapTypeA = r.readByte();
                MapState.mapTypeB = r.readByte();

                // state 3 first: entered from the world it clears ready, which a cached centre cell sets again
                getGame().setState((byte) 3);
                getView().modeConfig.loadSceneData(null, mapAttrBuf);
                return;
            }
            case 33558530: { // 跳地图
                // Map jump: a name, a server map id and a length-prefixed index block. ready is
                // set true right after loadSceneIndex returns.
                getView().modeConfig.mapName = r.readUTF2();
                getView().modeConfig.serverMapId = r.readShort();
                int len = r.readInt();
                byte[] mapBuf = new byte[len];
                for (int i = 0; i < len; i++) {
                    mapBuf[i] = r.readByte();
                }
                getView().modeConfig.loadSceneIndex(null, mapBuf);
                getView().ready = true;
                return;
            }
            case 33558531: // 地图图层信息
                getView().modeConfig.layerIndex = r.readByte();
                return;
            case 33558532: {
                // A length int precedes the bytes. The board loads them and state 6 is set
                // afterwards.
                byte[] aniData = r.readBytes(r.readInt());
                getGame().board.loadMap(aniData, null);
                getGame().setState((byte) 6);
                return;
            }
            case 33558533: {
                String sceneName = r.readUTF2();
                byte[] sceneData = r.readBytes(r.readInt());
                // A screen built from the scene name and data is pushed, and the dialog loads the
                // same bytes. When the name equals the current map, the dialog also gets that
                // map's object, task NPC and other NPC lists. State 7 is set last.
                getGame().pushScreen(getGame().createScreen(sceneName, sceneData));
                getGame().dialog.loadScene(sceneData);
                if (sceneName.equals(getView().modeConfig.mapName)) { //相同地图
                    getGame().dialog.setNodes(getView().modeConfig.mapObjects, getView().modeConfig.taskNpcs, getView().modeConfig.otherNpcs);
                }
                getGame().setState((byte) 7);
                return;
            }
            case 33558534: { //地图截图
                r.readUTF2();
                int len;
                // One string is skipped, then a length and the image bytes follow. A zero length
                // leaves the old minimapImage in place and skips the position update.
                byte[] imageData = new byte[len = r.readInt()];
                for (int i = 0; i < len; i++) {
                    imageData[i] = r.readByte();
                }
                if (len > 0) {
                    getView().minimapImage = Image.createImage(imageData, 0, imageData.length);
                    getView().updatePlayerMinimapPosition();
                    return;
                }
                break;
            }
            case 33558535: { //目的地数据
                // queuedPaths is emptied and refilled through queuePath with one string per entry,
                // up to a byte count; a count of zero or less adds nothing.
                getPlayer().queuedPaths.removeAllElements();
                byte count = r.readByte();
                for (int i = 0; i < count; i++) {
                    getPlayer().queuePath(r.readUTF2());
                }
                break;
            }
            case 33558536: { // 静态NPC接收
                MapState state;
                (state = getView().modeConfig).mapObjects.removeAllElements();
                state.taskNpcs.removeAllElements();
                state.otherNpcs.removeAllElements();
                String mapName = r.readUTF2();
                int count = r.readInt();
                if (mapName.equals(getView().modeConfig.mapName)) { //相同地图
                    for (int i = 0; i < count; i++) {
                        String name = r.readUTF2();
                        short tileX = r.readShort();
                        short tileY = r.readShort();
                        byte type = r.readByte();
                        byte rank = r.readByte();
                        MapNode cell = new MapNode(name, tileX, tileY, type, rank);
                        if (type == 0) { //地图出入口
                            // The minimap position comes from tileScreenX and tileScreenY with
                            // third argument 1, then halved by integer division, so a screen x of
                            // 131 becomes 65.
                            cell.miniX = (short) getView().tileScreenX(cell.tileX, cell.tileY, 1);
                            cell.miniY = (short) getView().tileScreenY(cell.tileX, cell.tileY, 1);
                            cell.miniX /= 2;
                            cell.miniY /= 2;
                            getView().modeConfig.mapObjects.addElement(cell);

                            // Finds the loaded chunk that holds the exit. With cellWidth 20,
                            // cellHeight 20 and gridCols 10, tile (45, 33) gives cellIndex
                            // 45/20*10 + 33/20 = 21. If indexOfScene returns chunk 4, the local
                            // position is 4/3*20 + 5 = 25 and 4%3*20 + 13 = 33. A result of -1
                            // adds no local object.
                            int cellIndex = tileX / getView().modeConfig.cellWidth * getView().modeConfig.gridCols + tileY / getView().modeConfig.cellHeight;
                            byte chunkIdx;
                            if ((chunkIdx = getView().mapLoader.indexOfScene((short) cellIndex)) != -1) {
                                int offsetX = tileX % getView().modeConfig.cellWidth;
                                int offsetY = tileY % getView().modeConfig.cellHeight;
                                int localX = chunkIdx / 3 * getView().modeConfig.cellWidth + offsetX;
                                int localY = chunkIdx % 3 * getView().modeConfig.cellHeight + offsetY;
                                // Ranks other than 2, 5 and 6 become plain MapNode entries in
                                // getView().npcs. Ranks 2, 5 and 6 become TitledUnit entities with
                                // flags 100, placed at both local tile and world coordinates. They
                                // get fixed data and a bubble offset of 90, are added straight to
                                // ObjectManager.entities and are flagged on the sprite grid.
                                if (rank != 6 && rank != 2 && rank != 5) {
                                    MapNode localCell = new MapNode(name, (short) localX, (short) localY, type, rank);
                                    getView().npcs.addElement(localCell);
                                } else {
                                    TitledUnit unit;
                                    (unit = new TitledUnit()).flags = 100;
                                    unit.mapCellX = tileX;
                                    unit.mapCellY = tileY;
                                    unit.tileX = (short) localX;
                                    unit.tileY = (short) localY;
                                    unit.screenX = getView().tileToPixelX(unit.tileX, unit.tileY);
                                    unit.screenY = getView().tileToPixelY(unit.tileX, unit.tileY);
                                    unit.baseX = getView().modeConfig.toWorldX(unit.mapCellX, unit.mapCellY);
                                    unit.baseY = getView().modeConfig.toWorldY(unit.mapCellX, unit.mapCellY);
                                    unit.name = cell.name;
                                    unit.bubbleOffset = 90;
                                    unit.parseData("-1:613::");
                                    ObjectManager.entities.addElement(unit);
                                    getView().setSpriteFlag(unit.tileX, unit.tileY, true);
                                }
                            }
                        } else if (type == 1) {
                            getView().modeConfig.taskNpcs.addElement(cell);
                        } else if (type == 2) {
                            getView().modeConfig.otherNpcs.addElement(cell);
                        }
                    }
                }
                return;
            }
            case 33558537: { //同步任务NPC状态
                // The task NPC list is searched from the end for a cell with this name, and only
                // the first match is handled. A cell already at kind 0 is removed, and the newest
                // same-named entity gets rank 0. Otherwise the cell takes the new position and
                // kind, the entity's rank follows, and the cell is removed if the new kind is 0.
                String npcName = r.readUTF2();
                short tileX = r.readShort();
                short tileY = r.readShort();
                byte kind = r.readByte();
                boolean found = false;
                int i = getView().modeConfig.taskNpcs.size() - 1;
                while (i >= 0) {
                    MapNode cell;
                    if (!(cell = (MapNode) getView().modeConfig.taskNpcs.elementAt(i)).name.equals(npcName)) {
                        i--;
                        continue;
                    }
                    if (cell.kind == 0) {
                        for (int j = ObjectManager.entities.size() - 1; j >= 0; j--) {
                            Entity npc;
                            if ((npc = (Entity) ObjectManager.entities.elementAt(j)).name.equals(npcName)) {
                                ((TitledUnit) npc).rank = cell.kind;
                                break;
                            }
                        }
                        getView().modeConfig.taskNpcs.removeElement(cell);
                    } else {
                        cell.tileX = tileX;
                        cell.tileY = tileY;
                        cell.kind = kind;
                        for (int j = ObjectManager.entities.size() - 1; j >= 0; j--) {
                            Entity npc;
                            if ((npc = (Entity) ObjectManager.entities.elementAt(j)).name.equals(npcName)) {
                                ((TitledUnit) npc).rank = cell.kind;
                                break;
                            }
                        }
                        if (cell.kind == 0) {
                            getView().modeConfig.taskNpcs.removeElement(cell);
                        }
                    }
                    found = true;
                    break;
                }
                if (!found) { // 新添NPC
                    // An unknown name is added as a type 1 cell with the sent kind, even when that
                    // kind is 0. The newest entity with the same name gets the same rank.
                    MapNode cell = new MapNode(npcName, tileX, tileY, (byte) 1, kind);
                    getView().modeConfig.taskNpcs.addElement(cell);
                    for (int j = ObjectManager.entities.size() - 1; j >= 0; j--) {
                        Entity npc;
                        if ((npc = (Entity) ObjectManager.entities.elementAt(j)).name.equals(npcName)) {
                            ((TitledUnit) npc).rank = cell.kind;
                            return;
                        }
                    }
                    return;
                }
                break;
            }
            case 33558538: { //加载地砖表
                // One string is skipped, then an int length and that many bytes go to
                // loadTileDefinitions.
                r.readUTF2();
                byte[] tileData = r.readBytes(r.readInt());
                getView().loadTileDefinitions(null, tileData);
                return;
            }
            case 33558539: {
                byte[] extraData = r.readBytes(r.readInt());
                getView().loadExtraImageList(null, extraData);
                return;
            }
            case 33558576: { //地图部件数据
                // This block's length is a short, unlike the int lengths used by the tile table
                // and extra image cases.
                byte[] partData = r.readBytes(r.readShort());
                getView().loadImageList(null, partData);
                return;
            }
            case 33558577: { //贴图
                // A short count, then for each image a short id followed by a short length and the
                // bytes. Each block is decoded with Image.createImage and cached under its id.
                short count = r.readShort();
                for (int i = 0; i < count; i++) {
                    short imageId = r.readShort();
                    byte[] imageData;
                    Image image = Image.createImage(imageData = r.readBytes(r.readShort()), 0, imageData.length);
                    getView().cacheImage(image, imageId);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles groups 3, 4, 12, 15, 21, 32 and 37 by full id. Most unit cases read an id, look it
     * up in ObjectManager and read the rest only when it is found. A missing unit leaves the
     * payload unread. r is closed at the end except on the early return in the position case,
     * which the dispatch loop's close covers.
     */
    private static void handleObject(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 50335744: // 创建玩家
                getPlayer().load(r);
                getGame().setDirty(true);
                break;
            case 50335745: { // 玩家移动
                // x and y, then an optional autowalk byte; if reading it throws, autowalk stays 0.
                // A value of 1 walks the player to the cell. Any other value sets the position
                // directly and reloads the scene and the canvas.
                int x = r.readInt();
                int y = r.readInt();
                byte autowalk = 0;
                try {
                    autowalk = r.readByte();
                } catch (Exception ignored) {
                }
                if (autowalk == 1) {
                    getPlayer().moveToCell(x, y);
                    break;
                }
                getPlayer().baseX = x;
                getPlayer().baseY = y;
                getView().mapLoader.reloadScene();
                getGame().reload();
                break;
            }
            case 50335746:
                // Level, progress value and progress max are replaced and effect 91 is queued on
                // the player. 67112963 and 536875009 queue the same effect on other units.
                getPlayer().level = r.readShort();
                getPlayer().progressValue = r.readInt();
                getPlayer().progressMax = r.readInt();
                EffectQueue.addOnTarget(getPlayer(), 91, true);
                break;
            case 50335747:
                getPlayer().hp = r.readInt();
                getPlayer().mp = r.readInt();
                break;
            case 50335748:
                getPlayer().progressValue = r.readInt();
                break;
            case 50335750:
                getPlayer().maxMp = r.readInt();
                break;
            case 50335751:
                getPlayer().maxHp = r.readInt();
                break;
            case 50335752:
                // The six stats have mixed widths: ints at indices 0 and 3, bytes at 1, 2, 4 and
                // 5. The read order must match the stream exactly.
                getPlayer().statValues[0] = r.readInt();
                getPlayer().statValues[1] = r.readByte();
                getPlayer().statValues[2] = r.readByte();
                getPlayer().statValues[3] = r.readInt();
                getPlayer().statValues[4] = r.readByte();
                getPlayer().statValues[5] = r.readByte();
                break;
            case 50335753:
                getPlayer().attackRange = r.readByte();
                break;
            case 50335754: {
                // queuedPaths is cleared and refilled with two-element short arrays, one per entry
                // up to an int count. flagS is cleared afterwards.
                getPlayer().queuedPaths.removeAllElements();
                int count = r.readInt();
                for (int i = 0; i < count; i++) {
                    short[] goal;
                    (goal = new short[2])[0] = r.readShort();
                    goal[1] = r.readShort();
                    getPlayer().queuedPaths.addElement(goal);
                }
                getPlayer().flagS = false;
                break;
            }
            case 50335757:
                // The first three booleans are stored, and the six after them are read and
                // discarded to keep the stream aligned.
                getPlayer().frozen = r.readBoolean();
                getPlayer().attackLimited = r.readBoolean();
                getPlayer().skillLimited = r.readBoolean();
                r.readBoolean();
                r.readBoolean();
                r.readBoolean();
                r.readBoolean();
                r.readBoolean();
                r.readBoolean();
                break;
            case 67112960: // 创建对象
                // The type byte selects the layout. Types 2 and 3 let the new object's own load
                // read the rest, and any other type reads nothing more.
                switch (r.readByte()) {
                    case 0: { // 玩家
                        // Fields are read in wire order and two bytes are skipped. moveDelta[1] is
                        // half of moveDelta[0], so 7 gives 3. The tag joins ObjectManager and the
                        // sprite grid only when placeAt succeeds. A tag in state 1 keeps that
                        // state; any other state is reset to 0.
                        NameTag player = new NameTag();
                        try {
                            player.stamp = r.readLong();
                            player.baseX = r.readInt();
                            player.baseY = r.readInt();
                            player.name = r.readUTF2();
                            player.parseData(r.readUTF2());
                            player.ownerSide = r.readByte();
                            r.readByte();
                            player.state = r.readByte();
                            r.readByte();
                            player.level = r.readShort();
                            player.flags = r.readByte();
                            player.hp = r.readInt();
                            player.mp = r.readInt();
                            player.maxMp = r.readInt();
                            player.maxHp = r.readInt();
                            player.setAnimState(r.readByte());
                            player.moveDelta[0] = r.readByte();
                            player.moveDelta[1] = (byte) (player.moveDelta[0] >> 1);
                            player.pvpEnabled = r.readBoolean();
                            player.caption = r.readUTF2();
                            if (player.placeAt(player.baseX, player.baseY)) {
                                player.bubbleOffset = (byte) (MainCanvas.settings.getSpriteOffsetY(player.layer, -1) - 5);
                                ObjectManager.add(player);
                                getView().setSpriteFlag(player.tileX, player.tileY, true);
                                if (player.state != 1) {
                                    player.setState((byte) 0);
                                }
                                player.setFacing((byte) 1);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // In state 1 the frame index jumps to the last frame of the motion chosen
                        // by animState and moveClass, so a motion of 6 frames gives frameIndex 5.
                        if (player.state == 1) {
                            player.frameIndex = (byte) (GameData.getMotions(player.layer)[GameData.getSortOrders(player.layer)[player.animState][player.moveClass()]].length - 1);
                        }
                        Unit member;
                        // If the id is already in the team roster, the roster entry is replaced by
                        // this map object, which carries over attackReady when it was set.
                        if ((member = getPlayer().findActor(player.stamp)) != null) {
                            if (member.attackReady) {
                                player.attackReady = true;
                            }
                            getPlayer().removeMember(player.stamp);
                            getPlayer().addTeamMember(player);
                        }
                        break;
                    }
                    case 1: { // 野怪
                        // Speed bytes of 10 or more are capped at 8, so 12 gives moveDelta 8 and
                        // 4. A layer of 50 or more with no tile data falls back to layer 2 and
                        // extra 0. The grid flag, add, facing 1 and state 0 happen only when
                        // placeAt succeeds.
                        TitledUnit monster = new TitledUnit();
                        try {
                            monster.stamp = r.readLong();
                            monster.baseX = r.readInt();
                            monster.baseY = r.readInt();
                            monster.name = r.readUTF2();
                            monster.parseData(r.readUTF2()); //角色静态数据
                            monster.level = r.readShort();
                            monster.moveDelta[0] = r.readByte();
                            if (monster.moveDelta[0] >= 10) {
                                monster.moveDelta[0] = 8;
                            }
                            monster.moveDelta[1] = (byte) (monster.moveDelta[0] >> 1);
                            monster.flagged2 = r.readBoolean();
                            if (monster.layer >= 50 && GameData.getTiles(monster.layer) == null) {
                                monster.layer = 2;
                                monster.extra = 0;
                            }
                            if (monster.placeAt(monster.baseX, monster.baseY)) {
                                getView().setSpriteFlag(monster.tileX, monster.tileY, true);
                                ObjectManager.add(monster);
                                monster.setFacing((byte) 1);
                                monster.setState((byte) 0);
                                // With frames present, the bubble offset uses extra -1 and the
                                // settings for the layer are prepared. Otherwise both remaining
                                // branches compute the offset with the unit's own extra.
                                if (monster.frames != null && monster.frames.length > 0) {
                                    monster.bubbleOffset = (short) (MainCanvas.settings.getSpriteOffsetY(monster.layer, -1) - 5);
                                    MainCanvas.settings.prepare(monster.layer, -1);
                                } else if (monster.layer != -1 && monster.layer != -3) {
                                    monster.bubbleOffset = (short) (MainCanvas.settings.getSpriteOffsetY(monster.layer, monster.extra) - 5);
                                } else {
                                    monster.bubbleOffset = (short) (MainCanvas.settings.getSpriteOffsetY(monster.layer, monster.extra) - 5);
                                }
                            }
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    case 2: // 跟随
                        new Follower().load(r);
                        break;
                    case 3: // 特效
                        new PulseIcon().load(r);
                        break;
                    default:
                        break;
                }
                break;
            case 67112961: { // 删除对象
                // Units first release their effects, remove their bubbleOwner object and release
                // the summon keyed by their owner's stamp. An entity in state 1 is also appended
                // to ObjectManager.pending before it is removed.
                Entity destroyable = ObjectManager.findById(r.readLong());
                if (destroyable != null) {
                    if (destroyable instanceof Unit) {
                        ((Unit) destroyable).releaseAllEffects();
                        if (((Unit) destroyable).bubbleOwner != null) {
                            ObjectManager.remove(((Unit) destroyable).bubbleOwner);
                        }
                        if (destroyable.owner != null) {
                            ObjectManager.releaseSummon(destroyable.owner.stamp);
                        }
                    }
                    if (destroyable.state == 1) {
                        ObjectManager.pending.addElement(destroyable);
                        ObjectManager.remove(destroyable);
                        break;
                    }
                    ObjectManager.remove(destroyable);
                }
                break;
            }
            case 67112962: { // 位置同步
                // A map object moves to the sent cell, except that kind 100 units return early and
                // skip it. An id not on the map but in the team roster gets setMapPosition with
                // false instead.
                long id = r.readLong();
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(id)) != null) {
                    if (unit.kind == 100) {
                        return;
                    }
                    unit.moveToCell(r.readInt(), r.readInt());
                    break;
                }
                Unit member;
                if ((member = getPlayer().findActor(id)) != null) {
                    member.setMapPosition(r.readInt(), r.readInt(), false);
                }
                break;
            }
            case 67112963: {
                // Same lookup order as the hp and mp case below: a map object first, then a roster
                // actor. Only a map object gets the level effect.
                long id = r.readLong();
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(id)) != null) {
                    unit.level = r.readShort();
                    EffectQueue.addOnTarget(unit, 91, true);
                    break;
                }
                Unit member;
                if ((member = getPlayer().findActor(id)) != null) {
                    member.level = r.readShort();
                }
                break;
            }
            case 67112964: {
                long id = r.readLong();
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(id)) != null) {
                    unit.hp = r.readInt();
                    unit.mp = r.readInt();
                    break;
                }
                Unit member;
                if ((member = getPlayer().findActor(id)) != null) {
                    member.hp = r.readInt();
                    member.mp = r.readInt();
                }
                break;
            }
            case 67112965: {
                Unit unit = (Unit) ObjectManager.findById(r.readLong());
                byte animState = r.readByte();
                if (unit != null) {
                    unit.setAnimState(animState);
                }
                break;
            }
            case 67112966: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.maxMp = r.readInt();
                }
                break;
            }
            case 67112967: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.maxHp = r.readInt();
                }
                break;
            }
            case 67112968: {
                Entity sprite;
                // The variable is typed Entity, but the lookup result is cast to Unit first, so
                // the id must name a Unit.
                if ((sprite = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    sprite.flags = r.readByte();
                }
                break;
            }
            case 67112970:
            case 67112971: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.parseData(r.readUTF2());
                }
                break;
            }
            case 67112972: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    // An empty string is stored as null here, and the same is done for nameColor
                    // below.
                    unit.titleText = r.readUTF2();
                    if ("".equals(unit.titleText)) {
                        unit.titleText = null;
                    }
                }
                break;
            }
            case 67112973: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.nameColor = r.readUTF2();
                    if ("".equals(unit.nameColor)) {
                        unit.nameColor = null;
                    }
                }
                break;
            }
            case 67112974: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.moveDelta[0] = r.readByte();
                    if (unit.moveDelta[0] % 2 != 0) { //偶数步
                        unit.moveDelta[0]--;
                    }
                    // Example: 7 becomes 6, giving moveDelta 6 and 3, while 1 becomes 0 and 0.
                    // needsRedraw is set only for a unit of the player's kind whose two deltas are
                    // both non-zero.
                    unit.moveDelta[1] = (byte) (unit.moveDelta[0] >> 1);
                    if (unit.kind == getPlayer().kind && unit.moveDelta[0] != 0 && unit.moveDelta[1] != 0) {
                        getView().needsRedraw = true;
                    }
                }
                break;
            }
            case 67112975: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    EffectQueue.addOnTarget(unit, r.readShort(), true);
                }
                break;
            }
            case 67112977: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    byte count = r.readByte();
                    for (int i = 0; i < count; i++) {
                        // Each hit is six fields passed to applyHit in order: a byte, a short, a
                        // byte, then three shorts. The count is a byte, so a count of zero or less
                        // applies none.
                        unit.applyHit(r.readByte(), r.readShort(), r.readByte(), r.readShort(), r.readShort(), r.readShort());
                    }
                }
                break;
            }
            case 67112978: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    // The flags byte decides what follows. Value 1 carries hp, mp, the max values,
                    // an anim byte and, for kind 1, a team byte. Values 3 and 4 carry a phase
                    // byte, and other values carry nothing. Cases 3 and 4 and the kind 1 read cast
                    // the unit to TitledUnit.
                    unit.flags = r.readByte();
                    switch (unit.flags) {
                        case 1:
                            unit.hp = r.readInt();
                            unit.mp = r.readInt();
                            unit.maxMp = r.readInt();
                            unit.maxHp = r.readInt();
                            unit.setAnimState(r.readByte());
                            if (unit.kind == 1) {
                                ((TitledUnit) unit).team = r.readByte();
                            }
                            break;
                        case 3:
                            ((TitledUnit) unit).phase = r.readByte();
                            break;
                        case 4:
                            ((TitledUnit) unit).phase = r.readByte();
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 67112979: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    byte count = r.readByte();
                    unit.spriteOffsets = new short[count];
                    for (int i = 0; i < count; i++) {
                        unit.spriteOffsets[i] = r.readShort();
                    }
                }
                break;
            }
            case 67112980: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.tagText = r.readUTF2();
                    unit.tagValue = r.readInt();
                }
                break;
            }
            case 201330688: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    ((TitledUnit) unit).rank = r.readByte();
                }
                break;
            }
            case 201330689: {
                short count;
                byte[][] rows = new byte[count = r.readShort()][3];
                for (int i = 0; i < count; i++) {
                    rows[i][0] = r.readByte();
                    rows[i][1] = r.readByte();
                    rows[i][2] = r.readByte();
                }
                break;
            }
            case 201330691: {
                long id = r.readLong();
                byte motion = r.readByte();
                byte variant = r.readByte();
                Unit unit;
                // Applied only to kind 1 units when motion + 1 does not exceed the motion count
                // for the unit's current extra; with 4 motions, 3 passes and 4 does not. The check
                // uses the old extra, before variant replaces it.
                if ((unit = (Unit) ObjectManager.findById(id)) != null && unit.kind == 1
                        && motion + 1 <= GameData.getMotions(unit.layer)[unit.extra].length) {
                    unit.animState = motion;
                    unit.extra = variant;
                }
                break;
            }
            case 201330694: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    // This case builds the vehicle from a string. 201330695 builds it with
                    // Vehicle.load reading the rest of the stream.
                    unit.companion = new Vehicle(unit);
                    unit.companion.init(r.readUTF2());
                }
                break;
            }
            case 201330695: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.companion = new Vehicle(unit);
                    unit.companion.load(r);
                }
                break;
            }
            case 201330696:
                getPlayer().setAnimState((byte) 0);
                break;
            case 201330697: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.bubbleLines = null;
                    // The sent text gets a fixed prefix and is wrapped to the default width. The
                    // bubble starts hidden with range 1 and a reset timer. Its offset is line
                    // count times lineHeight, so 3 lines at 12 give 36. A facing byte follows the
                    // text.
                    unit.moveRange = 1;
                    unit.bubbleLines = FormItem.wrapText("*\u952e" + r.readUTF2(), Unit.DEFAULT_BUBBLE_WIDTH, BaseScreen.font);
                    unit.bubbleShown = false;
                    unit.bubbleTimer = 0;
                    unit.bubbleOffset = (short) (unit.bubbleLines.length * BaseScreen.lineHeight);
                    unit.setFacing(r.readByte());
                }
                break;
            }
            case 201330698:
                getGame().talkLines = GameHelper.splitByChar(r.readUTF2(), '`');
                getGame().talkLine = 0;
                getGame().nextTalkLine();
                break;
            case 201330699: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.bubbleLines = null;
                    // The range byte is stored first. Empty text then forces moveRange 2 and hides
                    // a bubble that has no lines. Otherwise range 0 shows the bubble at once and
                    // any other range leaves it hidden until later.
                    unit.moveRange = r.readByte();
                    String text;
                    if ((text = r.readUTF2()).equals("")) {
                        unit.moveRange = 2;
                        unit.bubbleShown = false;
                        break;
                    }
                    unit.bubbleLines = FormItem.wrapText(text, Unit.DEFAULT_BUBBLE_WIDTH, BaseScreen.font);
                    if (unit.moveRange == 0) {
                        unit.bubbleShown = true;
                    } else {
                        unit.bubbleShown = false;
                    }
                    unit.bubbleTimer = 0;
                    unit.bubbleOffset = (short) (unit.bubbleLines.length * BaseScreen.lineHeight);
                }
                break;
            }
            case 251662336:
                getPlayer().lastTargetId = r.readLong();
                break;
            case 352325632:
                // Vehicle.load reads the rest of the stream. Then the canvas accepts null, effect
                // 94 is queued and the view is marked for redraw; 385880064 clears companion and
                // queues the same effect.
                getPlayer().companion = new Vehicle(getPlayer());
                getPlayer().companion.load(r);
                getGame().accept(null);
                EffectQueue.addOnTarget(getPlayer(), 94, true);
                getView().needsRedraw = true;
                break;
            case 352325633: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null && unit.companion != null) {
                    unit.companion.setRiderCount(r.readByte());
                }
                break;
            }
            case 536875008:
                new Follower().load(r);
                break;
            case 536875009: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    EffectQueue.addOnTarget(unit, 91, true);
                }
                break;
            }
            case 536875010: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    ((Follower) unit).leader.bubbleOwner = null;
                    ObjectManager.remove(unit);
                }
                break;
            }
            case 536875011: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    ((Follower) unit).follow(((Follower) unit).leader);
                }
                break;
            }
            case 536875012: {
                Entity sprite;
                if ((sprite = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    sprite.name = r.readUTF2();
                }
                break;
            }
            case 620822528: {
                byte kind = r.readByte();
                EntityRef link = null;
                // Kind 0 takes one id, and kind 1 takes two ids and a byte. Any other kind creates
                // nothing and leaves the rest unread. 620822531 uses the kind 1 layout without the
                // leading kind byte.
                if (kind == 0) {
                    link = new EntityRef(r.readLong(), kind);
                } else if (kind == 1) {
                    link = new EntityRef(r.readLong(), r.readLong(), kind, r.readByte());
                }
                if (link != null) {
                    link.load(r);
                }
                break;
            }
            case 620822529:
                ObjectManager.releaseSummon(r.readLong());
                break;
            case 620822530:
                ObjectManager.rebindSummon(r.readLong(), r.readLong(), r.readInt());
                break;
            case 620822531: {
                EntityRef link;
                (link = new EntityRef(r.readLong(), r.readLong(), (byte) 1, r.readByte())).load(r);
                break;
            }
            default:
                break;
        }
        r.close();
    }

    /**
     * Each slot in BagView.bagSlots is an array of 11 StringBuffers: field 0 feeds {num} and field
     * 4 feeds {cov}. Single-slot changes rebuild one row from bagTemplate and push it to component
     * "pkg.0:" plus the index. Equipment rows use equipTemplate and "pkg.1:" plus the slot.
     */
    private static void handleBag(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 100667392: {
                // A table of the new length keeps existing rows by reference where indices
                // overlap. New rows get defaults: count "0", field 4 "-1", the rest empty. Growing
                // 20 slots to 24 keeps rows 0 to 19 and adds four default rows; shrinking drops
                // the tail. Rows that were null stay null.
                StringBuffer[][] items = new StringBuffer[r.readShort()][11];
                for (int i = 0; i < items.length; i++) {
                    if (i < BagView.bagSlots.length) {
                        items[i] = BagView.bagSlots[i];
                    } else {
                        items[i] = new StringBuffer[11];
                        items[i][0] = new StringBuffer("0");
                        items[i][1] = new StringBuffer("");
                        items[i][2] = new StringBuffer("");
                        items[i][3] = new StringBuffer("");
                        items[i][4] = new StringBuffer("-1");
                        items[i][5] = new StringBuffer("");
                        items[i][6] = new StringBuffer("");
                        items[i][7] = new StringBuffer("");
                        items[i][8] = new StringBuffer("");
                        items[i][9] = new StringBuffer("");
                        items[i][10] = new StringBuffer("");
                    }
                }
                BagView.bagSlots = items;
                BagView.renderPage();
                return;
            }
            case 100667393: {
                short index = r.readShort();
                // Out-of-range indices are ignored before any field is read. A null row, left by a
                // clear, is recreated. The eleven fields are then read in wire order, with numbers
                // stored as decimal text.
                if (index < 0 || index >= BagView.bagSlots.length) {
                    return;
                }
                if (BagView.bagSlots[index] == null) {
                    BagView.bagSlots[index] = new StringBuffer[11];
                }
                BagView.bagSlots[index][0] = new StringBuffer(String.valueOf(r.readInt()));
                BagView.bagSlots[index][1] = new StringBuffer(r.readUTF2());
                BagView.bagSlots[index][2] = new StringBuffer(r.readUTF2());
                BagView.bagSlots[index][3] = new StringBuffer(r.readUTF2());
                BagView.bagSlots[index][4] = new StringBuffer(String.valueOf(r.readShort()));
                BagView.bagSlots[index][5] = new StringBuffer(String.valueOf(r.readByte()));
                BagView.bagSlots[index][6] = new StringBuffer(String.valueOf(r.readByte()));
                BagView.bagSlots[index][7] = new StringBuffer(String.valueOf(r.readByte()));
                BagView.bagSlots[index][8] = new StringBuffer(String.valueOf(r.readUTF2()));
                BagView.bagSlots[index][9] = new StringBuffer(String.valueOf(r.readShort()));
                BagView.bagSlots[index][10] = new StringBuffer(String.valueOf(r.readByte()));
                // Eight placeholders are substituted in turn. Fields 1, 8, 9 and 10 are stored but
                // do not appear in the row text.
                String text = Painter.replace(BagView.bagTemplate, "{index}", String.valueOf(index));
                text = Painter.replace(text, "{num}", BagView.bagSlots[index][0].toString());
                text = Painter.replace(text, "{cov}", BagView.bagSlots[index][4].toString());
                text = Painter.replace(text, "{fullname}", BagView.bagSlots[index][2].toString());
                text = Painter.replace(text, "{qualitycolor}", BagView.bagSlots[index][3].toString());
                text = Painter.replace(text, "{menu}", BagView.bagSlots[index][5].toString());
                text = Painter.replace(text, "{type}", BagView.bagSlots[index][6].toString());
                text = Painter.replace(text, "{function}", BagView.bagSlots[index][7].toString());
                getGame().updateComponent((byte) 2, "pkg.0:" + index, text);
                return;
            }
            case 100667394: {
                short index = r.readShort();
                if (index < 0 || index >= BagView.bagSlots.length) {
                    return;
                }
                // The row becomes null and is drawn with the same defaults the resize case gives
                // new rows: count "0" and field 4 "-1".
                BagView.bagSlots[index] = null;
                String text = Painter.replace(BagView.bagTemplate, "{index}", String.valueOf(index));
                text = Painter.replace(text, "{num}", "0");
                text = Painter.replace(text, "{cov}", "-1");
                text = Painter.replace(text, "{fullname}", "");
                text = Painter.replace(text, "{qualitycolor}", "");
                text = Painter.replace(text, "{menu}", "");
                text = Painter.replace(text, "{type}", "");
                text = Painter.replace(text, "{function}", "");
                getGame().updateComponent((byte) 2, "pkg.0:" + index, text);
                return;
            }
            case 100667395: {
                short index = r.readShort();
                byte field = r.readByte();
                // The field byte picks the column, and the value always arrives as a string, so
                // numeric fields receive their decimal text directly. A null row or an
                // out-of-range field is ignored and leaves the string unread.
                if (index < 0 || index >= BagView.bagSlots.length || BagView.bagSlots[index] == null
                        || field < 0 || field >= BagView.bagSlots[index].length) {
                    return;
                }
                BagView.bagSlots[index][field] = new StringBuffer(r.readUTF2());
                String text = Painter.replace(BagView.bagTemplate, "{index}", String.valueOf(index));
                text = Painter.replace(text, "{num}", BagView.bagSlots[index][0].toString());
                text = Painter.replace(text, "{cov}", BagView.bagSlots[index][4].toString());
                text = Painter.replace(text, "{fullname}", BagView.bagSlots[index][2].toString());
                text = Painter.replace(text, "{qualitycolor}", BagView.bagSlots[index][3].toString());
                text = Painter.replace(text, "{menu}", BagView.bagSlots[index][5].toString());
                text = Painter.replace(text, "{type}", BagView.bagSlots[index][6].toString());
                text = Painter.replace(text, "{function}", BagView.bagSlots[index][7].toString());
                getGame().updateComponent((byte) 2, "pkg.0:" + index, text);
                return;
            }
            case 100667396: {
                short count;
                // Builds a new table of count rows. A row whose count int is 0 or less stays null
                // and carries no further fields. The page is re-rendered only while the current
                // form is named "pkg".
                BagView.bagSlots = new StringBuffer[count = r.readShort()][];
                for (int i = 0; i < count; i++) {
                    int num;
                    if ((num = r.readInt()) > 0) {
                        BagView.bagSlots[i] = new StringBuffer[11];
                        BagView.bagSlots[i][0] = new StringBuffer(String.valueOf(num));
                        BagView.bagSlots[i][1] = new StringBuffer(r.readUTF2());
                        BagView.bagSlots[i][2] = new StringBuffer(r.readUTF2());
                        BagView.bagSlots[i][3] = new StringBuffer(r.readUTF2());
                        BagView.bagSlots[i][4] = new StringBuffer(String.valueOf(r.readShort()));
                        BagView.bagSlots[i][5] = new StringBuffer(String.valueOf(r.readByte()));
                        BagView.bagSlots[i][6] = new StringBuffer(String.valueOf(r.readByte()));
                        BagView.bagSlots[i][7] = new StringBuffer(String.valueOf(r.readByte()));
                        BagView.bagSlots[i][8] = new StringBuffer(String.valueOf(r.readUTF2()));
                        BagView.bagSlots[i][9] = new StringBuffer(String.valueOf(r.readShort()));
                        BagView.bagSlots[i][10] = new StringBuffer(String.valueOf(r.readByte()));
                    }
                }
                FormItem page;
                if ((page = getGame().getForm()) != null && page.getName().equals("pkg")) {
                    BagView.renderPage();
                    return;
                }
                break;
            }
            case 100667398:
                return;
            case 100667401: {
                byte slot = r.readByte();
                if (slot < 0 || slot >= BagView.equipSlots.length) {
                    return;
                }
                // Field 0 is always replaced. The boolean says whether fields 1 to 6 follow;
                // without them the earlier values stay and still appear in the row.
                BagView.equipSlots[slot][0] = new StringBuffer(r.readUTF2());
                if (r.readBoolean()) {
                    BagView.equipSlots[slot][1] = new StringBuffer(r.readUTF2());
                    BagView.equipSlots[slot][2] = new StringBuffer(r.readUTF2());
                    BagView.equipSlots[slot][3] = new StringBuffer(r.readUTF2());
                    BagView.equipSlots[slot][4] = new StringBuffer(r.readUTF2());
                    BagView.equipSlots[slot][5] = new StringBuffer(String.valueOf(r.readShort()));
                    BagView.equipSlots[slot][6] = new StringBuffer(String.valueOf(r.readByte()));
                }
                String text = Painter.replace(BagView.equipTemplate, "{index}", String.valueOf(slot));
                text = Painter.replace(text, "{cov}", BagView.equipSlots[slot][5].toString());
                text = Painter.replace(text, "{fullname}", BagView.equipSlots[slot][2].toString());
                text = Painter.replace(text, "{qualitycolor}", BagView.equipSlots[slot][3].toString());
                text = Painter.replace(text, "{class}", BagView.equipSlots[slot][0].toString());
                getGame().updateComponent((byte) 2, "pkg.1:" + slot, text);
                return;
            }
            case 100667402: {
                byte slot = r.readByte();
                if (slot < 0 || slot >= BagView.equipSlots.length) {
                    return;
                }
                // Fields 1 to 6 are reset, field 5 to "-1" and the others to empty, while field 0
                // is kept for the {class} placeholder.
                for (int i = 1; i < 7; i++) {
                    if (i == 5) {
                        BagView.equipSlots[slot][i] = new StringBuffer("-1");
                    } else {
                        BagView.equipSlots[slot][i] = new StringBuffer("");
                    }
                }
                String text = Painter.replace(BagView.equipTemplate, "{index}", String.valueOf(slot));
                text = Painter.replace(text, "{cov}", BagView.equipSlots[slot][5].toString());
                text = Painter.replace(text, "{fullname}", BagView.equipSlots[slot][2].toString());
                text = Painter.replace(text, "{qualitycolor}", BagView.equipSlots[slot][3].toString());
                text = Painter.replace(text, "{class}", BagView.equipSlots[slot][0].toString());
                getGame().updateComponent((byte) 2, "pkg.1:" + slot, text);
                return;
            }
            case 100667403: {
                byte count = r.readByte();
                // The loop stops at the smaller of the count and the slot array length, so extra
                // entries in the stream stay unread. No rows are pushed to the view by this case.
                for (int i = 0; i < count && i < BagView.equipSlots.length; i++) {
                    BagView.equipSlots[i][0] = new StringBuffer(r.readUTF2());
                    if (r.readBoolean()) {
                        BagView.equipSlots[i][1] = new StringBuffer(r.readUTF2());
                        BagView.equipSlots[i][2] = new StringBuffer(r.readUTF2());
                        BagView.equipSlots[i][3] = new StringBuffer(r.readUTF2());
                        BagView.equipSlots[i][4] = new StringBuffer(r.readUTF2());
                        BagView.equipSlots[i][5] = new StringBuffer(String.valueOf(r.readShort()));
                        BagView.equipSlots[i][6] = new StringBuffer(String.valueOf(r.readByte()));
                    }
                }
                return;
            }
            case 100667406: {
                String itemText = r.readUTF2();
                getGame().openItem(itemText);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Player skills live in skillTable, with cooldownEnds as a parallel array of the same length,
     * kept in step by the learn and delete cases. Shortcut slots in abilityGrid are strings of
     * four colon-separated fields, read here as kind, id, icon and name. An empty slot is
     * "-1:-1:-1:-1".
     */
    private static void handleSkill(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 117444608: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) == null) {
                    break;
                }
                // A skill not found by name leaves its fields unread. Range and cooldown arrive as
                // shorts but are narrowed to bytes, so 300 becomes 44.
                skill.level = r.readByte();
                skill.delay = r.readShort();
                skill.interval = r.readByte();
                skill.range = (byte) r.readShort();
                skill.cooldown = (byte) r.readShort();
                skill.tier = r.readByte();
                skill.description = r.readUTF2();
                break;
            }
            case 117444609: { // 施放技能
                long casterId = r.readLong();
                long targetId = r.readLong();
                byte effect;
                // The single effect byte is the key for six Skill lookups: action, hit effect,
                // projectile, area target, area mode and area effect.
                byte action = Skill.getCategoryOf(effect = r.readByte());
                short hitEffect = Skill.getRangeOf(effect);
                byte projectile = Skill.getExtraPowerOf(effect);
                byte areaTarget = Skill.getVariantOf(effect);
                byte areaMode = Skill.getSoundOf(effect);
                short areaEffect = Skill.getSpriteOf(effect);
                Unit caster = (Unit) ObjectManager.findById(casterId);
                Unit target = (Unit) ObjectManager.findById(targetId);
                if (caster != null && target != null) {
                    caster.resetPath();
                    // Casters that are not TitledUnit run engage with the action, while TitledUnit
                    // casters just enter state 4.
                    if (!(caster instanceof TitledUnit)) {
                        caster.engage(caster, action, false);
                    } else {
                        caster.setState((byte) 4);
                    }
                    // A projectile of 0 or more hands off to startPopup with the area effect and
                    // ends the case. Otherwise the hit effect goes on the caster for self-casts,
                    // on the target when the player casts, and on the target after a chase for
                    // anyone else.
                    if (projectile >= 0) {
                        caster.startPopup(projectile, areaEffect, target);
                        break;
                    }
                    if (casterId == targetId) {
                        EffectQueue.addOnTarget(caster, hitEffect, true);
                    } else if (casterId == getPlayer().stamp) {
                        EffectQueue.addOnTarget(target, hitEffect, true);
                    } else {
                        caster.chaseUnit(target);
                        EffectQueue.addOnTarget(target, hitEffect, true);
                    }
                    if (areaMode >= 0 && areaEffect >= 0) {
                        // Mode 0 puts the area effect on the target alone. Other modes centre on
                        // the caster (area target 2) or the target (3) and hit entities whose
                        // squared view distance is under 3600, that is within 60. Offsets (30, 50)
                        // give 3400 and count, while (40, 50) give 4100 and do not. At most five
                        // entities are hit, in list order, and the centre can be one of them.
                        if (areaMode == 0) {
                            EffectQueue.addOnTarget(target, areaEffect, true);
                            break;
                        }
                        Entity center = null;
                        if (areaTarget == 2) {
                            center = caster;
                        } else if (areaTarget == 3) {
                            center = target;
                        }
                        // 范围效果，最多作用5个目标
                        byte hits = 0;
                        for (int i = 0; i < ObjectManager.entities.size(); i++) {
                            Entity other = (Unit) ObjectManager.entities.elementAt(i);
                            if (GameHelper.square(center.getViewX() - other.getViewX()) + GameHelper.square(center.getViewY() - other.getViewY()) < 3600) {
                                EffectQueue.addOnTarget(other, areaEffect, true);
                                if (++hits >= 5) {
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 117444610: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.applyHit(r.readByte(), r.readShort(), r.readByte(), r.readShort(), r.readShort(), r.readShort());
                }
                break;
            }
            case 117444611: {
                Unit unit;
                if ((unit = (Unit) ObjectManager.findById(r.readLong())) != null) {
                    unit.reduceHit(r.readByte(), r.readByte());
                }
                break;
            }
            case 117444612:
                // A type byte, then a short length and that many bytes, passed to loadTeam.
                getPlayer().loadTeam(r.readByte(), r.readBytes(r.readShort()));
                break;
            case 117444614: { // 学会技能
                // A read error is printed and the partly read skill is still used. A code already
                // in the table stops here. Otherwise both arrays grow by one: length 3 becomes 4,
                // with the skill at index 3 and its cooldown end left at 0.
                Skill skill = new Skill();
                try {
                    skill.readFrom(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (getPlayer().skillTable != null) {
                    if (getPlayer().indexOfSkill(skill.code) != -1) {
                        break;
                    }
                    int length = getPlayer().skillTable.length;
                    Skill[] oldSkills = getPlayer().skillTable;
                    getPlayer().skillTable = new Skill[length + 1];
                    for (int i = 0; i < oldSkills.length; i++) {
                        getPlayer().skillTable[i] = oldSkills[i];
                    }
                    getPlayer().skillTable[length] = skill;
                    long[] oldCooldowns = getPlayer().cooldownEnds;
                    getPlayer().cooldownEnds = new long[length + 1];
                    for (int i = 0; i < oldCooldowns.length; i++) {
                        getPlayer().cooldownEnds[i] = oldCooldowns[i];
                    }
                } else {
                    getPlayer().skillTable = new Skill[1];
                    getPlayer().skillTable[0] = skill;
                    getPlayer().cooldownEnds = new long[1];
                }
                // Only category 1 skills are logged and, unless element is 0, placed on the
                // shortcut grid. Each slot with kind "1" and a matching id is rebuilt from its
                // first four fields, which leaves out a trailing ":x" marker. If none matched, the
                // first empty slot in row order gets the skill; a full grid leaves it unplaced.
                if (skill.category == 1) {
                    MainCanvas.appendLog("\u5f97\u5230\u6280\u80fd" + skill.displayName, 2);
                    if (skill.element == 0) {
                        return;
                    }
                    boolean placed = false;
                    for (int i = 0; i < getPlayer().abilityGrid.length; i++) {
                        for (int j = 0; j < getPlayer().abilityGrid[i].length; j++) {
                            String entry;
                            String kind = Painter.getField(entry = getPlayer().abilityGrid[i][j], 0);
                            String entryId = Painter.getField(entry, 1);
                            String icon = Painter.getField(entry, 2);
                            String name = Painter.getField(entry, 3);
                            if (kind.equals("1") && skill.code.equals(entryId)) {
                                getPlayer().abilityGrid[i][j] = kind + ":" + entryId + ":" + icon + ":" + name;
                                MainCanvas.appendLog("\u8bbe\u7f6e\u5728\u7b2c" + (i + 1) + "\u680f\u7b2c" + (j + 1) + "\u952e\u4f4d\u4e0a", 2);
                                placed = true;
                            }
                        }
                    }
                    if (placed) {
                        getGame().saveShortcuts();
                        return;
                    }
                    // 放到第一个空位
                    for (int i = 0; i < getPlayer().abilityGrid.length; i++) {
                        for (int j = 0; j < getPlayer().abilityGrid[i].length; j++) {
                            if (getPlayer().abilityGrid[i][j].equals("-1:-1:-1:-1")) {
                                getPlayer().abilityGrid[i][j] = "1:" + skill.code + ":" + skill.duration + ":" + skill.displayName;
                                getGame().saveShortcuts();
                                MainCanvas.appendLog("\u8bbe\u7f6e\u5728\u7b2c" + (i + 1) + "\u680f\u7b2c" + (j + 1) + "\u952e\u4f4d\u4e0a", 2);
                                return;
                            }
                        }
                    }
                }
                break;
            }
            case 117444615: { // 删除技能
                String skillId = r.readUTF2();
                // A null or empty table returns at once. The entry is removed by copying the part
                // before index and shifting the rest down by one: removing index 1 of 4 keeps 0
                // and moves 2 and 3 to 1 and 2. A single-entry table becomes null in both arrays.
                if (getPlayer().skillTable != null && getPlayer().skillTable.length != 0) {
                    int length = getPlayer().skillTable.length;
                    int index;
                    if ((index = getPlayer().indexOfSkill(skillId)) != -1) {
                        Skill skill = getPlayer().skillTable[index];
                        if (length != 1) {
                            Skill[] oldSkills = getPlayer().skillTable;
                            Player player = getPlayer();
                            length--;
                            player.skillTable = new Skill[length];
                            long[] oldCooldowns = getPlayer().cooldownEnds;
                            getPlayer().cooldownEnds = new long[length];
                            for (int i = 0; i < index; i++) {
                                getPlayer().skillTable[i] = oldSkills[i];
                                getPlayer().cooldownEnds[i] = oldCooldowns[i];
                            }
                            for (int i = index; i < length; i++) {
                                getPlayer().skillTable[i] = oldSkills[i + 1];
                                getPlayer().cooldownEnds[i] = oldCooldowns[i + 1];
                            }
                        } else {
                            getPlayer().skillTable = null;
                            getPlayer().cooldownEnds = null;
                        }
                        // If this was the auto skill, the name is cleared and the record written
                        // by 117444630 is deleted.
                        if (skill.code.equals(getPlayer().autoSkillName)) {
                            getPlayer().autoSkillName = null;
                            GameHelper.deleteRecord(MainCanvas.defaultSkillKey);
                        }
                        if (skill.element == 0) {
                            return;
                        }
                        if (skill.category == 1) {
                            MainCanvas.appendLog("\u53d6\u6d88\u6280\u80fd" + skill.displayName, 2);
                            for (int i = 0; i < getPlayer().abilityGrid.length; i++) {
                                for (int j = 0; j < getPlayer().abilityGrid[i].length; j++) {
                                    String entry;
                                    String kind = Painter.getField(entry = getPlayer().abilityGrid[i][j], 0);
                                    String entryId = Painter.getField(entry, 1);
                                    // Matching kind "1" shortcuts get ":x" appended once, guarded
                                    // by endsWith, and the shortcuts are saved after each change.
                                    if (kind.equals("1") && skillId.equals(entryId) && !getPlayer().abilityGrid[i][j].endsWith(":x")) {
                                        String[] row = getPlayer().abilityGrid[i];
                                        String current = row[j];
                                        row[j] = current + ":x";
                                        getGame().saveShortcuts();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                return;
            }
            case 117444616:
                r.readShort();
                break;
            case 117444617: { // 技能更新
                byte kind = r.readByte();
                String skillId = r.readUTF2();
                Skill skill;
                (skill = new Skill()).readFrom(r);
                int index;
                if ((index = getPlayer().indexOfSkill(skillId)) >= 0) {
                    getPlayer().skillTable[index] = skill;
                    boolean changed = false;
                    for (int i = 0; i < getPlayer().abilityGrid.length; i++) {
                        for (int j = 0; j < getPlayer().abilityGrid[0].length; j++) {
                            String entry;
                            String entryKind = Painter.getField(entry = getPlayer().abilityGrid[i][j], 0);
                            String entryId = Painter.getField(entry, 1);
                            if (entryKind.equals("" + kind) && entryId.equals(skillId)) {
                                getPlayer().abilityGrid[i][j] = kind + ":" + skill.code + ":" + skill.duration + ":" + skill.displayName;
                                if (skill.level <= 0 && !getPlayer().abilityGrid[i][j].endsWith(":x")) {
                                    String[] row = getPlayer().abilityGrid[i];
                                    String current = row[j];
                                    row[j] = current + ":x";
                                }
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        getGame().saveShortcuts();
                    }
                }
                break;
            }
            case 117444618:
            case 117444623:
                getPlayer().setAnimState((byte) 0);
                break;
            case 117444622: {
                String skillId = r.readUTF2();
                Skill skill;
                // The animation resets only for a known skill with a positive interval, while
                // refreshAll runs for any id.
                if ((skill = getPlayer().findSkill(skillId)) != null && skill.interval > 0) {
                    getPlayer().setAnimState((byte) 0);
                }
                getPlayer().refreshAll(skillId);
                break;
            }
            case 117444624: { // 吟唱
                // The cast time is seconds times 1000 from currentTime, so 3 gives 3000, with anim
                // state 100. Self-targets skip the chase, and only casters that are not TitledUnit
                // record the action in targetIndex.
                long casterId = r.readLong();
                long targetId = r.readLong();
                byte effect = r.readByte();
                byte seconds = r.readByte();
                byte action = Skill.getCategoryOf(effect);
                Unit caster = (Unit) ObjectManager.findById(casterId);
                Unit target = (Unit) ObjectManager.findById(targetId);
                if (caster != null && target != null) {
                    if (casterId != targetId) {
                        caster.chaseUnit(target);
                    }
                    caster.startTime = BaseScreen.currentTime;
                    caster.duration = seconds * 1000;
                    caster.setAnimState((byte) 100);
                    if (!(caster instanceof TitledUnit)) {
                        caster.targetIndex = action;
                    }
                }
                break;
            }
            case 117444625: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) != null) {
                    // This and the next four cases each update one field of a known skill, with
                    // the same narrowing as the full update, so cooldown and range are cut to a
                    // byte.
                    skill.cooldown = (byte) r.readShort();
                }
                break;
            }
            case 117444626: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) != null) {
                    skill.delay = r.readShort();
                }
                break;
            }
            case 117444627: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) != null) {
                    skill.interval = r.readByte();
                }
                break;
            }
            case 117444628: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) != null) {
                    skill.range = (byte) r.readShort();
                }
                break;
            }
            case 117444629: {
                Skill skill;
                if ((skill = getPlayer().findSkill(r.readUTF2())) != null) {
                    skill.tier = r.readByte();
                }
                break;
            }
            case 117444630:
                // The name is saved as UTF-8 bytes under defaultSkillKey. An encoding or save
                // failure is printed, and the name stays set in memory.
                getPlayer().autoSkillName = r.readUTF2();
                try {
                    GameHelper.saveRecord(getPlayer().autoSkillName.getBytes("UTF-8"), MainCanvas.defaultSkillKey);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            default:
                break;
        }
        r.close();
    }

    /**
     * Handles the task group (top byte 11): quest entries kept by BagView and quest markers kept
     * on the map view.
     */
    private static void handleTask(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 184549384: {
                ItemRecord quest;
                (quest = new ItemRecord()).key = r.readUTF2();
                quest.prefix = r.readUTF2();
                quest.description = r.readUTF2();
                r.readUTF2();
                byte type = r.readByte();
                // The type byte is the index into both statusTexts and statusColors, so it must be
                // valid for each. Every step carries a name, a state byte, a max byte and a
                // ";"-separated alias list.
                quest.status = BagView.statusTexts[type];
                quest.colorIndex = BagView.statusColors[type];
                byte steps = r.readByte();
                quest.subItems = new String[steps];
                quest.subStates = new byte[steps];
                quest.subMaxes = new byte[steps];
                quest.subAliases = new String[steps][];
                for (int i = 0; i < quest.subItems.length; i++) {
                    quest.subItems[i] = r.readUTF2();
                    quest.subStates[i] = r.readByte();
                    quest.subMaxes[i] = r.readByte();
                    quest.subAliases[i] = GameHelper.splitByChar(r.readUTF2(), ';');
                }
                BagView.addEntry(quest);
                return;
            }
            case 184549385:
                BagView.removeEntry(r.readUTF2());
                return;
            case 184549386: {
                String questName = r.readUTF2();
                byte type = r.readByte();
                byte value = 0;
                String text = null;
                // Type 2 carries a byte value and any other type a string. setEntryField gets
                // both, with the one not sent left as 0 or null.
                if (type == 2) {
                    value = r.readByte();
                } else {
                    text = r.readUTF2();
                }
                BagView.setEntryField(questName, type, text, value);
                return;
            }
            case 184549387: {
                int count = r.readInt();
                // The three parallel marker arrays are all replaced by new ones of count entries.
                // Each entry is a name, two shorts and a type byte.
                getView().markerNames = null;
                getView().markerNames = new String[count];
                getView().markerPositions = null;
                getView().markerPositions = new short[count][2];
                getView().markerTypes = null;
                getView().markerTypes = new byte[count];
                for (int i = 0; i < count; i++) {
                    getView().markerNames[i] = r.readUTF2();
                    getView().markerPositions[i][0] = r.readShort();
                    getView().markerPositions[i][1] = r.readShort();
                    getView().markerTypes[i] = r.readByte();
                }
                return;
            }
            case 184549388: {
                TitledUnit npc;
                if ((npc = (TitledUnit) ObjectManager.findById(r.readLong())) != null) {
                    // Writes the same rank field that the map NPC sync writes by name, here looked
                    // up by id.
                    npc.rank = r.readByte();
                    return;
                }
                break;
            }
            case 184549390:
                BagView.setSubState(r.readUTF2(), r.readUTF2(), r.readByte());
                break;
            default:
                break;
        }
    }

    /**
     * Handles group 44: extra player text and walking to a chosen unit.
     */
    private static void handleTracking(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 738201600:
                // When enabled, the three string arrays are refilled to their existing lengths, so
                // the packet must carry exactly that many strings for each. When disabled, the
                // arrays keep their old contents.
                getPlayer().extraEnabled = r.readBoolean();
                if (getPlayer().extraEnabled) {
                    for (int i = 0; i < getPlayer().extraNames.length; i++) {
                        getPlayer().extraNames[i] = r.readUTF2();
                    }
                    for (int i = 0; i < getPlayer().extraValues.length; i++) {
                        getPlayer().extraValues[i] = r.readUTF2();
                    }
                    for (int i = 0; i < getPlayer().extraNotes.length; i++) {
                        getPlayer().extraNotes[i] = r.readUTF2();
                    }
                    return;
                }
                break;
            case 738201601: { // 走向目标
                Unit unit = (Unit) ObjectManager.findById(r.readLong());
                // The old target is cleared even when the id is unknown. A found unit becomes
                // current. Standing on its tile sets atTarget; otherwise approaching is set and
                // moveTo gets tileY before tileX, with true.
                getPlayer().clearTarget();
                if (unit != null) {
                    ObjectManager.setCurrent(unit);
                    if (getPlayer().tileY == ObjectManager.current.tileY && getPlayer().tileX == ObjectManager.current.tileX) {
                        getPlayer().atTarget = true;
                        getPlayer().approaching = false;
                        return;
                    }
                    getPlayer().approaching = true;
                    getPlayer().moveTo(ObjectManager.current.tileY, ObjectManager.current.tileX, true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maintains the canvas reminder list, which holds one ArchiveEntry per kind when entries
     * arrive through this handler.
     */
    private static void handleNotice(int commandId, ByteStream r) throws IOException {
        switch (commandId) {
            case 486543360: {
                ArchiveEntry notice = new ArchiveEntry();
                notice.kind = r.readByte();
                // Kind 6 also carries a long size and is stamped with currentTime. Both layouts
                // then end with a mode byte and an owner string.
                if (notice.kind == 6) {
                    notice.flags = r.readShort();
                    notice.name = r.readUTF2();
                    notice.path = r.readUTF2();
                    notice.target = r.readUTF2();
                    notice.size = r.readLong();
                    notice.timestamp = BaseScreen.currentTime;
                } else {
                    notice.flags = r.readShort();
                    notice.name = r.readUTF2();
                    notice.path = r.readUTF2();
                    notice.target = r.readUTF2();
                }
                notice.mode = r.readByte();
                notice.owner = r.readUTF2();
                // 同类型通知只保留一条
                for (int i = 0; i < getGame().reminders.size(); i++) {
                    if (((ArchiveEntry) getGame().reminders.elementAt(i)).kind == notice.kind) {
                        getGame().reminders.removeElementAt(i);
                        break;
                    }
                }
                // Kind 6 goes to the front and other kinds to the end. Mode 1 shows the notice
                // right away at its new index, which is 0 for kind 6.
                if (notice.kind == 6) {
                    getGame().reminders.insertElementAt(notice, 0);
                } else {
                    getGame().reminders.addElement(notice);
                }
                if (notice.mode == 1) {
                    getGame().showReminder((byte) 1, (byte) getGame().reminders.indexOf(notice));
                    return;
                }
                break;
            }
            case 486543361: {
                // Removes only the first reminder of the sent kind and returns; an unknown kind
                // changes nothing.
                byte type = r.readByte();
                for (int i = 0; i < getGame().reminders.size(); i++) {
                    ArchiveEntry notice;
                    if ((notice = (ArchiveEntry) getGame().reminders.elementAt(i)).kind == type) {
                        getGame().reminders.removeElementAt(i);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

}
