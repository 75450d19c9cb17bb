/*
 * Runs the client's screens as one state machine. Each frame paintScreen switches on state2, draws
 * that screen and runs the current loading step, while setState does the entry work for a new
 * state. The usual path goes from the splash (0) or resource loading (1) to the main menu (2),
 * world loading (3) and the world (4). Role select (11), intro loading and playback (12, 13), the
 * closing lines (14), the world map (6), the scene map (7) and the more and exit pages (10, 9) are
 * reached from forms and keys. Form results come in through onResult, which hands 'g' commands to
 * dispatchCommand and the rest to buildPacket or connectServer, and buildPacket passes every
 * outgoing packet to PacketDispatcher.receive. Settings, key map, account and skill bar live in
 * GameHelper records, read at steps 45 and 46 of state 1 and saved when menus change them.
 */
package main;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import unnamed.ImageLoader;
import unnamed.ResultListener;
import unnamed.BaseScreen;
import unnamed.FormHandler;
import unnamed.Form2;
import unnamed.SceneMap;
import unnamed.WorldMapView;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import unnamed.Painter;
import unnamed.PacketDispatcher;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import unnamed.ObjectManager;
import unnamed.FormItem;
import java.util.Timer;
import unnamed.Unit;
import unnamed.Player;
import unnamed.GameData;
import unnamed.MapView;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import unnamed.InputField;
import unnamed.Node;
import unnamed.TextWidget;
import unnamed.Widget;
import unnamed.Entity;
import unnamed.MapNode;
import unnamed.ModeConfig;
import java.util.Date;
import unnamed.Skill;
import javax.microedition.lcdui.Displayable;
import unnamed.PagedList;
import unnamed.Table;

/**
 * Implements ResultListener so forms can report their results to onResult, FormHandler so forms
 * parsed here can use this canvas as their owner, and CommandListener for the commands of the
 * native chat form built in showInput.
 */
