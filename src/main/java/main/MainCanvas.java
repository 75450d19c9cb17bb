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
import unnamed.WorldMap;
import unnamed.WorldMap2;

/**
 * Final, so no subclass can change its screen or listener behaviour. Most session state is static
 * and shared by every instance, while per-screen data like settings, images and the board is per
 * instance; a second canvas starts with fresh instance fields but inherits whatever the statics
 * already hold.
 */
public final class MainCanvas extends BaseScreen
    implements ResultListener, FormHandler, CommandListener
{

	public int pageIndex = 0;
    public boolean active;
    
    private static int maxTurns = 100;
    
    public static String clientVersion = "1.0";
    public static String buildSuffix = ".10";
    public static String appTag = "cjsh";
    private static String pendingText = "";
    public byte ABTEST;
    public byte roleIds[];
    public short frameDelays[];
    public String menuItems[];
    public String itemTable[][];
    public byte state;
    /**
     * Starts at -1 instead of the byte default of 0, so 0 stays free as a real mode value.
     */
    private byte chatMode = -1;
    public static byte state2;
    private static byte prevState;
    public static byte gameMode;
    private int animFrame;
    
    /**
     * Static and fixed at 14 slots, so every instance sees the same cached images. Any index
     * outside 0 to 13 throws ArrayIndexOutOfBoundsException.
     */
    private static Image images[] = new Image[14];
    
    public int counter;
    private byte menuIndex2;
    private static int loadProgress = 0;
    public static String userName = "";
    /**
     * Unlike userName and password, which start as empty strings, this starts as null. Callers
     * must check for null before calling string methods on it.
     */
    public static String account = null;
    public static String password = "";
    public static String chatTarget = "";
    public static String loadingText;
    /**
     * Created once when the class loads and shared by all instances.
     */
    public static GameHelper settings = new GameHelper();
    public String appId = "b10451295";
    public String chargeInfo = "";
    public byte avatarIndex;
    public static String chatText = "";
    public String chatMessage;
    public static String channelId = "ob";
    private static String pendingCommand = null;

    public static String accountType = "acctp";
    public static String accountName = "";
    public static String defaultSkillKey = "";
    
    
    private static String cipherKey = "key";
    private static String setViewKey = "set_view";
    private static String chatKey = "set_chat";
    private static String gameKey = "set_game";
    private static String subGameKey = "subgame";
    private static String oldKey = "old";
    private static String oldRoleKey = "oldRole";
    private static String netTipKey = "nettip";
    public static String PHONE = "PHONE";
    public static String MOBILE = "mobile";
    private static boolean chargeFlag = true;
    /**
     * Both logs are static, so entries collect across instances and stay until removed.
     */
    private static Vector infoLog = new Vector();
    private static Vector debugLog = new Vector();
    private static String pendingNotice;
    private static short selectX;
    private static short selectY;
    private static short selectLevel;
    private byte animPhase;
    /**
     * Colours are packed 0xRRGGBB ints. 65280 is 0x00ff00, pure green, and appears at both index 2
     * and index 5.
     */
    private int colors[] = {
        0xffff00, 0xffffff, 65280, 0xff0000, 0xf683ed, 65280
    };
    /**
     * Each of the three settings arrays has a fixed length (4, 5 and 8). Reading or writing beyond
     * it throws rather than growing the array.
     */
    public byte viewSettings[] = new byte[4];
    private byte chatSettings[] = new byte[5];
    public byte gameSettings[] = new byte[8];
    public static Form2 currentPanel;
    private static Form2 mapCache;
    public static String phoneNumber;
    public static String currentCity = "0";
    public static byte channel;
    private int idleTicks = 0;
    public boolean finished;
    public static String hint;
    /**
     * Per instance with 23 slots, separate from the static images cache.
     */
    private Image menuImages[] = new Image[23];
    public byte direction = 0;
    public static boolean cmnetDisabled;
    /**
     * 0 is the "never set" default here, so a stored value of exactly 0 is indistinguishable from
     * unset.
     */
    public static long lastDailyTime = (long)0;
    private  static int screenId = 0;
    /**
     * Holds exactly two strings. Writing to index 2 or beyond throws.
     */
    private static String credentials[] = new String[2];
    private static boolean hasOldAccount;
    /**
     * Static, so it keeps its value across instances and is only reset by reloading the class.
     */
    private static boolean firstLaunch = true;
    public static boolean autoLogin;
    /**
     * -1 cannot be a real millisecond clock reading, so it marks that no time has been recorded
     * yet.
     */
    private static long lastChargeTime = -1;
    public WorldMap2 board = null;
    private StringBuffer infoBuffer;
    private byte dataBytes[];
    public WorldMap dialog;
    private Vector events = new Vector();
    public ImageLoader imageLoader;

    public long elapsedTime = 0;
    long lastUpdate = 0L;
    long deadline = 0L;
    byte stage;
    boolean dragging;
    /**
     * Built during field initialisation with this, before the constructor body runs. A TimerTask
     * can be scheduled only once, so rescheduling after a cancel needs a new task object.
     */
    private TimerTask refreshTask = new CanvasRefreshTask(this);
    public String[] buttonLabels;
    
    public byte menuIndex;
    /**
     * Row 0 holds resource paths and row 1 their MIME types, matched by column. midiTypes holds
     * one entry per column. Adding a track means extending both rows and midiTypes together.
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
    
    private boolean chatEnabled;
    private static SoundPlayer soundPlayer;
    public static byte difficulty = 1;
    public boolean autoPlay;
    public int pageCount;
    /**
     * 10 is only the starting capacity; the Vector grows as needed.
     */
    public Vector reminders = new Vector(10);
    public static String accountSuffixLabel = "\u6e38\u620f\u53f7";//游戏号
    /**
     * The final modifier fixes only the array reference, so its elements can still be reassigned.
     */
    public static final String domainSuffixes[] = {
        "@alpha.example", "@beta.example", "@gamma.example"
    };
    /**
     * Copied once from element 0 during static initialisation. It must stay declared after
     * domainSuffixes, and later changes to the array do not update it.
     */
    public static String defaultDomain = domainSuffixes[0];
    private static String zeroString = Integer.toString(0);
    public static int loadingTicks;
    public static int loadingFrames;
    private static Image loadingImage;
    private Image background = null;
    private GameLogic dialogTask;
    /**
     * Each entry is a number, two colons, then a run of digits. Within one array all entries share
     * the same digit length: 10 for unitLayouts, 8 for codes and 10 for unitFormations.
     */
    String[] unitLayouts = {"8::0000000000:","8::0101010100:","8::0202010101:"};
    String[] codes = {"7::00000000","7::01010100","7::01020200"};
    String[] unitFormations = {"6::0000000000","6::0100010100","6::0201020201"};
    /**
     * Twelve entries in the form a:b:digits:, each with 22 digits and a trailing colon.
     */
    String[] battleScripts = {"0:1:0913111010111000010101:","1:1:1310131110130600000001:","0:5:0503050505050500010101:","0:0:0012100000100000000101:","0:7:0302030303030300010101:","1:2:0811070807070800000001:","1:7:0202020202020200000001:","0:7:0402040404040400010001:","1:3:0712070707070700000001:","1:7:0301030303030300000001:","1:0:0909080908080900000001:","0:7:0101010101010100010101:"};
    
    // 剧情脚本：每组为一段剧情，每行以逗号分隔各字段
    public String scenarioData_[][] = {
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
    
}
