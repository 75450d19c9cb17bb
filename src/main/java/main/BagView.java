/*
 * Holds a list of records keyed by string and mirrors the first twenty into the text items t0 to
 * t19 of the tkList form; separately, it builds the bag page from the bagSlots and equipSlots
 * string tables. addEntry and removeEntry redraw the list at once. setEntryField, setSubState and
 * clearEntries only change the data, so refreshList must follow before the change shows.
 * findMismatch reports a sub-item found by alias whose progress is short of its maximum.
 * renderPage fills the slot templates into the bag.xml resource, adds player values, loads the
 * result into a new form and hands that form to the game.
 */
package main;

import java.util.Vector;

import unnamed.FormItem;
import unnamed.Form2;
import unnamed.Painter;
import unnamed.PacketDispatcher;
import unnamed.TextWidget;
import unnamed.Widget;

public final class BagView {
    /**
     * One row per bag slot, null when empty. Column 0 fills {num}, 1 is matched by indexOfBagName,
     * 2 fills {fullname} and is matched by indexOfFullName, 3 fills {qualitycolor}, 4 {cov}, 5
     * {menu}, 6 {type} and 7 {function}. The array must be assigned before renderPage or either
     * lookup runs.
     */
    public static StringBuffer[][] bagSlots;
    /**
     * Twelve equipment rows. Column 0 fills {class} even for an empty slot, so renderPage needs it
     * set in every row. A non-null column 1 marks the slot as filled; columns 2, 3 and 5 then
     * supply {fullname}, {qualitycolor} and {cov}.
     */
    public static StringBuffer[][] equipSlots;
    public static String equipTemplate;
    public static String bagTemplate;
    /**
     * Records in insertion order; the record at position i is shown in item t followed by i.
     */
    private static Vector entries;

    /**
     * Paired by index with statusColors. Index 2 is the status that findMismatch treats as
     * finished.
     */
    public static final String[] statusTexts = new String[]{"(\u672a\u63a5\u53d7)", "(\u672a\u5b8c\u6210)", "(\u5df2\u5b8c\u6210)", "(\u5931\u8d25)"};
    public static final int[] statusColors = new int[]{16777215, 16776960, 65280, 16711680};

    static {
        equipSlots = new StringBuffer[12][7];
        // Placeholders in braces are replaced textually by Painter.replace in renderPage; {index}
        // also ends up inside the pop handler call.
        equipTemplate = "<a nm='1:{index}' cov='{cov}' pic='11' cmd='' val='{fullname}:{qualitycolor}' oc='pop1({index})' alt='{class}'/>";
        bagTemplate = "<a nm='0:{index}' cov='{cov}' pic='11' cmd='' num='{num}' val='{fullname}:{qualitycolor}:{menu}:{type}:{function}' oc='pop0({index})'/>";
        entries = new Vector(20);
    }

    /**
     * Duplicate keys are accepted, but findEntry, and so every keyed update, only ever reaches the
     * first one.
     */
    public static void addEntry(ItemRecord record) {
        entries.addElement(record);
        refreshList();
    }

    /**
     * fieldType 0 replaces the description, and fieldType 2 sets the status text and colour from
     * statusIndex, which must be 0 to 3. Other field types and unknown keys change nothing. The
     * list is not redrawn.
     */
    public static void setEntryField(String key, byte fieldType, String value, byte statusIndex) {
        ItemRecord rec = findEntry(key);
        if (rec != null) {
            if (fieldType == 0) {
                rec.description = null;
                rec.description = value;
            } else if (fieldType == 2) {
                rec.status = null;
                rec.status = statusTexts[statusIndex];
                rec.colorIndex = statusColors[statusIndex];
            }
        }
    }

    /**
     * Updates every sub-item whose name equals alias, not just the first, so repeated names all
     * take the value. The list is not redrawn.
     */
    public static void setSubState(String key, String alias, byte value) {
        ItemRecord rec = findEntry(key);
        if (rec != null) {
            for (int i = 0; i < rec.subItems.length; ++i) {
                if (alias.equals(rec.subItems[i])) {
                    rec.subStates[i] = value;
                }
            }
        }
    }

