package main;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.FormHandler;
import unnamed.Form2;
import unnamed.GameData;
import unnamed.PacketDispatcher;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.Skill;
import unnamed.TextWidget;
import unnamed.Unit;

/**
 * Main game screen. It builds skill, shortcut and bag grids as layout markup from templates, saves
 * shortcut slots per role and draws troop entries.
 */
public final class MainCanvas extends BaseScreen implements ResultListener, FormHandler, CommandListener {

    // 应用标签
    public static String appTag = "cjsh";

    // fields
    private static String SAVE_KEY = "key";
    private byte[] dataBytes;
    private StringBuffer infoBuffer;
    public static int loadingTicks = 0;

    public static GameHelper helper = new GameHelper();
    public String[] menuItems;
    public byte state;
    public static String accountName = "";
    public int pageIndex = 0;
    public short activeSlot = 0;
    public boolean active;

    public final void showSkillView(String formXml) {
        // Ensure player has skills
        if (PacketDispatcher.getPlayer().skills == null || PacketDispatcher.getPlayer().skills.length == 0) {
            // Returns early with a log message when the player has no skills.
            appendLog("您还没有技能", 5);
            return;
        }

        StringBuffer rows = new StringBuffer();
        String rowTpl = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td>" +
                "<td><a type='rim' btn='lr' rim='r0'>$name</a></td>" +
                "<td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";
        int skillCount = PacketDispatcher.getPlayer().skills.length;

        for (int i = 0; i < skillCount; i++) {
            rows.append("<tr>");
            String rowHtml;
            if (i < PacketDispatcher.getPlayer().skills.length) {
                Skill skill = PacketDispatcher.getPlayer().skills[i];
                String a = Painter.replace(rowTpl, "$nm", "sk:" + i);
                String b = Painter.replace(a, "$pic", skill.duration + "");
                String c = Painter.replace(b, "$v", skill.description + ":" + skill.category + ":" + skill.code + ":" + skill.duration + ":" + skill.displayName);
                // A zero cooldown leaves the cell without a menu. Otherwise animation 0 selects
                // menu m1 and any other value m0.
                if (skill.cooldown == 0) {
                    c = Painter.replace(c, "$menu", "");
                } else if (skill.animation == 0) {
                    c = Painter.replace(c, "$menu", "m:m1");
                } else {
                    c = Painter.replace(c, "$menu", "m:m0");
                }
                String d = Painter.replace(c, "$name", skill.displayName + "");
                String e = Painter.replace(d, "$level", skill.element + "级");
                rowHtml = Painter.replace(e, "$sm", "sk" + i + "a");
            } else {
                String a = Painter.replace(rowTpl, "$pic", "11");
                String b = Painter.replace(a, "$v", "");
                String c = Painter.replace(b, "$name", "名字");
                rowHtml = Painter.replace(c, "$level", "等级");
            }
            rows.append(rowHtml);
            rows.append("</tr>");
        }

        String footer = "<tr><td><a nm='sillNum' num='$num'></a></td></tr>";
        // The footer cell carries the skill count in its num attribute.
        footer = Painter.replace(footer, "$num", String.valueOf(skillCount));
        rows.append(footer);

        String formXmlContent = GameHelper.readTextResource(formXml);
        // The resource text must contain $skills, or the rows never reach the layout.
        String full = Painter.replace(formXmlContent, "$skills", rows.toString());
        pushScreen(Painter.parseLayout(full));
    }

