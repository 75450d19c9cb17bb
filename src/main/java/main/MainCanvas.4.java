package main;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Unit;
import unnamed.Player2;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.BaseScreen;
import unnamed.FormItem;
import unnamed.FormHandler;
import unnamed.GameData;
import unnamed.MapView;
import unnamed.PacketDispatcher;

public final class MainCanvas extends BaseScreen implements ResultListener, FormHandler, CommandListener
{
    /**
     * Used as the refresh period in milliseconds.
     */
    private static int                        maxTurns      = 100;

    public static String                      appTag        = "cjsh";

    public byte                               state;

    public static byte                        state2;

    private static int                        loadProgress;

    public static String                      printName     = "";

    public static String                      account       = null;

    public static String                      password      = "";

    public static String                      accountType   = "acctp";

    public static String                      degreeL       = "";

    private static String                     key           = "key";

    private static String                     setView       = "set_view";

    private static String                     chat          = "set_chat";

    private static String                     GameStarting  = "set_game";

    private static String                     Subgame       = "subgame";

    private static String                     old           = "old";

    private static String                     oldrole       = "oldRole";

    public static String                      PHONE         = "PHONE";

    public static String                      MOBILE        = "mobile";

    private static boolean                    chargeFlag    = true;

    /**
     * Entries come in pairs: a numeric colour index as a string, then the text. Readers remove two
     * elements at a time, so entries must be added two at a time.
     */
    private static Vector                     infoLog       = new Vector();

    /**
     * Uses the same pair layout as infoLog.
     */
    private static Vector                     debugLog      = new Vector();

    private static String                     pendingNotice;

    private static short                      selectX       = 0;

    private static short                      selectY       = 0;

    private static short                      selectLevel   = 0;

    private byte                              animPhase     = 0;

    /**
     * Indexed by the colour entry of a log pair, which must be 0 to 5. pendingNotice always uses
     * index 5.
     */
    private int[]                             colors        = { 0x00FFFF00, 0x00FFFFFF, 0x0000FF00, 0x00FF0000,
            0x00F683ED, 0x0000FF00               };

    public byte[]                             viewSettings  = new byte[ 4];

    private byte[]                            chatSettings  = new byte[ 5];

    public byte[]                             gameSettings  = new byte[ 8];

    public static String                      phoneNumber;

    public static String                      currentCity   = "0";

    public static byte                        channel       = 0;

    public static String                      hint          = null;

    private Image[]                           menuImages    = new Image[ 23];

    public static long                        lastDailyTime = 0;

    private static String[]                   oldAccount    = new String[ 2];

    private static boolean                    hasOldAccount;

    private byte[]                            dataBytes;

    private TimerTask                         refreshTask   = new CanvasRefreshTask( this );

    private boolean                           chatEnabled   = false;

    public static String                      hypWord       = "示例号";

    /**
     * Defaults to the first entry of the domain list.
     */
    public static String                      domainName    = ( hypList = new String[] { "@acct1.example", "@acct2.example", "@acct3.example" } )[ 0];

    public static int                         loadingTicks;

    public static int                         loadingFrames;

    private static Image                      loadingImage;

    private Image                             background    = null;

    private GameLogic                         dialogTask;

    public static int                         lastTick      = 0;

    public int                                pageIndex     = 0;

    public boolean                            active;

