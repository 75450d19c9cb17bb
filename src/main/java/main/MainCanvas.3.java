package main;
import java.util.TimeZone;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ObjectManager;
import unnamed.ImageLoader;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.BaseScreen;
import unnamed.FormItem;
import unnamed.FormHandler;
import unnamed.Form2;

/**
 * Main game canvas.
 */
public final class MainCanvas extends BaseScreen
    implements ResultListener, FormHandler, CommandListener
{
    public static String appTag = "cjsh";
    public String[] menuItems;
    public String[][] itemTable;
    public byte state;
    public static byte state2;
    public static byte gameMode;
    private int animFrame;                          // splash animation counter
    private static Image[] images = new Image[14]; // loaded splash/logo images
    public int counter = 0;
    private byte menuIndex2 = 0;
    private static int loadProgress;
    public static String account = null;
    public static String password = "";
    public static GameHelper settings = new GameHelper();
    public byte avatarIndex;
    public static String chatText = "";
    public String chatMessage;
    public static String accountName = "";
    public static unnamed.Form2 currentPanel;                // main menu form
    private static unnamed.Form2 mapCache;
    public static byte channel;
    public boolean finished;
    private Image[] menuImages = new Image[23];

    public unnamed.WorldMap2 board = null;
    public unnamed.WorldMap dialog;
    public unnamed.ImageLoader imageLoader;
    public static byte difficulty = 1;
    public boolean autoPlay;
    public int pageCount = 0;
    private GameLogic dialogTask;
    String[] codes = { "7::00000000", "7::01010100", "7::01020200" };
    public static int lastTick = 0;
    private long startTime;
    private int[][] frameOffsets = {
        { -6, 3 }, { -3, 2 }, { 3, -3 }, { 2, -4 }, { 2, -3 }, { -3, 4 }
    };
    private byte itemCount;
    public int pageIndex = 0;
    private byte[] itemIconsA = { 8, 9, 14, 15, 16 };
    private byte[] itemIconsB = { 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    public short cameraX = 0;
    public short cameraY = 0;
    public short activeSlot = 0;
    public boolean active;
    private Image avatarImage = null;
    private Image frameImage = null;

    /** Render the MainCanvas: state-machine UI dispatch */
    public final void paintScreen(final Graphics g) {
        // The post-increment lets frameTick reach Integer.MAX_VALUE and wrap to a negative value,
        // and this resets it to 0. Keeping it non-negative matters because frameTick % 6 indexes
        // menuImages and frameOffsets below, and a negative remainder would be an out-of-range
        // index.
        if (unnamed.BaseScreen.frameTick++ >= Integer.MAX_VALUE)
            unnamed.BaseScreen.frameTick = 0;
        // Full-screen mode is requested whenever the canvas reports less height than screenHeight.
        if (this.getHeight() < screenHeight)
            this.setFullScreenMode(true);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        switch (state2) {
            case 3:
                // Progress is capped at 50 so the bar's loadProgress << 1 tops out at exactly
                // 100%. Each value from 2 to 48 runs its step once, one step per painted frame, so
                // the bar can redraw between heavy steps.
                if (++loadProgress >= 50)
                    loadProgress = 50;
                switch (loadProgress) {
                    case 2:
                        unnamed.GameData.clearCaches();
                        break;
                    case 3:
                        unnamed.GameData.clearCacheB();
                        break;
                    case 8:
                        ChatManager.init();
                        break;
                    case 10:
                        // The forms are static and are built only while currentPanel is null, so
                        // they are loaded at most once. A failed XML load is only printed: both
                        // forms stay created, and because currentPanel is no longer null this step
                        // is not retried.
                        if (MainCanvas.currentPanel == null) {
                            MainCanvas.currentPanel = new unnamed.Form2(this, this);
                            MainCanvas.mapCache = new unnamed.Form2(this, this);
                            try {
                                if (channel == 1) {
                                    MainCanvas.currentPanel.load(readEncryptedStream("/xml/mainMenu_zw_r.xml"), "form");
                                }
                                else if (channel == 6) {
                                    MainCanvas.currentPanel.load(readEncryptedStream("/xml/mainMenu_r_qq.xml"), "form");
                                }
                                else {
                                    MainCanvas.currentPanel.load(readEncryptedStream("/xml/mainMenu_r.xml"), "form");
                                }
                                MainCanvas.mapCache.load(readEncryptedStream("/xml/mainMenu_l.xml"), "form");
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case 15:
                        unnamed.PacketDispatcher.getView().loadStage(1);
                        break;
                    case 20:
                        unnamed.PacketDispatcher.getView().loadStage(2);
                        break;
                    case 25:
                        unnamed.PacketDispatcher.getView().loadStage(3);
                        break;
                    case 46:
                        // startTime receives the default zone's raw UTC offset in milliseconds,
                        // not a clock reading.
                        this.startTime = TimeZone.getDefault().getRawOffset();
                        this.buildPacket(33554434, null);
                        break;
                    case 48:
                        if (this.imageLoader == null)
                            this.imageLoader = new ImageLoader();
                        System.gc();
                        break;
                }
                // Progress is held at 11 until the view reports initialized, so the stages from 15
                // on never run against an uninitialized view. The case 10 form load still runs,
                // once, on the frame that reaches 10.
                if (loadProgress >= 11 && !unnamed.PacketDispatcher.getView().initialized)
                    loadProgress = 11;
                // Progress is then held at 30 until resources are ready, which keeps the packet at
                // 46 and the loader at 48 waiting behind resource loading.
                if (loadProgress > 30 && !unnamed.PacketDispatcher.getView().isResourcesReady())
                    loadProgress = 30;
                drawProgressBar(g, screenHeight * 5 / 6, loadProgress << 1, 100,
                    new StringBuffer("读取中……").append(loadProgress << 1).append("%").toString());
                drawTips(g);
                if (loadProgress >= 50)
                    setState((byte)4);
                return;
            case 0:
                if (channel == 3) {
                    switch (animFrame) {
                        case 1:
                            animFrame++;
                            break;
                    }
                }
                else if (animFrame < 4) {
                    g.drawImage(menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
                    g.setColor(0);
                    g.fillRect(0, screenHeight / 3 << 1, screenWidth, screenHeight / 3);
                    g.drawImage(images[2], screenWidth >> 1, screenHeight / 6 * 5, 3);
                    animFrame++;
                }
                else if (animFrame >= 4 && animFrame < 10) {
                    g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, 3);
                    // The x positions 34, 86 and 138 are laid out for a 176-pixel width. Here
                    // (screenWidth - 176) >> 1 centres that layout, because + binds tighter than
                    // >>. For example, width 240 gives an offset of 32 and x values of 66, 118 and
                    // 170.
                    g.drawImage(images[2], 34 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[0], 86 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[1], 138 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    animFrame++;
                }
                else if (animFrame >= 10 && animFrame <= 20) {
                    g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, 3);
                    if (animFrame % 3 == 0) {
                        g.drawImage(images[5], 34 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[5], 86 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[5], 138 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    }
                    else if (animFrame % 3 == 1) {
                        g.drawImage(images[8], 35 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[9], 87 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[8], 139 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    }
                    else if (animFrame % 3 == 2) {
                        g.drawImage(images[9], 35 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[8], 87 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                        g.drawImage(images[9], 139 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    }
                    animFrame++;
                }
                else if (animFrame >= 21 && animFrame <= 31) {
                    g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(images[3], 34 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[2], 86 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[4], 139 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    animFrame++;
                }
                // After 32 splash frames, channel 1 waits on the title for any key. Every other
                // channel loads the title image and moves to state 1 at once.
                if (animFrame >= 32) {
                    if (menuImages[18] == null)
                        menuImages[18] = GameHelper.loadImage("/menu/18.png");
                    if (channel == 1) {
                        if (menuImages[17] == null)
                            menuImages[17] = GameHelper.loadImage("/logo/title_zw.png");
                        if (menuImages[17] != null)
                            g.drawImage(menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
                        if (menuImages[18] != null)
                            g.drawImage(menuImages[18], screenWidth, 0, 24);
                        // This is a blink: the prompt shows on 8 of every 10 frames.
                        if (frameTick % 10 > 1) {
                            g.setColor(65535);
                            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (screenWidth - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")) / 2, screenHeight - 20, 36);
                        }
                        if (this.anyKeyPressed()) {
                            animFrame = 0;
                            setState((byte)1);
                            System.gc();
                        }
                    }
                    else {
                        // animFrame is reset so the splash starts again from frame 0 if this state
                        // is re-entered.
                        animFrame = 0;
                        menuImages[17] = GameHelper.loadImage("/menu/17.png");
                        setState((byte)1);
                        System.gc();
                    }
                }
                return;
            case 4:
                switch (gameMode) {
                    case 1:
                        // frameTick advances once per paint, so this phase change fires on every
                        // frame from tick 600 onward.
                        if (frameTick >= 600)
                            this.setMenuPhase((byte)0);
                        unnamed.PacketDispatcher.getView().paint(g);
                        unnamed.EffectQueue.renderAll(g);
                        this.paintHud(g);
                        g.setColor(0);
                        // A 100x30 box is centred and raised 15 pixels. Its text is placed at the
                        // box top plus half the spare height left by the font.
                        g.fillRect(screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30);
                        Painter.drawBorder(g, screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30, 3);
                        g.setColor(16777215);
                        g.drawString(GameHelper.getUiString(4), screenWidth >> 1, (screenHeight - 30 >> 1) - 15 + (30 - unnamed.BaseScreen.fontHeight >> 1), 17);
                        break;
                    case 0:
                        this.onCommandKey((byte)(-1));
                        ObjectManager.update();
                        unnamed.PacketDispatcher.getPlayer().updateState();
                        ChatManager.tick();
                        // The world, effects, HUD and chat are drawn only when there is no form or
                        // the form is not modal.
                        if (this.currentForm() == null || !this.currentForm().isModal()) {
                            unnamed.PacketDispatcher.getView().paint(g);
                            unnamed.EffectQueue.renderAll(g);
                            ObjectManager.render(g);
                            this.paintHud(g);
                            unnamed.PacketDispatcher.getPlayer().paint(g);
                            ChatManager.paint(g);
                            if (this.active) {
                                // Both overlay images are loaded together on first use and are
                                // kept afterwards.
                                if (this.avatarImage == null) {
                                    this.avatarImage = GameHelper.loadImage("/ui/dgj.png");
                                    this.frameImage = GameHelper.loadImage("/ui/tjj.png");
                                }
                                g.drawImage(this.avatarImage, screenWidth >> 2, 30, 20);
                                Painter.drawOutlinedString(g, new StringBuffer().append(this.cameraX).append("/").append(this.activeSlot).toString(), (screenWidth >> 2) + 25, 50 - unnamed.BaseScreen.fontHeight, 65535, 0, 20);
                                g.drawImage(this.frameImage, screenWidth >> 2, 50, 20);
                                Painter.drawOutlinedString(g, new StringBuffer().append(this.cameraY).append("/").append(this.activeSlot).toString(), (screenWidth >> 2) + 25, 70 - unnamed.BaseScreen.fontHeight, 16711680, 0, 20);
                                break;
                            }
                            break;
                        }
                        break;
                }
                // finished becomes true on any frame of state 4 with no open form. It is not
                // cleared here.
                if (this.currentForm() == null)
                    this.finished = true;
                if (this.autoPlay) {
                    Painter.drawOutlinedString(g, GameHelper.graphicsQualityNames[difficulty], screenWidth >> 1, screenHeight / 4, 16777215, 16711680, 17);
                    // The quality banner stays up for 20 frames, counted in pageCount, and then
                    // autoPlay is turned off. difficulty indexes graphicsQualityNames.
                    if (++this.pageCount > 20)
                        this.autoPlay = false;
                }
                break;
            case 1:
                this.loadStageResources(g);
                break;
            case 2:
                switch (gameMode) {
                    case 0:
                        // This loads one menu image per frame. The case labels match the progress
                        // value, so the order they are written in does not matter. Step 14 fills
                        // slot 0, and slot 14 is loaded at step 15 only if it is still empty.
                        switch (loadProgress) {
                            case 1:
                                menuImages[1] = GameHelper.loadImage("/menu/1.png");
                                break;
                            case 2:
                                menuImages[2] = GameHelper.loadImage("/menu/2.png");
                                break;
                            case 3:
                                menuImages[3] = GameHelper.loadImage("/menu/3.png");
                                break;
                            case 4:
                                menuImages[4] = GameHelper.loadImage("/menu/4.png");
                                break;
                            case 5:
                                menuImages[5] = GameHelper.loadImage("/menu/5.png");
                                break;
                            case 6:
                                menuImages[6] = GameHelper.loadImage("/menu/6.png");
                                break;
                            case 7:
                                menuImages[7] = GameHelper.loadImage("/menu/7.png");
                                break;
                            case 8:
                                menuImages[8] = GameHelper.loadImage("/menu/8.png");
                                break;
                            case 9:
                                menuImages[9] = GameHelper.loadImage("/menu/9.png");
                                break;
                            case 10:
                                menuImages[10] = GameHelper.loadImage("/menu/10.png");
                                break;
                            case 11:
                                menuImages[11] = GameHelper.loadImage("/menu/11.png");
                                break;
                            case 12:
                                menuImages[12] = GameHelper.loadImage("/menu/12.png");
                                break;
                            case 13:
                                menuImages[13] = GameHelper.loadImage("/menu/13.png");
                                break;
                            case 14:
                                menuImages[0] = GameHelper.loadImage("/menu/0.png");
                                break;
                            case 16:
                                menuImages[15] = GameHelper.loadImage("/menu/15.png");
                                menuImages[16] = GameHelper.loadImage("/menu/16.png");
                                if (channel == 1)
                                    menuImages[17] = GameHelper.loadImage("/logo/title_zw.png");
                                else
                                    menuImages[17] = GameHelper.loadImage("/menu/17.png");
                                menuImages[18] = GameHelper.loadImage("/menu/18.png");
                                menuImages[19] = GameHelper.loadImage("/menu/19.png");
                                menuImages[20] = GameHelper.loadImage("/menu/20.png");
                                break;
                            case 15:
                                if (menuImages[14] == null)
                                    menuImages[14] = GameHelper.loadImage("/menu/14.png");
                                break;
                            case 24:
                                menuImages[21] = GameHelper.loadImage("/menu/21.png");
                                menuImages[22] = GameHelper.loadImage("/menu/22.png");
                                if (channel == 1) {
                                    if (MainCanvas.images[12] == null)
                                        MainCanvas.images[12] = GameHelper.loadImage("/logo/logo12.png");
                                    if (MainCanvas.images[13] == null)
                                        MainCanvas.images[13] = GameHelper.loadImage("/logo/logo13.png");
                                }
                                // Switching gameMode at step 24 ends the loading pass. The last
                                // bar drawn shows 24 << 2 = 96%.
                                gameMode = 1;
                                break;
                        }
                        // The bar is drawn before loadProgress is incremented, so the first frame
                        // shows 0% for step 0.
                        drawProgressBar(g, screenHeight * 5 / 6, loadProgress << 2, 100,
                            new StringBuffer("读取中……").append(loadProgress << 2).append("%").toString());
                        loadProgress++;
                        break;
                    case 1:
                        // This relies on images 17 and 18, which loading step 16 filled.
                        g.drawImage(menuImages[17], screenWidth >> 1, screenHeight >> 1, 3);
                        g.drawImage(menuImages[18], screenWidth, 0, 24);
                        if (this.currentForm() == null) {
                            g.drawImage(menuImages[7], screenWidth >> 1, screenHeight - 48, 3);
                            // The frame image index and its jitter offset share frameTick % 6, so
                            // images 0..5 each pair with the matching frameOffsets row. For
                            // example, frameTick 8 draws menuImages[2] shifted by (3, -3).
                            g.drawImage(menuImages[frameTick % 6], (screenWidth >> 1) + this.frameOffsets[frameTick % 6][0], screenHeight - 48 + this.frameOffsets[frameTick % 6][1], 3);
                            if (channel == 1)
                                g.drawImage(menuImages[this.itemIconsB[this.menuIndex2]], screenWidth >> 1, screenHeight - 48, 3);
                            else
                                g.drawImage(menuImages[this.itemIconsA[this.menuIndex2]], screenWidth >> 1, screenHeight - 48, 3);
                            g.drawImage(menuImages[6], (screenWidth >> 1) - 50 - frameTick % 2, screenHeight - 48, 3);
                            // Transform 2 is the MIDP mirror transform, so the right arrow is
                            // image 6 flipped horizontally. Only its 15x17 region is drawn. The
                            // frameTick % 2 term moves both arrows one pixel outward on odd
                            // frames.
                            g.drawRegion(menuImages[6], 0, 0, 15, 17, 2, (screenWidth >> 1) + 50 + frameTick % 2, screenHeight - 48, 3);
                            // Keys are handled only while input is not locked. consumeKeys runs
                            // after every handled frame, whether or not a key matched.
                            if (!isInputLocked()) {
                                if (this.isKeyHeld(keySelect) || this.isKeyHeld(keyBack)) {
                                    if (channel == 1)
                                        this.onMenuAction(this.itemIconsB[this.menuIndex2]);
                                    else
                                        this.onMenuAction(this.itemIconsA[this.menuIndex2]);
                                }
                                else if (this.isKeyHeld(keyDown)) {
                                    // menuIndex2 wraps between 0 and itemCount - 1. itemCount must
                                    // not exceed the length of the icon array for the channel: 9
                                    // for itemIconsB on channel 1, 5 for itemIconsA otherwise.
                                    if (++this.menuIndex2 > this.itemCount - 1) {
                                        this.menuIndex2 = 0;
                                    }
                                }
                                else if (this.isKeyHeld(keyUp)) {
                                    if (--this.menuIndex2 < 0) {
                                        this.menuIndex2 = (byte)(this.itemCount - 1);
                                    }
                                }
                                this.consumeKeys();
                            }
                            break;
                        }
                        break;
                }
                if (channel != 1)
                    this.paintVersion(g);
                unnamed.FormItem formItem;
                if ((formItem = this.currentForm()) != null && "logon".equals(formItem.getName())) {
                    // Image 19 and the avatar image are centred as one row with a 2-pixel gap. For
                    // example, width 176, widths 60 and 40 give x = (176 - 60 - 40 - 2) >> 1 = 37,
                    // and the avatar is at 37 + 60 + 2 = 99. The avatar index is 20 + avatarIndex
                    // in a 23-slot array, so avatarIndex must be 0..2.
                    g.drawImage(menuImages[19], screenWidth - menuImages[19].getWidth() - menuImages[20 + this.avatarIndex].getWidth() - 2 >> 1, screenHeight - 26, 20);
                    // The avatar blinks: it is drawn on 8 of every 10 frames.
                    if (frameTick % 10 > 1)
                        g.drawImage(menuImages[20 + this.avatarIndex], (screenWidth - menuImages[19].getWidth() - menuImages[20 + this.avatarIndex].getWidth() - 2 >> 1) + menuImages[19].getWidth() + 2, screenHeight - 28, 20);
                    break;
                }
                break;
            case 7:
                if (this.dialog != null) {
                    this.dialog.drawScene(g);
                    unnamed.PacketDispatcher.getPlayer().updateState();
                    ObjectManager.update();
                    break;
                }
                break;
            case 9:
            case 10:
                final String[] lines = new String[3];
                switch (channel) {
                    case 1:
                        lines[0] = "更多精彩游戏";
                        lines[1] = "尽在游戏频道";
                        lines[2] = "wap.gamesite.example";
                        break;
                    case 4:
                        lines[0] = "更多热门游戏";
                        lines[1] = "请登录星河论坛";
                        lines[2] = "";
                        break;
                    case 5:
                        lines[0] = "更多热门游戏";
                        lines[1] = "请登录云帆论坛";
                        lines[2] = "";
                        break;
                    case 3:
                        lines[0] = "更多精彩游戏";
                        lines[1] = "尽在游戏频道";
                        lines[2] = "portal.gamechannel.example";
                        break;
                    // Channels 0 and 6 exit directly instead of showing a promotional screen.
                    case 0:
                    case 6:
                        this.exitGame();
                        break;
                }
                if (channel == 1) {
                    if (MainCanvas.images[12] == null)
                        MainCanvas.images[12] = GameHelper.loadImage("/logo/logo12.png");
                    if (MainCanvas.images[13] == null)
                        MainCanvas.images[13] = GameHelper.loadImage("/logo/logo13.png");
                    g.drawImage(MainCanvas.images[12], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(MainCanvas.images[13], screenWidth >> 1, screenHeight - (unnamed.BaseScreen.fontHeight << 1), 17);
                }
                g.setColor(16777215);
                g.drawString("更多", BaseScreen.edgeMargin, screenHeight - unnamed.BaseScreen.fontHeight - (unnamed.BaseScreen.fontHeight >> 1), 20);
                if (state2 == 10) {
                    g.drawString("返回", screenWidth - BaseScreen.edgeMargin * 3, screenHeight - unnamed.BaseScreen.fontHeight - (unnamed.BaseScreen.fontHeight >> 1), 20);
                }
                else if (state2 == 9) {
                    g.drawString("退出", screenWidth - BaseScreen.edgeMargin * 3, screenHeight - unnamed.BaseScreen.fontHeight - (unnamed.BaseScreen.fontHeight >> 1), 20);
                }
                // The block of three text lines is centred in the height left above two font
                // heights of soft-key space. Because >> binds last, this is (H - 2fh - 3fh) >> 1.
                // For example, H 208 and fh 16 give 64.
                final int textTop = screenHeight - (unnamed.BaseScreen.fontHeight << 1) - unnamed.BaseScreen.fontHeight * 3 >> 1;
                int lineCount = 2;
                if (state2 == 10) {
                    lineCount = 2;
                }
                else if (state2 == 9) {
                    lineCount = 3;
                }
                // The exit screen (state 9) shows all three lines. The back screen (state 10)
                // shows only the first two.
                for (int line = 0; line < lineCount; ++line) {
                    g.drawString(lines[line], screenWidth >> 1, textTop + line * unnamed.BaseScreen.fontHeight, 17);
                }
                // Back or select opens the channel link, or sends the request on other channels.
                // The action key alone either returns to state 2 from state 10 or exits from state
                // 9.
                if (!this.isKeyHeld(keyBack) && !this.isKeyHeld(keySelect)) {
                    if (this.isKeyHeld(keyAction)) {
                        if (state2 == 10) {
                            state2 = 2;
                        }
                        else if (state2 == 9) {
                            this.exitGame();
                        }
                        break;
                    }
                    break;
                }
                if (channel == 1) {
                    // Channel 1 launches the channel URL. The other channels queue request 25
                    // instead.
                    this.launchUrl(MainCanvas.getChannelUrl(), true);
                    break;
                }
                MessageQueue.enqueue(new PassportRequest((byte)25));
                break;
            case 6:
                if (this.board != null) {
                    this.board.paint(g);
                    unnamed.PacketDispatcher.getPlayer().updateState();
                    ObjectManager.update();
                    break;
                }
                this.createBoard();
                break;
            case 14:
                this.paintNotice(g);
                break;
            case 11:
                this.paintRoleSelect(g);
                break;
            case 12:
                if (++loadProgress >= 50)
                    loadProgress = 50;
                switch (loadProgress) {
                    case 16:
                        // The player is placed and the scene frame reset before the scene loads.
                        // The scene and pictures are loaded before initScene, and the frame data
                        // after it.
                        unnamed.PacketDispatcher.getPlayer().posX = 410;
                        unnamed.PacketDispatcher.getPlayer().posY = 400;
                        unnamed.PacketDispatcher.getView().sceneData.frameIndex = 0;
                        unnamed.PacketDispatcher.getView().sceneData.loadScene("/gif/xumijie.scene", null);
                        unnamed.PacketDispatcher.getView().loadPictures("/gif/xumijie.pic", null);
                        unnamed.PacketDispatcher.getView().initScene();
                        unnamed.PacketDispatcher.getView().sceneData.loadFrames("/gif/xumijie/1.dat", null);
                        unnamed.PacketDispatcher.getView().sceneVisible = true;
                        unnamed.PacketDispatcher.getView().animationMode = true;
                        break;
                    case 40:
                        if (this.imageLoader == null)
                            this.imageLoader = new ImageLoader();
                        break;
                }
                drawProgressBar(g, screenHeight * 5 / 6, loadProgress << 1, 100,
                    new StringBuffer("读取中……").append(loadProgress << 1).append("%").toString());
                // On reaching 50, the stage counters are reset before the menu for stage 0 is
                // shown and state 13 begins.
                if (loadProgress >= 50) {
                    // If the view needs a reload, progress restarts at 0 so a later loading pass
                    // runs every step again.
                    if (unnamed.PacketDispatcher.getView().needsReload)
                        loadProgress = 0;
                    GameLogic.stage = 0;
                    MainCanvas.lastTick = 0;
                    this.showMenu(GameLogic.stage);
                    this.setState((byte)13);
                }
                this.drawTips(g);
                break;
            case 13:
                ObjectManager.update();
                unnamed.PacketDispatcher.getView().paintAnimation(g);
                g.setColor(16777215);
                Painter.drawOutlinedString(g, "跳过动画", screenWidth, screenHeight, 65535, 0, 40);
                this.dialogTask.render(g);
                unnamed.EffectQueue.renderAll(g);
                // Skip input is read only when ready and no form is open. Action skips the
                // animation, back only swallows the keys, and the menu key is ignored.
                if (this.isReady() && this.currentForm() == null) {
                    if (this.isKeyHeld(keyAction)) {
                        this.consumeKeys();
                        unnamed.PacketDispatcher.getGame().skipAnimation();
                        break;
                    }
                    if (this.isKeyHeld(keyBack)) {
                        this.consumeKeys();
                        break;
                    }
                    if (this.isKeyHeld(keyMenu)) {
                        break;
                    }
                }
                break;
        }
    }

}