    /**
     * type 0 and 1 list usable skills, 2 lists key bindings, 3 lists bag slots, and -1 fills the
     * skillKey form from the stored shortcut slots.
     */
    private void showItemGrid(byte type) {
        // 技能, 按键, 背包槽
        Vector items = new Vector();
        switch (type) {
            case 0:
            case 1:
                if (PacketDispatcher.getPlayer().skills != null) {
                    int len = PacketDispatcher.getPlayer().skills.length;
                    for (int i = 0; i < len; i++) {
                        Skill skill = PacketDispatcher.getPlayer().skills[i];
                        // Only skills with element above 0 and a nonzero cooldown enter the grid.
                        if (skill.element > 0 && skill.cooldown != 0) {
                            String entry = new StringBuffer(String.valueOf(skill.category))
                                    .append(":").append(skill.code)
                                    .append(":").append(skill.duration)
                                    .append(":").append(skill.displayName).toString();
                            items.addElement(entry);
                        }
                    }
                }
                break;
            case 2:
                int bindLen = GameHelper.keyBindings.length;
                for (int i = 0; i < bindLen; i++) {
                    String entry = new StringBuffer("2:")
                            .append(GameHelper.keyBindings[i][0]).append(":")
                            .append(GameHelper.keyBindings[i][1]).append(":")
                            .append(GameHelper.keyBindings[i][2]).toString();
                    items.addElement(entry);
                }
                break;
        }

        // Type 3 and type -1 leave items empty. Type 3 reads the bag instead, and type -1 fills a
        // form from the shortcut slots.
        if (type != -1) {
            StringBuffer page = new StringBuffer();
            String singleTpl = "<td><a nm='$nm' pic='11' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";

            if (type == 3) {
                // bag grid
                String bagTpl = "<td><a nm='$nm' pic='11' num='$num' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";

                int rowCount;
                // Row count is the slot count divided by 8, rounded up, with 3 empty rows when
                // there are no slots. For example, 17 slots give 3 rows and 16 give 2.
                if (BagView.bagSlots.length % 8 == 0) {
                    rowCount = BagView.bagSlots.length == 0 ? 3 : BagView.bagSlots.length / 8;
                } else {
                    rowCount = BagView.bagSlots.length / 8 + 1;
                }

                for (int r = 0; r < rowCount; r++) {
                    page.append("<tr>");
                    for (int c = 0; c < 8; c++) {
                        // Row-major cell index: r * 8 + c.
                        int idx = (r << 3) + c;
                        String cell;
                        if (idx < BagView.bagSlots.length) {
                            if (BagView.bagSlots[idx] != null) {
                                String a = Painter.replace(bagTpl, "$nm", "3:-1:" + BagView.bagSlots[idx][4].toString() + ":" + BagView.bagSlots[idx][2].toString() + ":" + BagView.bagSlots[idx][8].toString() + ":" + BagView.bagSlots[idx][9].toString());
                                a = Painter.replace(a, "$pic", BagView.bagSlots[idx][4].toString());
                                a = Painter.replace(a, "$num", BagView.bagSlots[idx][0].toString());
                                a = Painter.replace(a, "$v1", BagView.bagSlots[idx][2].toString());
                                a = Painter.replace(a, "$v2", BagView.bagSlots[idx][2].toString());
                                a = Painter.replace(a, "$v3", String.valueOf(idx));
                                a = Painter.replace(a, "$v4", BagView.bagSlots[idx][5].toString());
                                cell = a;
                            } else {
                                String b = Painter.replace(singleTpl, "$pic", Integer.toString(10000));
                                b = Painter.replace(b, "$v1", "");
                                b = Painter.replace(b, "$v2", "");
                                b = Painter.replace(b, "$num", "0");
                                cell = b;
                            }
                        } else {
                            // Cells past the end of the array get the bag template with the empty
                            // cover 10000 and count 0.
                            String b = Painter.replace(bagTpl, "$pic", Integer.toString(10000));
                            b = Painter.replace(b, "$v1", "");
                            b = Painter.replace(b, "$v2", "");
                            b = Painter.replace(b, "$num", "0");
                            cell = b;
                        }
                        page.append(cell);
                    }
                    page.append("</tr>");
                }
            } else {
                int rowCount;
                if (items.size() % 8 == 0) {
                    rowCount = items.size() == 0 ? 3 : items.size() / 8;
                } else {
                    rowCount = items.size() / 8 + 1;
                }

                for (int r = 0; r < rowCount; r++) {
                    page.append("<tr>");
                    for (int c = 0; c < 8; c++) {
                        int idx = (r << 3) + c;
                        String cell = null;
                        if (idx < items.size()) {
                            String entry = (String) items.elementAt(idx);
                            String t = Painter.getField(entry, 0);
                            String v = Painter.getField(entry, 1);
                            if (t.equals("0")) {
                                Skill skill = PacketDispatcher.getPlayer().findSkill(v);
                                String a = Painter.replace(singleTpl, "$nm", entry);
                                a = Painter.replace(a, "$pic", Integer.toString(skill.duration));
                                a = Painter.replace(a, "$v1", skill.displayName);
                                a = Painter.replace(a, "$v2", skill.description);
                                cell = a;
                            } else if (t.equals("2")) {
                                String a = Painter.replace(singleTpl, "$nm", entry);
                                // Looks up the key-binding row by id minus 50. So
                                // keyBindings[i][0] must hold 50 + i for a type 2 entry to find
                                // its own row; for example, id 52 reads row 2.
                                a = Painter.replace(a, "$pic", GameHelper.keyBindings[Short.parseShort(v) - 50][1]);
                                a = Painter.replace(a, "$v1", GameHelper.keyBindings[Short.parseShort(v) - 50][2]);
                                a = Painter.replace(a, "$v2", GameHelper.keyBindings[Short.parseShort(v) - 50][3]);
                                cell = a;
                            }
                        } else {
                            String b = Painter.replace(singleTpl, "$pic", Integer.toString(10000));
                            b = Painter.replace(b, "$v1", "");
                            b = Painter.replace(b, "$v2", "");
                            cell = b;
                        }
                        page.append(cell);
                    }
                    page.append("</tr>");
                }
            }

            String formXmlContent = GameHelper.readTextResource("/xml/skillKey.xml");
            String full = Painter.replace(formXmlContent, "$fun", page.toString());
            pushScreen(Painter.parseLayout(full));
        } else {
            // type == -1, use dynamic form
            loadFormFile("/xml/skillKey.xml");
            loadSkillSlots(PacketDispatcher.getPlayer().shortcutSlots, null);
        }
    }

