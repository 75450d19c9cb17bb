package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.BaseScreen;
import unnamed.FormItem;
import unnamed.InputField;
import unnamed.PacketDispatcher;
import unnamed.TextWidget;
import unnamed.Widget;

/**
 * Settings kept in RMS, the account and billing (answered unpaid) from the in-game
 * menus, then the refusals the world jobs rest on (chat, shortcut items, default skill, world map),
 * then forms as a user meets them: a held key steps a form once, an arrow held in the world walks
 * on, Chinese text and cell rows are drawn at their size.
 * One character enters the world once; the tests run in name order (see WorldJobsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	static JobHarness h;

	@BeforeClass
	public static void enter() throws Exception {
		h = WorldJobsTest.h = JobHarness.launch();
		h.enterWorld();
	}

	@AfterClass
	public static void leave() throws Exception {
		h.stop();
	}

	@Before
	public void toWorld() throws Exception {
		new WorldJobsTest().toWorld();
	}

	/** The chat's alert shows text over the input, which stays on screen. */
	static void waitAlert(final String text) throws Exception {
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return text.equals(((Alert) WorldJobsTest.field(h.game(), "alert")).getString());
			}
		}, JobHarness.LIMIT));
		assertTrue(WorldJobsTest.display() instanceof javax.microedition.lcdui.Form);
	}

	/** Menu, 设置, 画面设置: the four switches are saved to RMS set_view. */
	@Test
	public void t01GraphicsSettings() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM1);
		h.waitForm("grapSet");
		WorldJobsTest.set("ally", "1");
		WorldJobsTest.set("smallMap", "1");
		WorldJobsTest.pick("确定");
		assertArrayEquals(new byte[] {1, 0, 0, 1}, GameHelper.loadRecord("set_view"));
	}

	/** Menu, 设置, 游戏设置: sound off and the seven refusals, saved to RMS set_game. */
	@Test
	public void t02GameSettings() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM2);
		h.waitForm("gameSet");
		WorldJobsTest.set("vido", "1");
		WorldJobsTest.set("trade", "1");
		WorldJobsTest.pick("确定");
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 1, 0}, GameHelper.loadRecord("set_game"));
		assertEquals(Boolean.FALSE, WorldJobsTest.field(h.game(), "soundEnabled"));
	}

	/** Menu, 设置, 按键设置: 当前设置 lists the keys, 保存 stores the 19 key bytes in RMS key. */
	@Test
	public void t03KeySettings() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM3);
		h.waitForm("keySet");
		WorldJobsTest.pick("当前设置");
		h.press(JobHarness.SOFT_LEFT);
		byte[] keys = GameHelper.loadRecord("key");
		assertEquals(19, keys.length);
		assertEquals(18, keys[18]);
	}

	/** Menu, 帐号: the server's account page with the account filled in; 修改密码 changes it. */
	@Test
	public void t04ChangePassword() throws Exception {
		String old = MainCanvas.password;
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 8);
		h.waitForm("bind");
		assertEquals(MainCanvas.userName, ((InputField) h.form().findItem("account")).value);
		WorldJobsTest.pick("修改密码");
		WorldJobsTest.set("user", MainCanvas.userName);
		WorldJobsTest.set("old", old);
		WorldJobsTest.set("pwd", "newpw1");
		WorldJobsTest.pick("确定");
		WorldJobsTest.waitText("message", "操作成功！");
		assertEquals("newpw1", MainCanvas.password);
	}

	/** A wrong old password is refused by the passport server. */
	@Test
	public void t05WrongOldPassword() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 8);
		h.waitForm("bind");
		WorldJobsTest.pick("修改密码");
		WorldJobsTest.set("user", MainCanvas.userName);
		WorldJobsTest.set("old", "wrong");
		WorldJobsTest.set("pwd", "other");
		WorldJobsTest.pick("确定");
		WorldJobsTest.waitText("message", "原密码错误");
	}

	/** Menu, 充值: the charge page; 充值1元 asks the passport server, which answers unpaid. */
	@Test
	public void t06ChargeIsUnpaid() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 9);
		h.waitForm("point");
		WorldJobsTest.pick("充值1元");
		WorldJobsTest.waitText("message", "充值未开通，本次未扣费");
		assertEquals(100, h.game().pendingCharge);
	}

	/** 手机充值 is refused on the direct (CMNET) connection before anything is sent. */
	@Test
	public void t07PhoneChargeRefusedOnCmnet() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 9);
		h.waitForm("point");
		WorldJobsTest.pick("手机充值");
		WorldJobsTest.waitText("message", "此充值方式只能在wap联网下使用!");
	}

	/** An empty chat line is not sent. */
	@Test
	public void t08ChatEmptyLineNotSent() throws Exception {
		Object last = ((String[]) WorldJobsTest.get(ChatManager.class, null, "recentLines"))[0];
		h.game().onResult("g:chatInput1:0");
		WorldJobsTest.chatInput("  ", "发送");
		waitAlert("聊天内容为空，请重新输入");
		assertEquals(last, ((String[]) WorldJobsTest.get(ChatManager.class, null, "recentLines"))[0]);
	}

	/** A second world line right after the first is refused (flood limit). */
	@Test
	public void t09ChatTooFast() throws Exception {
		h.frames(105);
		h.game().onResult("g:chatInput1:0");
		WorldJobsTest.chatInput("一", "发送");
		h.game().onResult("g:chatInput1:0");
		WorldJobsTest.chatInput("二", "发送");
		waitAlert("您说话太快了，请稍候…^_^");
	}

	/** A channel closed in the chat settings refuses lines. */
	@Test
	public void t10ChatClosedChannel() throws Exception {
		h.game().onResult("g:chatset:0:0:1:0:0");
		h.frames(40);
		h.game().onResult("g:chatInput1:2");
		WorldJobsTest.chatInput("队伍", "发送");
		WorldJobsTest.waitText("message", "该频道已关闭");
		assertArrayEquals(new byte[] {0, 0, 1, 0, 0}, GameHelper.loadRecord("set_chat"));
	}

	/** 发言 on the chat's 客服 tab asks whom to reach, as 私人 does; a line for no one is refused. */
	@Test
	public void t10aChatServiceTabNeedsName() throws Exception {
		h.press(Canvas.KEY_STAR);
		h.waitForm("chat");
		WorldJobsTest.tab(6);
		h.press(JobHarness.SOFT_LEFT);
		WorldJobsTest.chatInput("你好", "发送");
		waitAlert("私聊对象为空，请重新输入");
	}

	/** A shortcut item the bag does not hold (key 1, the bar's potion) is refused. */
	@Test
	public void t11ShortcutItemNotInBag() throws Exception {
		h.press(Canvas.KEY_NUM1);
		WorldJobsTest.waitLog("没有该物品。");
	}

	/** A skill that is not an attack skill cannot be the default skill. */
	@Test
	public void t12DefaultSkillMustAttack() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM6);
		h.waitForm("dftSk");
		WorldJobsTest.pick("技能1");
		WorldJobsTest.waitLog("非攻击类技能不能设为默认技能");
		assertNull(PacketDispatcher.getPlayer().autoSkillName);
	}

	/** Menu, 设置, 打开pvp: the server confirms and the player's PvP flag is on. */
	@Test
	public void t13PvpOn() throws Exception {
		assertTrue(!PacketDispatcher.getPlayer().pvpEnabled);
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM5);
		assertTrue(h.waitFor(new JobHarness.Cond() {
			public boolean holds() {
				return PacketDispatcher.getPlayer().pvpEnabled;
			}
		}, JobHarness.LIMIT));
	}

	/** keyCode down for n frames, then up */
	static void hold(int keyCode, int frames) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(keyCode);
		h.frames(frames);
		d.keyReleased(keyCode);
		h.frames(2);
	}

	@Test
	public void t14PressMovesOneItem() throws Exception {
		h.press(JobHarness.SOFT_RIGHT);
		h.waitForm("mainMenu");
		Vector items = Widget.collectItems(h.form(), null);
		h.form().focusItem((FormItem) items.elementAt(0));
		hold(JobHarness.DOWN, 3);
		assertSame(items.elementAt(1), h.form().getFocused());
	}

	@Test
	public void t15HeldArrowWalks() throws Exception {
		int x = WorldJobsTest.me().baseX;
		h.press(JobHarness.RIGHT);
		int tap = WorldJobsTest.me().baseX - x;
		x = WorldJobsTest.me().baseX;
		hold(JobHarness.RIGHT, 6);
		assertTrue(tap > 0 && WorldJobsTest.me().baseX - x > tap);
	}

	@Test
	public void t16ChineseLineIsAsWideAsItsCharacters() throws Exception {
		h.press(Canvas.KEY_NUM9);
		h.waitForm("reminds");
		h.frames(2);
		TextWidget content = (TextWidget) h.form().findItem("content");
		short[] line = content.hitRects[0];
		assertEquals(content.getText().length() * BaseScreen.charWidth, line[2] - line[0]);
	}

	@Test
	public void t17CellRowHasThePicturesHeight() throws Exception {
		h.press(Canvas.KEY_NUM4);
		h.waitForm("pkg");
		h.frames(2);
		FormItem row = h.form().findItem("0:0").parent.parent;
		assertTrue(row.heightLimit >= Image.createImage("/pic/11.png").getHeight());
	}

	/** 按键设置, OK on the row of 下键, 5键 from the key list: the row shows it, 保存 stores it, and
	 * after a restart 5 moves down the main menu (to 登录). */
	@Test
	public void t18RemappedKeyAfterRestart() throws Exception {
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 5);
		h.press(Canvas.KEY_NUM3);
		h.waitForm("keySet");
		FormItem row = h.form().findItem("11a");
		h.form().focusItem(row);
		h.press(JobHarness.FIRE);
		h.waitForm("fun");
		WorldJobsTest.pick("5键");
		h.waitForm("keySet");
		assertEquals("5键", row.getText());
		h.press(JobHarness.SOFT_LEFT);
		assertEquals(5, GameHelper.loadRecord("key")[11]);
		h = WorldJobsTest.h = h.relaunch();
		h.waitMenu();
		h.press(Canvas.KEY_NUM5);
		h.press(JobHarness.FIRE);
		h.waitForm("logon");
	}
}
