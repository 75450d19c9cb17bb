package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Entity;
import unnamed.Form2;
import unnamed.FormItem;
import unnamed.InputField;
import unnamed.ObjectManager;
import unnamed.PagedList;
import unnamed.PacketDispatcher;
import unnamed.Player;
import unnamed.TextWidget;
import unnamed.Unit;
import unnamed.Widget;

import stubs.OtherPlayer;

/**
 * Jobs in the world the stand-ins serve (stubs/world.properties):
 * one character enters the village once (JobHarness.enterWorld) and the tests follow one another
 * in name order, each from the world view with keys, menus and forms as a player uses them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
	static JobHarness h;

	@BeforeClass
	public static void enter() throws Exception {
		h = JobHarness.launch();
		h.enterWorld();
	}

	@AfterClass
	public static void leave() throws Exception {
		h.stop();
	}

	/** Each test starts on the world view with no form open. */
	@Before
	public void toWorld() throws Exception {
		h.game().closeAll();
		h.game().accept(null);
		if (display() != h.game()) {
			((GameMidlet) h.game().gameCore).display.setCurrent(h.game());
		}
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return h.game().isShown();
			}
		}, JobHarness.LIMIT));
		h.waitState(4);
		h.frames(3);
	}

	static Player me() {
		return PacketDispatcher.getPlayer();
	}

	static Displayable display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Text of every item of a form (or widget), joined. */
	static String text(Widget w) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < w.childCount; i++) {
			FormItem f = w.items[i];
			if (f instanceof Widget) {
				sb.append(text((Widget) f));
			} else if (f instanceof PagedList) {
				sb.append(get(PagedList.class, f, "caption")).append('|');
			} else if (f != null && f.getText() != null) {
				sb.append(f.getText()).append('|');
			}
		}
		return sb.toString();
	}

	/** The last toast (appendLog level 5) and the log lines, newest last. */
	static String log() throws Exception {
		StringBuffer sb = new StringBuffer();
		String[] names = {"infoLog", "messageLog"};
		for (int i = 0; i < names.length; i++) {
			sb.append(((Vector) field(null, names[i])).toString());
		}
		return sb.append(field(null, "pendingNotice")).toString();
	}

	static Object field(Object o, String name) {
		return get(MainCanvas.class, o, name);
	}

	static Object get(Class c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitText(final String form, final String part) throws Exception {
		h.waitForm(form);
		assertTrue(h.formName() + ": " + text(h.form()), h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return h.form() != null && text(h.form()).indexOf(part) >= 0;
			}
		}, JobHarness.LIMIT));
	}

	static void waitLog(final String part) throws Exception {
		assertTrue(log(), h.waitFor(new JobHarness.Cond() {
			public boolean holds() throws Exception {
				return log().indexOf(part) >= 0;
			}
		}, JobHarness.LIMIT));
	}

	/** Presses # until the named unit is the target (a wolf killed before comes back after the respawn time). */
	static void target(final String name) throws Exception {
		assertTrue(name, h.waitFor(new JobHarness.Cond() {
			public boolean holds() throws Exception {
				if (ObjectManager.current == null || !name.equals(ObjectManager.current.name)) {
					h.press(Canvas.KEY_POUND);
				}
				return ObjectManager.current != null && name.equals(ObjectManager.current.name);
			}
		}, JobHarness.LIMIT));
	}

	/** Switches the shortcut bar to row r with key 0. */
	static void row(int r) throws Exception {
		for (int i = 0; i < 3 && ((Byte) get(Player.class, me(), "selectedRow")).intValue() != r; i++) {
			h.press(Canvas.KEY_NUM0);
			h.frames(5);
		}
	}

	/** Opens a menu (soft key) and activates its item n (its hot key). */
	static void menu(int softKey, int item) throws Exception {
		h.press(softKey);
		h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return h.formName() != null;
			}
		}, JobHarness.LIMIT);
		h.press(Canvas.KEY_NUM0 + item);
	}

	/** The first item of the open form (or its sub-forms) showing text, focused; OK activates it. */
	static void pick(String text) throws Exception {
		FormItem f = find(h.form(), text);
		assertTrue(text + " in " + WorldJobsTest.text(h.form()), f != null);
		f.getForm().focusItem(f);
		h.press(JobHarness.FIRE);
	}

	static FormItem find(Widget w, String text) {
		for (int i = 0; i < w.childCount; i++) {
			FormItem f = w.items[i];
			FormItem r = f instanceof Widget ? find((Widget) f, text) : text.equals(f.getText()) ? f : null;
			if (r != null && !(r instanceof Form2)) {
				return r;
			}
		}
		return null;
	}

	/** Sets an input of the open forms (the one on top or those below it). */
	static void set(String item, String value) {
		for (Form2 n = h.game().getCurrentForm(); n != null; n = n.getStackedForm()) {
			FormItem f = n.findItem(item);
			if (f instanceof InputField) {
				((InputField) f).setText(value);
				return;
			}
		}
		throw new AssertionError("no input " + item);
	}

	/** Closes the open forms with the back (right soft) key. */
	static void closeForms() throws Exception {
		for (int i = 0; i < 4 && h.formName() != null; i++) {
			h.press(JobHarness.SOFT_RIGHT);
		}
		assertNull(h.formName());
	}

	/** Types into the chat input (a native form) and presses its command labelled label. */
	static void chatInput(String text, String label) throws Exception {
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return display() instanceof javax.microedition.lcdui.Form;
			}
		}, JobHarness.LIMIT));
		javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) display();
		((TextField) f.get(0)).setString(text);
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(f, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, f);
			}
		}
		h.frames(3);
	}

	/** Direction keys walk the player on the map, the view follows. */
	@Test
	public void t01DirectionKeysWalk() throws Exception {
		int x = me().baseX, tx = me().mapCellX, ty = me().mapCellY;
		h.press(JobHarness.RIGHT, 6);
		h.frames(15);
		assertTrue(me().baseX > x);
		assertTrue(me().mapCellX != tx || me().mapCellY != ty);
		assertEquals(4, MainCanvas.state2);
	}

	/** The platform pauses the game (a call comes) and resumes it: the same game goes on in the world. */
	@Test
	public void t01aPauseAndResumeStayInTheWorld() throws Exception {
		MainCanvas game = h.game();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		h.frames(5);
		assertSame(game, h.game());
		assertEquals(4, MainCanvas.state2);
	}

	/** # targets the village elder, OK talks; the dialogue form shows his lines, 继续 the next. */
	@Test
	public void t02TalkToNpc() throws Exception {
		target("村长");
		h.press(JobHarness.FIRE);
		waitText("talk", "年轻人，你来了。");
		h.press(JobHarness.FIRE);
		waitText("talk", "村外的野狼越来越多了。");
	}

	/** The talk gave a quest; key 3 (任务 on the bar) lists it. */
	@Test
	public void t03QuestList() throws Exception {
		h.press(Canvas.KEY_NUM3);
		waitText("tkList", "去城外消灭3只野狼。(未完成)");
	}

	/** Key 4 (背包) opens the bag; using the first item (a red potion) uses it up by one. */
	@Test
	public void t04BagUseItem() throws Exception {
		h.press(Canvas.KEY_NUM4);
		h.waitForm("pkg");
		assertEquals("红药水", BagView.bagSlots[0][2].toString());
		assertEquals("5", BagView.bagSlots[0][0].toString());
		h.form().focusItem(h.form().findItem("0:0"));
		h.press(JobHarness.FIRE);
		waitLog("使用了红药水");
		assertEquals("4", BagView.bagSlots[0][0].toString());
	}

	/** Using the wooden sword from the bag wears it in the weapon slot. */
	@Test
	public void t04aEquipItem() throws Exception {
		h.press(Canvas.KEY_NUM4);
		h.waitForm("pkg");
		assertEquals("木剑", BagView.bagSlots[2][2].toString());
		h.form().focusItem(h.form().findItem("0:2"));
		h.press(JobHarness.FIRE);
		waitLog("装备了木剑");
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return "木剑".equals(String.valueOf(BagView.equipSlots[6][2]));
			}
		}, JobHarness.LIMIT));
		assertNull(BagView.bagSlots[2]);
	}

	/** * opens the chat; 发言, world channel, a line sent comes back from the server into the chat. */
	@Test
	public void t05ChatSendAndReceive() throws Exception {
		h.press(Canvas.KEY_STAR);
		h.waitForm("chat");
		// the * that opened the chat does not switch its tab too
		assertEquals(0, h.form().selectedIndex);
		h.press(JobHarness.SOFT_LEFT);
		h.waitForm("chal");
		h.press(JobHarness.FIRE);
		chatInput("大家好", "发送");
		assertTrue(display() + " " + ChatManager.animTickA, display() == h.game());
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				String last = ((String[]) get(ChatManager.class, null, "recentLines"))[0];
				return last != null && last.indexOf("大家好") >= 0;
			}
		}, JobHarness.LIMIT));
		closeForms();
	}

	/** * steps through the chat's tabs, each showing the lines of its channel: 场景 a line said on
	 * that tab (发言 there), 世界 the line of t05ChatSendAndReceive, 全部 both. */
	@Test
	public void t05aChatTabs() throws Exception {
		h.press(Canvas.KEY_STAR);
		h.waitForm("chat");
		tab(5);
		assertTrue(text(h.form()).indexOf("大家好") < 0);
		h.press(JobHarness.SOFT_LEFT);
		chatInput("村口见", "发送");
		waitText("chat", "说：村口见");
		tab(1);
		waitText("chat", "说：大家好");
		assertTrue(text(h.form()).indexOf("村口见") < 0);
		tab(0);
		waitText("chat", "说：村口见");
		assertTrue(text(h.form()).indexOf("说：大家好") >= 0);
	}

	/** Presses * until the open form shows tab n. */
	static void tab(int n) throws Exception {
		for (int i = 0; i < 8 && h.form().selectedIndex != n; i++) {
			h.press(Canvas.KEY_STAR);
		}
		assertEquals(n, h.form().selectedIndex);
	}

	/** 21 world lines heard while the 场景 tab is shown; 世界 then shows the last 20, and a line more keeps 20. */
	@Test
	public void t05bChatTabHoldsTwentyLines() throws Exception {
		h.press(Canvas.KEY_STAR);
		h.waitForm("chat");
		tab(5);
		for (int i = 0; i < 21; i++) {
			heard("第" + i + "句");
		}
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return String.valueOf(((String[]) get(ChatManager.class, null, "recentLines"))[0]).indexOf("第20句") >= 0;
			}
		}, JobHarness.LIMIT));
		tab(1);
		heard("又一句");
		waitText("chat", "又一句");
		assertEquals(20, ((Widget) h.form().findItem("ctb0")).childCount);
	}

	/** A world line of another player, as the game's socket hands it on. */
	static void heard(String text) {
		ByteStream line = new ByteStream();
		line.writeInt(0x12001000);
		line.writeByte((byte) 0);
		line.writeLong(987654321L);
		line.writeUTF("路人");
		line.writeUTF(text);
		PacketDispatcher.connection.received.addElement(line.toByteArray());
	}

	/** Menu, 技能: the skill list shows the skills the server sent. */
	@Test
	public void t06SkillList() throws Exception {
		menu(JobHarness.SOFT_RIGHT, 3);
		waitText("skills", "重击");
	}

	/** Menu, 设置, 快捷栏设置 shows the bar in a grid; 保存 stores it for this role. */
	@Test
	public void t07ShortcutBarSaved() throws Exception {
		String key = Long.toString(me().stamp);
		menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM4);
		h.waitForm("ssk");
		assertNull(GameHelper.loadRecord(key));
		h.press(JobHarness.SOFT_LEFT);
		assertTrue(new String(GameHelper.loadRecord(key), "UTF-8").startsWith(me().abilityGrid[0][0] + ","));
	}

	/** Skill list, 火球术, 设置快捷键, OK on the first key of row 3, 保存: that key holds it and
	 * the other keys are kept; in 快捷栏设置 a command chosen for a key and then 返回 changes nothing. */
	@Test
	public void t07aSkillListKeyKeepsTheOthers() throws Exception {
		String[][] before = (String[][]) JobHarness.copy(me().abilityGrid);
		menu(JobHarness.SOFT_RIGHT, 3);
		h.waitForm("skills");
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
		h.press(JobHarness.FIRE);
		h.waitForm("ssk");
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		h.press(JobHarness.SOFT_LEFT);
		before[2][0] = "1:s2:1:火球术";
		assertEquals(join(before), join(me().abilityGrid));
		assertEquals(join(before), new String(GameHelper.loadRecord(Long.toString(me().stamp)), "UTF-8"));
		toWorld();
		menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM4);
		h.waitForm("ssk");
		h.press(JobHarness.FIRE);
		h.press(Canvas.KEY_NUM3);
		h.press(JobHarness.FIRE);
		h.press(JobHarness.SOFT_RIGHT);
		assertEquals("2:50:173:背包", ((TextWidget) h.form().findItem("0:a")).value);
		h.press(JobHarness.SOFT_RIGHT);
		assertEquals(join(before), join(me().abilityGrid));
	}

	/** The bar as its record stores it. */
	static String join(String[][] grid) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				sb.append(sb.length() > 0 ? "," : "").append(grid[i][j]);
			}
		}
		return sb.toString();
	}

	/** Menu, 设置, 默认技能, 技能3 (an attack skill) becomes the default skill, kept in RMS. */
	@Test
	public void t08DefaultSkill() throws Exception {
		menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM6);
		h.waitForm("dftSk");
		h.press(JobHarness.DOWN, 2);
		h.press(JobHarness.FIRE);
		waitLog("默认技能设置成功");
		assertEquals("s3", me().autoSkillName);
		assertEquals("s3", new String(GameHelper.loadRecord(me().stamp + "i"), "UTF-8"));
		toWorld();
		menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM6);
		waitText("dftSk", "普通攻击");
	}

	/** Menu, 队伍 without a team says so. */
	@Test
	public void t09NoTeam() throws Exception {
		menu(JobHarness.SOFT_RIGHT, 4);
		waitText("message", "您还没有组队");
	}

	/** 0 switches the bar to its second row: 1 看信 (mail), 7 好友 (friends), both answered by server
	 * forms; back on the first row 8 cycles the graphics quality and 7 mounts after a 3 s channel. */
	@Test
	public void t10MailAndFriends() throws Exception {
		row(1);
		h.press(Canvas.KEY_NUM1);
		waitText("mail", "没有新信件");
		toWorld();
		h.press(Canvas.KEY_NUM7);
		waitText("friend", "您还没有好友");
		toWorld();
		row(0);
		int q = MainCanvas.difficulty;
		h.press(Canvas.KEY_NUM8);
		assertEquals((q + 1) % 4, MainCanvas.difficulty);
		// the new quality's name is shown for 20 frames
		assertTrue(h.game().autoPlay);
		h.frames(21);
		assertFalse(h.game().autoPlay);
		h.press(Canvas.KEY_NUM7);
		assertEquals(12, me().state);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return me().companion != null;
			}
		}, JobHarness.LIMIT));
	}

	/** 9 shows the newest of the two reminders the server sent on entering, 下一条 the other;
	 * 删除 removes that one, and 9 then shows the one left. */
	@Test
	public void t11Reminders() throws Exception {
		h.press(Canvas.KEY_NUM9);
		waitText("reminds", "今晚八点双倍经验。");
		h.form().focusItem(h.form().findItem("next"));
		h.press(JobHarness.FIRE);
		waitText("reminds", "欢迎来到测试服务器。");
		pick("删除");
		h.frames(3);
		assertEquals(1, h.game().reminders.size());
		toWorld();
		h.press(Canvas.KEY_NUM9);
		waitText("reminds", "今晚八点双倍经验。");
	}

	/** Left menu, 场景地图 (asked from the server), 寻路到NPC, the elder: the player walks to him. */
	@Test
	public void t12PathToNpc() throws Exception {
		npcPaths();
		h.press(JobHarness.FIRE);
		h.waitState(4);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return Math.abs(me().mapCellX - 45) + Math.abs(me().mapCellY - 42) <= 2;
			}
		}, JobHarness.LIMIT));
	}

	/** Left menu, 场景地图: the map marks the player (我); 操作, 寻路到NPC lists the elder. */
	static void npcPaths() throws Exception {
		// the map's NPC list (0x02001008) comes just before the elder himself, some frames after the map is entered
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return ObjectManager.findByName("村长") != null;
			}
		}, JobHarness.LIMIT));
		menu(JobHarness.SOFT_LEFT, 3);
		h.waitState(7);
		assertEquals("我(" + me().name + ")", ((unnamed.MapNode) ((Vector) get(unnamed.SceneMap.class, h.game().dialog, "allNodes")).elementAt(0)).name);
		closeForms();
		h.press(JobHarness.SOFT_LEFT);
		h.waitForm("scenePop");
		h.press(JobHarness.FIRE);
		waitText("findPathNpc", "村长");
	}

	/** Walking next to the walk-on exit east of the elder (林间小路) asks (passDoor, showing its name);
	 * 离开 closes the prompt on the same map, and walking on asks again; 进入 goes through. */
	@Test
	public void t12aWalkOnExit() throws Exception {
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 80 && !"passDoor".equals(h.formName()); i++) {
				// a tile is 32x16 pixels: x grows with dx - dy, y with dx + dy
				int dx = 49 - me().mapCellX, dy = 46 - me().mapCellY;
				h.press(2 * Math.abs(dx - dy) > Math.abs(dx + dy) ? dx > dy ? JobHarness.RIGHT : JobHarness.LEFT
						: dx + dy > 0 ? JobHarness.DOWN : JobHarness.UP);
			}
			waitText("passDoor", "林间小路");
			pick(pass == 0 ? "离开" : "进入");
			assertTrue(pass == 1 || h.formName() == null && MainCanvas.state2 == 4);
		}
		h.waitState(3);
		h.waitState(4);
		assertEquals("field", PacketDispatcher.getView().modeConfig.mapName);
	}

	/** Key 6 (地图) opens the world map; a city, 传送: the server moves the player to its map. */
	@Test
	public void t13WorldMapTransfer() throws Exception {
		h.press(Canvas.KEY_NUM6);
		h.waitState(6);
		h.game().board.selectedCity = 3;
		h.press(JobHarness.SOFT_LEFT);
		h.waitForm("worldPop");
		pick("传送");
		h.waitState(3);
		h.waitState(4);
		assertEquals("field", PacketDispatcher.getView().modeConfig.mapName);
	}

	/** In the field, # targets a wolf, OK attacks with the default skill (set in t08DefaultSkill) until the wolf dies. */
	@Test
	public void t14KillWolf() throws Exception {
		h.frames(10);
		target("野狼");
		final Entity wolf = ObjectManager.current;
		JobHarness.Cond dead = new JobHarness.Cond() {
			public boolean holds() {
				return ObjectManager.findById(wolf.stamp) == null;
			}
		};
		attackUntil(dead);
	}

	/** Presses OK on the target every 15 frames until done, within the one limit. */
	static void attackUntil(final JobHarness.Cond done) throws Exception {
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() throws Exception {
				if (!done.holds()) {
					h.press(JobHarness.FIRE);
					h.frames(15);
				}
				return done.holds();
			}
		}, JobHarness.LIMIT));
	}

	/** The hunter teaches 穿刺, which lands on a free bar key; that key casts it on a wolf (its MP cost is paid). */
	@Test
	public void t14aSkillOnBarKey() throws Exception {
		target("猎人");
		h.press(JobHarness.FIRE);
		waitLog("得到技能穿刺");
		int row = -1, col = -1;
		for (int i = 0; i < me().abilityGrid.length; i++) {
			for (int j = 0; j < me().abilityGrid[i].length; j++) {
				if (me().abilityGrid[i][j].startsWith("1:s4:")) {
					row = i;
					col = j;
				}
			}
		}
		assertTrue(row >= 0);
		toWorld();
		row(row);
		target("野狼");
		final int mp = me().mp;
		h.press(Canvas.KEY_NUM1 + col);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return me().mp == mp - 15;
			}
		}, JobHarness.LIMIT));
	}

	/** 快捷栏设置, on row 3 each key's OK opens 技能, 物品 or 命令 and a pick puts it on that key:
	 * 重击, the red potion, 人物; 保存; then key 2, held a few frames, uses one potion, key 1 casts 重击 on a wolf, key 3
	 * shows the character. */
	@Test
	public void t14aaChosenSkillItemCommandOnKeys() throws Exception {
		menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM4);
		h.waitForm("ssk");
		h.press(JobHarness.DOWN, 2);
		int[] menuKeys = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3};
		for (int i = 0; i < 3; i++) {
			h.press(JobHarness.FIRE);
			h.press(menuKeys[i]);
			if (i == 2) {
				h.press(JobHarness.RIGHT);
			}
			h.press(JobHarness.FIRE);
			h.press(JobHarness.SOFT_RIGHT);
			h.press(JobHarness.RIGHT);
		}
		h.press(JobHarness.SOFT_LEFT);
		assertEquals("1:s1:1:重击", me().abilityGrid[2][0]);
		assertTrue(me().abilityGrid[2][1], me().abilityGrid[2][1].startsWith("3:-1:1:红药水:"));
		assertEquals("2:51:171:人物", me().abilityGrid[2][2]);
		toWorld();
		row(2);
		target("野狼");
		final String potions = BagView.bagSlots[0][0].toString();
		// one press held over a few frames uses one potion
		h.hold(Canvas.KEY_NUM2, 4);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return Integer.parseInt(BagView.bagSlots[0][0].toString()) == Integer.parseInt(potions) - 1;
			}
		}, JobHarness.LIMIT));
		// the attacks that follow the cast of the test before hold skills back for a moment, so
		// key 1 is pressed until the cast goes out, a wolf targeted again if the last one is gone
		final int mp = me().mp;
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() throws Exception {
				if (me().mp == mp) {
					target("野狼");
					h.press(Canvas.KEY_NUM1);
				}
				return me().mp != mp;
			}
		}, JobHarness.LIMIT));
		assertEquals(mp - 10, me().mp);
		// the cast's answer came after any second use of the potion would have
		assertEquals(Integer.parseInt(potions) - 1, Integer.parseInt(BagView.bagSlots[0][0].toString()));
		h.press(Canvas.KEY_NUM3);
		h.waitForm("role");
	}

	/** The bear strikes hard: the player dies (the death form) and the server revives him 5 s later. */
	@Test
	public void t14bDeathAndRevive() throws Exception {
		JobHarness.Cond dead = new JobHarness.Cond() {
			public boolean holds() {
				return "death".equals(h.formName());
			}
		};
		target("灰熊");
		attackUntil(dead);
		assertEquals(1, me().state);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return h.formName() == null && me().state != 1;
			}
		}, JobHarness.LIMIT));
	}

	/** 任务, OK on the quest: its pop-up shows the quest's NPC and progress, one kill more after a
	 * wolf is killed. */
	@Test
	public void t14cQuestDetails() throws Exception {
		int kills = questKills();
		toWorld();
		t14KillWolf();
		toWorld();
		assertEquals(kills + 1, questKills());
	}

	/** The kills the quest pop-up shows (任务 on the bar, OK on the quest). */
	static int questKills() throws Exception {
		row(0);
		h.press(Canvas.KEY_NUM3);
		waitText("tkList", "去城外消灭3只野狼。");
		h.press(JobHarness.FIRE);
		h.waitForm("item");
		String details = (String) get(Form2.class, h.form(), "upText");
		assertTrue(details, details.startsWith("村长^消灭野狼:"));
		return Integer.parseInt(details.substring(details.indexOf(':') + 1, details.indexOf('/')));
	}

	/** Walk towards the exit to the village, target it (#), OK walks onto it and goes through. */
	@Test
	public void t15Door() throws Exception {
		Unit exit = (Unit) ObjectManager.findByName("新手村");
		for (int i = 0; i < 40 && !ObjectManager.isInRange(exit, ObjectManager.engageRange); i++) {
			h.press(JobHarness.LEFT);
		}
		target("新手村");
		h.press(JobHarness.FIRE);
		h.waitState(3);
		h.waitState(4);
		assertEquals("village", PacketDispatcher.getView().modeConfig.mapName);
	}

	/** The village entered a second time (t15Door), its scene cached since t12PathToNpc: the map marks the player and lists the elder. */
	@Test
	public void t15SceneMapFromCache() throws Exception {
		npcPaths();
		closeForms();
		h.press(JobHarness.SOFT_RIGHT);
		h.waitState(4);
	}

	/** Another player walks up; his menu (# then OK), 组队 invites him and 队伍 lists him;
	 * 私聊 sends him a line that only he receives; on this village entered a second time he sees the player walk. */
	@Test
	public void t15aTeamAndPrivateChat() throws Exception {
		OtherPlayer other = new OtherPlayer(JobHarness.gamePort, "路人");
		try {
			assertTrue(h.waitFor(new JobHarness.Cond() {
				public boolean holds() {
					return ObjectManager.findByName("路人") != null;
				}
			}, JobHarness.LIMIT));
			other.moveTo(me().baseX + 24, me().baseY);
			final Entity o = ObjectManager.findByName("路人");
			boolean near = h.waitFor(new JobHarness.Cond() {
				public boolean holds() {
					return Math.abs(o.baseX - me().baseX) + Math.abs(o.baseY - me().baseY) < 60;
				}
			}, JobHarness.LIMIT);
			assertTrue(near);
			// graphics quality 2 and up (8 on the first row, cycled in t10MailAndFriends) hides players of one's own side
			row(0);
			for (int i = 0; i < 3 && MainCanvas.difficulty >= 2; i++) {
				h.press(Canvas.KEY_NUM8);
			}
			target("路人");
			h.press(JobHarness.FIRE);
			h.waitForm("leftMenu");
			pick("组队");
			assertTrue(h.waitFor(new JobHarness.Cond() {
				public boolean holds() throws Exception {
					return other.last(0x0A001001) != null;
				}
			}, JobHarness.LIMIT));
			// our client takes the team packets on its own frames
			assertTrue(h.waitFor(new JobHarness.Cond() {
				public boolean holds() {
					for (int i = 0; i < me().teamSlots.length; i++) {
						if (me().teamSlots[i] != null && "路人".equals(me().teamSlots[i].name)) {
							return true;
						}
					}
					return false;
				}
			}, JobHarness.LIMIT));
			toWorld();
			menu(JobHarness.SOFT_RIGHT, 4);
			waitText("team", "路人");
			toWorld();
			target("路人");
			h.press(JobHarness.FIRE);
			h.waitForm("leftMenu");
			pick("私聊");
			chatInput("你好", "发送");
			assertTrue(h.waitFor(new JobHarness.Cond() {
				public boolean holds() throws Exception {
					java.io.DataInputStream r = other.last(0x12001000);
					if (r == null || r.readByte() != 1) {
						return false;
					}
					r.readLong();
					return r.readUTF().equals(me().name) && r.readUTF().equals("你好");
				}
			}, JobHarness.LIMIT));
			toWorld();
			h.press(JobHarness.RIGHT, 3);
			assertTrue(h.waitFor(new JobHarness.Cond() {
				public boolean holds() throws Exception {
					return other.last(0x04001002) != null;
				}
			}, JobHarness.LIMIT));
		} finally {
			other.close();
		}
	}

	/** Menu, 退出, 返回选择角色: back on the role list; in again; 退出, 返回登录: the main menu. */
	@Test
	public void t16LeaveWorld() throws Exception {
		menu(JobHarness.SOFT_RIGHT, 7);
		h.press(Canvas.KEY_NUM1);
		h.waitState(11);
		h.press(JobHarness.FIRE);
		h.waitForm("selectRoleMenu");
		h.press(JobHarness.FIRE);
		h.waitState(4);
		menu(JobHarness.SOFT_RIGHT, 7);
		h.press(Canvas.KEY_NUM2);
		h.waitState(2);
		assertNull(PacketDispatcher.connection);
	}
}