    public final void updateSkill(String s) {
        Form2 f = ((BaseScreen) this).findForm("ssk");
        String template = infoBuffer.toString();
        String result = Painter.setField(template, 1, s);
        TextWidget ti = (TextWidget) f.getFocused();
        // The cover comes from field 2 of the template after field 1 has been replaced by s. The
        // focused item must be a TextWidget.
        ti.coverId = (short) Integer.parseInt(Painter.getField(result, 2));
        ti.value = result;
        Form2.setInputEnabled(true);
    }

    // 解析并保存字节数据到指定key
    private void parseAndSaveBytes(StringBuffer buf) {
        try {
            String cleaned = buf.toString();
            String[] parts = GameHelper.splitCsv(cleaned, ',');
            int len = parts.length;
            for (int i = 0; i < len; i++) {
                // dataBytes must be at least as long as the list, and each part must parse as a
                // byte from -128 to 127. On failure nothing is saved, but bytes written before the
                // failure stay.
                dataBytes[i] = Byte.parseByte(parts[i]);
            }
            GameHelper.saveRecord(dataBytes, SAVE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not parsing and saving succeeded.
        applyKeyValues();
    }

    // 将技能数据加载到技能选择界面
    private void loadSkillSlots(String[][] skillData, String tempValue) {
        Form2 skillForm = ((BaseScreen) this).findForm("ssk");
        TextWidget tempField = (TextWidget) skillForm.findItem("temp");

        // With no value given, the temp field is reset to "0".
        if (tempValue != null) {
            tempField.value = tempValue;
        } else {
            tempField.value = "0";
        }

        if (skillForm != null) {
            for (int row = 0; row < skillData.length; row++) {
                int rowLen = skillData[row].length;
                for (int col = 0; col < rowLen; col++) {
                    // Slot ids are flattened row-major using the current row length. For example,
                    // rowLen 5, row 1, col 2 gives 7, which finds item "7:a".
                    int slotId = col + row * rowLen;
                    String slotKey = String.valueOf(slotId);
                    TextWidget slot = (TextWidget) skillForm.findItem(slotKey + ":a");

                    String raw = skillData[row][col];
                    String type = Painter.getField(raw, 0);
                    String id = Painter.getField(raw, 1);
                    String cover = Painter.getField(raw, 2);

                    // Missing widgets and type -1 entries are skipped, and those slots keep their
                    // previous value.
                    if (slot == null || type.equals("-1")) {
                        continue;
                    }

                    slot.value = raw;

                    // Types 0, 1 and 3 take their cover from field 2, and type 2 takes it from its
                    // key-binding row. Any other type stores the value but leaves the cover
                    // unchanged.
                    if (!type.equals("0") && !type.equals("1") && !type.equals("3")) {
                        if (type.equals("2")) {
                            slot.coverId = (short) Integer.parseInt(GameHelper.keyBindings[Short.parseShort(id) - 50][1]);
                            "temp=".concat(String.valueOf(GameHelper.keyBindings[Short.parseShort(id) - 50][1]));
                        }
                    } else {
                        slot.coverId = Short.parseShort(cover);
                    }
                }
            }
        }
    }

    // 保存所有技能槽到记录
    private static void saveRecords(StringBuffer buf) {
        try {
            buf.toString();
            accountName = null;
            // Records are keyed by the role id in decimal, so each role keeps its own shortcut
            // layout.
            accountName = Long.toString(PacketDispatcher.getPlayer().roleId);
            String[] parts = GameHelper.splitCsv(buf.toString(), ',');
            String[][] skillSlots = PacketDispatcher.getPlayer().shortcutSlots;
            for (int i = 0; i < skillSlots.length; ++i) {
                String[] row = skillSlots[i];
                int rowLen = row.length;
                for (int j = 0; j < rowLen; ++j) {
                    // The list is read row-major and must hold at least rows * rowLen entries. A
                    // short list throws part-way, leaving earlier rows overwritten and nothing
                    // saved.
                    row[j] = parts[j + i * rowLen];
                }
            }
            // Writes the buffer text as given, rather than re-joining the parsed parts.
            byte[] b = buf.toString().getBytes("UTF-8");
            GameHelper.saveRecord(b, accountName);
            PacketDispatcher.getPlayer().refreshShortcuts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存技能槽到记录（重新拼接后写入）
    private static void saveTeamRecords(StringBuffer buf) {
        try {
            accountName = null;
            accountName = Long.toString(PacketDispatcher.getPlayer().roleId);
            String[] parts = GameHelper.splitCsv(buf.toString(), ',');
            String[][] skillSlots = PacketDispatcher.getPlayer().shortcutSlots;
            for (int i = 0; i < skillSlots.length; ++i) {
                String[] row = skillSlots[i];
                int rowLen = row.length;
                for (int j = 0; j < rowLen; ++j) {
                    row[j] = parts[j + i * rowLen];
                }
            }
            // Re-joins the parsed parts before writing, so the record matches what was split.
            String joined = GameHelper.joinCsv(parts, ',');
            byte[] b = joined.getBytes("UTF-8");
            GameHelper.saveRecord(b, accountName);
            // Refreshes shortcuts only after the record has been written.
            PacketDispatcher.getPlayer().refreshShortcuts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存所有技能槽
    public final void saveAllSlots() {
        StringBuffer buf = new StringBuffer();
        String[][] slots = PacketDispatcher.getPlayer().shortcutSlots;
        for (int i = 0; i < slots.length; i++) {
            String[] row = slots[i];
            int rowLen = row.length;
            for (int j = 0; j < rowLen; j++) {
                buf.append(slots[i][j]);
                buf.append(",");
            }
        }
        // 去掉最后一个逗号
        buf.deleteCharAt(buf.length() - 1);
        saveTeamRecords(buf);
    }

    public final void showTeamView() {
        if (PacketDispatcher.getPlayer().hasTeam()) {
            pushScreen(Painter.parseLayout(PacketDispatcher.getPlayer().getTeamXml()));
            return;
        }
        showMessage("您还没有组队");
    }

    // 绘制单个单位条目
    public final void drawTroopEntry(Graphics g, Unit unit, int x, int y, int barWidth) {
        if (unit == null) return;
        unit.refresh();

        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off
        // this entry.
        g.setClip(0, 0, screenWidth, screenHeight);
        int iconOffset;

        // Kind 100 entries are larger: a 32-pixel icon offset and 7-pixel bars lower down, against
        // 20 and 5 for the rest.
        if (unit.kind == 100) {
            GameData.drawEntity(g, unit, x, y);
            iconOffset = 32;
        } else {
            GameData.drawEntity(g, unit, x, y);
            iconOffset = 20;
        }

        if (unit.attackReady) {
            helper.drawSprite(g, 335, x, y - 5, 0);
        }

        // The selection marker appears only on kind 0 units whose id matches the player's selected
        // id.
        if (unit.kind == 0 && PacketDispatcher.getPlayer().selectedId == unit.id) {
            helper.drawSprite(g, 332, x + iconOffset, y + 16, 0);
        }

        if (unit.kind == 100) {
            helper.drawNumber(g, unit.baseY2, x + iconOffset + 5, y + 26);
        } else {
            helper.drawNumber(g, unit.baseY2, x + iconOffset + 5, y + 16);
        }

        // HP
        int hpFilled = unit.widthOffset * barWidth / unit.width2;
        // Caps the fill at the full bar once widthOffset * barWidth could pass the int range. For
        // example, with barWidth 40 the limit is 2^31 / 40 = 53687091, and any larger widthOffset
        // draws a full bar.
        long dividend = (1L << 31) / barWidth;
        if ((long) unit.widthOffset > dividend) {
            hpFilled = barWidth; // caps to bar limit
        }
        // A positive value that rounds down to zero still shows 2 pixels. For example, widthOffset
        // 1, width2 100 and barWidth 40 give 40 / 100 = 0, so 2 is used.
        if (hpFilled == 0 && unit.widthOffset > 0) {
            hpFilled = 2;
        }

        if (unit.kind == 100) {
            Painter.barFrames[0].draw(g, x + iconOffset, y, 0, 0);
        } else {
            Painter.barFrames[1].draw(g, x + iconOffset, y, 0, 0);
        }

        // draw HP bar fill
        if (hpFilled >= 0) {
            g.setColor(0x000000);
            if (unit.kind == 100) {
                // Paints black over the unfilled part to the right of hpFilled. The bar starts 16
                // pixels after the icon.
                g.fillRect(x + iconOffset + 16 + hpFilled, y + 4, barWidth - hpFilled, 7);
            } else {
                g.fillRect(x + iconOffset + 16 + hpFilled, y + 2, barWidth - hpFilled, 5);
            }
        }

        // MP
        int mpFilled = unit.heightOffset * barWidth / unit.height2;
        if (mpFilled == 0 && unit.widthOffset > 0) {
            mpFilled = 2;
        }

        // MP color
        if (unit.getStatus() == 0) {
            g.setColor(0x0000FF);
        } else if (unit.getStatus() == 1) {
            g.setColor(0x764F17);
        } else if (unit.getStatus() == 2) {
            g.setColor(0xFF0000);
        }

        if (mpFilled >= 0) {
            g.setColor(0x000000);
            if (unit.kind == 100) {
                g.fillRect(x + iconOffset + 16 + mpFilled, y + 15, barWidth - mpFilled, 7);
            } else {
                g.fillRect(x + iconOffset + 16 + mpFilled, y + 9, barWidth - mpFilled, 5);
            }
        }

        // draw skill cooldown icons
        int slots = unit.hpValues.length;
        for (int i = 0; i < slots; ++i) {
            if (unit.hpValues[i] == 0) continue;

            int rowOffset = 20;
            if (unit.kind == 100) {
                rowOffset = 32;
            }
            int drawY = y;
            // When the entry is lower than y = 10, the icons go 20 pixels above it with no row
            // offset. Otherwise they go below the portrait.
            if (y > 10) {
                drawY = y - 20;
                rowOffset = 0;
            }

            // Icons sit five to a row in 10-pixel cells. For example, i = 7 lands at x + 20, one
            // row (10 pixels) down.
            helper.drawSprite(g, (int) unit.hpValues[i], x + i % 5 * 10, drawY + rowOffset + i / 5 * 10, 0);

            // 冷却进度
            if (unit.effectValues[i] > 5) {
                // Splits the cooldown into five slices and draws one line per elapsed slice, at
                // most five and at least one once any time has passed. For example, effectValues
                // 1000 gives slice 200, and elapsed 450 gives 2 lines. The > 5 test keeps slice at
                // 1 or more, so the division below cannot divide by zero.
                int slice = unit.effectValues[i] / 5;
                long elapsed = currentTime - unit.effectTimes[i];
                int flashCount = (int) (elapsed / slice);
                if (flashCount > 5) {
                    flashCount = 5;
                }
                if (elapsed > 0L && flashCount == 0) {
                    flashCount = 1;
                }
                int oldColor = g.getColor();
                g.setColor(15008);
                for (int f = 0; f < flashCount; ++f) {
                    // Lines step 2 pixels down, so five lines cover the top 10 pixels of a
                    // 10-pixel icon cell.
                    g.drawLine(x + i % 5 * 10, drawY + rowOffset + i / 5 * 10 + (f << 1),
                            x + i % 5 * 10 + 9, drawY + rowOffset + i / 5 * 10 + (f << 1));
                }
                // Restores the caller's colour so the next icon and number are not drawn in the
                // cooldown colour.
                g.setColor(oldColor);
            }

            if (unit.hpLosses[i] > 1) {
                helper.drawNumber(g, unit.hpLosses[i], x + i % 5 * 10, drawY + rowOffset + i / 5 * 10);
            }
        }
    }

    // 绘制带文字的方框
    public static void drawLabeledBox(Graphics g, int x, int y, int w, int h,
                                      String text1, String text2, String text3) {
        g.setColor(920069);
        // The outer frame runs from -1 to w + 2 around the inner one. For example, w = 10 gives an
        // inner edge 0..10 and an outer edge -1..12.
        g.drawRect(-1, -1, w + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(0, 0, w, h);
        helper.drawLabels(g, 0, 0, w, h, text1, text2, text3);
    }
}
