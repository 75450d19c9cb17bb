/*
 * Checks the shipped resources with the code's own readers, against one TestDevice and one
 * FormScreen. That screen both hosts each Form2 and collects the commands the forms send, which
 * sent() reads back. load() gets a form either from an encrypted stream or from a text resource
 * whose placeholders are first replaced, then parses it from its "form" tag. The tests run form
 * scripts through getCommandBox() and compare the last command sent. They also load images, the
 * data tables and the role packs.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Form2;
import unnamed.FormScreen;
import unnamed.GameData;
import unnamed.InputField;
import unnamed.Painter;
import unnamed.TestDevice;

/**
 * The shipped resources, read by the code's own readers: every form a job opens parses and holds
 * the names the code looks up, the scripted forms send their job's command, the images load and
 * the data tables and packs read.
 */
public class FormResourcesTest {

	/**
	 * Shared by all tests, so its results pile up across them and each test reads only the newest
	 * entry.
	 */
	private static FormScreen screen;

	@BeforeClass
	public static void device() {
		TestDevice.init();
		screen = new FormScreen();
	}

	/** The last command the forms sent. */
	private static String sent() {
		// Drops the last character and takes the text after the '|' before it: "a|b|" has end 3,
		// lastIndexOf('|', 2) is 1, giving "b"; a single "b|" finds no '|' and gives "b" too.
		String r = screen.results.toString();
		int end = r.length() - 1;
		return r.substring(r.lastIndexOf('|', end - 1) + 1, end);
	}

	/** Form path, then "L" (readEncryptedStream) or "T" (readTextResource), then looked-up names; ">x" = child form x. */
	private static final String[][] FORMS = {
		{"/xml/logon.xml", "T", "name", "password"},
		{"/xml/logon_dl.xml", "T", "name", "password"},
		{"/xml/logon_zw.xml", "T", "name", "password"},
		{"/xml/reg.xml", "L", "name", "password", "password1", "sub"},
		{"/xml/net_Set.xml", "L"}, {"/xml/setCm.xml", "L"},
		{"/xml/help.xml", "L"}, {"/xml/help/help_0.xml", "L"}, {"/xml/about.xml", "L"},
		{"/xml/about_zw.xml", "L"}, {"/xml/isExit.xml", "L"},
		{"/xml/selectServer.xml", "T"}, {"/xml/selectServer.xml", "L"},
		{"/xml/visitorSelectC.xml", "T", ">vsc"}, {"/xml/quick.xml", "T"},
		{"/xml/activate.xml", "L", "code"}, {"/xml/dianMenu.xml", "L"}, {"/xml/dianMenu_dx.xml", "L"},
		{"/xml/createRole.xml", "L", "rolenm", "rnm"},
		{"/xml/selectRoleMenu.xml", "T"}, {"/xml/selectRoleBack.xml", "L"},
		{"/xml/message.xml", "T"},
		{"/xml/mainMenu_r.xml", "L", ">set", ">quit"}, {"/xml/mainMenu_zw_r.xml", "L", ">set"},
		{"/xml/mainMenu_r_qq.xml", "L", ">set"}, {"/xml/mainMenu_l.xml", "L", ">ride"},
		{"/xml/chat.xml", "L", ">set", ">chal"},
		{"/xml/keySet.xml", "T", ">fun"},
		{"/xml/skillKey.xml", "T"}, {"/xml/skillKey.xml", "L", "temp", "0:a", "23:a"},
		{"/xml/temp_skillKey.xml", "L", "temp", "0:a", "23:a"},
		{"/xml/dftSk.xml", "L", "cur"},
		{"/xml/skills.xml", "T", ">m0", ">m1"}, {"/xml/temp_skills.xml", "T", ">m0", ">m1"},
		{"/xml/setDisplay.xml", "T", "v0", "v1", "v2"},
		{"/xml/grapSet.xml", "T", "ally", "enemy", "roleNm", "smallMap"},
		{"/xml/gameSet.xml", "T", "vido", "sec"}, {"/xml/gameSet_zw.xml", "T", "vido", "sec"},
		{"/xml/talk.xml", "L", "tals"},
		{"/xml/insert.xml", "T"},
		{"/xml/reminds.xml", "L", "content", "", "next", "last"},
		{"/xml/bag.xml", "T"},
		{"/xml/task.xml", "L", "t0", "t19", ">item"},
		{"/xml/teamList.xml", "T"},
		{"/xml/leftMenu1.xml", "T"}, {"/xml/leftMenu2.xml", "T"},
		{"/xml/passDoor.xml", "T"}, {"/xml/deathatn.xml", "L"}, {"/xml/stopLookPath.xml", "L"},
		{"/xml/findPathNpc.xml", "T"}, {"/xml/scenePop.xml", "L"}, {"/xml/sceneToPop.xml", "T"},
		{"/xml/worldPop.xml", "L"},
	};

	/**
	 * Replacements run pairwise, from[i] to to[i], so to must be at least as long as from;
	 * encrypted forms ignore both, and callers pass null for them.
	 */
	private Form2 load(String path, boolean text, String[] from, String[] to) {
		InputStream in;
		if (text) {
			String s = GameHelper.readTextResource(path);
			for (int i = 0; i < from.length; i++) {
				s = Painter.replace(s, from[i], to[i]);
			}
			in = Painter.toStream(s);
		} else {
			in = MainCanvas.readEncryptedStream(path);
		}
		// Fails naming the path when the resource is absent, before the parser would meet a null
		// stream.
		assertNotNull(path, in);
		Form2 form = new Form2(screen, screen);
		form.load(in, "form");
		return form;
	}

