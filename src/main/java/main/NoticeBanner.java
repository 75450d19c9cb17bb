package main;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.FormItem;
import unnamed.Painter;
import unnamed.PacketDispatcher;

/**
 * One row of the intro script (MainCanvas.scenarioData), driven by GameLogic. A row is a comma
 * separated line such as "0,8,1,480,385,0,aa,0,0,1,0,0,40,0,0,8,0,2,-1" (a unit) or
 * "5,1,0,2,200,0,text,0,4,6,0,4,2,-1" (a dialogue line). Columns: 0 id, 2 speaker (0 = the
 * player's own line), 3,4 position, 6 text, 7 scroll lines, 9 next id (-1 ends), 10 must be 0 to
 * trigger, 11 start second, 12 lifetime in seconds, 13 unit stamp (below 0 a text banner, 101 the
 * player with a companion), 14 100 for the player, 15 battle script, 16 action, 17 direction,
 * 18 0/1 walk to the target in columns 19,20. Missing columns read as 0.
 */
public final class NoticeBanner {
    public int id;
    public int posX;
    public int posY;
    public byte nextId;
    public byte blocked;
    public int startSecond;
    public int lifetime;
    public byte stamp;
    public int actor;
    public int script;
    public byte action;
    public byte direction;
    public byte walkMode;
    public int targetX;
    public int targetY;
    public int scrollLines;
    public int scrollOffset;
    private byte speaker;
    private String text;

    public NoticeBanner(String line) {
        String[] f = GameHelper.splitCsv(line, ',');
        id = column(f, 0);
        speaker = (byte) column(f, 2);
        posX = column(f, 3);
        posY = column(f, 4);
        text = f.length > 6 ? f[6] : "";
        scrollLines = column(f, 7);
        nextId = (byte) column(f, 9);
        blocked = (byte) column(f, 10);
        startSecond = column(f, 11);
        lifetime = column(f, 12);
        stamp = (byte) column(f, 13);
        actor = column(f, 14);
        script = column(f, 15);
        action = (byte) column(f, 16);
        direction = (byte) column(f, 17);
        walkMode = (byte) column(f, 18);
        targetX = column(f, 19);
        targetY = column(f, 20);
    }

    private static int column(String[] f, int i) {
        if (i >= f.length || f[i].length() == 0) {
            return 0;
        }
        return Integer.parseInt(f[i].trim());
    }

    /**
     * Draws the dialogue line in a dark box at (posX, posY), as wide as the screen less posX on
     * each side and as tall as its wrapped lines; a box that would run off the bottom is moved up.
     * The player's own lines get the player's name in front. scrollOffset scrolls the text up.
     */
    public final void paint(Graphics g) {
        String s = text;
        if (speaker == 0 && PacketDispatcher.getPlayer() != null) {
            s = new StringBuffer(String.valueOf(PacketDispatcher.getPlayer().name)).append("\uff1a").append(text).toString();
        }
        int w = BaseScreen.screenWidth - (posX << 1);
        String[] lines = FormItem.wrapText(s, w - 8, BaseScreen.font);
        int lineHeight = BaseScreen.font.getHeight() + 1;
        int h = lines.length * lineHeight + 8;
        int y = posY;
        if (y + h > BaseScreen.screenHeight) {
            y = BaseScreen.screenHeight - h;
        }
        GameHelper.fillRectRgb(g, posX, y, w, h, 0xB0000000);
        g.setColor(0xFFFFFF);
        g.drawRect(posX, y, w - 1, h - 1);
        g.setClip(posX, y + 2, w, h - 4);
        for (int i = 0; i < lines.length; i++) {
            Painter.drawText(g, lines[i], posX + 4, y + 4 + i * lineHeight - scrollOffset, 0, 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
}