    /**
     * Per-frame overlay. It draws the load panel, the scrolling notice banner, the message box
     * above the chat area and any pending notice. It then steps the message queue and checks for a
     * lost connection and a request timeout.
     */
    public final void drawLoadingScreen( Graphics graphics )
    {
        boolean loadingComplete = !super.isBusy();
        if ( loadingComplete )
        {
            if ( loadingImage == null )
            {
                loadingImage = GameHelper.loadImage( "/ui/load.png" );
            }
            // The panel is 40 px wider and taller than the image and is centred. Width 240 and a
            // 100 px image give x 50 and width 140.
            final int boxOffsetX = ( BaseScreen.screenWidth - loadingImage.getWidth() - 40 ) >> 1;
            // The panel top is 13 px above the image, whose bottom is drawn 2 px above mid-screen.
            final int boxOffsetY = ( BaseScreen.screenHeight >> 1 ) - loadingImage.getHeight() - 15;
            final int boxWidth = loadingImage.getWidth() + 40;
            final int boxHeight = loadingImage.getHeight() + 40;
            GameHelper.fillRectRgb( graphics, boxOffsetX, boxOffsetY, boxWidth, boxHeight, 0xAA979797 );
            Painter.drawBox( graphics, boxOffsetX, boxOffsetY, boxWidth, boxHeight, 2 );
            Painter.drawRule( graphics, ( BaseScreen.screenWidth - loadingImage.getWidth() ) >> 1, BaseScreen.screenHeight >> 1, loadingImage.getWidth() );
            // Anchor 17 is TOP|HCENTER.
            graphics.drawImage( loadingImage, BaseScreen.screenWidth >> 1, ( BaseScreen.screenHeight >> 1 ) - loadingImage.getHeight() - 2, 17 );
        }
        else
        {
            // While busy, the loading counters are held at zero.
            loadingFrames = 0;
            loadingTicks = 0;
        }
        int bannerHeight = BaseScreen.font.getHeight() + 4;
        if ( infoLog.size() > 0 )
        {
            // Throws NumberFormatException if the first entry of the pair is not a number.
            byte colorIndex = ( byte ) Integer.parseInt( infoLog.elementAt( 0 ).toString() );
            String noticeText = infoLog.elementAt( 1 ).toString();
            if ( noticeText != null )
            {
                int textWidth = BaseScreen.font.stringWidth( noticeText );
                selectX += 5;
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, BaseScreen.screenWidth, bannerHeight );
                graphics.setColor( this.colors[ colorIndex] );
                graphics.drawString( noticeText, BaseScreen.screenWidth - selectX, ( bannerHeight - BaseScreen.fontAscent ) / 2, 20 );
                Painter.drawBox( graphics, 0, 0, BaseScreen.screenWidth, bannerHeight, 1 );
                // This is true once the right edge of the text has left the screen. At width 240
                // with text 100 wide that happens at selectX 340, after 68 frames of 5 px.
                if ( BaseScreen.screenWidth - selectX + textWidth <= 0 )
                {
                    ++this.animPhase;
                    selectX = 0;
                }
                // Index 0 notices scroll across twice and index 1 notices once. This code removes
                // no pair with any other index, so such a pair keeps the head of the queue.
                if ( ( colorIndex == 0 && this.animPhase >= 2 ) || ( colorIndex == 1 && this.animPhase > 0 ) )
                {
                    infoLog.removeElementAt( 0 );
                    infoLog.removeElementAt( 0 );
                    selectX = 0;
                    this.animPhase = 0;
                }
            }
        }
        // Not drawn while state2 is 3. The box sits just above ChatManager.clipY, and each message
        // stays for 21 frames.
        if ( debugLog.size() > 0 && state2 != 3 ) {
            int clipBottom = ChatManager.clipY;
            int boxWidth = BaseScreen.screenWidth - 20;
            int boxBorder = 10;
            byte colorIndex = ( byte ) Integer.parseInt( debugLog.elementAt( 0 ).toString() );
            String msg = debugLog.elementAt( 1 ).toString();
            String[] lines = FormItem.wrapLines( msg, boxWidth, BaseScreen.font );
            int lineHeight = BaseScreen.font.getHeight();
            int boxHeight = lines.length * lineHeight + 4;
            // Example: 2 lines of height 16 give boxHeight 36 and boxY = clipY - 38. The fill is
            // 40 high and reaches 2 px below clipY.
            int boxY = clipBottom - ( boxHeight + 2 );
            graphics.setColor( 0 );
            graphics.fillRect( boxBorder, boxY, boxWidth, boxHeight + 4 );
            graphics.setColor( this.colors[ colorIndex] );
            for ( int i = 0; i < lines.length; ++i )
            {
                graphics.drawString( lines[ i], BaseScreen.screenWidth >> 1, boxY + 2 + i * lineHeight, 17 );
            }
            Painter.drawBox( graphics, boxBorder - 2, boxY - 2, boxWidth + 4, boxHeight + 6, 1 );
            selectY++;
            if ( msg.equals( "操作成功" ) || msg.equals( "操作失败" ) )
            {
            }
            if ( selectY > 20 )
            {
                debugLog.removeElementAt( 0 );
                debugLog.removeElementAt( 0 );
                selectY = 0;
            }
        }
        // Drawn in colors[5] and cleared after 11 frames.
        if(pendingNotice != null) {
            int clipBottom = ChatManager.clipY;
            int boxWidth = BaseScreen.screenWidth - 20;
            int boxBorder = 10;
            String[] lines = FormItem.wrapLines( pendingNotice, boxWidth, BaseScreen.font );
            int lineHeight = BaseScreen.font.getHeight();
            int boxHeight = lines.length * lineHeight + 4;
            int boxY = clipBottom - ( boxHeight + 2 );
            graphics.setColor( 0 );
            graphics.fillRect( boxBorder, boxY, boxWidth, boxHeight + 4 );
            graphics.setColor( this.colors[ 5] );
            for ( int i = 0; i < lines.length; ++i )
            {
                graphics.drawString( lines[ i], BaseScreen.screenWidth >> 1, boxY + 2 + i * lineHeight, 17 );
            }
            Painter.drawBox( graphics, boxBorder - 2, boxY - 2, boxWidth + 4, boxHeight + 6, 1 );
            ++selectLevel;
            if ( selectLevel > 10 )
            {
                pendingNotice = null;
                selectLevel = 0;
            }
        }
        MessageQueue.advance();
        if ( PacketDispatcher.connection != null && PacketDispatcher.connection.isClosed() )
        {
            this.resetConnection( ( byte ) 0 );
            this.showMessage( "连接服务器失败，请重新登录！" );
        }
        // Counts calls while the screen is not busy. At 300 the screen is marked busy, so later
        // calls take the else branch and reset the count, and the timeout message appears only
        // once.
        if ( !super.isBusy() )
        {
            ++BaseScreen.idleTicks;
            if ( BaseScreen.idleTicks >= 300 )
            {
                super.setBusy( true );
                // State 4 gets the shorter timeout message.
                if ( state2 == 4 )
                {
                    this.showMessage( "网络超时请求失败，请稍后重新尝试" );
                    return;
                }
                this.showMessage( "网络请求超时，请重新尝试或者更换网络接入点再次尝试，您手机设置的网络APN接入点要和您登录游戏选择的联网方式一致" );
                return;
            }
        }
        else
        {
            BaseScreen.idleTicks = 0;
        }
    }

    /**
     * Each call schedules the same task object. java.util.Timer throws IllegalStateException for a
     * task that was already scheduled or cancelled, so this can succeed only once and never after
     * exitGame.
     */
    public final synchronized void startTimer()
    {
        Timer _timer = new Timer();
        // The period is maxTurns milliseconds, so the refresh task runs every 100 ms starting at
        // once.
        _timer.schedule( this.refreshTask, 0L, maxTurns );
    }

    public final void exitGame()
    {
        // The task is cancelled first so that no further refresh runs while the MIDlet exits.
        this.refreshTask.cancel();
        ( ( GameMIDlet ) super.midlet ).exitMIDlet();
    }

    /**
     * Performs one loading step per call, advances loadProgress by one, and draws the backdrop and
     * progress bar. It must be called repeatedly until the state changes.
     */
    private void loadStageResources( Graphics graphics )
    {
        // The backdrop is drawn before this call's step runs, so an image loaded in a step shows
        // from the next call.
        if (channel == 1) {
            if (this.menuImages[17] != null) {
                graphics.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
            }
            if (this.menuImages[18] != null) {
                // Anchor 24 is TOP|RIGHT, which pins the image to the top right corner. Anchor 3
                // centres.
                graphics.drawImage(this.menuImages[18], screenWidth, 0, 24);
            }
        } else if (this.background != null) {
            graphics.drawImage(this.background, screenWidth >> 1, screenHeight / 3, 3);
        }
        // Steps run in order of the counter value, not in the order the cases are written.
        // Services come first, then data and packs, then settings at 45, saved accounts at 46 and
        // menu images at 48.
        switch ( MainCanvas.loadProgress )
        {
        case 0:
        {
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-1.png" );
            }
            break;
        }
        case 1:
        {
            PacketDispatcher.setService( new Player2(), ( byte ) 1 );
            break;
        }
        case 2:
        {
            PacketDispatcher.setService( new MapView( screenWidth, screenHeight ), ( byte ) 2 );
            break;
        }
        case 5:
        {
            GameData.loadAll();
            break;
        }
        case 13:
        {
            Painter.loadPack( "xfui", ( byte ) 1 );
            break;
        }
        case 45:
        {
            final byte[] views = GameHelper.loadRecord( MainCanvas.setView );
            if ( views != null )
            {
                // The stored record must hold at least 4 bytes, or arraycopy throws.
                System.arraycopy( views, 0, this.viewSettings, 0, this.viewSettings.length );
            }
            // The sound modes stay 0 when no record exists.
            Unit.soundMode = this.viewSettings[ 0];
            Unit.soundMode2 = this.viewSettings[ 1];
            final byte[] chats = GameHelper.loadRecord( MainCanvas.chat );
            if ( chats != null )
            {
                // The record must hold at least 5 bytes.
                System.arraycopy( chats, 0, this.chatSettings, 0, this.chatSettings.length );
            }
            byte[] starts = new byte[ this.gameSettings.length];
            // With no record, only entry 0 is set to 1 and the others stay 0.
            if ( GameHelper.loadRecord( MainCanvas.GameStarting ) == null )
            {
                this.gameSettings[ 0] = 1;
            }
            else
            {
                // A shorter record is padded with zeros to 8 bytes. A longer one contributes only
                // its first 8.
                if ( GameHelper.loadRecord( MainCanvas.GameStarting ).length < this.gameSettings.length )
                {
                    for ( int i = 0; i < this.gameSettings.length; ++i )
                    {
                        if ( i <= GameHelper.loadRecord( MainCanvas.GameStarting ).length - 1 )
                        {
                            starts[ i] = GameHelper.loadRecord( MainCanvas.GameStarting )[ i];
                        }
                        else
                        {
                            starts[ i] = 0;
                        }
                    }
                }
                else
                {
                    starts = GameHelper.loadRecord( MainCanvas.GameStarting );
                }
                System.arraycopy( starts, 0, this.gameSettings, 0, this.gameSettings.length );
            }
            // A gameSettings[0] of 0 means chat is enabled. On channel 1 the in-memory flag
            // overwrites the setting; elsewhere the setting sets the flag.
            if ( channel == 1 )
            {
                if ( this.chatEnabled )
                {
                    this.gameSettings[ 0] = 0;
                }
                else
                {
                    this.gameSettings[ 0] = 1;
                }
            }
            else
            {
                this.chatEnabled = ( this.gameSettings[ 0] == 0 );
            }
            break;
        }
        case 46:
        {
            MainCanvas.oldAccount = GameHelper.loadStrings( MainCanvas.old, 2 );
            if ( MainCanvas.oldAccount != null )
            {
                MainCanvas.hasOldAccount = true;
            }
            final byte[] role = GameHelper.loadRecord( MainCanvas.oldrole );
            if ( role != null )
            {
                this.state = role[ 0];
            }
            // A missing record gives 0 to 18. A short record leaves the remaining entries at 0. A
            // record of 19 or more bytes replaces the array, so its length can exceed 19.
            this.dataBytes = new byte[ 19];
            final byte[] keys = GameHelper.loadRecord( MainCanvas.key );
            if ( keys == null )
            {
                for ( byte _i = 0; _i < this.dataBytes.length; ++_i )
                {
                    this.dataBytes[ _i] = _i;
                }
            }
            else if ( keys.length < this.dataBytes.length )
            {
                System.arraycopy( keys, 0, this.dataBytes, 0, keys.length );
            }
            else
            {
                this.dataBytes = keys;
            }
            this.applyKeyValues();
            final String[] usernames_passwords = GameHelper.loadStrings( "user", 2 );
            if ( usernames_passwords != null )
            {
                MainCanvas.printName = usernames_passwords[ 0];
                MainCanvas.password = usernames_passwords[ 1];
                MainCanvas.account = new StringBuffer().append( MainCanvas.printName ).append( MainCanvas.domainName ).toString();
            }
            final String[] accounts_tyi = GameHelper.loadStrings( MainCanvas.accountType, 1 );
            if ( accounts_tyi != null && accounts_tyi[ 0] != null )
            {
                MainCanvas.hypWord = accounts_tyi[ 0];
            }
            final String[] accounts_tyi2 = GameHelper.loadStrings( MainCanvas.Subgame, 1 );
            if ( accounts_tyi2 != null )
            {
                MainCanvas.currentCity = accounts_tyi2[ 0];
            }
            // Falls back to a fixed name when the platform property is absent.
            MainCanvas.hint = System.getProperty( "microedition.platform" );
            if ( MainCanvas.hint == null )
            {
                MainCanvas.hint = "Unknown-N95";
            }
            final String[] phoneNum = GameHelper.loadStrings( MainCanvas.PHONE, 2 );
            if ( phoneNum != null )
            {
                // Entry 0 must be a decimal number, or parseLong throws NumberFormatException.
                MainCanvas.lastDailyTime = Long.parseLong( phoneNum[ 0] );
                MainCanvas.phoneNumber = phoneNum[ 1];
            }
            final byte[] dataTemp = GameHelper.loadRecord( MainCanvas.MOBILE );
            // Only the presence of this record matters, not its content.
            if ( dataTemp != null )
            {
                MainCanvas.chargeFlag = false;
                break;
            }
            MainCanvas.chargeFlag = true;
            break;
        }
        case 48:
        {
            BagView.clearEntries();
            // Slots 0 to 22 come from /menu/<n>.png, except slot 17, which depends on the channel.
            // On channel 1, slots 17 and 18 are drawn at the top of every later step.
            for ( int j = 0; j < this.menuImages.length; ++j )
            {
                if ( j == 17 ) {
                    if ( channel == 1 )
                    {
                        this.menuImages[ 17] = GameHelper.loadImage( "/logo/title_zw.png" );
                    } else {
                        this.menuImages[ 17] = GameHelper.loadImage( "/menu/17.png" );
                    }
                } else {
                    this.menuImages[ j] = GameHelper.loadImage( new StringBuffer().append( "/menu/" ).append( j ).append( ".png" ).toString() );
                }
            }
            break;
        }
        case 14: {
            GameData.loadPak( "role0_0", false, true );
            GameData.loadPak( "role0_1", false, true );
            break;
        }
        case 15: {
            // Dropping the previous backdrop first lets it be collected before the next image
            // loads. On channel 1 it stays null.
            this.background = null;
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-2.png" );
            }
            GameData.loadPak( "role0_2", false, true );
            break;
        }
        case 16: {
            GameData.loadPak( "role0_3", false, true );
            GameData.loadPak( "role0_4", false, true );
            break;
        }
        case 17: {
            GameData.loadPak( "role0_5", false, true );
            GameData.loadPak( "role0_6", false, true );
            break;
        }
        case 18: {
            this.background = null;
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-3.png" );
            }
            GameData.loadPak( "role0_7", false, true );
            break;
        }
        case 19: {
            GameData.loadPak( "role0_8", false, true );
            GameData.loadPak( "role0_9", false, true );
            break;
        }
        case 20: {
            GameData.loadPak( "role0_10", false, true );
            GameData.loadPak( "role0_11", false, true );
            break;
        }
        case 21: {
            GameData.loadPak( "role0_12", false, true );
            GameData.loadPak( "role0_13", false, true );
            break;
        }
        case 22: {
            this.background = null;
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-4.png" );
            }
            GameData.loadPak( "role0_14", true, true );
            break;
        }
        case 23: {
            GameData.loadPak( "role1_0", false, true );
            GameData.loadPak( "role1_1", false, true );
            break;
        }
        case 24: {
            GameData.loadPak( "role1_2", false, true );
            GameData.loadPak( "role1_3", false, true );
            break;
        }
        case 25: {
            GameData.loadPak( "role1_4", false, true );
            GameData.loadPak( "role1_5", false, true );
            break;
        }
        case 26: {
            this.background = null;
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-5.png" );
            }
            GameData.loadPak( "role1_6", false, true );
            break;
        }
        case 27: {
            GameData.loadPak( "role1_7", false, true );
            GameData.loadPak( "role1_8", false, true );
            break;
        }
        case 28: {
            GameData.loadPak( "role1_9", false, true );
            GameData.loadPak( "role1_10", false, true );
            break;
        }
        case 29: {
            GameData.loadPak( "role1_11", false, true );
            GameData.loadPak( "role1_12", false, true );
            break;
        }
        case 30: {
            this.background = null;
            if ( channel != 1 )
            {
                this.background = GameHelper.loadImage( "/cg/g-6.png" );
            }
            GameData.loadPak( "role1_13", false, true );
            GameData.loadPak( "role1_14", true, true );
            break;
        }
        case 31: {
            GameData.loadPak( "role2_0", false, true );
            GameData.loadPak( "role2_1", false, true );
            break;
        }
        case 32: {
            GameData.loadPak( "role2_2", false, true );
            GameData.loadPak( "role2_3", false, true );
            break;
        }
        case 33: {
            GameData.loadPak( "role2_4", false, true );
            GameData.loadPak( "role2_5", false, true );
            break;
        }
        case 34: {
            GameData.loadPak( "role2_6", true, true );
            break;
        }
        case 35: {
            GameData.loadPak( null, true, false );
            break;
        }
        case 36: {
            GameData.loadPak( "role4_0", false, true );
            GameData.loadPak( "role4_1", false, true );
            break;
        }
        case 37: {
            GameData.loadPak( "role4_2", false, false );
            GameData.loadPak( "role4_3", true, false );
            break;
        }
        case 38: {
            GameData.loadPak( "role5_0", false, true );
            GameData.loadPak( "role5_1", false, true );
            GameData.loadPak( "role5_2", true, true );
            break;
        }
        case 39: {
            GameData.loadPak( "role6_0", false, false );
            GameData.loadPak( "role6_1", false, false );
            GameData.loadPak( "role6_2", true, false );
            break;
        }
        case 40: {
            GameData.loadPak( "role7_0", false, true );
            GameData.loadPak( "role7_1", false, true );
            GameData.loadPak( "role7_2", true, true );
            break;
        }
        case 41: {
            GameData.loadPak( "role8_0", false, false );
            GameData.loadPak( "role8_1", false, false );
            GameData.loadPak( "role8_2", true, false );
            break;
        }
        case 42: {
            GameData.loadPak( "role9_0", false, false );
            GameData.loadPak( "role9_1", false, false );
            GameData.loadPak( "role9_2", true, false );
            break;
        }
        case 44: {
            Painter.loadPack( "xfui", ( byte ) 0 );
            Painter.shadeImage = GameHelper.loadImage( "/ui/shade.png" );
            break;
        }
        }
        // The percent shown is twice the step, so step 25 reads 50% and step 50 reads 100%. Once
        // the counter passes 50 the value exceeds 100, and drawProgressBar then draws nothing.
        MainCanvas.drawProgressBar( graphics, screenHeight * 5 / 6, MainCanvas.loadProgress << 1, 100, new StringBuffer().append( "读取中……" ).append( MainCanvas.loadProgress << 1 ).append( "%" ).toString() );
        // This check runs before the increment, so the state switch happens on the call that sees
        // step 50, which is the 51st call. Steps with no case above still use up one call each.
        if ( MainCanvas.loadProgress >= 50 )
        {
            this.setState( ( byte ) 2 );
            this.background = null;
            System.gc();
        }
        ++MainCanvas.loadProgress;
        if ( channel != 1 )
        {
            // 16776960 is 0xFFFF00. The three lines sit 22 px apart above the bar text.
            Painter.drawText( graphics, "正在加载本地资源", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ) - 22, 0, 16776960, 17 );
            Painter.drawText( graphics, "可能需要较长时间", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ), 0, 16776960, 17 );
            Painter.drawText( graphics, "请耐心等候……", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ) + 22, 0, 16776960, 17 );
            MainCanvas.paintVersion( graphics );
        }
    }

    /**
     * Builds a dialog with one NoticeBanner per entry of scenarioData[i] and starts it at object
     * 0. The count is cast to byte, so it must be at most 127.
     */
    public final void showMenu( int i )
    {
        this.dialogTask = new GameLogic( ( byte ) this.scenarioData[ i].length, false );
        for ( int j = 0; j < this.dialogTask.objects.length; ++j )
        {
            this.dialogTask.objects[ j] = null;
        }
        for ( int j = 0; j < this.scenarioData[ i].length; ++j )
        {
            this.dialogTask.objects[ j] = new NoticeBanner( this.scenarioData[ i][ j] );
        }
        this.dialogTask.startTime = System.currentTimeMillis();
        this.dialogTask.triggerObject( 0, MainCanvas.lastTick );
    }

    /**
     * Draws nothing when current exceeds max or max is 0. The bar is two thirds of the screen wide
     * and centred: width 240 gives a bar 160 wide at x 40.
     */
    public static void drawProgressBar(Graphics g, int y, int current, int max, String text) {
        int progressBarWidth;
        int progressBarX;
        if (current > max) {
            return;
        }
        progressBarWidth = (BaseScreen.screenWidth << 1) / 3;
        progressBarX = (BaseScreen.screenWidth - progressBarWidth) >> 1;
        if (max == 0) {
            return;
        }
        Painter.drawBar(g, progressBarX, y, progressBarWidth, current, max, (byte) 0);
        g.setColor(0xFFFFFF);
        if (text != null) {
            // The text sits above the bar, with its top fontAscent + 2 px higher than the bar.
            g.drawString(text, BaseScreen.screenWidth >> 1, y - BaseScreen.fontAscent - 2, 17);
        }
    }

}