    /**
     * Returns quietly when the form is not open. Each item takes prefix plus status as its text,
     * m:item:key as its command, and as its value the description followed by one name:state/max
     * line per sub-item. For example, a sub-item Wolf at 3 of 5 gives the line Wolf:3/5. Items
     * past the end of the list are blanked so that stale records don't linger.
     */
    public static void refreshList() {
        Widget widget = PacketDispatcher.getGame().findForm("tkList");
        if (widget != null) {
            byte size = (byte) entries.size();
            for (int i = 0; i < 20; ++i) {
                FormItem item = widget.findItem(new StringBuffer("t").append(i).toString());
                if (item != null) {
                    if (i < size) {
                        ItemRecord rec = (ItemRecord) entries.elementAt(i);
                        item.setText(new StringBuffer(String.valueOf(rec.prefix)).append(rec.status).toString());
                        ((TextWidget) item).setCommand(new StringBuffer("m:item:").append(rec.key).toString());
                        StringBuffer buf = new StringBuffer(rec.description);
                        buf.append("\n");
                        for (int j = 0; j < rec.subItems.length; ++j) {
                            buf.append(rec.subItems[j]);
                            buf.append(new StringBuffer(":").append(rec.subStates[j]).toString());
                            buf.append(new StringBuffer("/").append(rec.subMaxes[j]).toString());
                            // A newline goes only between sub-item lines, so the value has no
                            // trailing newline.
                            if (j != rec.subItems.length - 1) {
                                buf.append("\n");
                            }
                        }
                        ((TextWidget) item).value = buf.toString();
                        ((TextWidget) item).setColor(rec.colorIndex);
                    } else {
                        item.setText("");
                        ((TextWidget) item).setCommand((String) null);
                        ((TextWidget) item).value = null;
                    }
                }
            }
        }
    }

    public static void removeEntry(String key) {
        ItemRecord rec = findEntry(key);
        if (rec != null) {
            entries.removeElement(rec);
            refreshList();
        }
    }

