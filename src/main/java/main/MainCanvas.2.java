package main;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.BaseScreen;
import unnamed.FormHandler;
import unnamed.Form2;
import unnamed.PacketDispatcher;
import unnamed.WorldMap;
import unnamed.WorldMap2;

public final class MainCanvas extends BaseScreen implements ResultListener,
		FormHandler, CommandListener {

	public static String appTag = "cjsh";

	public byte[] roleIds;
	public String[] menuItems;

	public byte state;
	public static byte state2;
	private static byte prevState;

	public static byte gameMode;

	private int animFrame;

	private static Image[] images = new Image[14];

	public int counter = 0;

	private byte menuIndex2 = 0;

	private static int loadProgress;
	public static String account = null;
	public static GameHelper settings = new GameHelper();
	public byte avatarIndex;

	public static String chatText = "";
	public String chatMessage;
	public static String channelId = "ob";

	private static String jadChannel = null;

	public static String accountName = "";

	/**
	 * 0: isSound
	 */
	public byte[] gameSettings = new byte[8];

	public static Form2 currentPanel;

	public static String currentCity = "0";
	public static byte channel;

	private Image[] menuImages = new Image[23];

	public WorldMap2 board = null;

	public WorldMap dialog;

	@SuppressWarnings("unchecked")
	private Vector events = new Vector();

	/**
	 * Keeps at most three payloads: once three are stored, the oldest one at index 0 is dropped
	 * before the new one is appended.
	 */
	public final void pushScreen(Payload payload) {
		if (events.size() > 2)
			events.removeElementAt(0);
		events.addElement(payload);
	}

	/**
	 * Returns the first stored payload whose name equals screenName, or null if none does.
	 * screenName must not be null because equals is called on it.
	 */
	private Payload findScreen(String screenName) {
		Payload screen;
		for (int i = 0; i < events.size(); i++) {
			screen = (Payload) events.elementAt(i);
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


	byte stage = 0;

	private static String[][] songs = {new String[] { "/cg/cjsh.mid" },
			new String[] { "audio/midi" } };
	private static int[] songFormats = new int[] { 1 };
	private boolean chatEnabled = false;
	private static SoundPlayer soundPlayer;

	private String[] dialogLines = { "：唔……我是定国将军，看谁敢叫我起床，我要你狗命。",
			"新兵教头：天亮了，做梦的都醒醒，什么定国将军，你以为成吉思汗是那么好见的么？你要是定国将军，我就是天子太傅。一个新投军的小兵还敢嚣张，大蒙古国初建，大家都很忙，还不快去干活。",
			"：哼，我早晚会成为将军，受到成吉思汗的青睐。" };
	private int lineIndex = 0;

	public static int lastTick = 0;

	private long startTime;

	private int tickCounter = 0;

	public MainCanvas(GameMidlet midlet) {
		super(midlet);

		super.midlet = midlet;

		setSettings(settings);

		// A missing "game" property gives a fixed tag and channel id. "abc-xyz" splits at the
		// first dash into appTag "abc" and channelId "xyz". A value without a dash becomes appTag
		// and leaves channelId unchanged.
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
		String appId = super.midlet.getAppProperty("appId");
		// With no appId, channelId becomes the last six characters of transformText(). That string
		// must be at least six characters long, or substring throws.
		if (appId == null) {
			appId = transformText();
			channelId = appId.substring(appId.length() - 6);
		}

		jadChannel = super.midlet.getAppProperty("jad");

		// channel
		byte tmp = 0;
		itemCount = 5;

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

		// Only channel 1 starts at state 0 with logo images and no sound player. Every other
		// channel starts at state 1 with a player, which is why play calls check soundPlayer for
		// null.
		if (channel == 1) {
			avatarIndex = 0;

			menuImages[17] = GameHelper.loadImage("/logo/title_zw.png");

			loadImages("/logo/logo");
			setState((byte) 0);
		} else {
			avatarIndex = 1;
			setState((byte) 1);

			soundPlayer = new SoundPlayer(songs[0], songs[1], songFormats);
		}

		if (channel == 6) {
			itemIconsA = new byte[] { 9, 14, 15, 16 };
		}
	}

	/**
	 * Fills all 14 slots from prefix0.png through prefix13.png.
	 */
	private static void loadImages(String prefix) {
		int len = images.length;
		for (int i = 0; i < len; i++) {
			images[i] = GameHelper.loadImage(prefix + i + ".png");
		}
	}

	private void createBoard() {
		board = new WorldMap2();
	}

	public final void clearBoard() {
		board = null;
	}

	public final void clearDialog() {
		if (dialog != null) {
			dialog.sceneImage = null;
		}
		dialog = null;
	}

	/**
	 * state2 is written first, and prevState is written only at the end. This lets state 3 reset
	 * its loading only when entered from a different state.
	 */
	public final void setState(byte newState) {
		state2 = newState;

		if (newState == 4) {
			loadProgress = 0;
			gameMode = 0;

			if (channel != 1 && chatEnabled) {
				if (soundPlayer != null) {
					soundPlayer.play(0, 1, true);
				}
			}
			setDirty(true);
		} else if (newState == 3) {
			if (prevState != state2) {
				loadProgress = 0;
				PacketDispatcher.view().ready = false;
				PacketDispatcher.view().loaded = false;
				slots = null;
			}
			setDirty(true);
		} else if (newState == 2) {
			stage = 0;

			PacketDispatcher.connection = null;

			chatText = "";

			setDirty(true);
			setPanel((Form2) null);
			setMenuPhase((byte) 0);

			// Menu phase 1 is used only once menuImages[0] is loaded; otherwise it stays 0.
			if (menuImages[0] != null) {
				setMenuPhase((byte) 1);
			}

			loadProgress = 0;
		} else if (newState == 7) {
			setDirty(true);
		} else if (newState == 6) {
			setDirty(true);
		} else if (newState == 7) {
			setDirty(true);
		} else if (newState == 12) {
			loadProgress = 0;
			gameMode = 0;
			setDirty(true);
			clearPanel();
			slots = null;
		} else if (newState == 11) {
			setDirty(true);
			if (this.state >= 0) {
				selectedRole = this.state;
				rollDirection = (this.selectedRole-3+12);
				// The result is (-3 - 3 * selectedRole) % 12, and Java keeps the sign, so role 2
				// gives -9.
				rollDirection = (this.rollDirection = -3 - this.selectedRole * 3) % 12;
			}
		}

		prevState = state2;
	}

	/**
	 * Resetting frameIndex restarts the frame animation for the new phase.
	 */
	public static void setMenuPhase(byte phase) {
		gameMode = phase;
		BaseScreen.frameIndex = 0;
	}

	public final void onPointerPressed(int x, int y) {
		// 选择是否开启声音
		if (state2 == 0) {
			if (animFrame == 1) {
				// Sound prompt buttons sit in the bottom 50 px, left of centre minus 60 or right
				// of centre plus 60. On a 240 px wide screen, that is x < 60 or x > 180.
				if (y > BaseScreen.screenHeight - 50
						&& x < (BaseScreen.screenWidth - 120 >> 1)) {
					if (channel != 1) {
						// gameSettings[0] is 0 when sound is chosen on and 1 when it is off.
						gameSettings[0] = 0;
						chatEnabled = true;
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
					chatEnabled = false;
					gameSettings[0] = 1;
					if (channel == 1) {
						animFrame++;
					} else {
						animFrame = 48;
					}
				}
			} else if (animFrame >= 32) {
				if (channel == 1) {
					animFrame = 0;
					setState((byte) 1);
				}
			}

			return;
		} else if (state2 == 10 || state2 == 9) {
			// On a 240 px screen, the left button lies where x < 70 and the right button where x >
			// 170, both in the bottom 90 px. State 10 returns to 2 by assigning state2 directly,
			// so none of setState's resets run.
			if (x < (BaseScreen.screenWidth >> 1) - 50
					&& y >= BaseScreen.screenHeight - 90) {
				launchUrl(getChannelUrl(), true);
			} else if (x > (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90) {
				if (state2 == 10) {
					state2 = 2;
				} else if (state2 == 9) {
					exitGame();
				}
			}
			return;
		}

		if (state2 == 4) {
			// 右下角的关闭按钮
			if (x > BaseScreen.screenWidth - 15 && y > BaseScreen.screenHeight - 28
					&& x < BaseScreen.screenWidth - 3 && y < BaseScreen.screenHeight - 2) {
				currentPanel.setSubPanel((Form2) null);
				setPanel(currentPanel);
				setDirty(true);
				refresh();
			} else {
				PacketDispatcher.getPlayer().onTouch(x, y);
			}
		} else if (state2 == 2) {
			// The centre band, 100 px wide, activates the current item. The side areas step
			// menuIndex2 and wrap at both ends over itemCount entries.
			if (x >= (BaseScreen.screenWidth >> 1) - 50
					&& x <= (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90
					&& y < BaseScreen.screenHeight) {
				if (channel == 1) {
					onMenuAction(itemIconsB[menuIndex2]);
				} else {
					onMenuAction(itemIconsA[menuIndex2]);
				}
			} else if (x < (BaseScreen.screenWidth >> 1) - 50
					&& y >= BaseScreen.screenHeight - 90) {
				menuIndex2--;
				if (menuIndex2 < 0) {
					menuIndex2 = (byte) (itemCount - 1);
				}
			} else if (x > (BaseScreen.screenWidth >> 1) + 50
					&& y >= BaseScreen.screenHeight - 90) {
				menuIndex2++;
				if (menuIndex2 > (byte) (itemCount - 1)) {
					menuIndex2 = 0;
				}
			}
		} else if (state2 == 13) {
			// The back area is 80×40 px in the bottom-right corner.
			final boolean b = x >= BaseScreen.screenWidth - 80
					&& x < BaseScreen.screenWidth && y >= BaseScreen.screenHeight - 40
					&& y <= BaseScreen.screenHeight;
			if (b) {
				refresh();
				PacketDispatcher.getGame().onBack();
			}
		} else if (state2 == 11) {
			// The left button and the centre area both open role creation when the selected slot
			// has no name. Otherwise they open the role menu with that slot's id filled in.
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
				refresh();
			} else if (x > BaseScreen.screenWidth - 12 - 40
					&& x < BaseScreen.screenWidth - 12
					&& y > BaseScreen.screenHeight - Form2.headerHeight - 12
					&& y < BaseScreen.screenHeight - 12) {
				loadFormFile("/xml/selectRoleBack.xml");
				roleCursor = 0;
				refresh();
			} else
			if (x >= (BaseScreen.screenWidth >> 1) - 30
					&& x <= (BaseScreen.screenWidth >> 1) + 30 && y >= 150
					&& y <= 220) {

				if (menuItems == null || menuItems[selectedRole] == null) {
					loadFormFile("/xml/createRole.xml");
					createRandomRoleName();
				} else {
					loadFormStream(Painter.toStream(Painter.replace(GameHelper
							.readTextResource("/xml/selectRoleMenu.xml"),
							"{roleId}", roleIds[selectedRole] + "")));
				}
				roleCursor = 0;
				refresh();
			} else if (x < (BaseScreen.screenWidth >> 1) - 10
					&& y < BaseScreen.screenHeight - 35) {
				roleCursor = 1;
				refresh();
			} else if (x > (BaseScreen.screenWidth >> 1) + 10
					&& y < BaseScreen.screenHeight - 35) {
				roleCursor = -1;
				refresh();
			}
		} else if (state2 == 6) {
			board.pointerPressed(x, y);
		} else if (state2 == 7) {
			dialog.handleTouch(x, y);
		}
	}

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

	private int[][] framePositions = {{-6, 3}, {-3, 2},
			{3, -3},{2, -4},{2, -3},
			{-3, 4}};
	private byte itemCount;

	public int pageIndex = 0;
	public int scrollOffset = 0;

	public boolean paused = false;

	/**
	 * Sine and cosine values scaled by 10000 for twelve 30° steps, for example index 3 gives sin
	 * 90° = 10000. Entries not set stay 0, which covers sin 0°, sin 180°, cos 90° and cos 270°.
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

	private int rollDirection = -3;

	private byte roleCursor;
	private byte selectedRole;

	private byte[] itemIconsA = {8,9,14,15,16};
	private byte[] itemIconsB = {8,9,10,11,12,13,14,15,16};

	private int hours = 0;

	private int minutes = 0;

	private Command okCommand = new Command("发送",Command.OK, 0);
	private Command backCommand = new Command("返回",Command.BACK, 5);
	private Command insertCommand = new Command("插入",Command.BACK, 5);
	private Form chatForm = new Form("");
	/**
	 * Chat text is limited to 30 characters and nicknames to 6.
	 */
	private TextField chatInput = new TextField("输入要说的话：", "", 30, TextField.ANY);
	private TextField nickField = new TextField("输入聊天对象的昵称：", "", 6, TextField.ANY);
	private Alert alert = new Alert("系统提示");

	/**
	 * Carries the placeholders {p}, {n} and {name}.
	 */
	private String bubbleTemplate = "<a cov='{p}' pic='11' cmd='g:ci:{n}' oc='disap()' alt='{name}'></a>";

	private String emptyBubble = "<a pic='11' cov='-1'></a>";
	private boolean chatOpen;

	public short x = 0;
	public short y = 0;
	public short activeSlot = 0;

	public boolean active;
	private Image avatarImage = null;
	private Image frameImage = null;

	private int[] slots;

}
