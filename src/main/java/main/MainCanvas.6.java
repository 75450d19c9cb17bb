package main;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.Unit;
import unnamed.Player2;
import unnamed.ObjectManager;
import unnamed.Painter;
import unnamed.TextWidget;
import unnamed.ResultListener;
import unnamed.BaseScreen;
import unnamed.FormItem;
import unnamed.FormHandler;
import unnamed.Form2;
import unnamed.MapSprite;
import unnamed.PacketDispatcher;
import unnamed.WorldMap;
import unnamed.WorldMap2;
import unnamed.Cell2;
import unnamed.ModeConfig;

public final class MainCanvas extends BaseScreen implements ResultListener, FormHandler, CommandListener {
	public static String appTag = "cjsh";

	public byte[] roleIds;
	public String[] menuItems;
	public String[][] itemTable;
	public byte channel;
	public static byte menuPhase;
	public static byte menuPending;
	public int pageIndex = 0;
	public static String playerName = "";

	public static String account = null;

	public static String password = "";
	public static String activateCode = "";
	public static String newPassword;
	public static GameHelper gameConfig = new GameHelper();
	public String channelCode = "b10451295";
	public String mapName = "";

	public byte avatarIndex;

	public static String contentText = "";

	public String chatMessage;

	public static String obKey = "ob";

	public static String accountType = "acctp";

	public static String extraText = "";

	public static String defaultSkillKey = "";

	private static String setViewKey = "set_view";

	private static String chatKey = "set_chat";

	private static String gameKey = "set_game";

	private static String oldRoleKey = "oldRole";

	private static String netTipKey = "nettip";

	public static String PHONE = "PHONE";

	public static String MOBILE = "mobile";

	private static boolean chargeFlag = true;

	public byte[] viewSettings = new byte[4];

	private byte[] chatSettings = new byte[5];

	public byte[] gameSettings = new byte[8];

	public static Form2 currentPanel;

	public static byte state;

	public byte queryType = 0;

	public static boolean cmnetDisabled;

	private static String[] credentials = new String[2];
	private static boolean hasOldAccount;

	private static boolean firstLaunch = true;

	public static boolean autoLogin;
	private static long lastChargeTime = -1L;

	public WorldMap2 board = null;

	private StringBuffer infoBuffer;
	public WorldMap dialog;

	private boolean chatEnabled = false;

	private static SoundPlayer soundPlayer;

	public static byte difficulty = 1;

	public Vector reminderPopup = new Vector(10);

	public static String accountSuffixLabel = "\u661f\u6d77\u53f7";

	public static String defaultDomain = (domainSuffixes = new String[] { "@mail-one.example",
			"@mail-two.example", "@mail-three.example" })[0];

	public int uiTick = 0;

	private Form chatForm = new Form("");

	private TextField chatInput = new TextField(
			"\u8f93\u5165\u8981\u8bf4\u7684\u8bdd\uff1a", "", 30, 0);

	private TextField nickField = new TextField(
			"\u8f93\u5165\u804a\u5929\u5bf9\u8c61\u7684\u6635\u79f0\uff1a", "", 6, 0);

	private boolean chatOpen = false;
	public boolean isVerify;