    /**
     * Linear scan that returns the first record with an equal key, or null. A null key throws,
     * because equals is called on it.
     */
    private static ItemRecord findEntry(String key) {
        byte size = (byte) entries.size();
        for (byte i = 0; i < size; ++i) {
            ItemRecord rec = (ItemRecord) entries.elementAt(i);
            if (key.equals(rec.key)) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Leaves the form untouched; call refreshList afterwards to blank the items.
     */
    public static void clearEntries() {
        entries.removeAllElements();
    }

    /**
     * Skips records whose status is the finished text, so every record needs a non-null status. In
     * list order, it returns name:state/max for the first sub-item whose alias array contains key
     * and whose state differs from its max, or null if there is none. For example, with state 3
     * and max 5 it returns Wolf:3/5.
     */
    public static String findMismatch(String key) {
        byte size = (byte) entries.size();
        for (byte i = 0; i < size; ++i) {
            ItemRecord rec = (ItemRecord) entries.elementAt(i);
            if (!rec.status.equals(statusTexts[2])) {
                int len1 = rec.subItems.length;
                for (int j = 0; j < len1; ++j) {
                    int len2 = rec.subAliases[j].length;
                    for (int k = 0; k < len2; ++k) {
                        if (key.equals(rec.subAliases[j][k])) {
                            byte state = rec.subStates[j];
                            byte max = rec.subMaxes[j];
                            if (state != max) {
                                return new StringBuffer(String.valueOf(rec.subItems[j])).append(":").append(state).append("/").append(max).toString();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void renderPage() {
        StringBuffer bagHtml = new StringBuffer();
        int rows;
        // Rows of nine cells, rounded up. For example, 20 slots give 20/9 = 2 with remainder 2, so
        // 3 rows; the 7 cells past index 19 render as empty slots.
        if (bagSlots.length % 9 == 0) {
            rows = bagSlots.length / 9;
        } else {
            rows = bagSlots.length / 9 + 1;
        }
        for (int i = 0; i < rows; ++i) {
            bagHtml.append("<tr>");
            for (int j = 0; j < 9; ++j) {
                String slot = bagTemplate;
                bagHtml.append("<td>");
                int index = i * 9 + j;
                String content;
                // Filled slots supply all eight placeholders. Empty or out-of-range cells get num
                // 0, cov -1 and empty strings, so every cell is still a complete slot element.
                if (index < bagSlots.length && bagSlots != null && bagSlots[index] != null) {
                    content = Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(slot, "{index}", new StringBuffer().append(index).toString()), "{num}", bagSlots[index][0].toString()), "{cov}", bagSlots[index][4].toString()), "{fullname}", bagSlots[index][2].toString()), "{qualitycolor}", bagSlots[index][3].toString()), "{menu}", bagSlots[index][5].toString()), "{type}", bagSlots[index][6].toString()), "{function}", bagSlots[index][7].toString());
                } else {
                    content = Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(slot, "{index}", new StringBuffer().append(index).toString()), "{num}", "0"), "{cov}", "-1"), "{fullname}", ""), "{qualitycolor}", ""), "{menu}", ""), "{type}", ""), "{function}", "");
                }
                bagHtml.append(content).append("</td>");
            }
            bagHtml.append("</tr>");
        }
        // The bag grid replaces {bag}; the equipment slots then replace {e0} to {e11} in the same
        // text.
        String html = Painter.replace(GameHelper.readTextResource("/xml/bag.xml"), "{bag}", bagHtml.toString());
        for (int i = 0; i < 12; ++i) {
            String slot = equipTemplate;
            String slotHtml;
            if (equipSlots[i][1] != null) {
                slotHtml = Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(slot, "{index}", new StringBuffer().append(i).toString()), "{cov}", equipSlots[i][5].toString()), "{fullname}", equipSlots[i][2].toString()), "{qualitycolor}", equipSlots[i][3].toString()), "{class}", equipSlots[i][0].toString());
            } else {
                slotHtml = Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(slot, "{class}", equipSlots[i][0].toString()), "{index}", new StringBuffer().append(i).toString()), "{cov}", "-1"), "{fullname}", ""), "{qualitycolor}", "");
            }
            html = Painter.replace(html, new StringBuffer("{e").append(i).append("}").toString(), slotHtml);
        }
        // Each status value is written as its tens and then its ones digit, so 7 becomes 07 and 42
        // stays 42. A value above 99 writes a longer tens part, for example 123 becomes 123.
        String statusStr = "";
        for (int i = 0; i < PacketDispatcher.getPlayer().statusDigits.length; ++i) {
            statusStr = new StringBuffer(String.valueOf(statusStr)).append(PacketDispatcher.getPlayer().statusDigits[i] / 10).toString();
            statusStr = new StringBuffer(String.valueOf(statusStr)).append(PacketDispatcher.getPlayer().statusDigits[i] % 10).toString();
        }
        // {model} becomes layer:extra:digits: with a trailing colon.
        html = Painter.replace(html, "{model}", new StringBuffer(String.valueOf(PacketDispatcher.getPlayer().layer)).append(":").append(PacketDispatcher.getPlayer().extra).append(":").append(statusStr).append(":").toString());
        // Replaces {m0}, {m1} and so on, one placeholder per entry of extraValues.
        for (int i = 0; i < PacketDispatcher.getPlayer().extraValues.length; ++i) {
            html = Painter.replace(html, new StringBuffer("{m").append(i).append("}").toString(), new StringBuffer().append(PacketDispatcher.getPlayer().extraValues[i]).toString());
        }
        // If loading throws, the trace is printed and the form is still handed to the game.
        Form2 form = new Form2(PacketDispatcher.getGame(), PacketDispatcher.getGame());
        try {
            form.load(Painter.openResource(html), "form");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PacketDispatcher.getGame().accept(form);
    }

    /**
     * Matches column 1 and returns the first matching index, or -1 when no row matches.
     */
    public static int indexOfBagName(String name) {
        for (int i = 0; i < bagSlots.length; ++i) {
            if (bagSlots[i] != null && bagSlots[i][1] != null && bagSlots[i][1].toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOfBagName, but it matches column 2.
     */
    public static int indexOfFullName(String fullname) {
        for (int i = 0; i < bagSlots.length; ++i) {
            if (bagSlots[i] != null && bagSlots[i][2] != null && bagSlots[i][2].toString().equals(fullname)) {
                return i;
            }
        }
        return -1;
    }
}