	@Test
	public void everyFormAJobOpensParsesWithItsNames() {
		for (int i = 0; i < FORMS.length; i++) {
			String[] row = FORMS[i];
			// Each text form gets $oc replaced with check(); on "L" rows the replacement is
			// ignored.
			Form2 form = load(row[0], "T".equals(row[1]), new String[] {"$oc"}, new String[] {"check()"});
			assertNotNull(row[0], form.getName());
			// Names start at index 2; a leading '>' is stripped and looked up as a child form,
			// anything else, the empty string of the reminds row included, as an item.
			for (int j = 2; j < row.length; j++) {
				if (row[j].startsWith(">")) {
					assertNotNull(row[0] + " " + row[j], form.findChild(row[j].substring(1)));
				} else {
					assertNotNull(row[0] + " " + row[j], form.findItem(row[j]));
				}
			}
		}
		// chat: seven tab pages holding the channel tables, the toggles 4..8 in child "set"
		Form2 chat = load("/xml/chat.xml", false, null, null);
		assertNotNull(chat.findSubForm("0").findItem("ctb6"));
		assertNotNull(chat.findSubForm("6").findItem("ctb5"));
		assertTrue(chat.findChild("set").findItem("8") instanceof InputField);
	}

	@Test
	public void logonFormSendsTheLoginCommand() {
		// The logon text also holds $old, replaced here with "无".
		Form2 logon = load("/xml/logon.xml", true, new String[] {"$oc", "$old"}, new String[] {"check()", "无"});
		assertEquals("logon", logon.getName());
		((InputField) logon.findItem("name")).setText("abc");
		((InputField) logon.findItem("password")).setText(InputField.encode("pw"));
		((InputField) logon.findItem("password")).setDefault("pw");
		logon.getCommandBox().run("check()");
		assertEquals("g:logon:abc:pw", sent());
		// check1() on the same filled form sends the logon_q variant; sent() skips the earlier
		// logon entry.
		logon.getCommandBox().run("check1()");
		assertEquals("g:logon_q:abc:pw", sent());
	}

	@Test
	public void settingsFormSendsItsValues() {
		String[] keys = {"{vido}", "{dearP}", "{teamP}", "{friendP}", "{shifu}", "{armyP}", "{trade}", "{sec}"};
		String[] values = {"0", "1", "0", "0", "1", "0", "0", "1"};
		// Each {key} placeholder takes the value at the same index, and the expected command lists
		// the eight values in that order.
		Form2 form = load("/xml/gameSet.xml", true, keys, values);
		form.getCommandBox().run("save()");
		assertEquals("g:set_game:0:1:0:0:1:0:0:1", sent());
	}

	@Test
	public void createRoleSendsNameAndCreatePacket() {
		Form2 form = load("/xml/createRole.xml", false, null, null);
		((InputField) form.findItem("rolenm")).setText("a1b2c3");
		form.getCommandBox().run("create()");
		// The command carries the typed name after a fixed packet field, with no other field from
		// the form.
		assertEquals("r:01000002:a1b2c3", sent());
	}

	@Test
	public void imagesLoadAtTheirSizes() {
		String[] paths = {"/menu/0.png", "/menu/22.png", "/cg/g-1.png", "/cg/g-6.png", "/logo/title_zw.png",
			"/logo/logo13.png", "/ui/load.png", "/ui/shade.png", "/ui/x2.png", "/worldRes/npc.png",
			"/worldRes/hand.png", "/worldRes/worldMap.png", "/worldRes/door.png", "/worldRes/curSceneHead.png"};
		for (int i = 0; i < paths.length; i++) {
			assertNotNull(paths[i], GameHelper.loadImage(paths[i]));
		}
		// the menu arrow is cut as a 15x17 region, the door sheet as 14x14 and 13x6 cells up to x 41
		Image arrow = GameHelper.loadImage("/menu/6.png");
		assertTrue(arrow.getWidth() >= 15 && arrow.getHeight() >= 17);
		assertTrue(GameHelper.loadImage("/worldRes/door.png").getWidth() >= 41);
	}

	@Test
	public void dataTablesAndRolePacksRead() {
		GameData.loadAll();
		// Tile table 0 holds exactly one entry; the other tables only need to be non-empty.
		assertEquals(1, GameData.getTiles((short) 0).length);
		assertTrue(GameData.getMotions((short) 4).length > 0);
		assertTrue(GameData.getSortOrders((short) 9).length > 0);
		assertTrue(GameData.getMotionHeights((short) 1).length > 0);
		// The size before the pack loads, so elementAt(category) is the first entry those loads
		// add.
		int category = GameData.images.size();
		for (int j = 0; j < 15; j++) {
			// The second flag is true only for the last of the 15 pages; the test then expects all
			// 15 slots, with slot 14 filled.
			GameData.loadPak("role0_" + j, j == 14, true);
		}
		Image[] pages = (Image[]) GameData.images.elementAt(category);
		assertEquals(15, pages.length);
		assertNotNull(pages[14]);
		// The pack is opened, read by entry name and closed again, so no pack stays open for later
		// tests.
		Painter.openPack("png");
		assertNotNull(Painter.loadPackImage("p0.png"));
		Painter.closePack();
	}
}