public final class MainCanvas extends BaseScreen
    implements ResultListener, FormHandler, CommandListener
{

	/**
	 * Left x of the map title that paintHud draws over the minimap; it is recentred every frame
	 * unless titleScrolls is set, in which case it moves 4 px left per frame.
	 */
	public int titleX = 0;
    /**
     * When true, gameMode 0 of state 4 draws two icons near the top left with cameraX/activeSlot
     * and cameraY/activeSlot next to them; resetState sets it back to false.
     */
    public boolean active;
    
    /**
     * Period of the refresh timer in milliseconds, passed to Timer.schedule by startTimer.
     */
    private static int refreshPeriod = 100;
    
    /**
     * 客户端版本
     */
    public static String clientVersion = "1.0";
    /**
     * 客户端build版本
     */
    public static String buildSuffix = ".10";
    /**
     * 游戏标识
     */
    // 应用标签
    public static String appTag = "cjsh";
    /**
     * Written as one of the UTF fields of the login packet (command 16777216).
     */
    private static String pendingText = "";
    public byte ABTEST;
    /**
     * Role ids per role-list slot, parallel to menuItems; the 'enter' command saves roleIds[index]
     * under the oldRole record, and the role screen inserts the front slot's id into
     * selectRoleMenu.xml as {roleId}.
     */
    public byte roleIds[];
    /**
     * Per-slot sprite id that paintRoleSelect draws at the left of the role information box.
     */
    public short frameDelays[];
    /**
     * 菜单列表
     */
    public String menuItems[];
    /**
     * 各菜单项功能常量
     */
    public String itemTable[][];
    /**
     * 游戏状态
     */
    public byte roleId;
    /**
     * Starts at -1 and is written as the last byte of the login packet.
     */
    private byte chatMode = -1;
    /**
     * Current screen state, read by paintScreen, onPointerPressed and the command handlers;
     * setState changes it and does the entry work, while the more page's back action assigns it
     * directly and skips that work.
     */
    public static byte state2;
    /**
     * 过去的游戏状态
     */
    private static byte prevState;
    /**
     * Sub-phase within a state: in state 2, 0 loads the menu art and 1 runs the menu; in state 4,
     * 0 is normal play and 1 draws a boxed message over the map until frameTick reaches 600.
     */
    public static byte gameMode;
    /**
     * Splash frame counter for state 0: frames 0 to 31 play the logo animation, 32 and above wait
     * or move on; a touch can jump it to 48.
     */
    private int animFrame;
    
    /**
     * Logo frames logo0.png to logo13.png, filled by loadImages on channel 1; the more and exit
     * page loads entries 12 and 13 itself when they are missing, and resetState nulls every entry.
     */
    private static Image images[] = new Image[14];
    
    public int counter;
    /**
     * Index into itemIconsB on channel 1 and into itemIconsA otherwise; keys and touches wrap it
     * over 0 to itemCount - 1.
     */
    private byte menuCursor;
    /**
     * Per-frame step counter shared by the loading screens of states 1, 2, 3 and 12; setState
     * resets it when entering states 2, 3, 4 and 12, and each loading screen reads it as its
     * current step.
     */
    private static int loadProgress = 0;
    /**
     * 最后一次登录的用户名
     */
    public static String userName = "";
    /**
     * 	下次登录的游戏帐号
     */
    public static String account = null;
    /**
     * 登录密码
     */
    public static String password = "";
    /**
     * Set from the field after the 'act' command in dispatchCommand.
     */
    public static String chatTarget = "";
    /**
     * 画面提示信息
     */
    public static String loadingText;
    /**
     * 资源文件读取器
     */
    public static GameHelper settings = new GameHelper();
    /**
     * Default value that parseLoginResponse falls back to; any other value read from a login
     * response sets cmnetDisabled. It is sent in the login and charge packets.
     */
    public String userId = "b10451295";
    /**
     * Value of the 'key=' line of a login response, or '1' when the response gives no other
     * userId; sent in the login and charge packets.
     */
    public String chargeInfo = "";
    /**
     * 当前用户使用的网络状态:CMNET,CMWAP
     */
    public byte avatarIndex;
    /**
     * Sent in the login packet; setState(2) clears it.
     */
    public static String chatText = "";
    /**
     * Text of the last chat message; a private message is stored as 'nick:text' before sendChat.
     */
    public String chatMessage;
    //渠道类型
    public static String channelId = "ob";
    private static String pendingCommand = null;

    /**
     * 用户网络环境标识
     */
    public static String accountType = "acctp";
    /**
     * Record name for the skill-bar export, the player id as a decimal string; set by
     * loadUserCache and by the two save methods.
     */
    public static String accountName = "";
    /**
     * Record name of the default skill and the user cache, set by loadUserCache to the user id
     * followed by 'i'.
     */
    public static String defaultSkillKey = "";
    
    
    /**
     * Record-store names for GameHelper.loadRecord, saveRecord, loadStrings and saveStrings: key
     * map, view settings, chat channels, game settings, chosen server id, last server, last role
     * and the net-tip flag.
     */
    private static String keyMapKey = "key";
    private static String setViewKey = "set_view";
    private static String chatKey = "set_chat";
    private static String gameKey = "set_game";
    private static String subGameKey = "subgame";
    private static String oldKey = "old";
    private static String oldRoleKey = "oldRole";
    private static String netTipKey = "nettip";
    public static String PHONE = "PHONE";
    /**
     * 手机号码
     */
    public static String MOBILE = "mobile";
    /**
     * True unless a 'mobile' record exists, as loading step 46 finds it; tCharge uses it to choose
     * between the request chain and a direct charge packet.
     */
    private static boolean chargeFlag = true;
    /**
     * Banner queue for appendLog levels 0 and 1, stored as pairs of level string and text;
     * drawLoadingScreen shows the first pair and removes both elements when it is done.
     */
    private static Vector infoLog = new Vector();
    /**
     * Pair queue with the same layout for levels above 1 other than 5; drawLoadingScreen shows
     * each pair in a box above the chat area for 21 frames.
     */
    private static Vector messageLog = new Vector();
    /**
     * The single level-5 notice; a newer one replaces it, and drawLoadingScreen clears it after 11
     * frames.
     */
    private static String pendingNotice;
    /**
     * Pixels the banner text has moved left from the right screen edge, 5 per frame.
     */
    private static short bannerScroll;
    /**
     * Frames the first messageLog pair has been on screen.
     */
    private static short messageTicks;
    private static short noticeTicks;
    /**
     * Finished banner passes of the current entry: level 0 needs two and level 1 one before the
     * entry is removed.
     */
    private byte bannerPasses;
    /**
     * Text colours indexed by log level; pendingNotice always uses entry 5, so level values from 0
     * to 5 are the ones that can be drawn.
     */
    private int colors[] = {
        0xffff00, 0xffffff, 65280, 0xff0000, 0xf683ed, 65280
    };
    /**
     * Ally view, enemy view, role names and small map, in the order of grapSet.xml's {ally},
     * {enemy}, {roleNm} and {smallMap}; saved under set_view, and the first two also set
     * Unit.allyView and Unit.enemyView.
     */
    public byte viewSettings[] = new byte[4];
    /**
     * One flag per chat channel 0 to 4, where 1 marks the channel closed so commandAction refuses
     * to send on it; saved under set_chat and sent in packet 301989890.
     */
    private byte chatSettings[] = new byte[5];
    /**
     * 0: isSound
     */
    /**
     * 游戏设置
     */
    public byte gameSettings[] = new byte[8];
    /**
     * form显示对象
     */
    public static Form2 currentPanel;
    /**
     * Left menu form, loaded from mainMenu_l.xml at step 10 of state 3 together with currentPanel;
     * keySecond or action 0 in onCommandKey opens it.
     */
    private static Form2 mapCache;
    /**
     * Second field of the PHONE record; getPhoneNumber uses it when it looks like a full number,
     * and it is sent in the login packet.
     */
    public static String phoneNumber;
    /**
     * 副本id
     */
    public static String currentCity = "0";
    /**
     *渠道id
     */
    public static byte channel;
    /**
     * Counts sendHeartbeat calls; connectServer resets it, so the first heartbeat goes out 250
     * calls after connecting.
     */
    private int idleTicks = 0;
    /**
     * Set by paintScreen in state 4 whenever no form is open.
     */
    public boolean finished;
    /**
     * Platform name from the microedition.platform property, or a fixed fallback when the property
     * is absent; sent in the login packet.
     */
    public static String hint;
    /**
     * Menu art from /menu/0.png to /menu/22.png: 17 is the title picture (a logo on channel 1), 19
     * and 20 + avatarIndex label the logon form, 0 to 5 animate the ring, and 8 to 16 are the
     * icons named by itemIconsA and itemIconsB.
     */
    private Image menuImages[] = new Image[23];
    public byte direction = 0;
    /**
     * Set by parseLoginResponse; when true, the channel-1 login, register and charge requests go
     * out directly instead of wrapped in request 10.
     */
    public static boolean cmnetDisabled;
    /**
     * Time of the last daily phone request in ms, from the first field of the PHONE record;
     * checkDailyReset compares the current time with it.
     */
    public static long lastDailyTime = (long)0;
    private  static int screenId = 0;
    /**
     * Entry 0 holds 'ip:port:id:name' in the form connectServer reads and entry 1 the server name
     * shown on the logon form; it becomes null when the 'old' record is missing.
     */
    private static String lastServer[] = new String[2];
    /**
     * True when the 'old' record held a server, so logon_q can reconnect to it without asking for
     * a server list.
     */
    private static boolean hasOldAccount;
    private static boolean firstLaunch = true;
    public static boolean autoLogin;
    /**
     * Time of the last charge, or -1 for none; tCharge sends the charge packet directly when the
     * last charge is less than an hour old.
     */
    private static long lastChargeTime = -1;
    /**
     * World map used in state 6, created by createBoard on first use.
     */
    public WorldMapView board = null;
    /**
     * Rest of the last 'setInfo' command; updateSkill uses its text as the template whose fields
     * it replaces.
     */
    private StringBuffer infoBuffer;
    /**
     * Key codes per action row of GameHelper.keyNames, 19 entries after loading step 46;
     * 'keyChange' rewrites it and applyKeyValues copies it into the key fields.
     */
    private byte keyMap[];
    /**
     * Scene map used in state 7 and by the scene commands of dispatchCommand.
     */
    public SceneMap dialog;
    /**
     * Cache of scene data by map name holding at most three Payload entries; lookCurSceneMap reads
     * it before asking the server.
     */
    private Vector screens = new Vector();
    public ImageLoader imageLoader;

    public long scheduledTime = 0;
    long lastScheduledTime = 0L;
    long lastTickTime = 0L;
    byte driftTicks;
    /**
     * Set by launchUrl to its exitAfter argument just before the platform request.
     */
    boolean exitPending;
    /**
     * Scheduled by startTimer and cancelled by exitGame.
     */
    private TimerTask refreshTask = new CanvasRefreshTask(this);
    public String[] talkLines;
    
    /**
     * Index of the next entry of talkLines that nextTalkLine shows.
     */
    public byte talkLine;
    /**
     * Resource paths in the first row and content types in the second, passed with midiTypes to
     * SoundPlayer by the constructor on every channel but 1.
     */
    private static String midiResources[][] = {
        {
            "/cg/cjsh.mid"
        }, {
            "audio/midi"
        }
    };
    private static int midiTypes[] = {
        1
    };
    
    /**
     * Whether music plays; on channel 1 the splash choice sets it, elsewhere loading step 45
     * derives it from gameSettings[0] == 0.
     */
    private boolean soundEnabled;
    /**
     * Created only outside channel 1, so callers test the channel or null before using it.
     */
    private static SoundPlayer soundPlayer;
    /**
     * Index into GameHelper.graphicsQualityNames, drawn in state 4 while autoPlay is on; 'setView'
     * sets it to 3.
     */
    public static byte difficulty = 1;
    /**
     * While true, state 4 draws the difficulty name for 20 frames counted in pageCount and then
     * turns itself off.
     */
    public boolean autoPlay;
    public int pageCount;
    /**
     * 提醒信息列表
     */
    public Vector reminders = new Vector(10);
    /**
     * The role count of the role list and the task progress bar, as the server sends them, and the
     * points of the charge in progress (g:send1), shown once the charge is confirmed.
     */
    public byte roleTotal;
    public short progressCurrent;
    public short progressTotal;
    public short progressKind;
    public boolean progressShown;
    public int pendingCharge;
    /**
     * The "under attack" / "being healed" hint is logged once while a dialog is open.
     */
    public boolean hintEnabled = true;
    /**
     * Keys read by MainCanvas's own screens (menu, role carousel, intro, exit page). applyKeyValues
     * reloads them from the "key" record, one entry per GameHelper.keyNames row, so they stay apart
     * from BaseScreen's fixed key ids.
     */
    private static byte key0 = 0, key1 = 1, key2 = 2, keyUp = 10, keyDown = 11, keyLeft = 12,
        keyRight = 13, keyOk = 14, keyStar = 15, keyHash = 16, keySoftLeft = 17, keySoftRight = 18,
        keyPrevRole = 12, keyNextRole = 13, keyFire = 14, keyClear = 15, keyMenu = 16, keyEnter = 17,
        keyBack = 18;
    /**
     * The right soft key leaves the intro and the exit page (both label it bottom right). In the
     * game the right and left soft keys open the right and left menus, * the chat and 9 the
     * reminders.
     */
    private static final byte keyAction = 18, keyFirst = 18, keySecond = 17, keyThird = 15,
        keyFourth = 9;
    /**
     * 记录上个账号的账号后缀
     */
    public static String accountSuffixLabel = "\u6e38\u620f\u53f7";//游戏号
    public static final String domainSuffixes[] = {
        "@portal.example", "", "@partner.example"
    };
    /**
     * Suffix appended to userName to make account; parseDomain changes it on channel 4.
     */
    public static String defaultDomain = domainSuffixes[0];
    /**
     * The text '0', written as a fixed field of the login packet.
     */
    private static String zeroString = Integer.toString(0);
    /**
     * Reset to 0, together with loadingFrames, whenever drawLoadingScreen finds isBusy() true.
     */
    public static int loadingTicks;
    public static int loadingFrames;
    private static Image loadingImage;
    /**
     * Backdrop of the state-1 loading screen outside channel 1, replaced at steps 0, 15, 18, 22,
     * 26 and 30 and dropped when loading ends.
     */
    private Image background = null;
    /**
     * GameLogic running the current intro group; built by startIntroStage, rendered in state 13
     * and dropped by resetState.
     */
    private GameLogic introScript;
    String[] unitLayouts = {"8::0000000000:","8::0101010100:","8::0202010101:"};
    String[] codes = {"7::00000000","7::01010100","7::01020200"};
    String[] unitFormations = {"6::0000000000","6::0100010100","6::0201020201"};
    String[] battleScripts = {"0:1:0913111010111000010101:","1:1:1310131110130600000001:","0:5:0503050505050500010101:","0:0:0012100000100000000101:","0:7:0302030303030300010101:","1:2:0811070807070800000001:","1:7:0202020202020200000001:","0:7:0402040404040400010001:","1:3:0712070707070700000001:","1:7:0301030303030300000001:","1:0:0909080908080900000001:","0:7:0101010101010100010101:"};
    
    // 剧情脚本：每组为一段剧情，每行以逗号分隔各字段
    public String scenarioData[][] = {
    		 {
    			 	"0,8,1,480,385,0,aa,0,0,1,0,0,40,0,0,8,0,2,-1",
    				"1,8,1,380,435,0,bb,0,1,2,0,0,40,1,0,1,0,5,-1",
    				"2,8,1,340,355,0,cc,0,2,3,0,0,40,2,0,2,0,7,-1",
    				"3,8,1,410,400,0,dd,0,3,4,0,0,25,3,100,3,0,0,-1",
    				"4,1,1,2,200,0,\u94c1\u6728\u771f\uff1a\u6211\u7d20\u95fb\u5c11\u4fa0\u5e74\u8f7b\u6709\u4e3a\uff0c\u4ef0\u77e5\u5929\u6587\u3001\u4fef\u5bdf\u5730\u7406\u3001\u4e2d\u6653\u4eba\u548c\uff0c\u660e\u9634\u9633\u3001\u77e5\u516b\u5366\u3001\u61c2\u5947\u95e8\u3001\u6653\u9041\u7532\uff0c\u8fd0\u7b79\u5e37\u5e44\u4e4b\u4e2d\u3001\u51b3\u80dc\u5343\u91cc\u4e4b\u5916\uff0c\u582a\u6bd4\u7ba1\u4ef2\u4e50\u6bc5\u4e4b\u624d\u3002,0,4,5,0,1,2,-1",
    				"5,1,0,2,200,0,\u5927\u6c57\u8c2c\u8d5e\u3002,0,4,6,0,4,2,-1",
    				"6,1,1,2,200,0,\u94c1\u6728\u771f\uff1a\u6211\u94c1\u6728\u771f\u5f81\u6218\u6c99\u573a\u6570\u5341\u5e74\uff0c\u800c\u4eca\u4e0e\u90a3\u86ee\u5e2e\u8d3c\u5b50\u51b3\u6218\u4e8e\u6b64\u3002\u6b64\u6218\u80dc\uff0c\u5219\u6d41\u82b3\u5343\u53e4\uff0c\u5f00\u521b\u4e0d\u4e16\u529f\u52cb\uff1b,0,4,7,0,7,3,-1",
    				"7,1,1,2,200,0,\u94c1\u6728\u771f\uff1a\u8d25\uff0c\u5219\u524d\u529f\u5c3d\u5f03\uff0c\u6ee1\u76d8\u7686\u843d\u7d22\u3002\u6211\u4e14\u5c06\u8eab\u5bb6\u6027\u547d\u4e0e\u5168\u519b\u5c06\u58eb\u6258\u4ed8\u5c11\u4fa0\uff0c\u671b\u5c11\u4fa0\u4e0e\u6211\u7b49\u5e76\u80a9\u4f5c\u6218\uff0c\u4ed6\u65e5\u4e8b\u6210\u5fc5\u4e0e\u5c11\u4fa0\u5171\u4eab\u5929\u4e0b\u3002,0,4,8,0,11,3,-1",
    				"8,1,0,2,200,0,\u627f\u8499\u5927\u6c57\u4e0d\u5f03\uff0c\u672b\u5c06\u5fc5\u5c06\u97a0\u8eac\u5c3d\u7601\u6b7b\u800c\u540e\u5df2\u3002,0,4,9,0,15,2,-1",
    				"9,8,1,430,470,0,bb,0,1,10,0,0,40,5,0,10,0,4,-1",
    				"10,8,1,470,450,0,bb,0,1,11,0,0,40,55,0,3,0,4,-1",
    				"11,8,1,510,430,0,bb,0,1,12,0,0,40,5,0,3,0,4,-1",
    				"12,8,1,520,315,0,bb,0,1,13,0,0,40,6,0,10,0,7,-1",
    				"13,8,1,550,300,0,bb,0,1,14,0,0,40,6,0,10,0,7,-1",
    				"14,8,1,580,285,0,bb,0,1,15,0,0,40,6,0,10,0,7,-1",
    				"15,8,1,600,355,0,bb,0,1,16,0,0,40,5,0,3,0,4,-1",
    				"16,8,1,630,340,0,bb,0,1,17,0,0,40,5,0,3,0,4,-1",
    				"17,8,1,660,325,0,bb,0,1,-1,0,0,40,5,0,3,0,4,-1" 
    		},
   		 	{
   		 			"18,8,1,410,400,0,dd,0,3,-1,0,0,25,101,100,3,1,0,0,770,230"
   		 	},
		 	{
		 			"19,8,1,800,145,0,dd,0,3,20,0,0,25,18,0,11,0,6,-1",
					"20,8,1,830,160,0,dd,0,1,21,0,0,25,19,0,11,0,6,-1",
					"21,8,1,860,175,0,dd,0,2,22,0,0,25,20,0,11,0,6,-1",
					"22,8,1,890,190,0,dd,0,3,23,0,0,25,21,0,11,0,6,-1",
					"23,8,1,920,205,0,dd,0,3,24,0,0,25,22,0,11,0,6,-1",
					"24,8,1,800,205,0,dd,0,4,25,0,0,25,23,0,7,0,6,-1",
					"25,8,1,770,230,0,dd,0,5,26,0,0,25,101,100,3,0,5,-1",
					"26,1,1,2,200,0,\u65af\u5c14\u6d1b\u6d1b\u5c06\u519b\uff1a\u54fc\uff0c\u94c1\u6728\u771f\u662f\u4e0d\u662f\u77e5\u9053\u4e0e\u6211\u519b\u5175\u529b\u76f8\u5dee\u60ac\u6b8a\uff0c\u4e0d\u6562\u5e94\u6218\uff0c\u6253\u7b97\u505a\u7f29\u5934\u4e4c\u9f9f\u4e86\uff0c\u7adf\u6d3e\u4e2a\u6bdb\u5934\u5c0f\u5b50\u524d\u6765\u9001\u6b7b\u3002,0,8,27,0,2,3,-1",
					"27,1,0,2,200,0,\u5927\u6c57\u5fc3\u5411\u5929\u4e0b\u3001\u6148\u60b2\u4e3a\u6000\uff0c\u8ba9\u6211\u529d\u5c06\u519b\u4e00\u53e5\uff0c\u4e0d\u8981\u9006\u5929\u800c\u884c\uff0c\u73b0\u5728\u5f52\u987a\uff0c\u5927\u6c57\u5fc5\u4e0d\u4f1a\u4f24\u4f60\u4eec\u4e00\u5175\u4e00\u5352\u3002,0,8,28,0,7,2,-1",
					"28,1,1,2,200,0,\u65af\u5c14\u6d1b\u6d1b\u5c06\u519b\uff1a\u8ba9\u6211\u6295\u964d\uff1f\u7b11\u8bdd\uff0c\u4ed6\u94c1\u6728\u771f\u8dea\u4e0b\u6765\u6c42\u6211\uff0c\u6211\u5012\u662f\u53ef\u4ee5\u8003\u8651\u9976\u4ed6\u4e0d\u6b7b\u3002,0,8,29,0,10,2,-1",
					"29,1,0,2,200,0,\u65e2\u7136\u8bdd\u4e0d\u6295\u673a\u534a\u53e5\u591a\uff0c\u5927\u5bb6\u5c31\u5175\u620e\u76f8\u89c1\u5427\u3002,0,8,-1,0,13,2,-1"
		 	},
		 	{
		 			"30,8,1,600,285,0,dd,0,0,31,0,0,25,0,0,8,1,0,1,740,225",
					"31,8,1,650,305,0,dd,0,0,32,0,0,25,1,0,1,1,0,1,780,245,0,0,1",
					"32,1,1,2,200,0,\u6210\u519b\u58eb\u5175\uff1a\u62a5\u5c06\u519b\uff0c\u6211\u519b\u5df2\u6574\u5907\u4e07\u5168\uff0c\u968f\u65f6\u5019\u547d\u3002,0,8,33,0,6,2,-1",
					"33,1,0,2,200,0,\u4f17\u4f4d\u5144\u5f1f\uff0c\u5982\u4eca\u5927\u6c57\u5750\u9547\u519b\u4e2d\uff0c\u4e0e\u6211\u7b49\u540c\u751f\u5171\u6b7b\u3001\u5171\u6297\u5916\u654c\uff0c\u6b64\u6218\u53ea\u53ef\u80dc\u3001\u4e0d\u53ef\u8d25\u3002\u80dc\u4e86\uff0c\u6211\u4eec\u90fd\u5c06\u9752\u53f2\u7559\u540d\uff1b\u8d25\u4e86\uff0c\u4e0d\u4ec5\u5bb6\u4e61\u7684\u4eb2\u4eba\u5c06\u906d\u654c\u519b\u8e42\u8e8f\uff0c,0,8,34,0,9,3,-1",
					"34,1,0,2,200,0,\u5927\u6c57\u6570\u5341\u5e74\u7684\u96c4\u5fc3\u58ee\u5fd7\u4e5f\u5c06\u6e6e\u706d\u3002\u6211\u5728\u6b64\u4e0e\u5c14\u7b49\u7acb\u8a93\uff0c\u53ea\u53ef\u8fdb\u3001\u4e0d\u53ef\u9000\uff0c\u5373\u4f7f\u6218\u81f3\u6700\u540e\u4e00\u4eba\uff0c\u4ea6\u4e0d\u6b7b\u4e0d\u4f11\u3002,0,8,35,0,13,3,-1",
					"35,1,1,2,200,0,\u4f17\u5175\u5c06\uff1a\u53ea\u53ef\u8fdb\u3001\u4e0d\u53ef\u9000\uff0c\u5373\u4f7f\u6218\u81f3\u6700\u540e\u4e00\u4eba\uff0c\u4ea6\u4e0d\u6b7b\u4e0d\u4f11\u3002,0,8,-1,0,17,2,-1"
		 	},
		 	{
		 			"36,8,1,800,145,0,dd,0,0,37,0,0,25,18,0,11,1,0,1,660,205",
					"37,8,1,830,160,0,dd,0,0,38,0,0,25,19,0,11,1,6,1,770,180",
					"38,8,1,860,175,0,dd,0,0,39,0,0,25,20,0,11,1,6,1,820,190",
					"39,8,1,890,190,0,dd,0,0,40,0,0,25,21,0,11,1,0,1,840,215",
					"40,8,1,920,205,0,dd,0,0,41,0,0,25,22,0,11,1,5,1,800,250",
					"41,8,1,800,205,0,dd,0,0,42,0,0,25,23,0,7,1,6,1,795,210",
					"42,8,1,770,230,0,dd,0,5,43,0,0,25,101,100,3,0,5,-1",
					"43,8,1,740,225,0,dd,0,0,44,0,17,25,0,0,8,1,0,-1",
					"44,8,1,780,245,0,dd,0,0,-1,0,17,25,1,0,1,1,0,-1"
		 	},
		 	{
		 			"45,8,1,660,205,0,dd,0,0,46,0,0,25,18,0,11,1,7,-1",
					"46,8,1,770,180,0,dd,0,0,47,0,17,25,19,0,11,1,2,-1",
					"47,8,1,820,190,0,dd,0,0,48,0,0,25,20,0,11,1,2,-1",
					"48,8,1,840,215,0,dd,0,0,49,0,0,25,21,0,11,1,2,-1",
					"49,8,1,800,250,0,dd,0,0,50,0,0,25,22,0,11,1,0,-1,",
					"50,8,1,795,210,0,dd,0,0,51,0,0,25,23,0,7,1,2,-1",
					"51,8,1,770,230,0,dd,0,5,52,0,0,25,101,100,3,0,5,-1",
					"52,8,1,740,225,0,dd,0,0,53,0,0,25,0,0,8,1,2,-1",
					"53,8,1,780,245,0,dd,0,0,54,0,17,25,1,0,1,1,0,-1",
					"54,1,1,2,200,0,\u4f17\u5175\u5c06\uff1a\u62a5\u5c06\u519b\uff0c\u654c\u6211\u53cc\u65b9\u529b\u91cf\u76f8\u5dee\u60ac\u6b8a\u3002,0,8,55,0,2,2,-1",
					"55,1,0,2,200,0,\u5b59\u5b50\u66fe\u8a00\uff0c\u5be1\u4e0d\u654c\u4f17\u4e0d\u53ef\u786c\u653b\uff0c\u5e94\u4ee5\u5947\u5175\u9010\u4e2a\u51fb\u7834\uff0c\u5927\u5bb6\u4e0d\u8981\u614c\u4e71\uff0c\u968f\u6211\u6740\u51fa\u53bb\u3002,0,8,56,0,5,2,-1",
					"56,1,0,2,200,0,\u6b64\u6218\u867d\u635f\u5931\u60e8\u91cd\uff0c\u4f46\u7ec8\u4e0d\u8d1f\u5927\u6c57\u6240\u671b\uff0c\u6211\u5fc5\u4e0d\u4f1a\u8ba9\u4f17\u5144\u5f1f\u767d\u767d\u727a\u7272\u7684\u3002,0,8,-1,0,19,2,-1"
		 	},
		 	{
		 			"57,8,1,770,230,0,dd,0,5,58,0,0,1000,101,100,3,0,5,0,410,400",
					"58,8,1,340,395,0,aa,0,0,59,0,0,40,7,0,6,0,7,-1",
					"59,8,1,420,365,0,bb,0,1,60,0,0,40,8,0,6,0,7,-1",
					"60,8,1,340,355,0,cc,0,2,-1,0,0,40,2,0,2,0,7,-1"
		 	},
		 	{
		 			"61,8,1,450,420,0,dd,0,5,62,0,0,1000,101,100,3,0,0,-1,",
					"62,1,1,2,200,0,\u94c1\u6728\u771f\uff1a\u82e5\u6ca1\u6709\u5c11\u4fa0\u7684\u667a\u8c0b\u7edf\u7b79\u3001\u7387\u9886\u4e09\u519b\uff0c\u8eab\u5148\u58eb\u5352\u3001\u594b\u52c7\u6740\u654c\uff0c\u7edd\u6ca1\u6709\u6211\u94c1\u6728\u771f\u7edf\u4e00\u8499\u53e4\uff0c\u6210\u4e3a\u6210\u5409\u601d\u6c57\u7684\u4e00\u5929\u3002,0,8,63,0,2,2,-1",
					"63,1,1,2,200,0,\u4e3a\u8fbe\u8c22\u610f\uff0c\u7279\u8d50\u5c11\u4fa0\u5b9a\u56fd\u5c06\u519b\u4e00\u804c\uff0c\u7edf\u9886\u6211\u4e09\u519b\u5c06\u58eb\uff0c\u65e5\u540e\u6211\u5927\u8499\u53e4\u7684\u5b89\u5b9a\u7965\u548c\u4ef0\u4ed7\u5c06\u519b\u4e86\u3002,0,8,-1,0,5,2,-1"
		 	}
    };
    











	/**
	 * Value of the 'jad' app property; two of its values select channels 4 and 5, but only when
	 * the app tag matched no other channel.
	 */
	private static String jadChannel = null;









	/**
	 * With three entries held, the oldest is removed before the new one is added, so the cache
	 * never exceeds three and the fourth push drops the first.
	 */
	public final void pushScreen(Payload payload) {
		if (screens.size() > 2)
			screens.removeElementAt(0);
		screens.addElement(payload);
	}

	/**
	 * Linear search by name that returns the first match or null; on null the scene commands ask
	 * the server for the scene instead.
	 */
	private Payload findScreen(String screenName) {
		Payload screen;
		for (int i = 0; i < screens.size(); i++) {
			screen = (Payload) screens.elementAt(i);
			if (screenName.equals(screen.name))
				return screen;
		}
		return null;
	}


	public final Payload createScreen(String name, byte[] data) {
		Payload screen = new Payload(this);
		screen.name = name;
		screen.data = data;
		return screen;
	}




	/**
	 * Closing lines of the intro shown by paintNotice; the even-indexed lines begin with a
	 * separator and get the player's name put in front of them.
	 */
	private String[] dialogLines = { "：唔……我是定国将军，看谁敢叫我起床，我要你狗命。",
			"新兵教头：天亮了，做梦的都醒醒，什么定国将军，你以为成吉思汗是那么好见的么？你要是定国将军，我就是天子太傅。一个新投军的小兵还敢嚣张，大蒙古国初建，大家都很忙，还不快去干活。",
			"：哼，我早晚会成为将军，受到成吉思汗的青睐。" };
	private int lineIndex = 0;

	/**
	 * Start time passed to the first trigger of an intro group; state 12 sets it to 0 before the
	 * intro starts.
	 */
	public static int lastTick = 0;

	/**
	 * Raw offset of the default time zone in ms, taken at step 46 of state 3; paintClock adds it
	 * to currentTime to get local time.
	 */
	private long startTime;

	private int tickCounter = 0;

	/**
	 * Sets the app tag, channel id and channel from the app properties before anything else,
	 * because every later path branches on channel. Example: a 'game' property 'abc-xy' gives
	 * appTag 'abc' and channelId 'xy'; without a dash the whole value becomes the tag.
	 */
	public MainCanvas(GameMidlet midlet) {
		super(midlet);

		super.midlet = midlet;

		setSettings(settings);

		String game = super.midlet.getAppProperty("game");
		if (game == null) {
			appTag = "cjsh_gm";
			channelId = "ourpalm";
		} else {
			int dashIdx = game.indexOf("-");
			if (dashIdx >= 0) {
				appTag = game.substring(0, game.indexOf("-"));
				channelId = game.substring(game.indexOf("-") + 1, game.length());
			} else {
				appTag = game;
			}
		}
		// Without an 'appId' property, channelId becomes the last six characters of
		// transformText's result.
		String appId = super.midlet.getAppProperty("appId");
		if (appId == null) {
			appId = transformText();
			channelId = appId.substring(appId.length() - 6);
		}

		jadChannel = super.midlet.getAppProperty("jad");

		// channel
		byte tmp = 0;
		// itemCount is the number of main-menu entries and must not exceed the icon array the
		// channel uses: 9 on channel 1, 4 on channel 6 whose itemIconsA is replaced below, 5
		// elsewhere.
		itemCount = 5;

		// The app tag selects channel 1, 2, 3 or 6; only when no tag matches can the jad property
		// select 4 or 5, and anything else stays channel 0.
		if ("rhlt".equals(appTag)) {
			tmp = 2;
		} else if ("cjsh_cmcc".equals(appTag)) {
			itemCount = 9;
			tmp = 1;
		} else if ("cjsh_qq".equals(appTag)) {
			itemCount = 4;
			tmp = 6;
		} else if ("rhdx".equals(appTag)) {
			tmp = 3;
		} else if ("dl".equals(jadChannel)) {
			tmp = 4;
		} else if ("9y".equals(jadChannel)) {
			tmp = 5;
		}
		channel = tmp;

		// Channel 1 starts with the logo splash (state 0) and its logo frames and gets no sound
		// player; every other channel goes straight to resource loading (state 1) with music
		// available.
		if (channel == 1) {
			avatarIndex = 0;

			menuImages[17] = GameHelper.loadImage("/logo/title_zw.png");

			loadImages("/logo/logo");
			setState((byte) 0);
		} else {
			avatarIndex = 1;
			setState((byte) 1);

			soundPlayer = new SoundPlayer(midiResources[0], midiResources[1], midiTypes);
		}

		if (channel == 6) {
			itemIconsA = new byte[] { 9, 14, 15, 16 };
		}
	}

	/**
	 * Loads every entry of images from prefix + index + '.png'; with prefix '/logo/logo', index 3
	 * reads '/logo/logo3.png'.
	 */
	private static void loadImages(String prefix) {
		int len = images.length;
		for (int i = 0; i < len; i++) {
			images[i] = GameHelper.loadImage(prefix + i + ".png");
		}
	}

	private void createBoard() {
		board = new WorldMapView();
	}

	public final void clearBoard() {
		board = null;
	}

	/**
	 * Drops the scene image before releasing the scene map itself.
	 */
	public final void clearDialog() {
		if (dialog != null) {
			dialog.sceneImage = null;
		}
		dialog = null;
	}

	/**
	 * Stores the new state and then does that state's entry work; prevState is updated last so
	 * that the state-3 branch can tell a fresh entry from a repeated call.
	 */
	public final void setState(byte newState) {
		state2 = newState;

		// Entering the world resets the loading counter and gameMode, and starts the music outside
		// channel 1 when sound is on.
		if (newState == 4) {
			loadProgress = 0;
			gameMode = 0;

			if (channel != 1 && soundEnabled) {
				if (soundPlayer != null) {
					soundPlayer.play(0, 1, true);
				}
			}
			setDirty(true);
		} else if (newState == 3) {
			// state2 already holds newState here, so this compares with the previous state: a
			// second setState(3) keeps the progress, and the view flags are cleared only on the
			// first entry. slots is nulled so drawTips picks new hints.
			if (prevState != state2) {
				loadProgress = 0;
				PacketDispatcher.getView().ready = false;
				PacketDispatcher.getView().imagesLoaded = false;
				// the image list of the map to come (a scene before it, the intro's, is prepared)
				PacketDispatcher.getView().imagesPrepared = false;
				slots = null;
			}
			setDirty(true);
		} else if (newState == 2) {
			// Entering the main menu drops the connection reference and chatText and closes the
			// forms; when menuImages[0] is already loaded the menu runs at once (phase 1),
			// otherwise phase 0 loads the art frame by frame.
			driftTicks = 0;

			PacketDispatcher.connection = null;

			chatText = "";

			setDirty(true);
			accept((Form2) null);
			setMenuPhase((byte) 0);

			if (menuImages[0] != null) {
				setMenuPhase((byte) 1);
			}

			loadProgress = 0;
		} else if (newState == 7) {
			setDirty(true);
			// the scene map and the world map take keys only while no form is open
			accept((Form2) null);
		} else if (newState == 6) {
			setDirty(true);
			accept((Form2) null);
		} else if (newState == 7) {
			setDirty(true);
		} else if (newState == 12) {
			loadProgress = 0;
			gameMode = 0;
			setDirty(true);
			accept(null);
			slots = null;
		} else if (newState == 11) {
			setDirty(true);
			if (this.roleId >= 0) {
				selectedRole = this.roleId;
				carouselStep = (this.selectedRole-3+12);
				carouselStep = (this.carouselStep = -3 - this.selectedRole * 3) % 12;
			}
		}

		prevState = state2;
	}

	/**
	 * Also resets BaseScreen.frameIndex so the new phase starts its animation from the first
	 * frame.
	 */
	public static void setMenuPhase(byte phase) {
		gameMode = phase;
		BaseScreen.frameIndex = 0;
	}

	/**
	 * Turns touches into the actions the keys take, chosen by screen region and the current state;
	 * each state branch handles its own regions only.
	 */
	public final void onPointerPressed(int x, int y) {
		// 选择是否开启声音
		if (state2 == 0) {
			// Only at splash frame 1 does a touch choose sound: the bottom 50 px left of
			// (screenWidth - 120) / 2 turns it on, right of (screenWidth + 120) / 2 off. At width
			// 240 those are x < 60 and x > 180, and the middle 120 px does nothing.
			if (animFrame == 1) {
				if (y > BaseScreen.screenHeight - 50
						&& x < (BaseScreen.screenWidth - 120 >> 1)) {
					// Outside channel 1 a choice jumps to frame 48, past the animation; on channel
					// 1 it only moves on one frame.
					if (channel != 1) {
						gameSettings[0] = 0;
						soundEnabled = true;
						if (soundPlayer != null) {
							soundPlayer.play(0, 1, true);
						}
						animFrame = 48;
					} else {
						gameSettings[0] = 1;
						animFrame++;
					}
				} else if (y > BaseScreen.screenHeight - 50
						&& x > (BaseScreen.screenWidth + 120 >> 1)) {
					soundEnabled = false;
					gameSettings[0] = 1;
					if (channel == 1) {
						animFrame++;
					} else {
						animFrame = 48;
					}
				}
			} else if (animFrame >= 32) {
				// From frame 32 on channel 1, any touch leaves the splash for resource loading.
				if (channel == 1) {
					animFrame = 0;
					setState((byte) 1);
				}
			}

			return;
		} else if (state2 == 10 || state2 == 9) {
			// On the more and exit pages the bottom 90 px are split: left of centre - 50 opens the
			// channel link with exit afterwards, right of centre + 50 goes back or exits.
			if (x < (BaseScreen.screenWidth >> 1) - 50
					&& y >= BaseScreen.screenHeight - 90) {
				launchUrl(getChannelUrl(), true);
			} else if (x > (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90) {
				// state2 is set directly, so setState's menu entry work does not run on this path.
				if (state2 == 10) {
					state2 = 2;
				} else if (state2 == 9) {
					exitGame();
				}
			}
			return;
		}

		// A 12 px wide, 26 px tall box in the bottom-right corner opens the right menu form; any
		// other touch goes to the player as a move target.
		if (state2 == 4) {
			// 右下角的关闭按钮
			if (x > BaseScreen.screenWidth - 15 && y > BaseScreen.screenHeight - 28
					&& x < BaseScreen.screenWidth - 3 && y < BaseScreen.screenHeight - 2) {
				currentPanel.accept((Form2) null);
				accept(currentPanel);
				setDirty(true);
				repaint();
			} else {
				PacketDispatcher.getPlayer().onMoved(x, y);
			}
		} else if (state2 == 2) {
			// The centre band, 100 px wide, activates the current item. The side areas step
			// menuCursor and wrap at both ends over itemCount entries.
			if (x >= (BaseScreen.screenWidth >> 1) - 50
					&& x <= (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90
					&& y < BaseScreen.screenHeight) {
				if (channel == 1) {
					onMenuAction(itemIconsB[menuCursor]);
				} else {
					onMenuAction(itemIconsA[menuCursor]);
				}
			} else if (x < (BaseScreen.screenWidth >> 1) - 50
					&& y >= BaseScreen.screenHeight - 90) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = (byte) (itemCount - 1);
				}
			} else if (x > (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90) {
				menuCursor++;
				if (menuCursor > (byte) (itemCount - 1)) {
					menuCursor = 0;
				}
			}
		} else if (state2 == 13) {
			// The bottom-right area 80 px wide and 40 px tall, where the skip label is drawn,
			// skips the intro.
			final boolean b = x >= BaseScreen.screenWidth - 80
					&& x < BaseScreen.screenWidth && y >= BaseScreen.screenHeight - 40
					&& y <= BaseScreen.screenHeight;
			if (b) {
				repaint();
				PacketDispatcher.getGame().skipAnimation();
			}
		} else if (state2 == 11) {
			// The 40 px area at the bottom left acts as the left soft key: create a role in an
			// empty slot, otherwise open the role's menu with its id filled in.
			if (x > 12 && x < 52
					&& y > BaseScreen.screenHeight - Form2.headerHeight - 12
					&& y < BaseScreen.screenHeight - 12) {
				if (menuItems == null || menuItems[selectedRole] == null) {
					loadFormFile("/xml/createRole.xml");
					createRandomRoleName();
				} else {
					loadFormStream(Painter.toStream(Painter.replace(GameHelper
							.readTextResource("/xml/selectRoleMenu.xml"),
							"{roleId}", roleIds[selectedRole] + "")));
				}
				roleCursor = 0;
				repaint();
			} else if (x > BaseScreen.screenWidth - 12 - 40
					&& x < BaseScreen.screenWidth - 12
					&& y > BaseScreen.screenHeight - Form2.headerHeight - 12
					&& y < BaseScreen.screenHeight - 12) {
				loadFormFile("/xml/selectRoleBack.xml");
				roleCursor = 0;
				repaint();
			} else
			if (x >= (BaseScreen.screenWidth >> 1) - 30
					&& x <= (BaseScreen.screenWidth >> 1) + 30 && y >= 150
					&& y <= 220) {

				// The centre area, 60 px wide at y 150 to 220, does the same as the bottom-left
				// area.
				if (menuItems == null || menuItems[selectedRole] == null) {
					loadFormFile("/xml/createRole.xml");
					createRandomRoleName();
				} else {
					loadFormStream(Painter.toStream(Painter.replace(GameHelper
							.readTextResource("/xml/selectRoleMenu.xml"),
							"{roleId}", roleIds[selectedRole] + "")));
				}
				roleCursor = 0;
				repaint();
			} else if (x < (BaseScreen.screenWidth >> 1) - 10
					&& y < BaseScreen.screenHeight - 35) {
				// Other touches above the bottom 35 px turn the carousel: the left half sets
				// roleCursor 1 and the right half -1, and paintRoleSelect then turns it three
				// steps.
				roleCursor = 1;
				repaint();
			} else if (x > (BaseScreen.screenWidth >> 1) + 10
					&& y < BaseScreen.screenHeight - 35) {
				roleCursor = -1;
				repaint();
			}
		} else if (state2 == 6) {
			// The world map and the scene map handle their own touches.
			board.pointerPressed(x, y);
		} else if (state2 == 7) {
			dialog.handleTouch(x, y);
		}
	}

	/**
	 * Only channel 1 gets a link; every other channel gets an empty string.
	 */
	private static String getChannelUrl() {
		StringBuffer sb = new StringBuffer();
		switch (channel) {
		case 1:
			sb
					.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	private byte itemCount;

	/**
	 * Width of the title already hidden past the minimap's left edge while it scrolls.
	 */
	public int titleOverflow = 0;

	public boolean titleScrolls = false;

	/**
	 * Sine of index * 30 degrees scaled by 10000 (5000 is sin 30, 8660 sin 60), with entries 0 and
	 * 6 left at 0; cosTable below holds the cosines the same way, and paintRoleSelect divides by
	 * 10000 after multiplying.
	 */
	private static int[] sinTable = new int[12];

	static{
		sinTable[1] = 5000;
		sinTable[2] = 8660;
		sinTable[3] = 10000;
		sinTable[4] = 8660;
		sinTable[5] = 5000;
		sinTable[7] = -5000;
		sinTable[8] = -8660;
		sinTable[9] = -10000;
		sinTable[10] = -8660;
		sinTable[11] = -5000;
	}
	private static int[] cosTable = new int[12];
	static{
		cosTable[0] = 10000;
		cosTable[1] = 8660;
		cosTable[2] = 5000;
		cosTable[4] = -5000;
		cosTable[5] = -8660;
		cosTable[6] = -10000;
		cosTable[7] = -8660;
		cosTable[8] = -5000;
		cosTable[10] = 5000;
		cosTable[11] = 8660;
	}


	/**
	 * Turning direction of the role carousel, 1 or -1 while turning and 0 at rest.
	 */
	private byte roleCursor;
	/**
	 * Role-list slot at the front of the carousel, kept in 0 to 3.
	 */
	private byte selectedRole;

	/**
	 * Main-menu entries; each value is both a menuImages index and the action code onMenuAction
	 * handles, from 8 to 16.
	 */
	private byte[] itemIconsA = {8,9,14,15,16};
	private byte[] itemIconsB = {8,9,10,11,12,13,14,15,16};

	/**
	 * Clock hours and minutes drawn by paintClock, recomputed every 50 frames.
	 */
	private int hours = 0;

	private int minutes = 0;

	//键盘指令
	private Command okCommand = new Command("发送",Command.OK, 0);
	/**
	 * The back and insert commands of the native chat form; commandAction returns to the canvas or
	 * opens the item-insert form.
	 */
	private Command backCommand = new Command("返回",Command.BACK, 5);
	private Command insertCommand = new Command("插入",Command.BACK, 5);
	//标准聊天界面
	private Form chatForm = new Form("");
	private TextField chatInput = new TextField("输入要说的话：", "", 30, TextField.ANY);
	/**
	 * Target nickname for private chat, at most 6 characters; showInput adds it only for channels
	 * 1 and 5.
	 */
	private TextField nickField = new TextField("输入聊天对象的昵称：", "", 6, TextField.ANY);
	private Alert alert = new Alert("系统提示");

	/**
	 * Link cell for one equipment or bag item in the insert form; insertTemplates sets its {name}
	 * placeholder to the item's name.
	 */
	private String bubbleTemplate = "<a cov='{p}' pic='11' cmd='g:ci:{n}' oc='disap()' alt='{name}'></a>";

	private String emptyBubble = "<a pic='11' cov='-1'></a>";
	/**
	 * Whether the chat input keeps its text when reopened from the channel-6 chat form: chatInput0
	 * sets it, chatInput clears it.
	 */
	private boolean chatOpen;

	public short x = 0;
	public short y = 0;
	public short activeSlot = 0;

	private Image avatarImage = null;
	private Image frameImage = null;

	/**
	 * Four hint indices chosen by drawTips; setState(3) and setState(12) null it so each loading
	 * screen picks new hints.
	 */
	private int[] slots;


    /**
     * Per-frame x and y jitter of the six ring frames menuImages[0] to [5] under the selected menu
     * icon.
     */
    private int[][] frameOffsets = {
        { -6, 3 }, { -3, 2 }, { 3, -3 }, { 2, -4 }, { 2, -3 }, { -3, 4 }
    };
    /**
     * Shown over activeSlot in the overlay that the active flag turns on.
     */
    public short cameraX = 0;
    public short cameraY = 0;

    /** Render the MainCanvas: state-machine UI dispatch */
    public final void paintScreen(final Graphics g) {
        // frameTick counts painted frames and drives blinking and animation through frameTick %
        // 10, % 6 and % 2.
        if (unnamed.BaseScreen.frameTick++ >= Integer.MAX_VALUE)
            unnamed.BaseScreen.frameTick = 0;
        // Switches to full-screen mode when the canvas is shorter than the recorded screen height.
        if (this.getHeight() < screenHeight)
            this.setFullScreenMode(true);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        switch (state2) {
            // World loading runs one step per frame, capped at 50, and shows loadProgress * 2
            // percent; after 20 frames the bar reads 40%.
            case 3:
                if (++loadProgress >= 50)
                    loadProgress = 50;
                switch (loadProgress) {
                    case 2:
                        unnamed.GameData.clearCaches();
                        break;
                    case 3:
                        unnamed.GameData.clearExtraCaches();
                        break;
                    case 8:
                        ChatManager.init();
                        break;
                    case 10:
                        // The two menu forms are built once; later world loads keep the existing
                        // ones, and the form file depends on the channel.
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
                        unnamed.PacketDispatcher.getView().loadImagesStep(1);
                        break;
                    case 20:
                        unnamed.PacketDispatcher.getView().loadImagesStep(2);
                        break;
                    case 25:
                        unnamed.PacketDispatcher.getView().loadImagesStep(3);
                        break;
                    // Records the time-zone offset for paintClock and sends packet 33554434.
                    case 46:
                        this.startTime = TimeZone.getDefault().getRawOffset();
                        this.buildPacket(33554434, null);
                        break;
                    case 48:
                        if (this.imageLoader == null)
                            this.imageLoader = new ImageLoader();
                        System.gc();
                        break;
                }
                // Holds the count at 11 until the view's image list is prepared and at 30 until
                // its images are loaded; because the increment comes first, a held frame reaches
                // step 12 or 31, where no case runs.
                if (loadProgress >= 11 && !unnamed.PacketDispatcher.getView().imagesPrepared)
                    loadProgress = 11;
                if (loadProgress > 30 && !unnamed.PacketDispatcher.getView().imagesLoaded)
                    loadProgress = 30;
                drawProgressBar(g, screenHeight * 5 / 6, loadProgress << 1, 100,
                    new StringBuffer("读取中……").append(loadProgress << 1).append("%").toString());
                drawTips(g);
                // Step 50 enters the world.
                if (loadProgress >= 50)
                    setState((byte)4);
                return;
            case 0:
                // Channel 3 stops at frame 1 and waits for a touch; the other channels play the
                // logo animation one step per frame.
                if (channel == 3) {
                    switch (animFrame) {
                        case 0:
                            animFrame++;
                            break;
                    }
                }
                else if (animFrame < 4) {
                    // Frames 0 to 3 show the title picture with the lower third blacked out and
                    // logo frame 2 in it.
                    g.drawImage(menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
                    g.setColor(0);
                    g.fillRect(0, screenHeight / 3 << 1, screenWidth, screenHeight / 3);
                    g.drawImage(images[2], screenWidth >> 1, screenHeight / 6 * 5, 3);
                    animFrame++;
                }
                else if (animFrame >= 4 && animFrame < 10) {
                    g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(images[2], 34 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[0], 86 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    g.drawImage(images[1], 138 + (screenWidth - 176 >> 1), screenHeight >> 1, 3);
                    animFrame++;
                }
                else if (animFrame >= 10 && animFrame <= 20) {
                    // Frames 10 to 20 cycle three sets of logo frames by animFrame % 3, placed at
                    // fixed offsets of a 176 px wide layout centred on the screen.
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
                // From frame 32, channel 1 waits for any key under a prompt shown in 8 of every 10
                // frames; other channels go on to loading at once with the regular title image.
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
                        animFrame = 0;
                        menuImages[17] = GameHelper.loadImage("/menu/17.png");
                        setState((byte)1);
                        System.gc();
                    }
                }
                return;
            case 4:
                switch (gameMode) {
                    // Phase 1 draws the map and a centred 100 by 30 box with UI string 4 until
                    // frameTick reaches 600, then returns to normal play.
                    case 1:
                        if (frameTick >= 600)
                            this.setMenuPhase((byte)0);
                        unnamed.PacketDispatcher.getView().paint(g);
                        unnamed.EffectQueue.renderAll(g);
                        this.paintHud(g);
                        g.setColor(0);
                        g.fillRect(screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30);
                        Painter.drawBorder(g, screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30, 3);
                        g.setColor(16777215);
                        g.drawString(GameHelper.getUiString(4), screenWidth >> 1, (screenHeight - 30 >> 1) - 15 + (30 - unnamed.BaseScreen.fontHeight >> 1), 17);
                        break;
                    // Normal play checks the soft keys first (action -1 checks keys only), then
                    // updates objects, the team and chat; the world is drawn only while no form is
                    // displayed.
                    case 0:
                        this.onCommandKey((byte)(-1));
                        ObjectManager.update();
                        unnamed.PacketDispatcher.getPlayer().updateMembers();
                        ChatManager.tick();
                        if (this.getCurrentForm() == null || !this.getCurrentForm().isDisplayed()) {
                            unnamed.PacketDispatcher.getView().paint(g);
                            unnamed.EffectQueue.renderAll(g);
                            ObjectManager.render(g);
                            this.paintHud(g);
                            unnamed.PacketDispatcher.getPlayer().paint(g);
                            ChatManager.paint(g);
                            if (this.active) {
                                if (this.avatarImage == null) {
                                    this.avatarImage = GameHelper.loadImage("/ui/dgj.png");
                                    this.frameImage = GameHelper.loadImage("/ui/tjj.png");
                                }
                                g.drawImage(this.avatarImage, screenWidth >> 2, 30, 20);
                                Painter.drawText(g, new StringBuffer().append(this.cameraX).append("/").append(this.activeSlot).toString(), (screenWidth >> 2) + 25, 50 - unnamed.BaseScreen.fontHeight, 0, 65535, 20);
                                g.drawImage(this.frameImage, screenWidth >> 2, 50, 20);
                                Painter.drawText(g, new StringBuffer().append(this.cameraY).append("/").append(this.activeSlot).toString(), (screenWidth >> 2) + 25, 70 - unnamed.BaseScreen.fontHeight, 0, 16711680, 20);
                                break;
                            }
                            break;
                        }
                        break;
                }
                // finished becomes true on any frame with no form open.
                if (this.getCurrentForm() == null)
                    this.finished = true;
                // While autoPlay is on, the difficulty name shows in red for 20 frames.
                if (this.autoPlay) {
                    Painter.drawText(g, GameHelper.graphicsQualityNames[difficulty], screenWidth >> 1, screenHeight / 4, 16711680, 16777215, 17);
                    if (++this.pageCount > 20)
                        this.autoPlay = false;
                }
                break;
            case 1:
                this.loadStageResources(g);
                break;
            case 2:
                switch (gameMode) {
                    // Phase 0 loads one menu image per frame over steps 1 to 24 and shows
                    // loadProgress * 4 percent; step 24 starts the menu, and step 15 loads image
                    // 14 only if it is missing.
                    case 0:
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
                                gameMode = 1;
                                break;
                        }
                        drawProgressBar(g, screenHeight * 5 / 6, loadProgress << 2, 100,
                            new StringBuffer("读取中……").append(loadProgress << 2).append("%").toString());
                        loadProgress++;
                        break;
                    case 1:
                        // The running menu draws the title, the ring with the current entry's icon
                        // and two side arrows when no form is open; only then are menu keys read.
                        g.drawImage(menuImages[17], screenWidth >> 1, screenHeight >> 1, 3);
                        g.drawImage(menuImages[18], screenWidth, 0, 24);
                        if (this.getCurrentForm() == null) {
                            g.drawImage(menuImages[7], screenWidth >> 1, screenHeight - 48, 3);
                            // The ring cycles menuImages[0..5] with the frameOffsets jitter, and
                            // the arrows (image 6, mirrored on the right) wobble by one pixel.
                            g.drawImage(menuImages[frameTick % 6], (screenWidth >> 1) + this.frameOffsets[frameTick % 6][0], screenHeight - 48 + this.frameOffsets[frameTick % 6][1], 3);
                            if (channel == 1)
                                g.drawImage(menuImages[this.itemIconsB[this.menuCursor]], screenWidth >> 1, screenHeight - 48, 3);
                            else
                                g.drawImage(menuImages[this.itemIconsA[this.menuCursor]], screenWidth >> 1, screenHeight - 48, 3);
                            g.drawImage(menuImages[6], (screenWidth >> 1) - 50 - frameTick % 2, screenHeight - 48, 3);
                            g.drawRegion(menuImages[6], 0, 0, 15, 17, 2, (screenWidth >> 1) + 50 + frameTick % 2, screenHeight - 48, 3);
                            // Select or back activates the current entry, down and up move the
                            // cursor with wrap-around, and the keys are cleared after each check.
                            if (!isInputLocked()) {
                                if (this.isKeyPressed(keySelect) || this.isKeyPressed(keyBack)) {
                                    if (channel == 1)
                                        this.onMenuAction(this.itemIconsB[this.menuCursor]);
                                    else
                                        this.onMenuAction(this.itemIconsA[this.menuCursor]);
                                }
                                else if (this.isKeyPressed(keyDown)) {
                                    // menuCursor wraps between 0 and itemCount - 1. itemCount must
                                    // not exceed the length of the icon array for the channel: 9
                                    // for itemIconsB on channel 1, 5 for itemIconsA otherwise.
                                    if (++this.menuCursor > this.itemCount - 1) {
                                        this.menuCursor = 0;
                                    }
                                }
                                else if (this.isKeyPressed(keyUp)) {
                                    if (--this.menuCursor < 0) {
                                        this.menuCursor = (byte)(this.itemCount - 1);
                                    }
                                }
                                this.clearKeys();
                            }
                            break;
                        }
                        break;
                }
                // The version string is drawn on the menu everywhere but channel 1.
                if (channel != 1)
                    this.paintVersion(g);
                unnamed.FormItem formItem;
                // On the logon form a label and a blinking network picture, chosen by avatarIndex,
                // are centred at the bottom; both images must be loaded.
                if ((formItem = this.getCurrentForm()) != null && "logon".equals(formItem.getName())) {
                    g.drawImage(menuImages[19], screenWidth - menuImages[19].getWidth() - menuImages[20 + this.avatarIndex].getWidth() - 2 >> 1, screenHeight - 26, 20);
                    if (frameTick % 10 > 1)
                        g.drawImage(menuImages[20 + this.avatarIndex], (screenWidth - menuImages[19].getWidth() - menuImages[20 + this.avatarIndex].getWidth() - 2 >> 1) + menuImages[19].getWidth() + 2, screenHeight - 28, 20);
                    break;
                }
                break;
            // The scene map draws itself; the team and objects keep updating under it.
            case 7:
                if (this.dialog != null) {
                    this.dialog.drawScene(g);
                    unnamed.PacketDispatcher.getPlayer().updateMembers();
                    ObjectManager.update();
                    break;
                }
                break;
            // The more page (10) and the exit page (9) share a layout; channel 2 has no text, so
            // its lines stay empty.
            case 9:
            case 10:
                final String[] lines = {"", "", ""};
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
                    // Channels 0 and 6 have no page and leave the game at once from either state.
                    case 0:
                    case 6:
                        this.exitGame();
                        return;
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
                // Vertical start of the text block, centred in the space above the two bottom
                // lines.
                final int textTop = screenHeight - (unnamed.BaseScreen.fontHeight << 1) - unnamed.BaseScreen.fontHeight * 3 >> 1;
                // The more page shows the first two lines and the exit page all three.
                int lineCount = 2;
                if (state2 == 10) {
                    lineCount = 2;
                }
                else if (state2 == 9) {
                    lineCount = 3;
                }
                for (int line = 0; line < lineCount; ++line) {
                    g.drawString(lines[line], screenWidth >> 1, textTop + line * unnamed.BaseScreen.fontHeight, 17);
                }
                // Enter or select opens the channel link, or sends the request on other channels.
                // The action key alone either returns to state 2 from state 10 or exits from state
                // 9.
                if (!this.isKeyPressed(keyEnter) && !this.isKeyPressed(keySelect)) {
                    if (this.isKeyPressed(keyAction)) {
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
                    this.launchUrl(MainCanvas.getChannelUrl(), true);
                    break;
                }
                // Other channels send request 25 when enter or select is pressed.
                MessageQueue.enqueue(new PassportRequest((byte)25));
                break;
            // The first frame only creates the board; drawing starts on the next frame.
            case 6:
                if (this.board != null) {
                    this.board.paint(g);
                    unnamed.PacketDispatcher.getPlayer().updateMembers();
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
            // Intro loading: at step 16 the intro scene, image list and frames load with the
            // player placed at 410, 400, and step 40 creates the image loader; step 50 starts
            // intro group 0 in state 13.
            case 12:
                if (++loadProgress >= 50)
                    loadProgress = 50;
                switch (loadProgress) {
                    case 16:
                        unnamed.PacketDispatcher.getPlayer().baseX = 410;
                        unnamed.PacketDispatcher.getPlayer().baseY = 400;
                        unnamed.PacketDispatcher.getView().modeConfig.localMapId = 0;
                        unnamed.PacketDispatcher.getView().modeConfig.loadScene("/gif/xumijie.scene", null);
                        unnamed.PacketDispatcher.getView().loadImageList("/gif/xumijie.pic", null);
                        unnamed.PacketDispatcher.getView().mapLoader.initScene();
                        unnamed.PacketDispatcher.getView().modeConfig.loadFrames("/gif/xumijie/1.dat", null);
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
                // When the view reports needsReload, the counter goes back to 0 while the intro
                // still starts this frame.
                if (loadProgress >= 50) {
                    if (unnamed.PacketDispatcher.getView().needsReload)
                        loadProgress = 0;
                    GameLogic.stage = 0;
                    MainCanvas.lastTick = 0;
                    this.startIntroStage(GameLogic.stage);
                    this.setState((byte)13);
                }
                this.drawTips(g);
                break;
            // Intro playback draws the map, the skip label, the script and effects; the action key
            // skips, back is swallowed, and the menu key does nothing.
            case 13:
                ObjectManager.update();
                unnamed.PacketDispatcher.getView().paintMapOnly(g);
                g.setColor(16777215);
                Painter.drawText(g, "跳过动画", screenWidth, screenHeight, 0, 65535, 40);
                this.introScript.render(g);
                unnamed.EffectQueue.renderAll(g);
                if (this.isInputEnabled() && this.getCurrentForm() == null) {
                    if (this.isKeyPressed(keyAction)) {
                        this.clearKeys();
                        unnamed.PacketDispatcher.getGame().skipAnimation();
                        break;
                    }
                    if (this.isKeyPressed(keyBack)) {
                        this.clearKeys();
                        break;
                    }
                    if (this.isKeyPressed(keyMenu)) {
                        break;
                    }
                }
                break;
        }
    }










    public static String                      degreeL       = "";











































    /**
     * Per-frame overlay: loading box, scrolling banner, message box, single notice, request queue,
     * lost-connection check and network timeout. Each queue shows only its first entry and removes
     * it when its display time ends.
     */
    public final void drawLoadingScreen( Graphics graphics )
    {
        boolean loadingComplete = !super.isBusy();
        // With isBusy() false, the load.png box is drawn centred just above the middle of the
        // screen; with it true, the loading counters are reset instead.
        if ( loadingComplete )
        {
            if ( loadingImage == null )
            {
                loadingImage = GameHelper.loadImage( "/ui/load.png" );
            }
            final int boxOffsetX = ( BaseScreen.screenWidth - loadingImage.getWidth() - 40 ) >> 1;
            final int boxOffsetY = ( BaseScreen.screenHeight >> 1 ) - loadingImage.getHeight() - 15;
            final int boxWidth = loadingImage.getWidth() + 40;
            final int boxHeight = loadingImage.getHeight() + 40;
            GameHelper.fillRectRgb( graphics, boxOffsetX, boxOffsetY, boxWidth, boxHeight, 0xAA979797 );
            Painter.drawBox( graphics, boxOffsetX, boxOffsetY, boxWidth, boxHeight, 2 );
            Painter.drawRule( graphics, ( BaseScreen.screenWidth - loadingImage.getWidth() ) >> 1, BaseScreen.screenHeight >> 1, loadingImage.getWidth() );
            graphics.drawImage( loadingImage, BaseScreen.screenWidth >> 1, ( BaseScreen.screenHeight >> 1 ) - loadingImage.getHeight() - 2, 17 );
        }
        else
        {
            loadingFrames = 0;
            loadingTicks = 0;
        }
        int bannerHeight = BaseScreen.font.getHeight() + 4;
        if ( infoLog.size() > 0 )
        {
            // The first pair of infoLog holds the level as text and then the message; the level
            // picks the colour.
            byte colorIndex = ( byte ) Integer.parseInt( infoLog.elementAt( 0 ).toString() );
            String noticeText = infoLog.elementAt( 1 ).toString();
            if ( noticeText != null )
            {
                int textWidth = BaseScreen.font.stringWidth( noticeText );
                // Example: at width 240 with text 100 px wide, the text starts at x 235 and leaves
                // the screen after 68 frames of 5 px.
                bannerScroll += 5;
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, BaseScreen.screenWidth, bannerHeight );
                graphics.setColor( this.colors[ colorIndex] );
                graphics.drawString( noticeText, BaseScreen.screenWidth - bannerScroll, ( bannerHeight - BaseScreen.fontAscent ) / 2, 20 );
                Painter.drawBox( graphics, 0, 0, BaseScreen.screenWidth, bannerHeight, 1 );
                // This is true once the right edge of the text has left the screen. At width 240
                // with text 100 wide that happens at bannerScroll 340, after 68 frames of 5 px.
                if ( BaseScreen.screenWidth - bannerScroll + textWidth <= 0 )
                {
                    ++this.bannerPasses;
                    bannerScroll = 0;
                }
                // Level 0 entries scroll past twice and level 1 once; then the pair is removed and
                // the next entry starts from the right edge.
                if ( ( colorIndex == 0 && this.bannerPasses >= 2 ) || ( colorIndex == 1 && this.bannerPasses > 0 ) )
                {
                    infoLog.removeElementAt( 0 );
                    infoLog.removeElementAt( 0 );
                    bannerScroll = 0;
                    this.bannerPasses = 0;
                }
            }
        }
        // The message box shows for 21 frames but not during world loading, and its timer waits
        // then too. It sits just above ChatManager.clipY and grows with the wrapped lines: three
        // lines of 16 px make a 52 px box.
        if ( messageLog.size() > 0 && state2 != 3 ) {
            int clipBottom = ChatManager.clipY;
            int boxWidth = BaseScreen.screenWidth - 20;
            int boxBorder = 10;
            byte colorIndex = ( byte ) Integer.parseInt( messageLog.elementAt( 0 ).toString() );
            String msg = messageLog.elementAt( 1 ).toString();
            String[] lines = FormItem.wrapText( msg, boxWidth, BaseScreen.font );
            int lineHeight = BaseScreen.font.getHeight();
            int boxHeight = lines.length * lineHeight + 4;
            int boxY = clipBottom - ( boxHeight + 2 );
            graphics.setColor( 0 );
            graphics.fillRect( boxBorder, boxY, boxWidth, boxHeight + 4 );
            graphics.setColor( this.colors[ colorIndex] );
            for ( int i = 0; i < lines.length; ++i )
            {
                graphics.drawString( lines[ i], BaseScreen.screenWidth >> 1, boxY + 2 + i * lineHeight, 17 );
            }
            Painter.drawBox( graphics, boxBorder - 2, boxY - 2, boxWidth + 4, boxHeight + 6, 1 );
            messageTicks++;
            if ( msg.equals( "操作成功" ) || msg.equals( "操作失败" ) )
            {
            }
            if ( messageTicks > 20 )
            {
                messageLog.removeElementAt( 0 );
                messageLog.removeElementAt( 0 );
                messageTicks = 0;
            }
        }
        // The level-5 notice uses the same box in colour 5 and stays for 11 frames.
        if(pendingNotice != null) {
            int clipBottom = ChatManager.clipY;
            int boxWidth = BaseScreen.screenWidth - 20;
            int boxBorder = 10;
            String[] lines = FormItem.wrapText( pendingNotice, boxWidth, BaseScreen.font );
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
            ++noticeTicks;
            if ( noticeTicks > 10 )
            {
                pendingNotice = null;
                noticeTicks = 0;
            }
        }
        // Moves the queued passport requests on by one step per call.
        MessageQueue.advance();
        // A closed connection returns to the main menu through handleMenuAction(0) and tells the
        // user to log in again.
        if ( PacketDispatcher.connection != null && PacketDispatcher.connection.isClosed() )
        {
            this.handleMenuAction( ( byte ) 0 );
            this.showMessage( "连接服务器失败，请重新登录！" );
        }
        // Counts calls while not busy; at 300 it sets busy, so counting stops, and shows a timeout
        // message, shorter inside the world. Any busy call resets the count.
        if ( !super.isBusy() )
        {
            ++BaseScreen.idleTicks;
            if ( BaseScreen.idleTicks >= 300 )
            {
                super.setBusy( true );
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

    public final void initGame()
    {
        startTimer();
    }

    /**
     * A TimerTask can be scheduled only once, so a second call throws IllegalStateException; the
     * task runs at once and then every refreshPeriod ms.
     */
    public final synchronized void startTimer()
    {
        Timer refreshTimer = new Timer();
        // The period is refreshPeriod milliseconds, so the refresh task runs every 100 ms starting at
        // once.
        refreshTimer.schedule( this.refreshTask, 0L, refreshPeriod );
    }

    /**
     * Cancels the refresh task before the MIDlet exits, so no refresh runs after exit.
     */
    public final void exitGame()
    {
        this.refreshTask.cancel();
        ( ( GameMidlet ) super.midlet ).exitMIDlet();
    }

    /**
     * State 1 runs one loading step per frame from 0 to 50 and shows twice the step as a
     * percentage, then enters the menu. The Player and MapView services (steps 1, 2) come before
     * GameData.loadAll (5) and the role packs (14 to 42), and settings and records (45, 46) come
     * before the menu art (48).
     */
    private void loadStageResources( Graphics graphics )
    {
        if (channel == 1) {
            if (this.menuImages[17] != null) {
                graphics.drawImage(this.menuImages[17], screenWidth >> 1, screenHeight / 2, 3);
            }
            if (this.menuImages[18] != null) {
                graphics.drawImage(this.menuImages[18], screenWidth, 0, 24);
            }
        } else if (this.background != null) {
            graphics.drawImage(this.background, screenWidth >> 1, screenHeight / 3, 3);
        }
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
            PacketDispatcher.setService( new Player(), ( byte ) 1 );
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
        // Loads the view, chat and game settings; without a view record both view modes stay 0.
        case 45:
        {
            final byte[] views = GameHelper.loadRecord( MainCanvas.setViewKey );
            if ( views != null )
            {
                System.arraycopy( views, 0, this.viewSettings, 0, this.viewSettings.length );
            }
            // The view modes stay 0 when no record exists.
            Unit.allyView = this.viewSettings[ 0];
            Unit.enemyView = this.viewSettings[ 1];
            final byte[] chats = GameHelper.loadRecord( MainCanvas.chatKey );
            if ( chats != null )
            {
                System.arraycopy( chats, 0, this.chatSettings, 0, this.chatSettings.length );
            }
            byte[] starts = new byte[ this.gameSettings.length];
            // Without a game record sound starts off (setting 0 is 1); a shorter record is padded
            // with zeros, so a 5-byte record fills settings 0 to 4 and leaves 5 to 7 at 0.
            if ( GameHelper.loadRecord( MainCanvas.gameKey ) == null )
            {
                this.gameSettings[ 0] = 1;
            }
            else
            {
                if ( GameHelper.loadRecord( MainCanvas.gameKey ).length < this.gameSettings.length )
                {
                    for ( int i = 0; i < this.gameSettings.length; ++i )
                    {
                        if ( i <= GameHelper.loadRecord( MainCanvas.gameKey ).length - 1 )
                        {
                            starts[ i] = GameHelper.loadRecord( MainCanvas.gameKey )[ i];
                        }
                        else
                        {
                            starts[ i] = 0;
                        }
                    }
                }
                else
                {
                    starts = GameHelper.loadRecord( MainCanvas.gameKey );
                }
                System.arraycopy( starts, 0, this.gameSettings, 0, this.gameSettings.length );
            }
            // On channel 1 the splash choice overrides the stored sound setting; elsewhere the
            // stored setting decides soundEnabled.
            if ( channel == 1 )
            {
                if ( this.soundEnabled )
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
                this.soundEnabled = ( this.gameSettings[ 0] == 0 );
            }
            break;
        }
        // Loads the last server, last role, key map, account, account label, chosen server,
        // platform name, phone record and mobile flag.
        case 46:
        {
            MainCanvas.lastServer = GameHelper.loadStrings( MainCanvas.oldKey, 2 );
            if ( MainCanvas.lastServer != null )
            {
                MainCanvas.hasOldAccount = true;
            }
            final byte[] role = GameHelper.loadRecord( MainCanvas.oldRoleKey );
            if ( role != null )
            {
                this.roleId = role[ 0];
            }
            // Default is the identity map 0 to 18; a shorter record copies its prefix and leaves
            // the rest at 0, and a record of 19 or more entries is used as it is.
            this.keyMap = new byte[ 19];
            final byte[] keys = GameHelper.loadRecord( MainCanvas.keyMapKey );
            if ( keys == null )
            {
                for ( byte i = 0; i < this.keyMap.length; ++i )
                {
                    this.keyMap[ i] = i;
                }
            }
            else if ( keys.length < this.keyMap.length )
            {
                System.arraycopy( keys, 0, this.keyMap, 0, keys.length );
            }
            else
            {
                this.keyMap = keys;
            }
            this.applyKeyValues();
            // A stored user gives userName and password, and account becomes userName followed by
            // defaultDomain.
            final String[] storedUser = GameHelper.loadStrings( "user", 2 );
            if ( storedUser != null )
            {
                MainCanvas.userName = storedUser[ 0];
                MainCanvas.password = storedUser[ 1];
                MainCanvas.account = new StringBuffer().append( MainCanvas.userName ).append( MainCanvas.defaultDomain ).toString();
            }
            final String[] storedLabel = GameHelper.loadStrings( MainCanvas.accountType, 1 );
            if ( storedLabel != null && storedLabel[ 0] != null )
            {
                MainCanvas.accountSuffixLabel = storedLabel[ 0];
            }
            final String[] storedCity = GameHelper.loadStrings( MainCanvas.subGameKey, 1 );
            if ( storedCity != null )
            {
                MainCanvas.currentCity = storedCity[ 0];
            }
            MainCanvas.hint = System.getProperty( "microedition.platform" );
            if ( MainCanvas.hint == null )
            {
                MainCanvas.hint = "Unknown-N95";
            }
            // The first PHONE field must be a decimal number, or Long.parseLong throws.
            final String[] phoneNum = GameHelper.loadStrings( MainCanvas.PHONE, 2 );
            if ( phoneNum != null )
            {
                MainCanvas.lastDailyTime = Long.parseLong( phoneNum[ 0] );
                MainCanvas.phoneNumber = phoneNum[ 1];
            }
            // Any 'mobile' record turns chargeFlag off.
            final byte[] dataTemp = GameHelper.loadRecord( MainCanvas.MOBILE );
            if ( dataTemp != null )
            {
                MainCanvas.chargeFlag = false;
                break;
            }
            MainCanvas.chargeFlag = true;
            break;
        }
        // Clears the bag entries and loads all 23 menu images; image 17 depends on the channel.
        case 48:
        {
            BagView.clearEntries();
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
        // Step 35 calls loadPak with no name, unlike every other step.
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
        MainCanvas.drawProgressBar( graphics, screenHeight * 5 / 6, MainCanvas.loadProgress << 1, 100, new StringBuffer().append( "读取中……" ).append( MainCanvas.loadProgress << 1 ).append( "%" ).toString() );
        // setState(2) sets loadProgress to 0 and the increment below makes it 1; since step 48
        // loaded menuImages[0], setState(2) starts the running menu at once and the frame-by-frame
        // menu loader does not run.
        if ( MainCanvas.loadProgress >= 50 )
        {
            this.setState( ( byte ) 2 );
            this.background = null;
            System.gc();
        }
        ++MainCanvas.loadProgress;
        // Outside channel 1, three lines above the bar warn that loading takes a while, and the
        // version is shown.
        if ( channel != 1 )
        {
            Painter.drawText( graphics, "正在加载本地资源", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ) - 22, 0, 16776960, 17 );
            Painter.drawText( graphics, "可能需要较长时间", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ), 0, 16776960, 17 );
            Painter.drawText( graphics, "请耐心等候……", screenWidth >> 1, screenHeight * 5 / 6 - BaseScreen.fontAscent - 2 - ( BaseScreen.fontAscent + 2 << 1 ) + 22, 0, 16776960, 17 );
            MainCanvas.paintVersion( graphics );
        }
    }

    /**
     * Builds one NoticeBanner per row of scenarioData[i] and triggers the first at lastTick; i
     * must be a group index 0 to 7. Example: group 1 has one row, so the script holds one object.
     */
    public final void startIntroStage( int i )
    {
        this.introScript = new GameLogic( ( byte ) this.scenarioData[ i].length, false );
        for ( int j = 0; j < this.introScript.objects.length; ++j )
        {
            this.introScript.objects[ j] = null;
        }
        for ( int j = 0; j < this.scenarioData[ i].length; ++j )
        {
            this.introScript.objects[ j] = new NoticeBanner( this.scenarioData[ i][ j] );
        }
        this.introScript.startTime = System.currentTimeMillis();
        this.introScript.triggerObject( 0, MainCanvas.lastTick );
    }

    /**
     * The bar is two thirds of the screen wide and centred, so at width 240 it spans 160 px from x
     * 40; nothing is drawn when current exceeds max or max is 0.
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
            g.drawString(text, BaseScreen.screenWidth >> 1, y - BaseScreen.fontAscent - 2, 17);
        }
    }


    /**
     * 区域id
     */
    public static String zoneId = "";
    //已连接过服务器
    private static boolean connectedBefore;
    //是否第一次连接服务器
    private static boolean firstEnter = true;
    private int timecount = 0;

    /**
     * Moves on one line every 10 frames, so the three lines take 30 frames. After the last line it
     * calls setState(4) and then resetState, whose setState(3) comes last, so the world loading
     * screen follows.
     */
    private void paintNotice(Graphics g) {
        String[] line;
        if (lineIndex % 2 == 0) {
            line = FormItem.wrapText((new StringBuffer(String.valueOf(unnamed.PacketDispatcher.getPlayer().name))).append(dialogLines[lineIndex]).toString(), BaseScreen.screenWidth - 5, font);
        } else {
            line = FormItem.wrapText(dialogLines[lineIndex], BaseScreen.screenWidth - 5, font);
        }
        g.fillRect(0, 0, BaseScreen.screenWidth, screenHeight);
        Painter.fillRoundBox(g, 0, 0, BaseScreen.screenWidth, screenHeight, 1);
        for (int i = 0; i < line.length; i++) {
            Painter.drawText(g, line[i], BaseScreen.screenWidth >> 1, 5 + i * (font.getHeight() + 1), 0xff, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
        timecount++;
        if (timecount % 10 == 0) {
            lineIndex++;
        }
        if (lineIndex > dialogLines.length - 1) {
            setState((byte) 4);
            resetState();
            lineIndex = 0;
        }
    }

    /**
     * Draws 'version:' with clientVersion and buildSuffix centred at the top.
     */
    private static void paintVersion(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("version:" + clientVersion + buildSuffix, BaseScreen.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Charge.
     */
    private void openCharge() {
        // Starts a charge in the way the channel allows; channels other than 0 and 1 do nothing.
        PassportRequest message;
        String url = null;
        switch (channel) {
            // Channel 0 opens the charge page of the passport UI: the page name depends on
            // channelId, and the query carries user name, app tag, chosen server and channel id.
            case 0:
                message = new PassportRequest((byte) 7);
                if ("djfc".equals(channelId)) {
                    url = "dlcharge.xml";
                } else {
                    url = "charge.xml";
                }
                url = "http://203.0.113.10/passport/ui?ui=" + url + "&passport=" + userName + "&game=" + appTag + "&subgame=" + currentCity + "&chanId=" + channelId;
                message.setUrl(url);
                MessageQueue.enqueue(message);
                return;
            // Channel 1 refuses when avatarIndex is 1, otherwise it queues request 12, wrapped in
            // request 10 unless cmnetDisabled is set.
            case 1:
                if (avatarIndex == 1) {
                    showMessage("CMNET联网方式不能充值,请在主菜单切换CMWAP联网方式");
                    return;
                }
                if (cmnetDisabled) {
                    message = new PassportRequest((byte) 12);
                } else {
                    message = new PassportRequest((byte) 10, (byte) 12);
                }
                MessageQueue.enqueue(message);
                return;
            default:
        }
    }

    /**
     * 处理点击事件
     * 
     * @param action 事件标识
     */
    private void onMenuAction(byte action) {
        // Runs the main-menu entry given by its action code 8 to 16: start, logon, register,
        // network settings, charge, more page, help, about and exit.
        switch (action) {
            case 8:
                if (channel == 1) {
                    if (cmnetDisabled) {
                        MessageQueue.enqueue(new PassportRequest((byte) 27));
                        return;
                    }
                    MessageQueue.enqueue(new PassportRequest((byte) 10, (byte) 27));
                    return;
                }
                MessageQueue.enqueue(new PassportRequest((byte) 27));
                return;
            case 9:
                if (channel == 6) {
                    loadFormFile("/xml/setCm.xml");
                    return;
                }
                autoLogin = false;
                // Channels 4 and 1 have their own logon forms; channel 4 fills {accname} with the
                // stored account label, or a fixed default when the label is empty.
                String loginFile = "logon";
        		if (channel == 4) {
        			loginFile = "logon_dl";
        		}else if(channel == 1){
        			loginFile = "logon_zw";
        		}
                String str = GameHelper.readTextResource("/xml/" + loginFile + ".xml");	
        		if (channel == 4) {     			
                    if (accountSuffixLabel.length() > 0) {
                        str = Painter.replace(str, "{accname}", accountSuffixLabel);
                    }else {
                    	str = Painter.replace(str, "{accname}", "云帆号");
                    }                    
        		}
                // connectedBefore is set only by connectServer, so before the first connection the form
                // shows "无" for the old server.
                if (connectedBefore) {
                	str = Painter.replace(str, "$oc", "check1()");
                	str = Painter.replace(str, "$old", lastServer[1]);
                }else{
                	str = Painter.replace(str, "$oc", "check()");
                	str = Painter.replace(str, "$old", "无");
                }
                loadFormStream(Painter.openResource(str));
                // With a known user the form is prefilled with the name, the encoded password as
                // shown text and the plain password as the field's default.
                if (userName != null) {
                    ((InputField) findForm("logon").findItem("name")).setText(userName);
                    ((InputField) findForm("logon").findItem("password")).setText(InputField.encode(password));
                    ((InputField) findForm("logon").findItem("password")).setDefault(password);
                }
                setDirty(true);
                return;
            case 10:
                loadFormFile("/xml/reg.xml");
                fillRegForm();
                return;
            case 11:
            	loadFormFile("/xml/net_Set.xml");
            	return;
            case 12:
                openCharge();
                return;
            case 13:
            	setState((byte) 10);
                return;
            case 14:
                loadFormFile("/xml/help.xml");
                return;
            case 15:
            	if(channel == 1) {
            		loadFormFile("/xml/about_zw.xml");
            		return;
            	}
            	loadFormFile("/xml/about.xml");
                return;
            case 16:
                if (channel == 1) {
                    loadFormFile("/xml/isExit.xml");
                    return;
                }
                setState((byte) 9);
                break;
            default:
        }
    }

    /**
     * Draws the world HUD: object overlays, player and target entries, the scrolling map title
     * with area and server ids, the bottom bar and status, and the reminder ticker.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        ObjectManager.drawAll(g);
        drawTroopEntry(g, unnamed.PacketDispatcher.getPlayer(), 22, 5, 38);       
        // The current target's entry is drawn only when both its hp and mp percentages differ from
        // 100; ObjectManager.current must not be null here.
        if (ObjectManager.current.hpPercent() != 100 && ObjectManager.current.mpPercent() != 100) {
            drawTroopEntry(g, ObjectManager.current, 116, 5, 20);
            String questProgress;
            if ((questProgress = BagView.findMismatch(ObjectManager.current.name)) != null) {
                Painter.drawText(g, questProgress, 95, 40, 0, 0x1d4d3, Graphics.HCENTER | Graphics.TOP);
            }
        }
        String name = unnamed.PacketDispatcher.getView().modeConfig.mapLabel;
        String id = "(" + unnamed.PacketDispatcher.getPlayer().areaId + "," + unnamed.PacketDispatcher.getPlayer().serverId + ")";
        // start centres the text in the minimap width; title and ids are both drawn relative to
        // minimapX.
        int start = (MapView.minimapWidth - font.stringWidth(name)) / 2;
        if (titleScrolls) {
            // While the title scrolls, it moves 4 pixels left each frame. Once it passes the minimap's
            // left edge, titleOverflow counts the hidden width. When that exceeds the title width,
            // the title restarts from the right screen edge.
            titleX = titleX - 4;
            if (titleX < unnamed.PacketDispatcher.getView().minimapX) {
                titleOverflow += 4;
            }
            if (titleOverflow > font.stringWidth(name)) {
                titleX = BaseScreen.screenWidth;
                titleOverflow = 0;
            }
        } else {
            titleX = start + unnamed.PacketDispatcher.getView().minimapX;
        }
        g.setClip(unnamed.PacketDispatcher.getView().minimapX, 0, MapView.minimapWidth, 19);
        Painter.drawText(g, name, titleX, 0, 0, 16776960, 0x14);
        start = (MapView.minimapWidth - font.stringWidth(id)) / 2;
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        Painter.drawText(g, id, start + unnamed.PacketDispatcher.getView().minimapX, 17, 0, 16777215, 0x14);
        unnamed.PacketDispatcher.getPlayer().drawBottomBar(g);
        unnamed.PacketDispatcher.getPlayer().drawStatus(g);

        // With reminders on (setting 7 is 0), the ticker cycles the entries, 10 frames each; three
        // reminders give frameCounter % 30 / 10, so index 0, 1 or 2.
        if (gameSettings[7] == 0 && reminders.size() > 0) {
            int msgIndex = BaseScreen.frameCounter % (reminders.size() * 10) / 10;
            ArchiveEntry msg = (ArchiveEntry) (reminders.elementAt(msgIndex));
            int msgX = BaseScreen.screenWidth - 3 * BaseScreen.cellSize;
            int msgY = 20 + 15 + MapView.minimapHeight;
            // A countdown entry (kind 6) shows its remaining time as mm:ss; size 125 s with 5 s
            // gone leaves 120, drawn as '02:00', and a negative remainder shows '00:00'.
            if (msg.kind == 6) {
                int iconX = msgX - Painter.iconWidth(msg.flags);
                settings.drawSprite(g, msg.flags, iconX, msgY, 0);
                g.setColor(0x55664);
                int time = (int) ((currentTime - msg.timestamp) / 1000);
                int nowTime = (int) (msg.size - time);
                if (nowTime < 0) {
                    nowTime = 0;
                }
                int minutesLeft = nowTime / 60;
                int secondsLeft = nowTime % 60;
                String minuteText = "00";
                String second = "00";
                if (minutesLeft == 0) {
                    minuteText = "00";
                } else if (minutesLeft < 10) {
                    minuteText = "0" + minutesLeft;
                } else {
                    minuteText = "" + minutesLeft;
                }
                if (secondsLeft == 0) {
                    second = "00";
                } else if (secondsLeft < 10) {
                    second = "0" + secondsLeft;
                } else {
                    second = "" + secondsLeft;
                }
                Painter.drawText(g, "" + minuteText + ":" + second, msgX, msgY, 0x55664, 0xffffff, 0x14);
                return;
            }
            // Other entries show a blinking icon from frames 0 and 1, changing on every fifth
            // frame, before their own icon.
            int iconX = msgX - Painter.iconFrames[2].image.getWidth();
            if (BaseScreen.frameCounter % 5 == 0) {
                Painter.iconFrames[1].drawFrame(g, iconX - Painter.iconFrames[0].image.getWidth(), msgY, 0, 0);
            } else {
                Painter.iconFrames[0].drawFrame(g, iconX - Painter.iconFrames[0].image.getWidth(), msgY, 0, 0);
            }
            // Kind 5 uses the blinking frames 2 and 3 as its icon; other kinds draw their sprite
            // from flags.
            if (msg.kind == 5) {
            	if (BaseScreen.frameCounter % 5 == 0) {
                    Painter.iconFrames[3].drawFrame(g, iconX, msgY, 0, 0);
                }else {
                    Painter.iconFrames[2].drawFrame(g, iconX, msgY, 0, 0);
                }
            } else {
                settings.drawSprite(g, msg.flags, iconX, msgY, 0);
            }
            // The entry's name is drawn on every channel but 1.
            if (channel != 1) {
                g.setColor(0x55664);
                Painter.drawText(g, msg.name, msgX, msgY, 0x55664, 0xffffff, 0x14);
            }
        }
    }

    /**
     * 处理命令按钮事件
     * 
     * @param action 按钮event标识
     */
    public final void onCommandKey(byte action) {
        // Soft-key handling for state 4, also called with an action code: 1 opens the right menu,
        // 0 the left, -1 checks keys only. Nothing happens while input is off or a form is open.
        if (!isInputEnabled()) {
            return;
        } else if (getCurrentForm() != null) {
            return;
        } else if (isKeyPressed(keyFirst) || action == 1) {
            currentPanel.accept(null);
            accept(currentPanel);
            // The right soft key that opened the menu is its back key: the menu must not see it.
            clearKeys();
            setDirty(true);
            repaint();
            Widget page;
            FormItem btn;
            // The pvp entry's label shows the player's current pvp state each time the menu opens.
            if ((page = findForm("set")) != null) {
                if ((btn = page.findItem("p")) != null) {
                    if (unnamed.PacketDispatcher.getPlayer().pvpEnabled) {
                        btn.setText("5关闭pvp");
                    } else {
                        btn.setText("5打开pvp");
                    }
                }
            }
            repaint();
            return;
        } else if (isKeyPressed(keySecond) || action == 0) {
            mapCache.accept(null);
            accept(mapCache);
            setDirty(true);
            repaint();
            Widget page;
            FormItem btn;
            // The ride entry's label shows whether the player is riding each time the left menu
            // opens.
            if ((page = findForm("ride")) != null) {
                if ((btn = page.findItem("horse")) != null) {
                    if (unnamed.PacketDispatcher.getPlayer().rideOn) {
                        btn.setText("2骑乘休息");
                    } else {
                        btn.setText("2骑乘出战");
                    }
                }
            }
            repaint();
            return;
        } else if (isKeyPressed(keyThird)) {
            // With a current target whose variant is non-zero, the player starts a timed action of
            // variant seconds (castTime in ms) with anim state 12 and action type 3; otherwise the
            // chat settings form opens.
            if (ObjectManager.current != null && ObjectManager.current.variant != 0) {
                unnamed.PacketDispatcher.getPlayer().castTime = ObjectManager.current.variant * 1000;
                unnamed.PacketDispatcher.getPlayer().setAnimState((byte) 0x0C);
                unnamed.PacketDispatcher.getPlayer().actionType = 3;
            } else {
                applyChannelFlags();
            }
        } else if (isKeyPressed(keyFourth)) {
            // Key 9 shows the newest reminder when reminders are on.
            if (gameSettings[7] == 0) {
                showReminder((byte) 0, (byte) (reminders.size() - 1));
            }
        }
    }

    /**
     * A null stream, such as a failed resource read, opens nothing.
     */
    public final void loadFormStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        showForm(stream);
    }

    /**
     * Reads a form file with readEncryptedStream and opens it.
     */
    public final void loadFormFile(String fileName) {
        InputStream stream;
        stream = readEncryptedStream(fileName);
        showForm(stream);
    }

    /**
     * Reads encrypted data from a stream.
     * 
     * @return decrypted data
     * @param fileName file name
     */
    public static InputStream readEncryptedStream(String fileName) {
        // Reads a four-byte big-endian body length, then the body, and inverts every bit with XOR
        // 0xFF. Header bytes 00 00 01 00 give a 256-byte body. Any exception, such as a missing
        // resource, gives null.
        InputStream in = null;
        byte[] buf = null;
        try {
            in = Painter.openResource(fileName);
            int bodyLength = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | in.read() & 0xff;
            buf = new byte[bodyLength];
            in.read(buf);
            for (int i = 0; i < bodyLength; i++) {
                buf[i] = (byte) (buf[i] ^ 0xFF);
            }
            in.close();
            in = new ByteArrayInputStream(buf);
            return in;
        } catch (Exception error) {
        }
        return null;
    }

    /**
     * Parses a form from an XML stream and returns the parsed form.
     * 
     * @param stream stream object
     * @return parsed form
     */
    public final Form2 parseForm(InputStream stream) {
        // Reads the whole stream into memory and parses it into a new Form2 owned by this canvas
        // under the root tag 'form'; a parse failure returns null.
        InputStream in = stream;
        byte[] arr = null;
        try {
            arr = GameHelper.readAllBytes(in);
            new String(arr, "UTF-8");
        } catch (Exception x) {
            x.printStackTrace();
        }
        in = new ByteArrayInputStream(arr);
        Form2 form = new Form2(this, this);
        try {
            form.load(in, "form");
        } catch (Exception x) {
            x.printStackTrace();
            form = null;
        }
        return form;
    }

    /**
     * 显示表单
     * 
     * @param stream
     */
    private void showForm(InputStream stream) {
        // A form opened while another is open is stacked on it, so closing it shows the one below;
        // a form with an up box gets this canvas as its handler.
        Form2 form;
        if ((form = parseForm(stream)) == null) {
            return;
        }
        if (form.hasUpBox()) {
            form.setHandler(this);
        }
        if (getCurrentForm() != null) {
            getCurrentForm().accept(form);
        } else {
            accept(form);
        }
        setDirty(true);
    }

    /**
     * 动态添加组件
     * 
     * @param flags ：0为添加,1为删除,2为修改,3为添加更多画面,4为关闭form,5为重置form
     * @param container ：更新的目标对象,对象名:若对象名带点,表示内部组件
     * @param target :新组件的XML内容
     */
    public final void updateComponent(byte flags, String container, String target) {
        // Changes a form that the server or a script names; the flag values follow the javadoc
        // above, and container 'form.item' addresses one item of a form.
        Widget screen;
        Form2 form;
        int widgetPos;
        // 'reg.name' addresses item 'name' of form 'reg'; without a dot the whole name is the form
        // and dest stays null.
        if ((widgetPos = container.indexOf('.')) >= 0) {
            form = (screen = findForm(container.substring(0, widgetPos))) != null ? (Form2) screen : null;
        } else {
            form = (screen = findForm(container)) != null ? (Form2) screen : null;
        }
        if (form == null) {
            return;
        }
        //获取目标组件
        FormItem origin = null;
        FormItem dest = null;
        int childPos;
        if ((childPos = container.indexOf('.')) >= 0 && (screen = findForm(container.substring(0, childPos))) != null) {
            dest = screen.findItem(container.substring(childPos + 1));
        }
        // Non-empty XML is parsed into the new item before the flag is applied.
        if (target.length() > 0) {
            origin = FormItem.parse(Painter.openResource(target), this, this);
        }
        if (form == null) {
            return;
        }
        //根据flags处理
        if (flags == 0) {//添加组件
            if (origin != null) {
                if (dest instanceof Widget) {
                    ((Widget) dest).addChild(origin);
                } else {
                    form.addChild(origin);
                }
            }
        } else if (flags == 1) {//删除组件
            // The focus moves to the item next to the focused one before the removal, or is
            // cleared when there is none.
            FormItem next;
            next = form.getAdjacentItem(form.getFocused());
            form.removeItem(dest);
            if (next != null) {
                form.focusItem(next);
            } else {
                form.focusItem(null);
            }
        } else if (flags == 2) {//修改组件
            // When a widget is replaced, the focus goes to the new item with the previous focused
            // item's name, if there is one.
            if (dest != null && origin != null) {
                FormItem lastCurrent, newCurrent;
                lastCurrent = form.getFocused();
                form.replaceItem(dest.getName(), origin);
                if (!(dest instanceof Widget)) {
                    if (lastCurrent == dest) {
                        form.focusItem(origin);
                    }
                } else if (lastCurrent != null) {
                    //widget
                    if ((newCurrent = form.findItem(lastCurrent.getName())) != null) {
                        form.focusItem(newCurrent);
                    } else {
                        form.focusItem(null);
                    }
                }
            }
        } else if (flags == 3) {//add more content to the form
            // The new form is linked in after the form's next form and takes over what was stacked
            // on it.
            if (origin != null && origin instanceof Form2) {
                form.next().accept((Form2) origin);
                ((Form2) origin).accept(form.getStackedForm());
            }
        } else if (flags == 4) {//closeForm
            form.closeForm();
        } else if (flags == 5) {//reset support
            Node parent;
            if ((parent = form.next()) != null) {
                parent.accept(null);
            }
            form.reset();
            form.accept(null);
        }
        // Input is turned back on after every update, even when no flag matched.
        Form2.setInputEnabled(true);
    }

    /**
     * 处理弹出菜单返回的选项
     * option格式: 模式:内容
     * 	r：按编号处理内容,不刷新画面
     * 	u：按编号处理内容并刷新画面
     * 	n：连接服务器
     * 	g：由主画面处理
     * 	c：不处理
     * @param action the result as a string
     */
    public final void onResult(String action) {
        // Reads the mode letter before the first ':' and passes the rest on. Example:
        // 'u:1000003:abc' calls buildPacket(0x1000003, that is 16777219, with 'abc') and marks the
        // screen dirty; 'c:...' is dropped.
        new StringBuffer("option : ").append(action).toString();
        StringBuffer option = new StringBuffer(action);
        String tag;
        if ((tag = TextWidget.readUntil(option, ':')).startsWith("r")) {
            applyOption(option, false);
            return;
        }
        if (tag.startsWith("u")) {
            applyOption(option, true);
            return;
        }
        if (tag.startsWith("n")) {//连接服务器
            connectServer(option);
            return;
        }
        if (tag.startsWith("g")) {
            dispatchCommand(option);
            return;
        }
        if (tag.startsWith("c")) {
            return;
        }
    }

    /**
     * The id field is hexadecimal, and the rest of the option becomes the packet's single text
     * field.
     */
    private void applyOption(StringBuffer option, boolean refresh) {
        String id = TextWidget.readUntil(option, ':');
        buildPacket(Integer.parseInt(id, 16), option.toString());
        setDirty(refresh);
    }

    /**
     * Connects to the server in the option; only the first connection of a run saves it to the
     * subgame and old records.
     */
    private void connectServer(StringBuffer option) {
        setDirty(false);
        // The fields are read in the fixed order ip:port:id:serverName.
        String ip = TextWidget.readUntil(option, ':');
        String port = TextWidget.readUntil(option, ':');
        String id = TextWidget.readUntil(option, ':');
        String serverName = TextWidget.readUntil(option, ':');
        currentCity = id;
        if (firstEnter) {
            if (lastServer == null) {
                lastServer = new String[2];
            }
            lastServer[0] = ip + ":" + port + ":" + id + ":" + serverName;
            lastServer[1] = serverName;
            GameHelper.saveStrings(new String[]{currentCity}, subGameKey);
            GameHelper.saveStrings(new String[]{lastServer[0], lastServer[1]}, oldKey);
            firstEnter = false;
        }
        // Channel 6 connects through the proxy server from GameMidlet instead of the given
        // address.
        if (channel == 6) {
            unnamed.PacketDispatcher.connect(GameMidlet.getProxyServer());
        } else {
            unnamed.PacketDispatcher.connect("socket://" + ip + ":" + port);
        }
        // Sends the chosen server id, then the login packet built from the stored account, then
        // the image-cache request.
        buildPacket(16777233, currentCity);
        buildPacket(16777216, null);
        unnamed.PacketDispatcher.getView().sendImageCache(33554480);
        idleTicks = 0;
        connectedBefore = true;
    }  

	public static byte menuPhase;
	public static byte menuPending;


	public String mapName = "";


	public static String contentText = "";




	public static String extraText = "";















	public byte queryType = 0;













	public int uiTick = 0;




	public boolean isVerify;

	/**
	 * Handles 'g' results: the first field names the command and later fields are taken from str
	 * with readUntil in each command's own order. Names are grouped by first letter, and an
	 * unknown name does nothing.
	 */
	public final void dispatchCommand(StringBuffer str) {
		String index = TextWidget.readUntil(str, ':');
		StringBuffer sb = new StringBuffer();
		sb.append("p1=").append(index);
		if (index.startsWith("a")) {
			if (index.equals("act")) {
				MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_ACTIVE_FROM_MOBILE));
				chatTarget = TextWidget.readUntil(str, ':');

			}
		} else if (index.startsWith("b")) {
			// 'back' closes the connection and returns to the main menu; 'bag' redraws the bag
			// page.
			if (index.equals("back")) {
				if (PacketDispatcher.connection != null) {
					PacketDispatcher.connection.close();

				}
				setState((byte) 2);
			} else if ("bag".equals(index)) {
				BagView.renderPage();
			}

		} else if (index.startsWith("c")) {
			if ("chat".equals(index)) {
				applyChannelFlags();
			} else if (index.equals("chach")) {
				ChatManager.setChannel(Integer.parseInt(TextWidget
						.readUntil(str, ':')));
			} else if ("chats".equals(index)) {

			} else if (index.equals("chatAddBar")) {
				if (ChatManager.lastFromMe) {
					refreshChatBar();
					ChatManager.lastFromMe = false;
				}
			} else if (index.equals("chatBar")) {
				// The fields are the target name, one skipped field and the text; an empty text
				// sends nothing.
				String name = TextWidget.readUntil(str, ':');
				TextWidget.readUntil(str, ':');
				String chatLog = TextWidget.readUntil(str, ':');
				if ((chatLog != null) && (chatLog.length() > 0)) {
					chatMessage = chatLog;
					ChatManager.addMessage((byte) 1, 0L, name, chatLog, true);
					ChatManager.sendChat(301989889);

					refreshChatBar();
				}
			}

			else if (index.equals("chatset")) {
				// Reads five channel flags, saves them and sends them with packet 301989890.
				for (int a = 0; a < chatSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');
					chatSettings[a] = Byte.parseByte(t);
				}
				GameHelper.saveRecord(chatSettings, chatKey);
				buildPacket(301989890, null);
			} else if ("chatLeft".equals(index)) {
				// Opens private chat with the current target's name already in the nickname field.
				nickField.setString(ObjectManager.current.name);
				ChatManager.currentChannel = 1;
				showInput((byte) -1, false);
			} else if ("chatInput".equals(index)) {
				if (ChatManager.currentChannel != 6) {
					showInput((byte) -1, false);
				} else {
					Form2 chalForm = ChatManager.chatForm.findByName("chal");
					if (chalForm != null) {
						ChatManager.chatForm.accept(chalForm);
						chatOpen = false;
					}
				}
			} else if ("chatInput0".equals(index)) {
				if (ChatManager.currentChannel != 6) {
					showInput((byte) -1, true);
				} else {
					Form2 chalForm = ChatManager.chatForm.findByName("chal");
					if (chalForm != null) {
						ChatManager.chatForm.accept(chalForm);
						chatOpen = true;
					}
				}
			} else if ("chatInput1".equals(index)) {
				showInput(Byte.parseByte(TextWidget.readUntil(str, ':')), chatOpen);
			} else if ("ctPri".equals(index)) {
				nickField.setString(TextWidget.readUntil(str, ':'));
				ChatManager.currentChannel = 1;
				showInput((byte) -1, false);
			} else if ("ci".equals(index)) {
				// Adds an item token to the chat input and returns to the native chat form: type 0
				// gives '#n', type 1 '[en]' and type 2 '[bn]'. Example: type 1 with index 4 adds
				// '[e4]'.
				String type = TextWidget.readUntil(str, ':');
				String cIndex = TextWidget.readUntil(str, ':');
				String t = "";
				if (type.equals("0")) {
					t = "#" + cIndex;
				} else if (type.equals("1")) {
					t = "[e" + cIndex + "]";
				} else if (type.equals("2")) {
					t = "[b" + cIndex + "]";
				}
				chatInput.setString(chatInput.getString() + t);

				this.gameCore.display.setCurrent(this.chatForm);

			} else if ("create".equals(index)) {

				PacketDispatcher.getPlayer().name = TextWidget.readUntil(str, ':');
			} else if (index.equals("cm")) {
				this.avatarIndex = ((byte) Integer.parseInt(TextWidget
						.readUntil(str, ':')));
				// Only on channel 6 does choosing an avatar send request 26.
				if (channel == 6) {
					MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_QQ_GAME));
				}
			} else if (index.equals("compa")) {
				System.out.println("sb=" + str);
				String url = "http://" + TextWidget.readUntil(str, ':') + ":"
						+ TextWidget.readUntil(str, ':');
				String m = TextWidget.readUntil(str, ':');
				PassportRequest pr = null;
				if ("".equals(m)) {
					pr = new PassportRequest(Byte.parseByte("4"));
				} else {
					pr = new PassportRequest(Byte.parseByte(m));
				}
				pr.setUrl(url);
				MessageQueue.enqueue(pr);
			}
		} else if (index.startsWith("d")) {
			// Opens the default-skill form and shows the current default skill's name, or a fixed
			// word when none is set.
			if ("defaultSk".equals(index)) {
				loadFormFile("/xml/dftSk.xml");
				FormItem item = getForm().findItem("cur");
				if (PacketDispatcher.getPlayer().autoSkillName != null) {
					item.setText(PacketDispatcher.getPlayer().findSkill(PacketDispatcher.getPlayer().autoSkillName).displayName);
				} else {
					item.setText("\u65e0");
				}
			} else if ("dian".equals(index)) {
				openCharge();
			}
		} else if (index.startsWith("e")) {
			// Sub-code 0 logs out to the menu, 1 closes forms, shows menu phase 1 and sends packet
			// 16777225, 2 only closes forms, and 3 sets player mode 3 and sends message 100663321.
			if (index.equals("exit")) {
				String e = TextWidget.readUntil(str, ':');
				byte en = Byte.parseByte(e);
				if (en == 0) {
					buildPacket(16777217, null);
					handleMenuAction((byte) 0);
					PacketDispatcher.getView().messageBox.closeForm();
				} else if (en == 1) {
					this.accept((Form2) null);
					setMenuPhase((byte) 1);
					buildPacket(16777225, null);
					PacketDispatcher.getView().messageBox.closeForm();
				} else if (en == 2) {
					this.accept((Form2) null);
				} else if (en == 3) {
					PacketDispatcher.getPlayer().mode = 3;
					setActive(false);
					PacketDispatcher.getPlayer().showMessage(100663321, null);

				}
			} else if (index.equals("exit1")) {
				handleMenuAction((byte) 0);
			} else if ("exitZW".equals(index)) {
				setState((byte) 9);
			} else if (index.equals("enter")) {
				// The rest of the text is the role-list index; that role's name becomes the
				// player's target, its id is saved as the last role, and resetState starts loading
				// the world.
				String roleIndex = str.toString();
				String roleName = menuItems[Integer.parseInt(roleIndex)];
				PacketDispatcher.getPlayer().setTarget(roleName);
				roleId = roleIds[Integer.parseInt(roleIndex)];
				GameHelper.saveRecord(new byte[] { roleId }, oldRoleKey);

				resetState();

			} else if ("export".equals(index)) {
				saveRecords(str);
			}
		} else if (index.startsWith("f")) {
			if ("flow".equals(index)) {
				showMessage("\u60a8\u6b64\u6b21\u6e38\u620f\u5df2\u4f7f\u7528\u6d41\u91cf" + 0
						+ "k");
			} else if ("findPathNpc".equals(index)) {
				dialog.showFindPathForm();
			}
		} else if (index.startsWith("g")) {
			if ("getNpcDisplay".equals(index)) {

				dialog.direction = Byte.parseByte(TextWidget.readUntil(str,
						':'));

				dialog.mode = Byte.parseByte(TextWidget.readUntil(str, ':'));

				dialog.phase = Byte.parseByte(TextWidget.readUntil(str, ':'));

				dialog.setFlags(dialog.direction + "", dialog.mode + "",
						dialog.phase + "");
			} else if ("gm".equals(index)) {
				buildPacket(16777227, TextWidget.readUntil(str, ':'));
				showMessage("\u60a8\u7684\u6d88\u606f\u5df2\u53d1\u9001");
			}
		} else if (index.startsWith("h")) {

			// Reads the help name from the command name itself, so only a name of exactly 'help'
			// opens the first help page.
			StringBuffer helpWord = new StringBuffer(index);
			String helpName = TextWidget.readUntil(helpWord, ':');

			TextWidget.readUntil(helpWord, ':');
			if ("help".equals(helpName)) {
				loadFormFile("/xml/help/help_0.xml");
			}
		} else if (index.startsWith("i")) {
			if ("idk".equals(index)) {
				parseLoginResponse(TextWidget.readUntil(str, ':'));
			}
		} else if (index.startsWith("j")) {

		} else if (index.startsWith("k")) {
			// keyset opens the bar form; keyset0, keyset1 and keyset2 open the skill, bag and
			// key-binding chooser grids; keyset3 and keyset4 reopen a bar form with the four
			// fields kept as its temp value.
			if (index.equals("keyset")) {

				showItemGrid((byte) -1);
				// The bar form is left alone on the stack, so the chooser grids open over it and
				// their ud() reaches it.
				accept(getForm());
			} else if (index.equals("keyset0")) {
				showItemGrid((byte) 0);
			} else if (index.equals("keyset1")) {

				showItemGrid((byte) 3);
			} else if (index.equals("keyset2")) {

				showItemGrid((byte) 2);
			} else if (index.equals("keyset3")) {

				StringBuffer keyFields = new StringBuffer();
				for (int a = 0; a < 4; a++) {
					keyFields.append(TextWidget.readUntil(str, ':'));
					if (a != 3) {
						keyFields.append(":");
					}
				}
				loadFormFile("/xml/skillKey.xml");
				loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, keyFields
						.toString());
			} else if ("keyset4".equals(index)) {

				StringBuffer keyFields = new StringBuffer();
				for (int a = 0; a < 4; a++) {
					keyFields.append(TextWidget.readUntil(str, ':'));
					if (a != 3) {
						keyFields.append(":");
					}
				}
				this.relayout();
				loadFormFile("/xml/temp_skillKey.xml");
				loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, keyFields
						.toString());
			} else if ("keyInit".equals(index)) {
				buildPacket(GameHelper.keyInitCommand, null);
			} else if ("keyChange".equals(index)) {
				saveKeyMap(str);
			} else if ("key00".equals(index)) {
				fillKeySetForm();
			}
		} else if (index.startsWith("l")) {

			// Opens the account-binding page through request 7 with bindStatus 0.
			if (index.equals("lo2")) {
				PassportRequest pr = new PassportRequest((byte) 7);
				pr.bindStatus = 0;
				pr
						.setUrl("http://passport.example:8080/passport/ui?ui=bind.xml");
				MessageQueue.enqueue(pr);
			} else if (index.equals("lo3")) {
				// Logs in with the name and password in the fields, keeping the current domain.
				userName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				account = userName + defaultDomain;
				// On channel 1 the request goes through type 10 carrying 1 unless cmnetDisabled;
				// every other channel sends type 1 directly. register and logon follow the same
				// rule.
				if (channel == 1) {

					if (cmnetDisabled) {
						MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_LOGIN));
					} else {
						MessageQueue.enqueue(new PassportRequest((byte) 10,
								PassportRequest.REQ_LOGIN));
					}

				} else {
					MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_LOGIN));
				}

			} else if (index.equals("logon")) {
				// Like lo3, but the account label field after the password can change the domain
				// on channel 4, and the daily phone check runs afterwards.
				firstLaunch = true;
				userName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				autoLogin = false;
				parseDomain(str);
				account = userName + defaultDomain;
				if (channel == 1) {
					if (cmnetDisabled) {
						MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_LOGIN));
					} else {

						MessageQueue.enqueue(new PassportRequest((byte) 10,
								PassportRequest.REQ_LOGIN));
					}

				} else {
					MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_LOGIN));
				}

				checkDailyReset();

			} else if (index.equals("logon_q")) {
				// Saves the entered account and label. With a stored server it connects directly
				// (on channel 1 only when cmnetDisabled is set), otherwise it sends a login
				// request; both paths end with the daily phone check.
				userName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				firstLaunch = false;
				parseDomain(str);

				account = userName + defaultDomain;
				GameHelper.saveStrings(new String[] { userName, password },
						"user");
				GameHelper
						.saveStrings(new String[] { accountSuffixLabel },
								accountType);

				if (userName == null) {
					firstLaunch = true;
					MessageQueue.enqueue(new PassportRequest((byte) 18));
				} else {
					// With a stored account, autoLogin is set and lastServer[0] is reused; only
					// channel 1 with cmnet enabled still goes through request 10.
					if (hasOldAccount) {
						autoLogin = true;

						if (channel == 1) {
							if (cmnetDisabled) {
								connectServer(new StringBuffer(lastServer[0]));
							} else {
								MessageQueue.enqueue(new PassportRequest((byte) 10,
										PassportRequest.REQ_LOGIN));
							}
						} else {
							connectServer(new StringBuffer(lastServer[0]));
						}
					} else {
						if (channel == 1) {
							MessageQueue.enqueue(new PassportRequest((byte) 10,
									PassportRequest.REQ_LOGIN));
						} else {
							MessageQueue.enqueue(new PassportRequest(PassportRequest.REQ_LOGIN));
						}

					}

				}

				checkDailyReset();
			} else if ("log".equals(index)) {
				// Opens the server list form.
				loadFormFile("/xml/selectServer.xml");
			} else if (index.equals("lookNpc")) {
				PacketDispatcher.getPlayer().npcList.removeAllElements();
				String result = TextWidget.readUntil(str, ':');
				String[] cellParts = GameHelper.splitByChar(result, ',');
				// The field is "y,x" (the scene map's {row},{col}); moveTo takes the row first, as
				// in lookNpcName and toAim. Fewer than two parts or non-numeric parts throw.
				short cellRow = Short.parseShort(cellParts[0]);
				short cellCol = Short.parseShort(cellParts[1]);
				PacketDispatcher.getPlayer().moveTo(cellRow, cellCol, false);
				PacketDispatcher.getView().needsRedraw = true;
				setState((byte) 4);
			} else if (index.equals("lookNpcName")) {
				// Walks to a named NPC's cell when the object manager knows that name; otherwise
				// it shows the name with a not-found message.
				String name = TextWidget.readUntil(str, ':');
				Entity npc = ObjectManager.findByName(name);
				if (npc != null) {
					PacketDispatcher.getPlayer().moveTo(npc.mapCellY,
							npc.mapCellX, false);
					PacketDispatcher.getView().needsRedraw = true;
					setState((byte) 4);
				} else {
					showMessage(name + ","
							+ "\u4e0d\u5b58\u5728\uff01");
				}
			} else if (index.equals("lookCurSceneMap")) {

				// The first use creates the scene map. With the current map's Payload cached, its
				// scene data loads and the player position syncs; otherwise packet 33554438 asks
				// for the map and setActive(false) is called.
				if (dialog == null) {
					dialog = new SceneMap(true);
					Payload node = findScreen(PacketDispatcher.getView().modeConfig.mapName);
					if (node != null) {
						dialog.loadScene(node.data);
						// the current map's nodes, as the scene's reply (0x02001005) gives them
						dialog.setNodes(PacketDispatcher.getView().modeConfig.mapObjects, PacketDispatcher.getView().modeConfig.taskNpcs, PacketDispatcher.getView().modeConfig.otherNpcs);
						PacketDispatcher.getGame().dialog
								.setFlags(
										PacketDispatcher.getView().modeConfig.sceneX,
										PacketDispatcher.getView().modeConfig.sceneY,
										PacketDispatcher.getView().modeConfig.sceneDir);
						dialog.syncSelfPosition();
					}

					else {
						buildPacket(33554438,
								PacketDispatcher.getView().modeConfig.mapName);
						setActive(false);
					}
				} else {

					dialog.inWorld = true;
					Payload node = findScreen(PacketDispatcher.getView().modeConfig.mapName);
					if (node != null) {
						dialog.loadScene(node.data);
						PacketDispatcher.getGame().dialog
								.setFlags(
										PacketDispatcher.getView().modeConfig.sceneX,
										PacketDispatcher.getView().modeConfig.sceneY,
										PacketDispatcher.getView().modeConfig.sceneDir);
						dialog.syncSelfPosition();
					}

					else {
						buildPacket(33554438,
								PacketDispatcher.getView().modeConfig.mapName);
						setActive(false);
					}
				}
			}
		} else if (index.startsWith("m")) {
			if (index.equals("modifypd")) {
				userName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');

				loadingText = TextWidget.readUntil(str, ':');
				MessageQueue.enqueue(new PassportRequest((byte) 5));
			}
		} else if (index.startsWith("n")) {
			if ("nettip".equals(index)) {
				GameHelper.saveRecord(new byte[] { 1 }, netTipKey);
				PassportRequest.ready = false;
			}
		} else if (index.startsWith("o")) {
			if ("outDoor".equals(index)) {
				// Steps the player off the portal on the current tile, if there is one. Candidates
				// two tiles away are tried in the order (-2,-2), (0,-2), (+2,-2), (-2,0), (+2,0),
				// (-2,+2), (0,+2), (+2,+2); the first walkable one outside the area wins.
				int stepX = 0;
				int stepY = 0;
				MapNode r = Player.findPortal(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
				if (r == null) {
					return;
				}

				short portalX = PacketDispatcher.getView().toWorldX(r.tileX, r.tileY);
				short portalY = PacketDispatcher.getView().toWorldY(r.tileX, r.tileY);
				int px = 0;
				int py = 0;

				// areaLeft..areaRight and areaTop..areaBottom span the 3x3 block around the portal cell r;
				// a side that would step outside the view or the scene collapses onto r's own column or
				// row, e.g. r.cellX 0 gives areaLeft = 0.
				int areaLeft = r.tileX - 1, areaRight = r.tileX + 1;
				int areaTop = r.tileY - 1, areaBottom = r.tileY + 1;
				if (!(areaLeft >= 0 && portalX - 1 >= 0)) {
					areaLeft = r.tileX;
				}

				if (!(areaRight <= PacketDispatcher.getView().mapWidth - 1 && portalX + 1 <= PacketDispatcher.getView().modeConfig.sceneWidth - 1)) {
					areaRight = r.tileX;
				}

				if (!(areaTop >= 0 && portalY - 1 >= 0)) {
					areaTop = r.tileY;
				}

				if (!(areaBottom <= PacketDispatcher.getView().mapHeight - 1 && portalY + 1 <= PacketDispatcher.getView().modeConfig.sceneHeight - 1)) {
					areaBottom = r.tileY;
				}

				// try the eight cells two steps away for a walkable one outside the area around r
				for (int c = 0; c < 8; c++) {
					// stepX and stepY are reset for every candidate, so when none of the eight qualifies
					// both end at 0 and the player does not move.
					px = PacketDispatcher.getPlayer().tileX;
					py = PacketDispatcher.getPlayer().tileY;
					stepX = 0;
					stepY = 0;
					if (c == 0) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 1) {
						px = PacketDispatcher.getPlayer().tileX;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 2) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 3) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 4) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 5) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 6) {
						px = PacketDispatcher.getPlayer().tileX;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 7) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < areaLeft || px > areaRight || py < areaTop || py > areaBottom)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							stepX = px - PacketDispatcher.getPlayer().tileX;
							stepY = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					}
				}
				// Example: player and portal at tile (5,5) give the area 4 to 6 on both axes;
				// (3,3) lies outside it, so if it is walkable the step is (-2,-2) and both the
				// tile and the map cell move by it.
				PacketDispatcher.getPlayer().mapCellX += stepX;
				PacketDispatcher.getPlayer().mapCellY += stepY;
				PacketDispatcher.getPlayer().cellHeight = PacketDispatcher.getView().modeConfig.regionAt(PacketDispatcher.getPlayer().mapCellX,
						PacketDispatcher.getPlayer().mapCellY);

				PacketDispatcher.getPlayer().cellFlags = PacketDispatcher.getView().modeConfig.flagsAt(PacketDispatcher.getPlayer().mapCellX,
						PacketDispatcher.getPlayer().mapCellY);
				// The old tile is cleared before tileX and tileY change and the new one is marked
				// after, so the two setSpriteFlag calls must stay on either side of the increments.
				PacketDispatcher.getView().setSpriteFlag(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY,
						false);
				PacketDispatcher.getPlayer().tileX += stepX;
				PacketDispatcher.getPlayer().tileY += stepY;
				PacketDispatcher.getView().setSpriteFlag(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY,
						true);
				PacketDispatcher.getPlayer().tileName = PacketDispatcher.getView()
						.getTileName(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
				PacketDispatcher.getPlayer().tileLabel = PacketDispatcher.getView()
						.getTileLabel(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);

				PacketDispatcher.getPlayer().setLookState((byte) 0);

			}
		} else if (index.startsWith("p")) {
			// Opens the named form file; reg.xml also gets a proposed account, and task.xml a
			// refreshed task list.
			if (index.equals("pop")) {
				String url = TextWidget.readUntil(str, ':');

				loadFormFile(url);

				if ("/xml/reg.xml".equals(url)) {
					this.fillRegForm();
				}
				else if("/xml/task.xml".equals(url)) {
					BagView.refreshList();
				}
			} else if ("pvp".equals(index)) {
				PacketDispatcher.getPlayer().showMessage(83886081, null);
				PacketDispatcher.getGame().relayout();
			} else if ("pk".equals(index)) {
				// PK needs a current target on a map of type 2 or 3 that has pvp on; it marks the
				// target, sends message 83886082 and interrupts the player.
				if (ObjectManager.current != null) {
					if (ModeConfig.mapTypeA != 2
							&& ModeConfig.mapTypeA != 3) {
						appendLog(
								"\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u8fdb\u884cPK",
								5);
						return;
					}
					if (ObjectManager.current.pvpEnabled) {
						ObjectManager.current.flags = 1;
						if (!PacketDispatcher.getPlayer().pvpEnabled) {
							appendLog(
									"\u4f60\u5f00\u542f\u4e86pvp\u529f\u80fd",
									5);
						}

						PacketDispatcher.getPlayer().showMessage(83886082, null);
						setActive(true);
						PacketDispatcher.getPlayer().interrupted = true;
					} else {
						appendLog(
								"\u5bf9\u65b9\u6ca1\u6709\u5f00pvp",
								5);
					}

				}
			} else if ("passDoor".equals(index)) {
				buildPacket(33554433, null);
			}
		} else if (index.startsWith("q")) {
			// A duel request is refused on maps whose type B is 2 or 3; otherwise the remaining
			// text goes out with packet 83886084.
			if (index.equals("qc")) {
				if (ModeConfig.mapTypeB == 2
						|| ModeConfig.mapTypeB == 3) {
					appendLog(
							"\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u8fdb\u884c\u5207\u78cb",
							5);
					return;
				}
				buildPacket(83886084, str.toString());
			} else if ("query".equals(index)) {
				// Query 'A' passes the next three fields; otherwise the numeric kind 1 passes
				// three more fields and any other kind only one.
				PassportRequest pr = new PassportRequest((byte) 8);
				String what = TextWidget.readUntil(str, ':');
				if ("A".equals(what)) {
					pr.prepareQuery(TextWidget.readUntil(str, ':'),
							TextWidget.readUntil(str, ':'),
							TextWidget.readUntil(str, ':'));
				} else {
					int h = Integer.parseInt(TextWidget.readUntil(str, ':'));
					if (h == 1) {
						pr.prepareQuery(Integer.toString(h),
								TextWidget.readUntil(str, ':'),
								TextWidget.readUntil(str, ':'),
								TextWidget.readUntil(str, ':'));
					} else {
						pr.prepareQuery(Integer.toString(h), null, null,
								TextWidget.readUntil(str, ':'));
					}
				}
				MessageQueue.enqueue(pr);
			}
		} else if (index.startsWith("r")) {
			if (index.equals("register")) {

				// Registration follows the same routing as logon: request 2, wrapped in request 10
				// on channel 1 unless cmnetDisabled is set.
				userName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				parseDomain(str);
				if (channel == 1) {
					if (cmnetDisabled) {
						MessageQueue.enqueue(new PassportRequest((byte) 2));
					} else {
						MessageQueue.enqueue(new PassportRequest((byte) 10,
								(byte) 2));
					}

				} else {
					MessageQueue.enqueue(new PassportRequest((byte) 2));
				}

			} else if (index.equals("ride")) {
				PacketDispatcher.getGame().setActive(false);
				PacketDispatcher.getPlayer().toggleRide();
				this.relayout();
			} else if (index.equals("remindDel")) {
				// Closes the reminder form and removes entry m unless it is a countdown (kind 6),
				// which stays until its time runs out.
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				if (reminders.size() > m) {
					Form2 reminds = findForm("reminds");
					if (reminds != null) {
						reminds.closeForm();
					}
					ArchiveEntry status = (ArchiveEntry) reminders
							.elementAt(m);
					if (status == null || status.kind != 6) {
						reminders.removeElementAt(m);
					}
				}
			} else if (index.equals("remindLast")) {
				// Shows reminder m when it is in range; the form's arrows then send the
				// neighbouring index.
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				if (m >= 0 && reminders.size() > m) {
					showReminder((byte) 0, (byte) m);
				}
			} else if (index.equals("remindNext")) {
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				if (m >= 0 && reminders.size() > m) {
					showReminder((byte) 0, (byte) m);
				}

			} else if (index.equals("rnm")) {
				createRandomRoleName();
			}
		} else if (index.startsWith("s")) {
			if ("skills".equals(index)) {

				// Builds the skill list from skills.xml, or from temp_skills.xml for skills_temp.
				showSkillList("/xml/skills.xml");
			} else if ("skills_temp".equals(index)) {
				showSkillList("/xml/temp_skills.xml");
			} else if (index.equals("sendC")) {
				// Sets the player's send mode from the next field and sends message 100663321.
				String sendMode = TextWidget.readUntil(str, ':');
				PacketDispatcher.getPlayer().mode = Byte.parseByte(sendMode);
				PacketDispatcher.getPlayer().showMessage(100663321, null);
			} else if ("scene".equals(index)) {

			} else if ("setDisplay".equals(index)) {
				// Fills the three display flags into setDisplay.xml and opens it; closeAll then
				// leaves it alone on the stack.
				sb = new StringBuffer();
				sb.append("scene.taskNpcDis=").append(dialog.direction);
				sb.append("scene.otherNpcDis=").append(dialog.mode);
				sb.append("scene.teamDis=").append(dialog.phase);

				String xml = Painter.replace(
						GameHelper.readTextResource("/xml/setDisplay.xml"),
						"{v0}", dialog.direction + "");
				xml = Painter.replace(xml, "{v1}", dialog.mode + "");
				xml = Painter.replace(xml, "{v2}", dialog.phase + "");
				loadFormStream(Painter.openResource(xml));
				this.closeAll();

			} else if (index.equals("send1")) {
				String xmlurl = TextWidget.readUntil(str, ':');
				SmsSender.targetCount = Integer.parseInt(xmlurl);
				// Example: targetCount 3 gives pendingCharge 300.
				pendingCharge = SmsSender.targetCount * 100;
				PassportRequest pr = new PassportRequest((byte) 11);
				MessageQueue.enqueue(pr);
			} else if (index.equals("send2")) {
				if (channel == 1 && !cmnetDisabled) {
					PassportRequest pr = new PassportRequest((byte) 10,
							(byte) 12);
					MessageQueue.enqueue(pr);
					setActive(false);

				}
			} else if ("setGraphics".equals(index)) {
				// Fills the four view settings into grapSet.xml and opens it.
				String d = "";
				String xml = GameHelper.readTextResource("/xml/grapSet.xml");
				d = Painter.replace(xml, "{ally}", viewSettings[0] + "");
				d = Painter.replace(d, "{enemy}", viewSettings[1] + "");
				d = Painter.replace(d, "{roleNm}", viewSettings[2] + "");
				d = Painter.replace(d, "{smallMap}", viewSettings[3] + "");
				loadFormStream(Painter.openResource(d));
			} else if (index.equals("setView")) {

				// Reads four view settings in the order of viewSettings and saves them.
				sb = new StringBuffer();
				sb.append("sss=").append(str);
				for (int a = 0; a < viewSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');
					viewSettings[a] = (byte) Integer.parseInt(t);
				}
				// The first two view settings also drive the unit view modes.
				Unit.allyView = viewSettings[0];
				Unit.enemyView = viewSettings[1];
				GameHelper.saveRecord(viewSettings, setViewKey);
				difficulty = 3;
			} else if (index.equals("setGame")) {
				// Fills the eight game settings into the channel's settings form, in gameSettings
				// order.
				String gameXml = "";
				if (channel == 1) {
					gameXml = GameHelper.readTextResource("/xml/gameSet_zw.xml");
				} else {

					gameXml = GameHelper.readTextResource("/xml/gameSet.xml");

				}

				String gs = Painter.replace(gameXml, "{vido}",
						gameSettings[0] + "");
				gs = Painter.replace(gs, "{dearP}", gameSettings[1] + "");
				gs = Painter.replace(gs, "{teamP}", gameSettings[2] + "");
				gs = Painter.replace(gs, "{friendP}", gameSettings[3] + "");
				gs = Painter.replace(gs, "{shifu}", gameSettings[4] + "");
				gs = Painter.replace(gs, "{armyP}", gameSettings[5] + "");
				gs = Painter.replace(gs, "{trade}", gameSettings[6] + "");
				gs = Painter.replace(gs, "{sec}", gameSettings[7] + "");
				loadFormStream(Painter.openResource(gs));

			} else if (index.equals("set_game")) {
				// Reads eight settings in gameSettings order, saves them and confirms with message
				// 50331655.
				for (int a = 0; a < gameSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');

					gameSettings[a] = (byte) Integer.parseInt(t);

				}
				GameHelper.saveRecord(gameSettings, gameKey);

				// Setting 0 equal to 0 enables soundEnabled; sound is only started or stopped
				// outside channel 1.
				soundEnabled = gameSettings[0] == 0;

				if (channel != 1) {
					if (soundEnabled)
						soundPlayer.play(0, 1, true);
					else
						soundPlayer.stopAll();
				}
				PacketDispatcher.getPlayer().showMessage(50331655, null);

			} else if (index.equals("setK")) {
				showKeySetMenu();
			}

			else if (index.equals("setInfo")) {
				// Keeps the rest of the command for a later updateSkill.
				infoBuffer = str;

			} else if (index.equals("scene")) {
				buildPacket(0x00000000, null);
			} else if (index.equals("stopLookPath")) {
				PacketDispatcher.getPlayer().stopLookPath();
			} else if ("setDefault".equals(index)) {

				// A negative index clears the default skill and saves an empty record; otherwise
				// only a skill of category 0 becomes the default, saved by its code under
				// defaultSkillKey.
				String skillText = TextWidget.readUntil(str, ':');
				int skillIndex = Integer.parseInt(skillText);
				if (skillIndex < 0) {
					PacketDispatcher.getPlayer().autoSkillName = null;
					try {
						GameHelper.saveRecord("".getBytes("UTF-8"),
								defaultSkillKey);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					if (PacketDispatcher.getPlayer().skillTable != null
							&& PacketDispatcher.getPlayer().skillTable.length > skillIndex
							&& PacketDispatcher.getPlayer().skillTable[skillIndex] != null) {

						if (PacketDispatcher.getPlayer().skillTable[skillIndex].category == 0) {

							PacketDispatcher.getPlayer().autoSkillName = PacketDispatcher
									.getPlayer().skillTable[skillIndex].code;

							try {
								GameHelper
										.saveRecord(
												PacketDispatcher.getPlayer().autoSkillName
														.getBytes("UTF-8"),
												defaultSkillKey);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
							appendLog(
									"\u9ed8\u8ba4\u6280\u80fd\u8bbe\u7f6e\u6210\u529f",
									5);
						} else {
							appendLog(
									"\u975e\u653b\u51fb\u7c7b\u6280\u80fd\u4e0d\u80fd\u8bbe\u4e3a\u9ed8\u8ba4\u6280\u80fd",
									5);
						}
					}
				}

			}

		} else if (index.startsWith("t")) {
			// Trade only shows that the request was sent.
			if (index.equals("trade")) {
				showMessage("\u8bf7\u6c42\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7");

			} else if (index.equals("team")) {
				// Opens the team form when the player has a team member, otherwise shows a
				// message.
				if (PacketDispatcher.getPlayer().hasTeamMember()) {
					loadFormStream(Painter.openResource(PacketDispatcher.getPlayer()
							.buildTeamXml()));
				} else {
					showMessage("\u60a8\u8fd8\u6ca1\u6709\u7ec4\u961f");
				}
			} else if (index.equals("tf")) {
				PacketDispatcher.getPlayer().showMessage(704643074,
						String.valueOf(PacketDispatcher.getPlayer().partyId));
				setActive(false);
			} else if (index.equals("talks")) {
				nextTalkLine();
			} else if (index.equals("transferScene")) {
				// Choosing the current map returns to the world; any other city is requested by
				// its key with packet 33554437.
				if (PacketDispatcher.getView().modeConfig.mapName.equals(board.cityKeys[board.selectedCity])) {
					PacketDispatcher.getGame().relayout();
					setState((byte) 4);
				} else {
					buildPacket(33554437, board.cityKeys[board.selectedCity]);
				}
			} else if (index.equals("toAim")) {
				// Zero coordinates are raised to 1 before the move; the row goes first, as for
				// lookNpc.
				if (dialog.selected.tileY == 0) {
					dialog.selected.tileY++;
				}
				if (dialog.selected.tileX == 0) {
					dialog.selected.tileX++;
				}
				PacketDispatcher.getPlayer().moveTo(dialog.selected.tileY, dialog.selected.tileX,
						false);
				PacketDispatcher.getView().needsRedraw = true;

				dialog.selectedIndex = 0;

				PacketDispatcher.getGame().setState((byte) 4);

				PacketDispatcher.getGame().closeAll();
			} else if (index.equals("toCancel")) {
				PacketDispatcher.getGame().closeAll();
			} else if (index.equals("tCharge")) {
				// Charging needs avatarIndex 0. With chargeFlag set it queues request 23 and then
				// 10 or 24; otherwise a charge less than 3600000 ms (an hour) after the last sends
				// packet 603979795 at once, and an older one queues 10 or 24.
				if (avatarIndex > 0) {
					showMessage("\u6b64\u5145\u503c\u65b9\u5f0f\u53ea\u80fd\u5728wap\u8054\u7f51\u4e0b\u4f7f\u7528!");
					return;
				}
				String xmlurl = TextWidget.readUntil(str, ':');
				SmsSender.targetCount = Integer.parseInt(xmlurl);
				if (chargeFlag) {
					PassportRequest pr = new PassportRequest((byte) 23);

					MessageQueue.enqueue(pr);
					if (PassportRequest.lastToken != null) {
						PassportRequest pr_tx = new PassportRequest(
								(byte) 10);
						MessageQueue.enqueue(pr_tx);
					} else {
						pr = new PassportRequest((byte) 24);

						MessageQueue.enqueue(pr);
					}
				} else {
					if (lastChargeTime != -1L
							&& currentTime - lastChargeTime <= 1000 * 60 * 60) {
						buildPacket(603979795, null);
						PacketDispatcher.getGame().setActive(true);
					} else {
						if (PassportRequest.lastToken != null) {
							PassportRequest pr_tx = new PassportRequest(
									(byte) 10);
							MessageQueue.enqueue(pr_tx);
						} else {
							PassportRequest pr_tx = new PassportRequest(
									(byte) 24);
							MessageQueue.enqueue(pr_tx);
						}

					}

				}
			}

		} else if (index.startsWith("u")) {
			if ("useItem".equals(index)) { // \u4f7f\u7528\u7269\u54c1
				// The slot number is the command text after its first character. Column 10 of the
				// slot is the delay in seconds and column 1 a time passed on; delay 3 sets
				// castTime 3000 and leaves the use to the player's timed action.
				int delay = 0;
				short slotIndex = Short.parseShort(Painter.skipChars(
						str.toString(), 1));
				if (BagView.bagSlots[slotIndex] != null) {

					String time = BagView.bagSlots[slotIndex][1].toString();
					delay = Byte.parseByte(BagView.bagSlots[slotIndex][10].toString());
					if (delay > 0) {
						PacketDispatcher.getPlayer().pendingItemArg = str.toString() + "," + time;
						PacketDispatcher.getPlayer().actionStart = currentTime;
						PacketDispatcher.getPlayer().castTime = delay * 1000;
						PacketDispatcher.getPlayer()
								.setAnimState((byte) 12);
						PacketDispatcher.getPlayer().actionType = 4;
						this.relayout();
						return;
					}
					// Without a delay the item is used at once on the current target (the player
					// himself when none is selected) and its cooldown starts.
					buildPacket(
							100663297,
							str.toString() + ":" + ObjectManager.currentOrPlayer().name);
					PacketDispatcher.getPlayer().setCooldownFor(time);
				}
			} else if (index.equals("upd")) {

				String url = TextWidget.readUntil(str, ':');
				String launchMode = TextWidget.readUntil(str, ':');
				// an empty second field selects the other launch mode
				launchUrl("http://" + url, launchMode.equals(""));
			}
		} else if (index.startsWith("v")) {

		} else if (index.startsWith("w")) {
			if ("worldMap".equals(index)) {
				// Creates the world map on first use, otherwise refreshes its selection, and shows
				// it.
				if (board == null) {
					createBoard();
				} else {
					board.updateSelection();
				}
				setState((byte) 6);
			}

		} else if (index.startsWith("x")) {

		} else if (index.startsWith("y")) {
			if ("yecx".equals(index)) {
				// Keeps the query type from the next field and queues request 6.
				queryType = Byte.parseByte(TextWidget.readUntil(str, ':'));
				PassportRequest req = new PassportRequest((byte) 6);
				MessageQueue.enqueue(req);

			}
		} else if (index.startsWith("z")) {

		}
	}







	public byte mode;






























	/**
	 * Turn offset of the role carousel on the 12-position ring, kept in -11 to 11; a multiple of 3
	 * means the carousel is at rest.
	 */
	private int carouselStep = -3;







	/**
	 * Leaves the role screen or intro for the world: resets the player's hit size and states,
	 * sends the chosen role (0x1000003) and 0x12000002, frees the logo and menu art and enters
	 * state 3 with intro data and reminders cleared.
	 */
	private void resetState() {
		active = false;
		PacketDispatcher.getPlayer().hitSize = (short) (settings
				.getSpriteOffsetY(PacketDispatcher.getPlayer().layer, -1) - 5);
		PacketDispatcher.getPlayer().setAnimState((byte) 0);
		PacketDispatcher.getPlayer().clearState((byte) 0);
		buildPacket(0x1000003, null);
		buildPacket(0x12000002, null);
		PacketDispatcher.getPlayer().showMessage(0x3000007, null);
		for (int idx = 0; idx < images.length; idx++)
			images[idx] = null;
		for (int idx = 0; idx < menuImages.length; idx++)
			menuImages[idx] = null;
		setState((byte) 3);
		ObjectManager.reset();
		introScript = null;
		GameLogic.events.removeAllElements();
		PacketDispatcher.getView().clear();
		reminders.removeAllElements();
	}

	private void applyKeyValues() {
		// keyMap needs at least 19 entries, read in this fixed order.
		keyUp = keyMap[10];
		keyDown = keyMap[11];
		keyLeft = keyMap[2];
		keyRight = keyMap[3];
		keyOk = keyMap[4];
		keySoftLeft = keyMap[5];
		keySoftRight = keyMap[6];
		keyStar = keyMap[7];
		keyHash = keyMap[8];
		key0 = keyMap[9];
		key1 = keyMap[10];
		key2 = keyMap[11];
		keyPrevRole = keyMap[12];
		keyNextRole = keyMap[13];
		keyFire = keyMap[14];
		keyClear = keyMap[15];
		keyMenu = keyMap[16];
		keyEnter = keyMap[17];
		keyBack = keyMap[18];
	}

	/**
	 * Each row's item '<row>a' gets the key code as its value and the key's name as its text;
	 * every such item must exist in the keySet form.
	 */
	private void fillKeySetForm() {
		Widget keySetForm;
		if ((keySetForm = findForm("keySet")) != null) {
			for (int idx = 0; idx < keyMap.length; idx++) {
				TextWidget spec = (TextWidget) keySetForm
						.findItem((new StringBuffer(String.valueOf(idx)))
								.append("a").toString());
				String valueText = String.valueOf(keyMap[idx]);
				spec.value = valueText;
				spec.setText(GameHelper.keyNames[keyMap[idx]]);
			}
			return;
		}
	}

	private void showKeySetMenu() {
		// Builds one table row per keyMap entry and puts them in keySet.xml at $key. Example: row
		// 3 with keyMap[3] = 7 gives a cell named '3a' with value '7' and text keyNames[7].
		StringBuffer buffer = new StringBuffer();
		String rowTemplate = "<td><a>$tl</a></td>";
		String cellTemplate = "<td><a nm='$nm' cmd='m:fun' val='$v' type='cell'>$text</a></td>";
		// keyNames must have at least keyMap.length entries, because it is indexed by both row
		// and value.
		for (byte row = 0; row < keyMap.length; row++) {
			buffer.append("<tr>");
			buffer.append(Painter.replace(rowTemplate, "$tl",
					GameHelper.keyNames[row]));
			String nameCell;
			String valueCell;
			buffer
					.append(Painter.replace(valueCell = Painter.replace(
							nameCell = Painter.replace(cellTemplate, "$nm",
									(new StringBuffer(String.valueOf(row)))
											.append("a").toString()), "$v",
							String.valueOf(keyMap[row])), "$text",
							GameHelper.keyNames[keyMap[row]]));
			buffer.append("</tr>");
		}

		String text = GameHelper.readTextResource("/xml/keySet.xml");
		text = Painter.replace(text, "$key", buffer.toString());
		loadFormStream(Painter.openResource(text));
	}

	/**
	 * Proposes getPhoneNumber's result as the account, clears both password fields and focuses the
	 * first.
	 */
	private void fillRegForm() {
		Form2 regForm;
		if ((regForm = findForm("reg")) != null) {
			// The account is proposed; the password is left for the user to type, twice.
			String phone = getPhoneNumber(7);
			FormItem nameItem;
			if ((nameItem = regForm.findItem("name")) != null) {
				((InputField) nameItem).setText(phone);
				FormItem passwordItem;
				((InputField) (passwordItem = regForm.findItem("password")))
						.setText("");
				FormItem password1Item;
				((InputField) (password1Item = regForm.findItem("password1")))
						.setText("");
				regForm.focusItem(passwordItem);
			}
			return;
		}
	}

	/**
	 * Asks for the phone number when a day or more has passed since lastDailyTime; with
	 * lastDailyTime 0 (no PHONE record) the first check always asks. The new time is kept only in
	 * memory here.
	 */
	private static void checkDailyReset() {
		long now;
		if (((now = (new Date()).getTime()) - lastDailyTime) / 1000L / 60L / 60L
				/ 24L >= 1L) {
			MessageQueue.enqueue(new PassportRequest(PassportRequest.GET_CLIENT_PHONE));
			lastDailyTime = now;
			return;
		}
	}

	/**
	 * Leaves the intro animation (state 13) as its last row does: state 14 shows the closing lines
	 * and then enters the world.
	 */
	public final void skipAnimation() {
		setState((byte) 14);
	}

	/**
	 * Closes the open menu after a menu command (ride, pvp, item use, scene transfer, key set-up),
	 * so the game view shows again.
	 */
	public final void relayout() {
		accept((Form2) null);
		setDirty(true);
	}

	/**
	 * Closes the open forms except one just opened over them: a single open form (the scene-map
	 * target popup) closes; a form opened over another (setDisplay over scenePop) stays alone.
	 */
	public final void closeAll() {
		Form2 top = getForm();
		accept(top == getCurrentForm() ? null : top);
		setDirty(true);
	}

	/**
	 * Shows the item form the server sends as text (packet 0x0600100E).
	 */
	public final void openItem(String xml) {
		loadFormStream(Painter.toStream(xml));
	}

	/**
	 * Puts the text into message.xml at $text, opens it and calls setDone(true).
	 */
	public final void showMessage(String message) {
		String text = GameHelper.readTextResource("/xml/message.xml");
		text = Painter.replace(text, "$text", message);
		loadFormStream(Painter.openResource(text));
		setDone(true);
	}

	/**
	 * Clears summons, pending data, chat, both log queues and the ally list first; action 0 then
	 * closes the connection and returns to the menu with loading reset, and action 1 enters state
	 * 100.
	 */
	public final void handleMenuAction(byte action) {
		ObjectManager.summons.removeAllElements();
		PacketDispatcher.getPlayer().pendingData = null;
		ChatManager.reset();
		PacketDispatcher.getPlayer().setAnimState((byte) 0);
		infoLog.removeAllElements();
		messageLog.removeAllElements();
		PacketDispatcher.getPlayer().allyList = null;
		switch (action) {
		case 0:
			if (PacketDispatcher.connection != null) {
				PacketDispatcher.connection.close();
			}
			ObjectManager.reset();
			accept((Form2) null);
			loadProgress = 0;
			setState((byte) 2);
			return;

		case 1:
			ObjectManager.reset();
			setState((byte) 100);
			break;
		}
	}

	/**
	 * Draws the role carousel, the information box of the front role and the labels, then reads
	 * keys while the carousel is at rest.
	 */
	private void paintRoleSelect(Graphics graphics) {
		String actionText = "\u64cd\u4f5c";
		if (menuItems == null || menuItems[selectedRole] == null)
			actionText = "\u521b\u5efa";
		drawLabeledBox(graphics, 0, 0, screenWidth, screenHeight,
				"\u9009\u62e9\u89d2\u8272", actionText, "\u8fd4\u56de");
		// Example at width 240: halfWidth is 75, so ring position 9 lands at (120, 205), the
		// lowest and front spot, position 3 at (120, 105) at the back, and position 0 at (195,
		// 155) on the right.
		int halfWidth = screenWidth - 90 >> 1;
		int centerX = screenWidth >> 1;
		// The ring has 12 positions with the 4 slots 3 apart. The +12 keeps the index non-negative
		// because carouselStep stays in -11..11. The tables are divided by 10000, so they hold
		// values scaled by 10000.
		for (int slot = 0; slot < 4; slot++) {
			int slotX = centerX
					+ (halfWidth * cosTable[(((slot * 3 + carouselStep) + 12) % 12)] / 10000);
			int slotY = 155 - (50 * sinTable[(((slot * 3 + carouselStep) + 12) % 12)] / 10000);
			drawSelection(graphics, slotX, slotY, (byte) 0);
			// Position 9 is the front slot. It is highlighted only when the carousel is at rest
			// (carouselStep a multiple of 3).
			if ((((slot * 3 + carouselStep) + 12) % 12 == 9) && carouselStep % 3 == 0) {
				drawSelection(graphics, slotX, slotY, (byte) 1);
				Painter.ring.drawFrame(graphics, slotX - 30 - 12
						- frameCounter % 3, slotY - 27, 0, Painter.TRANS_MIRROR);
				Painter.ring.drawFrame(graphics, slotX + 30 + frameCounter % 3,
						slotY - 27, 0, 0);
			}
			if (menuItems != null && menuItems[slot] != null) {
				TextWidget spec;
				(spec = new TextWidget(null))
						.parseSpecs((new StringBuffer(String
								.valueOf(menuItems[slot]))).append(":000:001")
								.toString());
				GameData.drawAnimation(graphics, Short
						.parseShort(TextWidget.readUntil(new StringBuffer(
								menuItems[slot]), ':')), spec.picSubType,
						spec.picData, slotX, slotY, false);
				if (((slot * 3 + carouselStep) + 12) % 12 != 9) {
					Painter.marker
							.drawFrame(graphics, slotX - 26, slotY - 56, 0, 0);
				}
			} else {
				Painter.emptySlot.drawFrame(graphics, slotX - 11, slotY - 60, 0, 0);
			}
		}

		// Rotate the carousel one step per frame until it lands on a slot
		if (roleCursor != 0) {
			// Example: roleCursor 1 from rest moves carouselStep to 1, 2 and 3 over three frames;
			// at 3 selectedRole drops by one, wrapping 0 to 3, and the turn stops. Passing 11 or
			// -11 resets it to 0, still a multiple of 3.
			carouselStep += roleCursor;
			if (carouselStep > 11 || carouselStep < -11) {
				carouselStep = 0;
			}
			if (carouselStep % 3 == 0) {
				selectedRole -= roleCursor;
				if (selectedRole > 3) {
					selectedRole = 0;
				}
				if (selectedRole < 0) {
					selectedRole = 3;
				}
				roleCursor = 0;
			}
		}
		int boxWidth = screenWidth - 28;
		int boxY = screenHeight - (Form2.buttonHeight + 10 + 8) - 44;
		Painter.fillRoundBox(graphics, 14, boxY, boxWidth, 44, 0xff6d00,
				0x190400);
		graphics.setColor(0x7c2600);
		graphics.drawRoundRect(14, boxY, boxWidth, 44, 5, 5);
		// For a filled slot the box shows the role's sprite, a flag chosen by column 3 of
		// itemTable, and columns 0, 1, 4 and 2 as two text lines; an empty slot shows the create
		// prompt, split over two lines when it is too wide.
		if (menuItems != null && menuItems[selectedRole] != null) {
			int pad = 0;
			int textY = boxY + 2;
			graphics.setColor(0xffffff);
			settings.drawSprite(graphics, frameDelays[selectedRole],
					14 + pad + 2, textY, 0);

			Painter.flagSprites[0]
					.drawFrame(graphics, screenWidth - 40, boxY, 0, 0);
			if ("\u5e1d\u56fd".equals(itemTable[selectedRole][3])) {
				Painter.flagSprites[1].drawFrame(graphics, screenWidth - 40 + 4,
						textY, 0, 0);
			} else if ("\u5929\u6781".equals(itemTable[selectedRole][3])) {
				Painter.flagSprites[2].drawFrame(graphics, screenWidth - 40 + 3,
						textY, 0, 0);
			}
			graphics.drawString((new StringBuffer(String
					.valueOf(itemTable[selectedRole][0]))).append(" (")
					.append(itemTable[selectedRole][1]).append(")").toString(),
					60, boxY + 2 + 2, 20);
			graphics.drawString((new StringBuffer(String
					.valueOf(itemTable[selectedRole][4]))).append(" (")
					.append(itemTable[selectedRole][2]).append(")").toString(),
					60, boxY + 2 + 2 + 20, 20);
		} else {
			int textY = boxY + 2 + 2;
			graphics.setColor(0xffffff);
			int stringWidth = BaseScreen.font
					.stringWidth("\u6309\u786e\u5b9a\u952e\u521b\u5efa\u65b0\u89d2\u8272");
			if (screenWidth - 30 >= stringWidth) {
				graphics.drawString(
						"\u6309\u786e\u5b9a\u952e\u521b\u5efa\u65b0\u89d2\u8272",
						screenWidth >> 1, textY, 17);
			} else {
				graphics.drawString("\u6309\u786e\u5b9a\u952e",
						screenWidth >> 1, textY, 17);
				graphics.drawString("\u521b\u5efa\u65b0\u89d2\u8272",
						screenWidth >> 1, textY + 20, 17);
			}
		}
		// Keys are read only with no form open and the carousel at rest; turning keys set
		// roleCursor and return at once.
		if (getCurrentForm() == null
				&& carouselStep % 3 == 0) {
			if (isKeyPressed(keyPrevRole)) {
				roleCursor = 1;
				clearKeys();
				return;
			} else if (isKeyPressed(keyNextRole)) {
				roleCursor = -1;
				clearKeys();
				return;
			} else if (isKeyPressed(keyBack)) {
				loadFormFile("/xml/selectRoleBack.xml");
			} else {
				if (!isKeyPressed(keyEnter)
						&& !isKeyPressed(keyFire)) {
					return;
				}
				if (menuItems != null && menuItems[selectedRole] != null) {
					String text = GameHelper
							.readTextResource("/xml/selectRoleMenu.xml");
					text = Painter.replace(text, "{roleId}",
							(new StringBuffer()).append(roleIds[selectedRole])
									.toString());
					loadFormStream(Painter.openResource(text));
				} else {
					loadFormFile("/xml/createRole.xml");
					createRandomRoleName();
				}
			}
			roleCursor = 0;
			clearKeys();
		}
	}

	/**
	 * Makes six characters from 0 to 9 and a to z and puts them in the editable 'rolenm' field and
	 * the value of 'rnm'; the createRole form must be open.
	 */
	private void createRandomRoleName() {
		String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuffer buffer = new StringBuffer();
		for (int idx = 0; idx < 6; idx++) {
			buffer.append(alphabet.charAt(GameHelper.randomInt(36)));
		}

		Widget createRole;
		InputField nameField;
		if ((nameField = (InputField) (createRole = this
				.findForm("createRole")).findItem("rolenm")) != null) {
			nameField.setText(buffer.toString());
		}
		TextWidget nameText;
		if ((nameText = (TextWidget) createRole.findItem("rnm")) != null) {
			String roleName = buffer.toString();
			nameText.value = roleName;
		}
	}

	/**
	 * Draws the marker twice, the right half mirrored, so the pair is centred on x.
	 */
	public static void drawSelection(Graphics graphics, int x, int y,
			byte role) {
		Painter.roleMarkers[role].drawFrame(graphics, x - 26, y - 13, 0, 0);
		Painter.roleMarkers[role].drawFrame(graphics, x, y - 13, 0,
				Painter.TRANS_MIRROR);
	}

	/**
	 * Levels 1 and below go to the banner queue, 5 replaces the single notice, the rest go to the
	 * message queue. Each queue keeps at most 30 elements, that is 15 pairs, dropping the oldest
	 * pair.
	 */
	public static void appendLog(String text, int level) {
		Vector target;
		if (level <= 1) {
			target = infoLog;
		} else if (level == 5) {
			pendingNotice = text;
			return;
		} else {
			target = messageLog;
		}
		target.addElement(Integer.toString(level));
		target.addElement(text);
		if (target.size() > 30) {
			target.removeElementAt(0);
			target.removeElementAt(0);
		}
	}

	/**
	 * Stops music outside channel 1 and clears keys held when the canvas is hidden.
	 */
	public final void hideNotify() {
		if ((channel != 1) && (soundPlayer != null)) {
			soundPlayer.stopAll();
		}
		clearKeys();
	}

	/**
	 * Stops all sound, restarts the world music when it should play, clears keys and sends packet
	 * 0x2c000016.
	 */
	public final void showNotify() {
		if ((channel != 1) && (soundPlayer != null)) {
			soundPlayer.stopAll();
		}
		// The world's music, which hideNotify stopped, plays again as setState(4) started it.
		if (state2 == 4 && channel != 1 && soundEnabled && soundPlayer != null) {
			soundPlayer.play(0, 1, true);
		}
		clearKeys();
		buildPacket(0x2c000016, null);
	}

	/**
	 * On each pass takes line number lineIndex by dropping that many lines, after turning \r into
	 * \n and adding a final newline; the loop ends when no whole line is left. Example:
	 * 'userId=u1\nkey=7' sets userId 'u1' and chargeInfo '7'.
	 */
	public final void parseLoginResponse(String response) {
		int lineIndex = 0;
		while (true) {
			int skip = lineIndex;
			String source = response;
			String line;
			if (!(line = response.replace('\r', '\n')).endsWith("\n")) {
				line = (new StringBuffer(String.valueOf(line))).append("\n")
						.toString();
			}
			if (line != null) {
				for (int k = 0; k < skip; k++) {
					if (line.indexOf(10) + 1 <= line.length()) {
						line = line.substring(line.indexOf(10) + 1);
					}
				}
				if (line.indexOf(10) != -1) {
					line = line.substring(0, line.indexOf(10));
				} else {
					line = null;
				}
			}
			String current = line;
			if (line == null) {
				break;
			}
			if (current.startsWith("userId=")) {
				userId = current.substring(current.indexOf("userId=") + 7);
			} else if (current.startsWith("key=")) {
				chargeInfo = current.substring(current.indexOf("key=") + 4);
			} else if (current.startsWith("hRet=")) {
				current.substring(current.indexOf("hRet=") + 5);
			}
			lineIndex++;
		}

		System.out
				.println((new StringBuffer("\u5f97\u5230\u7684userId\u503c\u4e3a\uff1a"))
						.append(userId).toString());
		// A userId other than the default and other than 'null' sets cmnetDisabled; otherwise the
		// defaults are restored and it is cleared.
		if (!userId.equals("b10451295") && userId != null
				&& !userId.equals("null")) {
			cmnetDisabled = true;
			return;
		} else {
			userId = "b10451295";
			chargeInfo = "1";
			cmnetDisabled = false;
			return;
		}
	}

	public final void launchUrl(String url, boolean exitAfter) {
		if (url.equals("http://")) {
			setDone(true);
			return;
		}
		try {
			exitPending = exitAfter;
			super.midlet.platformRequest(url);

			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// Falls back to seven random digits when no usable number is known
	public static String getPhoneNumber(int length) {
		// Example: a missing number or one of 10 digits gives seven random digits, each from
		// GameHelper.randomInt(10).
		if (phoneNumber == null || "".equals(phoneNumber)
				|| "13900000000".equals(phoneNumber)
				|| phoneNumber.length() < 11) {
			StringBuffer buffer = new StringBuffer();
			for (int idx = 0; idx < 7; idx++) {
				buffer.append(GameHelper.randomInt(10));
			}

			return buffer.toString();
		} else {
			return phoneNumber;
		}
	}

	public final void idleUpdate() {

	}

	/**
	 * Shows local time in state 4 only. now is currentTime plus the zone offset, hours = now /
	 * 3600000 % 24 and minutes = now / 60000 % 60, recomputed every 50 frames. Minutes below 10
	 * get a leading 0 digit, and two-digit hours push the colon 5 px right.
	 */
	public final void paintClock(Graphics graphics, boolean compact) {
		if (state2 != 4)
			return;
		int x = screenWidth
				- 1
				- 3
				* Painter.barSprite.image.getWidth()
				- 6
				- Painter.labelSprite.image.getWidth()
				- 14;
		int y;
		if (!compact) {
			y = screenHeight - 28 - 5 - 10;
		} else {
			y = screenHeight - 17;
			x = screenWidth >> 1;
		}
		long now = currentTime + startTime;
		graphics.setColor(65280);
		if (!compact) {
			if (frameCounter % 50 == 0) {
				hours = (int) ((now / 0x36ee80L) % 24L);
				minutes = (int) ((now / 60000L) % 60L);
			}
			settings.drawDigits(graphics, hours, x, y);
			int offset;
			if (hours > 9) {
				offset = 10;
			} else {
				offset = 5;
			}
			settings.drawSprite(graphics, 257, x + offset, y, 0);
			offset += 5;
			if (minutes > 9) {
				settings.drawDigits(graphics, minutes, x + offset, y);
				return;
			}
			settings.drawDigits(graphics, 0, x + offset, y);
			offset += 5;
			settings.drawDigits(graphics, minutes, x + offset, y);
		}
	}

	/**
	 * Loads the skill bar stored under the user id; a missing record or one of 16 bytes or less
	 * gives the defaults from itemDefinitions, otherwise the comma-separated values fill
	 * abilityGrid row by row.
	 */
	public static void loadUserCache(long userId) {
		accountName = null;
		byte[] bytes;
		if ((bytes = GameHelper.loadRecord(accountName = Long
				.toString(userId))) != null && bytes.length <= 16) {
			bytes = null;
		}
		String text = null;
		if (bytes != null) {
			try {
				text = new String(bytes, "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		String[] parts;
		// The stored values fill the grid that already exists, so abilityGrid must be allocated
		// with enough values in the record.
		if ((parts = GameHelper.splitCsv(text, ',')) == null) {
			PacketDispatcher.getPlayer().abilityGrid = new String[GameHelper.itemDefinitions.length][GameHelper.itemDefinitions[0].length];
			for (int row = 0; row < GameHelper.itemDefinitions.length; row++) {
				for (int col = 0; col < GameHelper.itemDefinitions[row].length; col++) {
					PacketDispatcher.getPlayer().abilityGrid[row][col] = GameHelper.itemDefinitions[row][col];
				}

			}

		} else {
			for (int row = 0; row < PacketDispatcher.getPlayer().abilityGrid.length; row++) {
				int length = PacketDispatcher.getPlayer().abilityGrid[row].length;
				for (int col = 0; col < length; col++) {
					PacketDispatcher.getPlayer().abilityGrid[row][col] = parts[col
							+ row * length];
				}

			}

		}
		// The user cache record is the user id followed by 'i'; an empty record gives a null
		// userCache.
		defaultSkillKey = null;
		byte[] cacheBytes = GameHelper
				.loadRecord(defaultSkillKey = (new StringBuffer(String
						.valueOf(Long.toString(userId)))).append("i")
						.toString());
		if (cacheBytes != null)
			try {
				String infoText;
				if ((infoText = new String(cacheBytes, "UTF-8")).length() == 0) {
					infoText = null;
				}
				PacketDispatcher.getPlayer().userCache = infoText;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	}



    // fields


    public final void showSkillList(String formXml) {
        // Ensure player has skills
        if (PacketDispatcher.getPlayer().skillTable == null || PacketDispatcher.getPlayer().skillTable.length == 0) {
            appendLog("您还没有技能", 5);
            return;
        }

        // One row per skill: an icon cell named 'sk:i' whose value is
        // 'description:category:code:duration:displayName', then name and level cells; the
        // footer's sillNum item carries the count.
        StringBuffer rows = new StringBuffer();
        String rowTpl = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td>" +
                "<td><a type='rim' btn='lr' rim='r0'>$name</a></td>" +
                "<td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";
        int skillCount = PacketDispatcher.getPlayer().skillTable.length;

        for (int i = 0; i < skillCount; i++) {
            rows.append("<tr>");
            String rowHtml;
            if (i < PacketDispatcher.getPlayer().skillTable.length) {
                Skill skill = PacketDispatcher.getPlayer().skillTable[i];
                String a = Painter.replace(rowTpl, "$nm", "sk:" + i);
                String b = Painter.replace(a, "$pic", skill.duration + "");
                String c = Painter.replace(b, "$v", skill.description + ":" + skill.category + ":" + skill.code + ":" + skill.duration + ":" + skill.displayName);
                // A zero cooldown leaves the cell without a menu. Otherwise animation 0 selects
                // menu m1 and any other value m0.
                // The menu's hint is the skill's bar entry, which 设置快捷键 (g:keyset4) puts on the
                // key the user picks.
                String entry = skill.category + ":" + skill.code + ":" + skill.duration + ":" + skill.displayName;
                if (skill.cooldown == 0) {
                    c = Painter.replace(c, "$menu", "");
                } else if (skill.animation == 0) {
                    c = Painter.replace(c, "$menu", "m:m1:" + entry);
                } else {
                    c = Painter.replace(c, "$menu", "m:m0:" + entry);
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
        footer = Painter.replace(footer, "$num", String.valueOf(skillCount));
        rows.append(footer);

        String formXmlContent = GameHelper.readTextResource(formXml);
        String full = Painter.replace(formXmlContent, "$skills", rows.toString());
        loadFormStream(Painter.openResource(full));
    }

    /**
     * Opens a chooser grid: type 0 or 1 lists attack skills with a level above 0 and a cooldown, 2
     * the key bindings and 3 the bag; -1 opens the bar form only. Every grid then fills the bar
     * slots from abilityGrid.
     */
    private void showItemGrid(byte type) {
        // 技能, 按键, 背包槽
        Vector items = new Vector();
        switch (type) {
            case 0:
            case 1:
                if (PacketDispatcher.getPlayer().skillTable != null) {
                    int len = PacketDispatcher.getPlayer().skillTable.length;
                    for (int i = 0; i < len; i++) {
                        Skill skill = PacketDispatcher.getPlayer().skillTable[i];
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

        if (type != -1) {
            StringBuffer page = new StringBuffer();
            String singleTpl = "<td><a nm='$nm' pic='11' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";

            if (type == 3) {
                // bag grid
                String bagTpl = "<td><a nm='$nm' pic='11' num='$num' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";

                int rowCount;
                // Rows hold 8 cells: a multiple of 8 gives count / 8 rows, or 3 rows when empty,
                // and otherwise one more row. Ten entries give 2 rows with 6 empty cells using
                // picture 10000.
                if (BagView.bagSlots.length % 8 == 0) {
                    rowCount = BagView.bagSlots.length == 0 ? 3 : BagView.bagSlots.length / 8;
                } else {
                    rowCount = BagView.bagSlots.length / 8 + 1;
                }

                for (int r = 0; r < rowCount; r++) {
                    page.append("<tr>");
                    for (int c = 0; c < 8; c++) {
                        int idx = (r << 3) + c;
                        String cell;
                        if (idx < BagView.bagSlots.length) {
                            if (BagView.bagSlots[idx] != null) {
                                // A bag cell's name is '3:-1:' plus slot columns 4, 2, 8 and 9,
                                // its cover is column 4 and its count column 0.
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
                            if (t.equals("0") || t.equals("1")) {
                                Skill skill = PacketDispatcher.getPlayer().findSkill(v);
                                String a = Painter.replace(singleTpl, "$nm", entry);
                                a = Painter.replace(a, "$pic", Integer.toString(skill.duration));
                                a = Painter.replace(a, "$v1", skill.displayName);
                                a = Painter.replace(a, "$v2", skill.description);
                                cell = a;
                            } else if (t.equals("2")) {
                                String a = Painter.replace(singleTpl, "$nm", entry);
                                // Binding entries are read back by their id minus 50, so
                                // keyBindings[i][0] must hold i + 50 for a cell to show its own
                                // row.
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
            loadFormStream(Painter.openResource(full));
            loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, null);
        } else {
            // type == -1, use dynamic form
            loadFormFile("/xml/skillKey.xml");
            loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, null);
        }
    }

    /**
     * Puts the chosen text into field 1 of the setInfo template, then sets the focused bar slot's
     * cover from field 2 and its value to the result; the ssk form and infoBuffer must exist.
     */
    public final void updateSkill(String s) {
        Form2 f = findForm("ssk");
        String template = infoBuffer.toString();
        String result = Painter.setField(template, 1, s);
        TextWidget ti = (TextWidget) f.getFocused();
        ti.coverId = (short) Integer.parseInt(Painter.getField(result, 2));
        ti.value = result;
        Form2.setInputEnabled(true);
    }

    // 解析并保存字节数据到指定key
    private void saveKeyMap(StringBuffer buf) {
        try {
            String cleaned = buf.toString();
            String[] parts = GameHelper.splitCsv(cleaned, ',');
            int len = parts.length;
            for (int i = 0; i < len; i++) {
                // keyMap must be at least as long as the list, and each part must parse as a
                // byte from -128 to 127. On failure nothing is saved, but bytes written before the
                // failure stay.
                keyMap[i] = Byte.parseByte(parts[i]);
            }
            GameHelper.saveRecord(keyMap, keyMapKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // applyKeyValues runs even after a failed parse, so a partly updated map takes effect.
        applyKeyValues();
    }

    // 将技能数据加载到技能选择界面
    private void loadSkillSlots(String[][] skillData, String tempValue) {
        // The form just opened: a chooser grid opens over the bar form, which is also "ssk".
        Form2 skillForm = getForm();
        // The temp item gets the given value, or '0' when none is given.
        TextWidget tempField = (TextWidget) skillForm.findItem("temp");

        if (tempValue != null) {
            tempField.value = tempValue;
        } else {
            tempField.value = "0";
        }

        if (skillForm != null) {
            for (int row = 0; row < skillData.length; row++) {
                int rowLen = skillData[row].length;
                for (int col = 0; col < rowLen; col++) {
                    // Slot items are named '<col + row * rowLen>:a'; in a grid with 4 columns, row
                    // 1, column 2 is item '6:a'.
                    int slotId = col + row * rowLen;
                    String slotKey = String.valueOf(slotId);
                    TextWidget slot = (TextWidget) skillForm.findItem(slotKey + ":a");

                    String raw = skillData[row][col];
                    String type = Painter.getField(raw, 0);
                    String id = Painter.getField(raw, 1);
                    String cover = Painter.getField(raw, 2);

                    if (slot == null || type.equals("-1")) {
                        continue;
                    }

                    slot.value = raw;

                    // Types 0, 1 and 3 take the cover from field 2 of the entry, type 2 from its
                    // key binding, and type -1 leaves the slot as it is.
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
        // Copies the comma-separated values row by row into abilityGrid and saves the text as it
        // came under the player's stamp; the text must hold a value for every slot.
        try {
            buf.toString();
            accountName = null;
            accountName = Long.toString(PacketDispatcher.getPlayer().stamp);
            String[] parts = GameHelper.splitCsv(buf.toString(), ',');
            String[][] skillSlots = PacketDispatcher.getPlayer().abilityGrid;
            for (int i = 0; i < skillSlots.length; ++i) {
                String[] row = skillSlots[i];
                int rowLen = row.length;
                for (int j = 0; j < rowLen; ++j) {
                    row[j] = parts[j + i * rowLen];
                }
            }
            byte[] b = buf.toString().getBytes("UTF-8");
            GameHelper.saveRecord(b, accountName);
            PacketDispatcher.getPlayer().refreshCooldowns();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存技能槽到记录（重新拼接后写入）
    private static void saveTeamRecords(StringBuffer buf) {
        // Same as saveRecords, but saves the values joined again with commas.
        try {
            accountName = null;
            accountName = Long.toString(PacketDispatcher.getPlayer().stamp);
            String[] parts = GameHelper.splitCsv(buf.toString(), ',');
            String[][] skillSlots = PacketDispatcher.getPlayer().abilityGrid;
            for (int i = 0; i < skillSlots.length; ++i) {
                String[] row = skillSlots[i];
                int rowLen = row.length;
                for (int j = 0; j < rowLen; ++j) {
                    row[j] = parts[j + i * rowLen];
                }
            }
            String joined = GameHelper.joinCsv(parts, ',');
            byte[] b = joined.getBytes("UTF-8");
            GameHelper.saveRecord(b, accountName);
            PacketDispatcher.getPlayer().refreshCooldowns();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存所有技能槽
    public final void saveShortcuts() {
        // Joins every slot row by row with commas; a 2 by 2 grid gives 'a,b,c,d' after the
        // trailing comma is removed.
        StringBuffer buf = new StringBuffer();
        String[][] slots = PacketDispatcher.getPlayer().abilityGrid;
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
        if (PacketDispatcher.getPlayer().hasTeamMember()) {
            loadFormStream(Painter.openResource(PacketDispatcher.getPlayer().buildTeamXml()));
            return;
        }
        showMessage("您还没有组队");
    }

    // 绘制单个单位条目
    public final void drawTroopEntry(Graphics g, Unit unit, int x, int y, int barWidth) {
        // Draws one unit's entry: icon, ready and target marks, level, hp and mp bars, then effect
        // icons with their timing strips.
        if (unit == null) return;
        unit.clampPoints();

        g.setClip(0, 0, screenWidth, screenHeight);
        int iconOffset;

        // Kind 100 uses the large layout, with the bar 32 px from the icon and 7 px tall bars;
        // other kinds are 20 px from the icon with 5 px bars.
        if (unit.kind == 100) {
            GameData.drawUnitIcon(g, unit, x, y);
            iconOffset = 32;
        } else {
            GameData.drawUnitIcon(g, unit, x, y);
            iconOffset = 20;
        }

        if (unit.attackReady) {
            settings.drawSprite(g, 335, x, y - 5, 0);
        }

        if (unit.kind == 0 && PacketDispatcher.getPlayer().lastTargetId == unit.stamp) {
            settings.drawSprite(g, 332, x + iconOffset, y + 16, 0);
        }

        if (unit.kind == 100) {
            settings.drawDigits(g, unit.level, x + iconOffset + 5, y + 26);
        } else {
            settings.drawDigits(g, unit.level, x + iconOffset + 5, y + 16);
        }

        // HP
        int hpFilled = unit.hp * barWidth / unit.maxHp;
        // Caps the fill at the full bar once hp * barWidth could pass the int range. For
        // example, with barWidth 40 the limit is 2^31 / 40 = 53687091, and any larger hp
        // draws a full bar.
        long dividend = (1L << 31) / barWidth;
        if ((long) unit.hp > dividend) {
            hpFilled = barWidth; // caps to bar limit
        }
        // A positive value that rounds down to zero still shows 2 pixels. For example, hp
        // 1, maxHp 100 and barWidth 40 give 40 / 100 = 0, so 2 is used.
        if (hpFilled == 0 && unit.hp > 0) {
            hpFilled = 2;
        }

        if (unit.kind == 100) {
            Painter.barFrames[0].drawFrame(g, x + iconOffset, y, 0, 0);
        } else {
            Painter.barFrames[1].drawFrame(g, x + iconOffset, y, 0, 0);
        }

        // draw HP bar fill
        if (hpFilled >= 0) {
            // The frame image shows a full bar, and the black rectangle covers the part past the
            // fill: hp 30 of 100 with barWidth 40 fills 12 px and blacks out the other 28.
            g.setColor(0x000000);
            if (unit.kind == 100) {
                g.fillRect(x + iconOffset + 16 + hpFilled, y + 4, barWidth - hpFilled, 7);
            } else {
                g.fillRect(x + iconOffset + 16 + hpFilled, y + 2, barWidth - hpFilled, 5);
            }
        }

        // MP
        int mpFilled = unit.mp * barWidth / unit.maxMp;
        if (mpFilled == 0 && unit.mp > 0) {
            mpFilled = 2;
        }

        // MP color
        if (unit.facingCode() == 0) {
            g.setColor(0x0000FF);
        } else if (unit.facingCode() == 1) {
            g.setColor(0x764F17);
        } else if (unit.facingCode() == 2) {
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
        // Effect icons sit five per row, 10 px apart, skipping ids of 0; an entry below y 10 puts
        // them under itself, otherwise 20 px above.
        for (int i = 0; i < slots; ++i) {
            if (unit.hpValues[i] == 0) continue;

            int rowOffset = 20;
            if (unit.kind == 100) {
                rowOffset = 32;
            }
            int drawY = y;
            if (y > 10) {
                drawY = y - 20;
                rowOffset = 0;
            }

            settings.drawSprite(g, unit.hpValues[i], x + i % 5 * 10, drawY + rowOffset + i / 5 * 10, 0);

            // 冷却进度
            if (unit.effectValues[i] > 5) {
                // An effect longer than 5 draws one strip per fifth of its length that has passed,
                // at least one and at most five. Length 1000 with 450 ms gone gives slice 200 and
                // two strips.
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
                    g.drawLine(x + i % 5 * 10, drawY + rowOffset + i / 5 * 10 + (f << 1),
                            x + i % 5 * 10 + 9, drawY + rowOffset + i / 5 * 10 + (f << 1));
                }
                g.setColor(oldColor);
            }

            if (unit.hpLosses[i] > 1) {
                settings.drawDigits(g, unit.hpLosses[i], x + i % 5 * 10, drawY + rowOffset + i / 5 * 10);
            }
        }
    }

    // 绘制带文字的方框
    public static void drawLabeledBox(Graphics g, int x, int y, int w, int h,
                                      String text1, String text2, String text3) {
        // Draws a dark outer frame and a lighter inner frame at the origin, then the three labels
        // through GameHelper.
        g.setColor(920069);
        g.drawRect(-1, -1, w + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(0, 0, w, h);
        settings.drawLabels(g, 0, 0, w, h, text1, text2, text3);
    }





    
    

	
    
    
    
    

    
    
    
    
    /**
     * Each packet starts with the command int; a non-null params becomes one UTF field, otherwise
     * the commands below write their own body and the rest write nothing. The bytes go to
     * PacketDispatcher.receive.
     */
    public final void buildPacket(int commandName, String params) {
        ByteStream outPacket;
        (outPacket = new ByteStream()).writeInt(commandName);
        if(params != null) {
	        outPacket.writeUTF(params);
        }
        else {
	        switch(commandName) {
	            // The writes give the login body's field order: version, account and password (a
	            // uid and an empty string on channel 6), transformText's value, platform, '0',
	            // chatText, userId, chargeInfo, pendingText, phone, build suffix and chatMode.
	            case 16777216: {
	            	outPacket.writeUTF(clientVersion);
	                
	                if (channel == 6) {
	                	outPacket.writeUTF(GameMidlet.getUid());
	                	outPacket.writeUTF("");
					}
					else {
	                    outPacket.writeUTF(account);
	                    outPacket.writeUTF(password);
					}
	               
	                outPacket.writeUTF(transformText());
	                outPacket.writeUTF(hint);
	                outPacket.writeUTF(zeroString);
	                outPacket.writeUTF(chatText);
	                outPacket.writeUTF(userId);
	                outPacket.writeUTF(chargeInfo);
	                outPacket.writeUTF(pendingText);
	                outPacket.writeUTF(phoneNumber == null ? "" : phoneNumber);
	                outPacket.writeUTF(buildSuffix);
	                outPacket.writeByte(chatMode);
                break;
                }
	            
	            case 0x01000003:
	            	outPacket.writeByte(roleId);
                break;
                
	            case 33554433:
            	outPacket.writeUTF(PacketDispatcher.getView().doorName);
                    break;
	
	            // The chat-settings packet carries one byte per channel flag.
	            case 301989890:
            	int i = chatSettings.length;
	            for (int j = 0; j < i; j++) {
	            	outPacket.writeByte(chatSettings[j]);
				}
	    		break;

	            // The direct charge packet carries userId, chargeInfo and the charge code.
	            case 603979795:
	            	outPacket.writeUTF(userId);
	            	outPacket.writeUTF(chargeInfo);
	            	outPacket.writeUTF(ChargeConfig.code);
	            	break;
	
	            default:
	                break;
	        }
        }
        
        //数据包接收
        PacketDispatcher.receive(outPacket.toByteArray());
        outPacket.close();
    }
	
    /**
     * Closes the forms and shows the next talk line in talk.xml's 'tals' list, then steps on;
     * after the last line it only closes the forms.
     */
    public final void nextTalkLine() {
    	this.accept((Form2)null);
		if(this.talkLine >= talkLines.length) {
			return;
		}
		this.loadFormFile("/xml/talk.xml");
		Form2 form;
		FormItem formItem;
		if((formItem = (form = getForm()).findItem("tals")) != null) {
			((PagedList)formItem).setCaption(this.talkLines[this.talkLine]);
		}
		
		++this.talkLine;
	}
    
	//应用频道选择
	public final void applyChannelFlags() {
		// Chat channel i maps to item i + 4 of the 'set' child; chatSettings[2] = 1 shows '1' in
		// item '6'. The chat form then opens.
		Widget widget = ChatManager.chatForm.findChild("set");
		for(int i = 0; i < chatSettings.length; i++) {
			((InputField)widget.findItem(Integer.toString(i+4))).setText(chatSettings[i] == 1 ? "" : "");
			((InputField)widget.findItem(Integer.toString(i+4))).setText(chatSettings[i] == 1 ? "1" : "0");
		}
		
		super.accept(ChatManager.chatForm);
		super.setVisible(true);
		super.repaint();
	}
	
	/**
	 * Puts the last world chat line at the top of the bar's 'prichart' table, first cutting the
	 * table to 9 rows when it holds more.
	 */
	private void refreshChatBar() {
		Widget bar;
		FormItem widget;
		if(getCurrentForm() == null || (bar = getCurrentForm().findByName("bar")) == null || (widget = bar.findItem("prichart")) == null || !(widget instanceof Table)) {
			return;
		}
		
		Table table = (Table)widget;
		FormItem created = FormItem.parse(Painter.toStream(ChatManager.lastWorldLine), this, this);
		if(table.childCount > 9) {
			table.setRowCount(9);
		}
		
		table.insertRow(created, 0);
	}

	/**
	 * Shows the text for 2 seconds, then returns to the given screen.
	 */
	private void showAlert(String text, Displayable another) {
		alert.setString(text);
		alert.setTimeout(2000);
		gameCore.display.setCurrent(alert, another);
	}

	/**
	 * Builds the native chat form for the target channel, or the current one when target is -1;
	 * channels 1 and 5 add the nickname field, and 5 clears it. reserve keeps the text typed so
	 * far.
	 */
	private void showInput(byte target, boolean reserve) {
		String str = chatInput.getString();
		ChatManager.defaultChannel = target;
		
		chatForm.deleteAll();
		chatForm.append(chatInput);
		if(reserve) {
			chatInput.setString(str);
		}
		else {
			chatInput.setString("");
		}
		
		chatForm.addCommand(okCommand);
		chatForm.addCommand(backCommand);
		chatForm.addCommand(insertCommand);
		chatForm.setCommandListener(this);
		
		if(target == -1) {
			if(ChatManager.currentChannel == 1 || ChatManager.currentChannel == 5) {
				chatForm.append(nickField);
			}
			
			chatForm.setTitle(ChatManager.CHANNEL_NAMES[ChatManager.currentChannel]);
		}
		else {
			chatForm.setTitle(ChatManager.CHANNEL_NAMES[target]);
			if(target == 1 || target == 5) {
				chatForm.append(nickField);
				if(target == 5) {
					nickField.setString("");
				}
			}
		}
		
		chatForm.append("最多可输入30个字符");
		gameCore.display.setCurrent(chatForm);
	}
	
	public final void commandAction(Command command, Displayable input) {
		// Sending checks the text, the nickname for private channels, closed channels and the
		// sending pace, then returns to the canvas; any refusal keeps the input form open.
		if(command == okCommand) {
			chatMessage = null;
			chatMessage = chatInput.getString().trim();
			String str = nickField.getString();
			
			if (!chatMessage.equals("")) {
				// On the channel-6 form the target is defaultChannel, elsewhere currentChannel;
				// both paths follow the same rules.
				if (ChatManager.currentChannel == 6) {
					if (ChatManager.defaultChannel == 1 || ChatManager.defaultChannel == 5) {
						if (str.equals("")) {
							showAlert("私聊对象为空，请重新输入", input);
							return;
						}
						
						ChatManager.addMessage(ChatManager.defaultChannel, 0L, str, chatMessage, true);
						chatMessage = new StringBuffer(String.valueOf(str)).append(":").append(chatMessage).toString();
						ChatManager.sendChat(301989889);
					}
					else {
						if (ChatManager.defaultChannel == 0) {
							if(chatSettings[0] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							// Channel 0 accepts a message only after animTickA passed 100 and the
							// other channels after animTickB passed 30; sending resets that
							// counter.
							if (ChatManager.animTickA > 100) {
								ChatManager.animTickA = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						else {
							if(chatSettings[ChatManager.defaultChannel] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickB > 30) {
								ChatManager.animTickB = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
							
						ChatManager.sendChat(301989888);
					}
				}
				else {
					if (ChatManager.currentChannel == 1 || ChatManager.currentChannel == 5) {
						if (str.equals("")) {
							showAlert("私聊对象为空，请重新输入", input);
							return;
						}

						ChatManager.addMessage(ChatManager.currentChannel, 0L, str, chatMessage, true);
						chatMessage = String.valueOf(str) + ":" + chatMessage;
						ChatManager.sendChat(301989889);
					}
					else {
						if (ChatManager.currentChannel == 0) {
							if (chatSettings[0] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickA > 100) {
								ChatManager.animTickA = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						else {
							if(chatSettings[ChatManager.currentChannel] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickB > 30) {
								ChatManager.animTickB = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						
						ChatManager.sendChat(301989888);
					}
				}
				
				gameCore.display.setCurrent(this);
				return;
			}
			
			showAlert("聊天内容为空，请重新输入", input);
		}
		else if(command == backCommand) {
			gameCore.display.setCurrent(this);
		}
		else if(command == insertCommand) {
			insertTemplates();
		}
	}
	
	//XML模板方式
	private void insertTemplates() {
		// Fills insert.xml with the 12 equipment slots at {equip} and every bag slot, each as a
		// link cell or an empty cell, then opens it over the canvas.
		String str = GameHelper.readTextResource("/xml/insert.xml");
		StringBuffer sb = new StringBuffer();
		//处理装备框
		String embedded = null;
		// Equipment is laid out 6 per row, bag slots 9 per row.
		for(int i = 0, count = 12; i < count; i++) {
			if(i%6 == 0) {
				sb.append("");
			}
			sb.append("");
			if(BagView.equipSlots[i][5] != null) {
				embedded = bubbleTemplate;
				embedded = Painter.replace(embedded, "", BagView.equipSlots[i][5].toString());
				embedded = Painter.replace(embedded, "", new StringBuffer("1:").append(Integer.toString(i)).toString());
				embedded = Painter.replace(embedded, "{name}", BagView.equipSlots[i][2].toString()); //显示名称
				sb.append(embedded);
			}
			else {
				sb.append(emptyBubble);
			}
			sb.append("");
			if(((i+1)%6) == 0) sb.append("");
		}

		str = Painter.replace(str, "{equip}", sb.toString());
		sb.delete(0, sb.length());
		
		//处理包裹框
		int bagSlotsLength = BagView.bagSlots.length;
		for(int i = 0; i < bagSlotsLength; i++) {
			if(i%9 == 0) {
				sb.append("");
			}
			sb.append("");
			if(BagView.bagSlots[i] != null) {
				embedded = bubbleTemplate;
				embedded = Painter.replace(embedded, "", BagView.bagSlots[i][4].toString());
				embedded = Painter.replace(embedded, "", new StringBuffer("2:").append(Integer.toString(i)).toString());
				embedded = Painter.replace(embedded, "{name}", BagView.bagSlots[i][2].toString()); //显示名称
				sb.append(embedded);
			}
			else {
				sb.append(emptyBubble);
			}
			sb.append("");
			if(((i+1)%9) == 0) sb.append("");
		}
		
		//计算不足9的倍数的空格子数
		int remainder = BagView.bagSlots.length % 9;
		// The last bag row is filled up to 9 cells: 20 slots leave a remainder of 2, so 7 empty
		// cells are added.
		if(remainder != 0) {
			for(int i = 0, size = 9 - remainder; i < size; i++) {
				sb.append("");
				sb.append(emptyBubble);
				sb.append("");
			}
			sb.append("");
		}
		
		str = Painter.replace(str, "", sb.toString());
		loadFormStream(Painter.toStream(str));
		gameCore.display.setCurrent(this);
	}
	
	//随机选取4条连续的提示文字并居中绘制
	private void drawTips(Graphics g) {
		if(slots == null) {
			slots = new int[4];
			// Picks four hints in a row from a random start, wrapping at the end; with 10 hints
			// and start 8 they are 8, 9, 0 and 1.
			for(int i = 0, base = GameHelper.randomInt(GameHelper.hintTexts.length); i < 4; i++) {
				slots[i] = (base++) % GameHelper.hintTexts.length;
			}
		}
		
		// The first hint goes at two fifths of twice the space above the bar text, with lines
		// lineHeight + 4 apart.
		int startY = (screenHeight * 5 / 6 - lineHeight - 2 - 4*(lineHeight + 4)) << 1;
		int oneThird = startY/5;
		for(int i = 0; i < slots.length; i++) {
			g.drawString(GameHelper.hintTexts[slots[i]], screenWidth >> 1, oneThird + i*(lineHeight + 4), Graphics.HCENTER | Graphics.TOP);
		}
	}
	
    public static boolean isSpecialScreen() {
		// True during intro loading and playback (states 12 and 13).
		if(state2 == 13 || state2 == 12) {
			return true;
		}
		
		return false;
	}
    
    //逐字节位变换
	private static String transformText() {
		// Maps each byte of the source text by shifting left 5, XOR with tmp, shifting right 5 and
		// inverting, then casts to byte and char.
		int tmp = 0xfff89f4a;
		StringBuffer sb = new StringBuffer();
		byte[] pass = "".getBytes();
		
		for (int i = 0; i < pass.length; i++) {
			sb.append((char)((byte)((pass[i] << 5 ^ tmp) >> 5 ^ -1)));
		}
		
		return sb.toString();
	}
	
	/**
	 * 显示提醒.
	 */
	public final void showReminder(byte target, byte arg) {
		// Shows a reminder form when reminders are on: target 0 shows entry arg with arrows to its
		// neighbours, target 1 shows it without arrows.
		if(gameSettings[7] != 0) {
			return;
		}
		
		Form2 form = new Form2(this, this);
    	try {
			form.load(readEncryptedStream("/xml/reminds.xml"), "form");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// A countdown entry puts its remaining minutes and seconds at {sec}.
    	switch(target) {
		    case 0://显示提醒
		    	if(reminders.size() > 0) {
		    		FormItem item;
		    		ArchiveEntry entry = (ArchiveEntry)reminders.elementAt(arg);
		    		if((item = (TextWidget)form.findItem("content")) != null) {
		    			String content = entry.path;
		    			if(entry.kind == 6) {
		    				int ct = (int) ((currentTime - entry.timestamp)/1000L);//过去秒数
			    			int tmp = (int) (entry.size - ct);//剩余秒数
			    			if(tmp < 0) {
			    				tmp = 0;
			    			}
			    			int sec = tmp%60;
			    			int min = tmp/60;
			    			String timeStr = min+""+sec;
		    				content = Painter.replace(content, "{sec}", timeStr+"");
		    			}
		    			
		    			((TextWidget)item).setText(content);
		    		}
		    		
		    		FormItem formItem;
		    		if((formItem = (TextWidget)form.findItem("")) != null) {
		    			((TextWidget)formItem).setText(entry.target);
		    			((TextWidget)formItem).value = arg+"";
		    			((TextWidget)formItem).setCommand(entry.owner);
		    		}
		    		
		    		// 'next' shows picture 189 while a lower index exists, and 'last' picture 188
		    		// while a higher one exists; -1 hides each.
		    		if((formItem = (TextWidget)form.findItem("next")) != null) {
		    			if(arg > 0) {
		    				((TextWidget)formItem).setPicId(189);
		    			}
		    			else {
		    				((TextWidget)formItem).setPicId(-1);
		    			}
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("last")) != null) {
		    			if(arg < reminders.size() - 1) {
		    				((TextWidget)formItem).setPicId(188);
		    			}
		    			else {
		    				((TextWidget)formItem).setPicId(-1);
		    			}
		    		}
		    		
		    		form.accept((Form2)null);
		    		super.accept(form);
        			Form2.setInputEnabled(true);
		    	}
		    	else {
					appendLog("暂时没有提醒", 5);
				}
		        break;
		        
		    case 1:
		    	// Target 1 shows the entry's text and command and disables both arrows with a
		    	// 'null' command.
		    	if(reminders.size() > 0) {
		    		FormItem item;
		    		ArchiveEntry entry = (ArchiveEntry)reminders.elementAt(arg);
		    		if((item = (TextWidget)form.findItem("content")) != null) {
		    			item.setText(entry.path);
		    		}
		    		
		    		FormItem formItem;
		    		if((formItem = (TextWidget)form.findItem("")) != null) {
		    			((TextWidget)formItem).value = arg+"";
		    			((TextWidget)formItem).setCommand(entry.owner);
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("next")) != null) {
		    			((TextWidget)formItem).setCommand("null");
		    			((TextWidget)formItem).setPicId(-1);
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("last")) != null) {
		    			((TextWidget)formItem).setCommand("null");
		    			((TextWidget)formItem).setPicId(-1);
		    		}
		    	}
		    	
		    	form.accept((Form2)null);
		    	super.accept(form);
		    	Form2.setInputEnabled(true);
		        break;
    	}
    }
	
	//按通道解析账号后缀
    private static void parseDomain(StringBuffer fieldBuffer) {
	    // On channel 4 the next field becomes accountSuffixLabel and picks defaultDomain from
	    // domainSuffixes; other channels read no field and keep both.
	    if(MainCanvas.channel == 4) {
	        MainCanvas.accountSuffixLabel = TextWidget.readUntil(fieldBuffer, ':');
	        if("".equals(MainCanvas.accountSuffixLabel)) {
	        	MainCanvas.defaultDomain = domainSuffixes[0];
	    	} 
	    	else if("".equals(MainCanvas.accountSuffixLabel)) {
	    		MainCanvas.defaultDomain = domainSuffixes[1];
	    	} 
	    	else {
	    		MainCanvas.defaultDomain = domainSuffixes[2];
	    	}
	    }
    }
    
    //网络心跳处理
    static void sendHeartbeat(MainCanvas mainCanvas) {
    	// Every 250 calls, sends packet 16777224 with the current time as text and starts counting
    	// again.
    	mainCanvas.idleTicks++;
	    if(mainCanvas.idleTicks >= 250) {
			mainCanvas.buildPacket(16777224, Long.toString(BaseScreen.currentTime));
			new StringBuffer("发送在线消息:").append(mainCanvas.idleTicks).toString();
			mainCanvas.idleTicks = 0;
		}
    }
}