	/**
	 * The first ':'-terminated field names the command, grouped by its first letter; each handler
	 * then reads its own fields from str in order, so the field order sent by a form must match.
	 * Unknown commands do nothing.
	 */
	public final void dispatchCommand(StringBuffer str) {
		String index = TextWidget.readUntil(str, ':');
		StringBuffer sb = new StringBuffer();
		sb.append("p1=").append(index);
		if (index.startsWith("a")) {
			if (index.equals("act")) {
				MessageQueue.enqueue(new PassportRequest((byte) 22));
				activateCode = TextWidget.readUntil(str, ':');

			}
		} else if (index.startsWith("b")) {
			if (index.equals("back")) {
				if (PacketDispatcher.connection != null) {
					PacketDispatcher.connection.disconnect();

				}
				// Any open connection is closed before returning to state 2.
				setState((byte) 2);
			} else if ("bag".equals(index)) {
				BagView.showBagForm();
			}

		} else if (index.startsWith("c")) {
			if ("chat".equals(index)) {
				applyChannelFlags();
			} else if (index.equals("chach")) {
				ChatManager.toPictureId((byte) Integer.parseInt(TextWidget
						.readUntil(str, ':')));
			} else if ("chats".equals(index)) {

			} else if (index.equals("chatAddBar")) {
				// The chart is refreshed once per own message; the flag is cleared afterwards.
				if (ChatManager.lastFromMe) {
					refreshChart();
					ChatManager.lastFromMe = false;
				}
			} else if (index.equals("chatBar")) {
				String name = TextWidget.readUntil(str, ':');
				// The middle field is read and dropped so the third field lands in chatLog.
				TextWidget.readUntil(str, ':');
				String chatLog = TextWidget.readUntil(str, ':');
				if ((chatLog != null) && (chatLog.length() > 0)) {
					chatMessage = chatLog;
					ChatManager.addMessage((byte) 1, 0L, name, chatLog, true);
					ChatManager.sendChat(301989889);

					refreshChart();
				}
			}

			else if (index.equals("chatset")) {
				// Exactly chatSettings.length fields are expected; Byte.parseByte throws on text
				// or values outside -128..127.
				for (int a = 0; a < chatSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');
					chatSettings[a] = Byte.parseByte(t);
				}
				GameHelper.saveRecord(chatSettings, chatKey);
				buildPacket(301989890, null);
			} else if ("chatLeft".equals(index)) {
				nickField.setString(ObjectManager.current.name);
				ChatManager.currentChannel = 1;
				showInput((byte) -1, false);
			} else if ("chatInput".equals(index)) {
				// Channel 6 opens the "chal" form instead of the text input; chatOpen records
				// which entry opened it and is reused by chatInput1.
				if (ChatManager.currentChannel != 6) {
					showInput((byte) -1, false);
				} else {
					Form2 kf = ChatManager.chatForm.findByName("chal");
					if (kf != null) {
						ChatManager.chatForm.accept(kf);
						chatOpen = false;
					}
				}
			} else if ("chatInput0".equals(index)) {
				if (ChatManager.currentChannel != 6) {
					showInput((byte) -1, true);
				} else {
					Form2 kf = ChatManager.chatForm.findByName("chal");
					if (kf != null) {
						ChatManager.chatForm.accept(kf);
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
				String type = TextWidget.readUntil(str, ':');
				String cIndex = TextWidget.readUntil(str, ':');
				String t = "";
				// Example: type 1 with index 5 appends "[e5]"; an unknown type appends nothing but
				// still shows the chat form.
				if (type.equals("0")) {
					t = "#" + cIndex;
				} else if (type.equals("1")) {
					t = "[e" + cIndex + "]";
				} else if (type.equals("2")) {
					t = "[b" + cIndex + "]";
				}
				chatInput.setString(chatInput.getString() + t);

				((Popup) this.host).display.setCurrent(this.chatForm);

			} else if ("create".equals(index)) {

				PacketDispatcher.getPlayer().roleName = TextWidget.readUntil(str, ':');
			} else if (index.equals("cm")) {
				this.avatarIndex = ((byte) Integer.parseInt(TextWidget
						.readUntil(str, ':')));
				// Only in state 6 does choosing an avatar send request 26.
				if (state == 6) {
					MessageQueue.enqueue(new PassportRequest((byte) 26));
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
			if ("defaultSk".equals(index)) {
				loadFormFile("/xml/dftSk.xml");
				FormItem item = getForm().findItem("cur");
				if (PacketDispatcher.getPlayer().autoSkillName != null) {
					item.setText(PacketDispatcher.getPlayer().findSkill(PacketDispatcher.getPlayer().autoSkillName).name);
				} else {
					item.setText("\u65e0");
				}
			} else if ("dian".equals(index)) {
				openCharge();
			}
		} else if (index.startsWith("e")) {
			if (index.equals("exit")) {
				// Codes 0 to 3 are handled; any other value does nothing.
				String e = TextWidget.readUntil(str, ':');
				byte en = Byte.parseByte(e);
				if (en == 0) {
					buildPacket(16777217, null);
					handleMenuAction((byte) 0);
					PacketDispatcher.getView().messageBox.close();
				} else if (en == 1) {
					this.show((Form2) null);
					setMenuPhase((byte) 1);
					buildPacket(16777225, null);
					PacketDispatcher.getView().messageBox.close();
				} else if (en == 2) {
					this.show((Form2) null);
				} else if (en == 3) {
					PacketDispatcher.getPlayer().mode = 3;
					setActive(false);
					PacketDispatcher.getPlayer().buildPacket(100663321, null);

				}
			} else if (index.equals("exit1")) {
				handleMenuAction((byte) 0);
			} else if ("exitZW".equals(index)) {
				setState((byte) 9);
			} else if (index.equals("enter")) {
				// The whole remaining buffer is parsed as the index, so it must hold only digits;
				// the index selects from both menuItems and roleIds, which must be the same
				// length.
				String gg = str.toString();
				String n = menuItems[Integer.parseInt(gg)];
				PacketDispatcher.getPlayer().setTarget(n);
				channel = roleIds[Integer.parseInt(gg)];
				// The chosen role id is stored as a one-byte record under oldRoleKey.
				GameHelper.saveRecord(new byte[] { channel }, oldRoleKey);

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

				// Three byte fields are read in order: direction, mode, phase.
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

			// This branch parses the command word again instead of str, so str is left unread.
			StringBuffer sb_1 = new StringBuffer(index);
			String hh = TextWidget.readUntil(sb_1, ':');

			TextWidget.readUntil(sb_1, ':');
			if ("help".equals(hh)) {
				loadFormFile("/xml/help/help_0.xml");
			}
		} else if (index.startsWith("i")) {
			if ("idk".equals(index)) {
				parseLoginResponse(TextWidget.readUntil(str, ':'));
			}
		} else if (index.startsWith("j")) {

		} else if (index.startsWith("k")) {
			if (index.equals("keyset")) {

				showItemGrid((byte) -1);
			} else if (index.equals("keyset0")) {
				showItemGrid((byte) 0);
			} else if (index.equals("keyset1")) {

				showItemGrid((byte) 3);
			} else if (index.equals("keyset2")) {

				showItemGrid((byte) 2);
			} else if (index.equals("keyset3")) {

				// The next four fields are joined back with ':', e.g. 1, 2, 3, 4 become "1:2:3:4".
				StringBuffer sb_1 = new StringBuffer();
				for (int a = 0; a < 4; a++) {
					sb_1.append(TextWidget.readUntil(str, ':'));
					if (a != 3) {
						sb_1.append(":");
					}
				}
				loadFormFile("/xml/skillKey.xml");
				loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, sb_1
						.toString());
			} else if ("keyset4".equals(index)) {

				StringBuffer sb_1 = new StringBuffer();
				for (int a = 0; a < 4; a++) {
					sb_1.append(TextWidget.readUntil(str, ':'));
					if (a != 3) {
						sb_1.append(":");
					}
				}
				// keyset4 lays out the screen again before loading the temporary key form.
				this.relayout();
				loadFormFile("/xml/temp_skillKey.xml");
				loadSkillSlots(PacketDispatcher.getPlayer().abilityGrid, sb_1
						.toString());
			} else if ("keyInit".equals(index)) {
				buildPacket(GameHelper.keyInitCommand, null);
			} else if ("keyChange".equals(index)) {
				parseAndSaveBytes(str);
			} else if ("key00".equals(index)) {
				fillKeySetForm();
			}
		} else if (index.startsWith("l")) {

			if (index.equals("lo2")) {
				PassportRequest pr = new PassportRequest((byte) 7);
				pr.bindStatus = 0;
				pr
						.setUrl("http://passport.example:8080/passport/ui?ui=bind.xml");
				MessageQueue.enqueue(pr);
			} else if (index.equals("lo3")) {
				playerName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				// Example: name "abc" gives "abc@mail-one.example" while defaultDomain holds the
				// first suffix.
				account = playerName + defaultDomain;
				// In state 1 the request goes through type 10 carrying 1 unless cmnetDisabled;
				// every other state sends type 1 directly. register and logon follow the same
				// rule.
				if (state == 1) {

					if (cmnetDisabled) {
						MessageQueue.enqueue(new PassportRequest((byte) 1));
					} else {
						MessageQueue.enqueue(new PassportRequest((byte) 10,
								(byte) 1));
					}

				} else {
					MessageQueue.enqueue(new PassportRequest((byte) 1));
				}

			} else if (index.equals("logon")) {
				// logon always forces a fresh login: firstLaunch on, autoLogin off.
				firstLaunch = true;
				playerName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				autoLogin = false;
				parseDomain(str);
				account = playerName + defaultDomain;
				if (state == 1) {
					if (cmnetDisabled) {
						MessageQueue.enqueue(new PassportRequest((byte) 1));
					} else {

						MessageQueue.enqueue(new PassportRequest((byte) 10,
								(byte) 1));
					}

				} else {
					MessageQueue.enqueue(new PassportRequest((byte) 1));
				}

				checkDailyReset();

			} else if (index.equals("logon_q")) {
				playerName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				firstLaunch = false;
				parseDomain(str);

				account = playerName + defaultDomain;
				// logon_q stores the name and password under "user" and the account label before
				// deciding how to connect.
				GameHelper.saveStrings(new String[] { playerName, password },
						"user");
				GameHelper
						.saveStrings(new String[] { accountSuffixLabel },
								accountType);

				if (playerName == null) {
					firstLaunch = true;
					MessageQueue.enqueue(new PassportRequest((byte) 18));
				} else {
					// With a stored account, autoLogin is set and credentials[0] is reused; only
					// state 1 with cmnet enabled still goes through request 10.
					if (hasOldAccount) {
						autoLogin = true;

						if (state == 1) {
							if (cmnetDisabled) {
								connectServer(new StringBuffer(credentials[0]));
							} else {
								MessageQueue.enqueue(new PassportRequest((byte) 10,
										(byte) 1));
							}
						} else {
							connectServer(new StringBuffer(credentials[0]));
						}
					} else {
						if (state == 1) {
							MessageQueue.enqueue(new PassportRequest((byte) 10,
									(byte) 1));
						} else {
							MessageQueue.enqueue(new PassportRequest((byte) 1));
						}

					}

				}

				checkDailyReset();
			} else if ("log".equals(index)) {
				loadFormFile("/xml/selectServer.xml");
			} else if (index.equals("lookNpc")) {
				PacketDispatcher.getPlayer().npcList.removeAllElements();
				String result = TextWidget.readUntil(str, ':');
				String[] tempStr = GameHelper.splitByChar(result, ',');
				// The field is "x,y"; moveTo takes the row first, as in lookNpcName and toAim.
				// Fewer than two parts or non-numeric parts throw.
				short ix = Short.parseShort(tempStr[0]);
				short tempY = Short.parseShort(tempStr[1]);
				PacketDispatcher.getPlayer().moveTo(tempY, ix, false);
				PacketDispatcher.getView().refreshNeeded = true;
				setState((byte) 4);
			} else if (index.equals("lookNpcName")) {
				String name = TextWidget.readUntil(str, ':');
				MapSprite npc = ObjectManager.findByName(name);
				if (npc != null) {
					PacketDispatcher.getPlayer().moveTo(npc.mapCellY,
							npc.mapCellX, false);
					PacketDispatcher.getView().refreshNeeded = true;
					setState((byte) 4);
				} else {
					showMessage(name + ","
							+ "\u4e0d\u5b58\u5728\uff01");
				}
			} else if (index.equals("lookCurSceneMap")) {

				// The map dialog is built once; later calls only set inWorld. When the scene is
				// not cached it is requested by packet and input is paused until the reply.
				if (dialog == null) {
					dialog = new WorldMap(true);
					Payload node = findScreen(PacketDispatcher.getView().scene.name);
					if (node != null) {
						dialog.addNodes(node.data);
						PacketDispatcher.getGame().dialog
								.setFlags(
										PacketDispatcher.getView().scene.sceneX,
										PacketDispatcher.getView().scene.sceneY,
										PacketDispatcher.getView().scene.sceneDir);
						dialog.syncSelfPosition();
					}

					else {
						buildPacket(33554438,
								PacketDispatcher.getView().scene.name);
						setActive(false);
					}
				} else {

					dialog.inWorld = true;
					Payload node = findScreen(PacketDispatcher.getView().scene.name);
					if (node != null) {
						dialog.addNodes(node.data);
						PacketDispatcher.getGame().dialog
								.setFlags(
										PacketDispatcher.getView().scene.sceneX,
										PacketDispatcher.getView().scene.sceneY,
										PacketDispatcher.getView().scene.sceneDir);
						dialog.syncSelfPosition();
					}

					else {
						buildPacket(33554438,
								PacketDispatcher.getView().scene.name);
						setActive(false);
					}
				}
			}
		} else if (index.startsWith("m")) {
			if (index.equals("modifypd")) {
				playerName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');

				newPassword = TextWidget.readUntil(str, ':');
				MessageQueue.enqueue(new PassportRequest((byte) 5));
			}
		} else if (index.startsWith("n")) {
			if ("nettip".equals(index)) {
				GameHelper.saveRecord(new byte[] { 1 }, netTipKey);
				PassportRequest.ready = false;
			}
		} else if (index.startsWith("o")) {
			if ("outDoor".equals(index)) {
				int xo = 0;
				int yo = 0;
				Cell2 r = Player2.findPortal(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
				if (r == null) {
					return;
				}

				short cW = PacketDispatcher.getView().tileColAt(r.cellX, r.cellY);
				short cH = PacketDispatcher.getView().tileRowAt(r.cellX, r.cellY);
				int px = 0;
				int py = 0;

				// w1..w2 and h1..h2 span the 3x3 block around the portal cell r; a side that would
				// step outside the view or the scene collapses onto r's own column or row, e.g.
				// r.cellX 0 gives w1 = 0.
				int w1 = r.cellX - 1, w2 = r.cellX + 1;
				int h1 = r.cellY - 1, h2 = r.cellY + 1;
				if (!(w1 >= 0 && cW - 1 >= 0)) {
					w1 = r.cellX;
				}

				if (!(w2 <= PacketDispatcher.getView().cols - 1 && cW + 1 <= PacketDispatcher.getView().scene.sceneWidth - 1)) {
					w2 = r.cellX;
				}

				if (!(h1 >= 0 && cH - 1 >= 0)) {
					h1 = r.cellY;
				}

				if (!(h2 <= PacketDispatcher.getView().rows - 1 && cH + 1 <= PacketDispatcher.getView().scene.sceneHeight - 1)) {
					h2 = r.cellY;
				}

				// try the eight cells two steps away for a walkable one outside the area around r
				for (int c = 0; c < 8; c++) {
					// xo and yo are reset for every candidate, so when none of the eight qualifies
					// both end at 0 and the player does not move.
					px = PacketDispatcher.getPlayer().tileX;
					py = PacketDispatcher.getPlayer().tileY;
					xo = 0;
					yo = 0;
					if (c == 0) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 1) {
						px = PacketDispatcher.getPlayer().tileX;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 2) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY - 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 3) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 4) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 5) {
						px = PacketDispatcher.getPlayer().tileX - 2;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 6) {
						px = PacketDispatcher.getPlayer().tileX;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					} else if (c == 7) {
						px = PacketDispatcher.getPlayer().tileX + 2;
						py = PacketDispatcher.getPlayer().tileY + 2;
						if ((px < w1 || px > w2 || py < h1 || py > h2)
								&& PacketDispatcher.getView().isWalkable(px, py)) {
							xo = px - PacketDispatcher.getPlayer().tileX;
							yo = py - PacketDispatcher.getPlayer().tileY;
							break;
						}
					}
				}
				// The same offset moves both the map cell and the tile position; height and flags
				// are then read again for the new map cell.
				PacketDispatcher.getPlayer().mapCellX += xo;
				PacketDispatcher.getPlayer().mapCellY += yo;
				PacketDispatcher.getPlayer().cellHeight = PacketDispatcher.getView().scene.regionAt(PacketDispatcher.getPlayer().mapCellX,
						PacketDispatcher.getPlayer().mapCellY);

				PacketDispatcher.getPlayer().cellFlags = PacketDispatcher.getView().scene.flagsAt(PacketDispatcher.getPlayer().mapCellX,
						PacketDispatcher.getPlayer().mapCellY);
				// The old tile is cleared before tileX and tileY change and the new one is marked
				// after, so the two markCell calls must stay on either side of the increments.
				PacketDispatcher.getView().markCell(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY,
						false);
				PacketDispatcher.getPlayer().tileX += xo;
				PacketDispatcher.getPlayer().tileY += yo;
				PacketDispatcher.getView().markCell(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY,
						true);
				PacketDispatcher.getPlayer().tileName = PacketDispatcher.getView()
						.getTileName(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);
				PacketDispatcher.getPlayer().tileLabel = PacketDispatcher.getView()
						.getTileLabel(PacketDispatcher.getPlayer().tileX, PacketDispatcher.getPlayer().tileY);

				PacketDispatcher.getPlayer().setLookState((byte) 0);

			}
		} else if (index.startsWith("p")) {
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
				PacketDispatcher.getPlayer().buildPacket(83886081, null);
				PacketDispatcher.getGame().relayout();
			} else if ("pk".equals(index)) {
				if (ObjectManager.current != null) {
					// PK is allowed only when mapTypeA is 2 or 3.
					if (ModeConfig.mapTypeA != 2
							&& ModeConfig.mapTypeA != 3) {
						appendLog(
								"\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u8fdb\u884cPK",
								5);
						return;
					}
					if (ObjectManager.current.visible2) {
						ObjectManager.current.pkFlag = 1;
						if (!PacketDispatcher.getPlayer().pvpEnabled) {
							appendLog(
									"\u4f60\u5f00\u542f\u4e86pvp\u529f\u80fd",
									5);
						}

						PacketDispatcher.getPlayer().buildPacket(83886082, null);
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
			if (index.equals("qc")) {
				// This request is refused when mapTypeB is 2 or 3.
				if (ModeConfig.mapTypeB == 2
						|| ModeConfig.mapTypeB == 3) {
					appendLog(
							"\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u8fdb\u884c\u5207\u78cb",
							5);
					return;
				}
				buildPacket(83886084, str.toString());
			} else if ("query".equals(index)) {
				// "A" takes three fields; otherwise a numeric kind follows, where 1 takes three
				// more fields and any other value one, with null for the first two.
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

				playerName = TextWidget.readUntil(str, ':');
				password = TextWidget.readUntil(str, ':');
				parseDomain(str);
				if (state == 1) {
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
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				// The open "reminds" form is closed first; null entries and entries of kind other
				// than 6 are removed, kind 6 stays.
				if (reminderPopup.size() > m) {
					Form2 reminds = findForm("reminds");
					if (reminds != null) {
						reminds.closeForm();
					}
					ArchiveEntry status = (ArchiveEntry) reminderPopup
							.elementAt(m);
					if (status == null || status.kind != 6) {
						reminderPopup.removeElementAt(m);
					}
				}
			} else if (index.equals("remindLast")) {
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				// The index is range-checked before the byte cast; remindNext takes the same path.
				if (m >= 0 && reminderPopup.size() > m) {
					showReminder((byte) 0, (byte) m);
				}
			} else if (index.equals("remindNext")) {
				int m = Integer.parseInt(TextWidget.readUntil(str, ':'));
				if (m >= 0 && reminderPopup.size() > m) {
					showReminder((byte) 0, (byte) m);
				}

			} else if (index.equals("rnm")) {
				createRandomRoleName();
			}
		} else if (index.startsWith("s")) {
			if ("skills".equals(index)) {

				showSkillList("/xml/skills.xml");
			} else if ("skills_temp".equals(index)) {
				showSkillList("/xml/temp_skills.xml");
			} else if (index.equals("sendC")) {
				String p2 = TextWidget.readUntil(str, ':');
				PacketDispatcher.getPlayer().mode = Byte.parseByte(p2);
				PacketDispatcher.getPlayer().buildPacket(100663321, null);
			} else if ("scene".equals(index)) {

			} else if ("setDisplay".equals(index)) {
				sb = new StringBuffer();
				sb.append("scene.taskNpcDis=").append(dialog.direction);
				sb.append("scene.otherNpcDis=").append(dialog.mode);
				sb.append("scene.teamDis=").append(dialog.phase);

				// The placeholders {v0}, {v1}, {v2} take direction, mode and phase.
				String xml = Painter.replace(
						GameHelper.readTextResource("/xml/setDisplay.xml"),
						"{v0}", dialog.direction + "");
				xml = Painter.replace(xml, "{v1}", dialog.mode + "");
				xml = Painter.replace(xml, "{v2}", dialog.phase + "");
				loadFormFile(Painter.toPath(xml));
				this.closeAll();

			} else if (index.equals("send1")) {
				String xmlurl = TextWidget.readUntil(str, ':');
				SmsSender.targetCount = Integer.parseInt(xmlurl);
				// Example: targetCount 3 gives pageIndex 300.
				pageIndex = SmsSender.targetCount * 100;
				PassportRequest pr = new PassportRequest((byte) 11);
				MessageQueue.enqueue(pr);
			} else if (index.equals("send2")) {
				if (state == 1 && !cmnetDisabled) {
					PassportRequest pr = new PassportRequest((byte) 10,
							(byte) 12);
					MessageQueue.enqueue(pr);
					setActive(false);

				}
			} else if ("setGraphics".equals(index)) {
				String d = "";
				String xml = GameHelper.readTextResource("/xml/grapSet.xml");
				d = Painter.replace(xml, "{ally}", viewSettings[0] + "");
				d = Painter.replace(d, "{enemy}", viewSettings[1] + "");
				d = Painter.replace(d, "{roleNm}", viewSettings[2] + "");
				d = Painter.replace(d, "{smallMap}", viewSettings[3] + "");
				loadFormFile(Painter.toPath(d));
			} else if (index.equals("setView")) {

				sb = new StringBuffer();
				sb.append("sss=").append(str);
				// Exactly viewSettings.length fields are read; values are parsed as int and cast
				// to byte, so 200 is stored as -56.
				for (int a = 0; a < viewSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');
					viewSettings[a] = (byte) Integer.parseInt(t);
				}
				// The first two view settings also drive the unit sound modes.
				Unit.soundMode = viewSettings[0];
				Unit.soundMode2 = viewSettings[1];
				GameHelper.saveRecord(viewSettings, setViewKey);
				difficulty = 3;
			} else if (index.equals("setGame")) {
				String gameXml = "";
				// State 1 uses the gameSet_zw form.
				if (state == 1) {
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
				loadFormFile(Painter.toPath(gs));

			} else if (index.equals("set_game")) {
				// Exactly gameSettings.length fields are read, cast to byte as in setView.
				for (int a = 0; a < gameSettings.length; a++) {
					String t = TextWidget.readUntil(str, ':');

					gameSettings[a] = (byte) Integer.parseInt(t);

				}
				GameHelper.saveRecord(gameSettings, gameKey);

				// Setting 0 equal to 0 enables chatEnabled; sound is only started or stopped
				// outside state 1.
				chatEnabled = gameSettings[0] == 0;

				if (state != 1) {
					if (chatEnabled)
						soundPlayer.play(0, 1, true);
					else
						soundPlayer.stopAll();
				}
				PacketDispatcher.getPlayer().buildPacket(50331655, null);

			} else if (index.equals("setK")) {
				showKeySetMenu();
			}

			else if (index.equals("setInfo")) {
				infoBuffer = str;

			} else if (index.equals("scene")) {
				buildPacket(0x00000000, null);
			} else if (index.equals("stopLookPath")) {
				PacketDispatcher.getPlayer().stopLookPath();
			} else if ("setDefault".equals(index)) {

				String my_skill = TextWidget.readUntil(str, ':');
				int sktype = Integer.parseInt(my_skill);
				// A negative index clears the default skill and stores an empty record; otherwise
				// only an existing skill of category 0 is accepted, and an index out of range is
				// ignored without a message.
				if (sktype < 0) {
					PacketDispatcher.getPlayer().autoSkillName = null;
					try {
						// getBytes with a named charset declares UnsupportedEncodingException,
						// hence the try.
						GameHelper.saveRecord("".getBytes("UTF-8"),
								defaultSkillKey);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					if (PacketDispatcher.getPlayer().skillTable != null
							&& PacketDispatcher.getPlayer().skillTable.length > sktype
							&& PacketDispatcher.getPlayer().skillTable[sktype] != null) {

						if (PacketDispatcher.getPlayer().skillTable[sktype].category == 0) {

							PacketDispatcher.getPlayer().autoSkillName = PacketDispatcher
									.getPlayer().skillTable[sktype].name;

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
			if (index.equals("trade")) {
				showMessage("\u8bf7\u6c42\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7");

			} else if (index.equals("team")) {
				if (PacketDispatcher.getPlayer().hasTeamMember()) {
					loadFormFile(Painter.toPath(PacketDispatcher.getPlayer()
							.buildTeamXml()));
				} else {
					showMessage("\u60a8\u8fd8\u6ca1\u6709\u7ec4\u961f");
				}
			} else if (index.equals("tf")) {
				PacketDispatcher.getPlayer().buildPacket(704643074,
						String.valueOf(PacketDispatcher.getPlayer().partyId));
				setActive(false);
			} else if (index.equals("talks")) {
				nextTalkLine();
			} else if (index.equals("transferScene")) {
				// Choosing the current scene just switches to state 4 locally; any other city is
				// requested by its key.
				if (PacketDispatcher.getView().scene.name.equals(board.cityKeys[board.selectedCity])) {
					PacketDispatcher.getGame().relayout();
					setState((byte) 4);
				} else {
					buildPacket(33554437, board.cityKeys[board.selectedCity]);
				}
			} else if (index.equals("toAim")) {
				// Zero coordinates are raised to 1 before moving.
				if (dialog.selected.cellY == 0) {
					dialog.selected.cellY++;
				}
				if (dialog.selected.cellX == 0) {
					dialog.selected.cellX++;
				}
				PacketDispatcher.getPlayer().moveTo(dialog.selected.cellY, dialog.selected.cellX,
						false);
				PacketDispatcher.getView().refreshNeeded = true;

				dialog.selectedIndex = 0;

				PacketDispatcher.getGame().setState((byte) 4);

				PacketDispatcher.getGame().closeAll();
			} else if (index.equals("toCancel")) {
				PacketDispatcher.getGame().closeAll();
			} else if (index.equals("tCharge")) {
				// Any avatarIndex above 0 refuses this charge path before any field is read.
				if (avatarIndex > 0) {
					showMessage("\u6b64\u5145\u503c\u65b9\u5f0f\u53ea\u80fd\u5728wap\u8054\u7f51\u4e0b\u4f7f\u7528!");
					return;
				}
				String xmlurl = TextWidget.readUntil(str, ':');
				SmsSender.targetCount = Integer.parseInt(xmlurl);
				// With chargeFlag set, request 23 is always queued, followed by 10 when a token is
				// held or 24 when not.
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
					// lastChargeTime -1 means no earlier charge; within one hour (1000*60*60 =
					// 3,600,000 ms) of it the packet is sent directly without a new passport
					// request.
					if (lastChargeTime != -1L
							&& nowMillis - lastChargeTime <= 1000 * 60 * 60) {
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
				int delay = 0;
				// skipChars drops the first character before the slot index is parsed; a missing
				// slot does nothing.
				short si = Short.parseShort(Painter.skipChars(
						str.toString(), 1));
				if (BagView.bagSlots[si] != null) {

					String time = BagView.bagSlots[si][1].toString();
					delay = Byte.parseByte(BagView.bagSlots[si][10].toString());
					// A positive delay defers the use: the item argument plus its time field is
					// kept, and cast time is delay seconds in milliseconds, e.g. 3 gives 3000.
					if (delay > 0) {
						PacketDispatcher.getPlayer().pendingItemArg = str.toString() + "," + time;
						PacketDispatcher.getPlayer().actionStart = nowMillis;
						PacketDispatcher.getPlayer().castTime = delay * 1000;
						PacketDispatcher.getPlayer()
								.beginAction((byte) 12);
						PacketDispatcher.getPlayer().actionType = 4;
						this.relayout();
						return;
					}
					// Without a delay the item is used at once on the current target and its
					// cooldown starts.
					buildPacket(
							100663297,
							str.toString() + ":" + ObjectManager.current.displayName);
					PacketDispatcher.getPlayer().setCooldownFor(time);
				}
			} else if (index.equals("upd")) {

				String url = TextWidget.readUntil(str, ':');
				String idx = TextWidget.readUntil(str, ':');
				// an empty second field selects the other launch mode
				launchUrl("http://" + url, idx.equals(""));
			}
		} else if (index.startsWith("v")) {

		} else if (index.startsWith("w")) {
			if ("worldMap".equals(index)) {
				// The board is created on first use; later calls only update its selection.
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
				// queryType is stored before request 6 is queued.
				queryType = Byte.parseByte(TextWidget.readUntil(str, ':'));
				PassportRequest req = new PassportRequest((byte) 6);
				MessageQueue.enqueue(req);

			}
		} else if (index.startsWith("z")) {

		}
	}

}
