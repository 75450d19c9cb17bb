package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InputField;

/**
 * The account and billing parts of the jobs run as a user does them, against the
 * stand-ins: activation by invite code (the stand-in's account newbie is not yet activated), the
 * network tip switch, the balance on channel 1 (the only channel whose charge form shows it), the
 * bind page's own submit and the records of the channel-0 charge page. Billing answers unpaid.
 * The world tests run last, on one character (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
	private static JobHarness h;
	private static boolean inWorld;

	@After
	public void stop() throws Exception {
		if (h != null && !inWorld) {
			h.stop();
		}
	}

	@AfterClass
	public static void leave() throws Exception {
		h.stop();
	}

	/** newbie signs in (not activated yet): the activation form; code typed and sent */
	private static void enterCode(String code) throws Exception {
		h = WorldJobsTest.h = JobHarness.launch();
		h.waitMenu();
		h.login("newbie", "newbie");
		h.waitForm("activate");
		h.press(JobHarness.FIRE);
		h.type(code);
		h.press(JobHarness.DOWN);
		h.press(JobHarness.FIRE);
	}

	/** The login of an account not yet activated opens the activation form; a wrong code is refused. */
	@Test
	public void t1ActivationRefusesAWrongCode() throws Exception {
		enterCode("NOCODE");
		WorldJobsTest.waitText("message", "邀请码无效");
	}

	/** With an invite code the account is activated and signed in: the server list. */
	@Test
	public void t2ActivationWithAnInviteCode() throws Exception {
		enterCode("JH2024A");
		h.waitForm("selectServer");
		assertEquals("newbie", GameHelper.loadStrings("user", 2)[0]);
	}

	/** Channel 1: network setting, 不再提示联网: RMS nettip [1], the form closes. */
	@Test
	public void t3NetTipOff() throws Exception {
		// channel 1, network setting left at CMWAP (the gateway)
		h = WorldJobsTest.h = JobHarness.launchChannel1Menu();
		h.press(JobHarness.DOWN, 3);
		h.press(JobHarness.FIRE);
		h.waitForm("netSet");
		WorldJobsTest.pick("不再提示联网");
		h.waitForm(null);
		assertArrayEquals(new byte[] {1}, GameHelper.loadRecord("nettip"));
	}

	/**
	 * Channel 1, over the CMWAP gateway, which gives the user code: signed in, the charge
	 * menu, 查询余额: the passport's balance of the account, 0 (nothing paid).
	 */
	@Test
	public void t4BalanceIsZero() throws Exception {
		// channel 1, network setting left at CMWAP (the gateway)
		h = WorldJobsTest.h = JobHarness.launchChannel1Menu();
		h.login("demo", "demo");
		h.waitForm("selectServer");
		h.press(JobHarness.SOFT_RIGHT, 2);
		h.waitForm(null);
		h.press(JobHarness.DOWN, 3);
		h.press(JobHarness.FIRE);
		h.waitForm("point");
		WorldJobsTest.pick("查询余额");
		h.waitForm("cxye");
		assertEquals("0", h.form().findItem("dsye").getText());
	}

	private static void world() throws Exception {
		if (!inWorld) {
			h = WorldJobsTest.h = JobHarness.launch();
			h.enterWorld();
			inWorld = true;
		}
		new WorldJobsTest().toWorld();
	}

	/** Menu, 帐号, 绑定手机: the account is filled in; 绑定 posts to the passport, which answers. */
	@Test
	public void t5BindPhone() throws Exception {
		world();
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 8);
		h.waitForm("bind");
		WorldJobsTest.pick("绑定手机");
		assertEquals(MainCanvas.userName, ((InputField) h.form().findItem("account")).value);
		((InputField) h.form().findItem("phone")).setText("13912345678");
		WorldJobsTest.pick("绑定");
		WorldJobsTest.waitText("message", "已绑定手机13912345678");
	}

	/** Menu, 充值: balance 0 in the title; 充值记录 of this month: none (nothing paid). */
	@Test
	public void t6NoChargeRecords() throws Exception {
		world();
		WorldJobsTest.menu(JobHarness.SOFT_RIGHT, 9);
		h.waitForm("point");
		assertTrue(h.form().title, h.form().title.indexOf("0点") >= 0);
		WorldJobsTest.pick("充值记录");
		WorldJobsTest.pick("充值记录");
		h.waitForm("dsczlsjl");
		assertEquals("无记录", h.form().findItem("content").getText());
	}
}
