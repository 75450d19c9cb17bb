/*
 * Static helpers for the client: fixed UI text and key tables, loaders for binary resource tables,
 * a decoder for masked UTF-8 text resources, persistence through RMS record stores, small integer
 * maths, and animated screen effects. Each table loader reads an int count followed by that many
 * entries, and gives back whatever it built if an IOException stops it. Persistence keeps one
 * record per store, and every store name is prefixed with "cjsh". The effect methods keep their
 * state in static fields that are created on the first draw and advanced on every later call, so
 * calling one more than once per frame speeds up its animation.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseScreen;
import unnamed.GameData;
import unnamed.PacketDispatcher;
import unnamed.Painter;
import unnamed.Particle;

public final class GameHelper extends Painter {
	/**
	 * Read only through getUiString, which indexes straight into this array, so an index outside
	 * 0..length-1 throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] uiStrings = {"登录", "帮助", "关于", "退出", "请稍候……", "玩家金钱：", "物品名称:", "菜单", "私聊频道", "队伍频道", "家族频道", "工会频道", "场景频道",
			"系统频道", "世界频道", "昵称：", "等级：", "地图：", "阵营：", "职业：", "性别：", " 余点:", "操作成功！", "联网失败，请重新尝试", "用户名或密码错误！", "该用户已存在！",
			"用户名或密码长度应在6－16位之间", "用户名或密码不合法", "密码错误！", "客户端ip错误！", "该帐号已被封！", "用户码验证失败！", "计费平台连接失败！", "服务器连接失败", "被动",
			"主动", "魔法打击", "按数字键“0”可以快速切换技能栏", "按*键可以进入聊天界面", "按#键切换选择人物", "当选择好升级的技能后，选择“保存点数”才能确认升级完毕",
			"NPC名字上的黄叹号表示此NPC有你可以接的任务", "NPC名字上的灰叹号表示你的等级不够接此任务", "NPC名字上的黄问号表示你可以向此NPC回复任务", "NPC名字上的灰问号表示你还没有完成此NPC给你的任务",
			"杀死怪物可能会获得相应的声望，用声望可以换得一些物品", "周围玩家比较多影响到你的视线的话，可以在设置中屏蔽掉其他玩家", "右键菜单中的服务选项有特殊道具选项，里面可以随时购买增值道具",
			"当您的角色升级以后，可以在右键-技能中分配获得的技能点数", "当你无法找到地图中npc的位置时，可以使用自动寻路功能自动走到npc面前", "帐号注册", "游客", "充值", "更多", "设置",
			"绑定", "点数专区", "快速注册", "魔法值不足", "能量值不足", "内力值不足", "技能要求敌方阵营", "技能要求己方阵营", "技能要求的武器不符", "冷却时间未到"};

	public static String[] hintTexts = {"按8键可切换画质", "按0键可切换目标", "按*键可开启聊天", "骑马要比走着快", "寻径功能益处多多", "快捷键不顺手？重新设定喽！",
			"从世界地图可传送到其他地区", "要及时分配天赋点数", "不要尝试挑衅等级过高的对手", "用任务查询来了解本地图任务", "过马路时不要玩游戏", "流量包月，游戏无忧"};
	public static String[] graphicsQualityNames = {"高画质", "中画质", "低画质", "自定义"};
	/**
	 * Each row holds two numeric strings, a short label and a longer description; the first column
	 * runs from 50 to 69 in row order.
	 */
	public static final String[][] keyBindings = {{"50", "173", "背包", "快速进入背包"}, {"51", "171", "人物", "快速打开人物属性"},
			{"52", "177", "组队", "快速进入队伍列表"}, {"53", "179", "好友", "快速进入好友列表"}, {"54", "175", "任务", "快速查看任务"}, {"55", "172", "坐骑", "快速出战/休息"},
			{"56", "191", "攻击键", "中间确认键的功能"}, {"57", "176", "地图", "世界地图"}, {"58", "190", "自动寻径", "自动寻找目标"}, {"59", "186", "方向上", "向上移动"},
			{"60", "187", "方向下", "向下移动"}, {"61", "188", "方向左", "向左移动"}, {"62", "189", "方向右", "向右移动"}, {"63", "194", "看信", "快速查看信件"},
			{"64", "182", "商城", "快速进入商城"}, {"65", "174", "技能", "打开技能栏"}, {"66", "190", "自动行走", "自动行走"}, {"67", "192", "挂机", "开启或解除挂机"},
			{"68", "179", "切换队友", "切换队友"}, {"69", "184", "画质", "切换画质"}};

	/**
	 * Three rows of eight colon-separated entries each. Entries that start with 2 have an id, a
	 * number and a label in the same form as keyBindings rows. Entries that start with 3 have six
	 * fields. The last row is all -1.
	 */
	public static final String[][] itemDefinitions = {
			{
					"3:po_hppotion1B:223:初级生命药水:po_hppotion1B:2",
					"3:po_mppotion1B:224:初级法力药水:po_mppotion1B:2",
					"2:54:175:任务",
					"2:50:173:背包",
					"2:56:191:攻击键",
					"2:57:176:地图",
					"2:55:172:坐骑",
					"2:69:184:画质"},
			{
					"2:63:194:看信",
					"2:59:186:方向上",
					"2:52:177:组队",
					"2:61:187:方向左",
					"2:56:191:攻击键",
					"2:62:188:方向右",
					"2:53:179:好友",
					"2:60:187:方向下"},
			{
					"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"}};
	/**
	 * Nineteen names: the digit keys 0 to 9, then four directions, confirm, *, # and the two soft
	 * keys.
	 */
	public static final String[] keyNames = {
			"0键", "1键", "2键", "3键", "4键", "5键", "6键", "7键", "8键", "9键", "上键", "下键", "左键", "右键", "确认", "*键", "#键", "左软", "右软"
	};
	/**
	 * Packet id sent by the "keyInit" command; no value for it is known in the tree.
	 */
	public static int keyInitCommand;
	private static Random random = new Random();
	public static Image[] uiImages = new Image[3];
	/**
	 * Thirty slots, filled one by one inside drawParticles the first time each slot is reached.
	 */
	private static Particle[] particles;
	/**
	 * 0, 1 or 2, recomputed from frameCounter on every drawParticles call.
	 */
	private static byte phase;
	private static short frameCounter;
	/**
	 * One row per line, holding x, y, length and per-frame vertical step; rainLines uses the same
	 * layout.
	 */
	private static int[][] sparkLines;
	private static int[][] rainLines;
	/**
	 * One row per star, holding x, y and an index into starSizes.
	 */
	private static int[][] stars;
	/**
	 * Arc width and height for each of the three star sizes.
	 */
	private static int[][] starSizes;

	static {
		phase = 0;
		starSizes = new int[][]{{4, 3}, {9, 5}, {12, 7}};
	}

	/**
	 * An id of -1 means an empty slot, so nothing is drawn.
	 */
	public final void drawSprite(Graphics g, int id, int x, int y, int part) {
		if (id != -1) {
			drawIcon(g, id, x, y, part);
		}
	}

	/**
	 * Title centred at the top of the box, soft-key labels in its bottom corners.
	 */
	public final void drawLabels(Graphics g, int x, int y, int w, int h, String title, String left, String right) {
		// Soft-key labels sit one font height plus 2 px above the box bottom, which keeps them
		// inside the box.
		int bottom = y + h - BaseScreen.fontHeight - 2;
		Painter.drawText(g, title, x + (w >> 1), y + 2, 0, 16776960, Graphics.HCENTER | Graphics.TOP);
		Painter.drawText(g, left, x + 3, bottom, 0, 16777215, Graphics.LEFT | Graphics.TOP);
		Painter.drawText(g, right, x + w - 3, bottom, 0, 16777215, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Frame of the 8-slot skill bar, slots step px apart. It is drawn after the slots' icons, so it
	 * leaves them open.
	 */
	public final void drawBar(Graphics g, int x, int y, int step) {
		// The outer rim is 8 slots wide plus a 3 px margin on each side, and 4 px taller than a
		// slot; with step 20 it is 166 by 24 and slot i starts at x+3+20i.
		Painter.drawRim(g, x, y, step * 8 + 6, step + 4, 0);
		for (int i = 0; i < 8; i++) {
			Painter.drawRim(g, x + 3 + i * step, y + 2, step, step, 0);
		}
	}

	public final void prepare(int s, int j) {
	}

	/**
	 * -1 and -3 select the two special offset sources. For other ids, special types always use row
	 * 0 of the motion table and ignore index.
	 */
	public final int getSpriteOffsetX(short type, int index) {
		if (type == -1) {
			return PacketDispatcher.getView().measureTileWidth(true, index);
		} else if (type == -3) {
			return Painter.getBaseOffsetX(index);
		} else {
			// Column 0 of a motion-table row is the X offset; getSpriteOffsetY reads column 1 of
			// the same row.
			return !GameData.usesHeightOffset(type) ? GameData.getMotionHeights(type)[index][0]
					: GameData.getMotionHeights(type)[0][0];
		}
	}

	/**
	 * Same selection as getSpriteOffsetX, taking the Y source or column 1.
	 */
	public final int getSpriteOffsetY(short type, int index) {
		if (type == -1) {
			return PacketDispatcher.getView().measureTileHeight(true, index);
		} else if (type == -3) {
			return Painter.getBaseOffsetY(index);
		} else {
			return !GameData.usesHeightOffset(type) ? GameData.getMotionHeights(type)[index][1]
					: GameData.getMotionHeights(type)[0][1];
		}
	}

	public final void drawSpriteFrame(Graphics g, short category, byte variant, short[] state, int centerX, int centerY, int offsetX, int offsetY, int len, boolean flip) {
		GameData.drawAnimationCentered(g, category, variant, state, centerX, centerY, offsetX, offsetY, flip);
	}

	/**
	 * Returns null when the resource cannot be read; drawParticles relies on this and tries the
	 * load again on each later frame.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(Painter.openResource(path));
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return image;
	}

	public static final String getUiString(int i) {
		return uiStrings[i];
	}

	/**
	 * Decoding stops at the first end of stream or malformed sequence, so a damaged file yields
	 * the text decoded up to that point rather than an error.
	 */
	public static String readTextResource(String path) {
		StringBuffer stringbuffer = new StringBuffer();
		InputStream inputstream = Painter.openResource(path);
		int i = 0;
		try {
			// skip the 4-byte header
			for (int j = 0; j < 4; j++) {
				inputstream.read();
			}

			// readEncodedChar returns -1 both at end of stream and for bad bytes, and either one
			// ends the text.
			while ((i = readEncodedChar(inputstream)) != -1) {
				stringbuffer.append((char) i);
			}

			inputstream.close();
		} catch (Exception exception) {
		}
		return stringbuffer.toString();
	}

	// Decodes one UTF-8 character whose bytes are XOR-ed with 0xFF; returns -1 at the end or on bad input.
	private static int readEncodedChar(InputStream inputstream) {
		int i = 0;
		try {
			if ((i = inputstream.read()) == -1) {
				return i;
			}
			// Undoing the mask turns the lead byte into plain UTF-8, and its top four bits choose
			// the sequence length; for example, a stored 0x9E becomes 0x61 with top nibble 6, a
			// one-byte character.
			i ^= 255;
			switch ((i & 0xff) >> 4) {
				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
				case 7: // '\007'
					i = (char) i;
					return i;

				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				// Nibbles 8 to 11 are continuation bytes and 15 is a four-byte lead; none of them
				// can begin a character here, so all of them end decoding with -1.
				default:
					throw new UTFDataFormatException();

				case 12: // '\f'
				case 13: // '\r'
					// At end of stream read gives -1, which after the XOR has bits 7 and 6 clear,
					// so the check fails and -1 is returned.
					int j = inputstream.read();
					if (((j ^= 255) & 192) != 128) {
						throw new UTFDataFormatException();
					}
					// Two-byte form: five bits from the lead and six from the follower; lead 0xC3
					// and follower 0xA9 give (3<<6)|0x29 = 0xE9.
					i = (char) ((i & 31) << 6 | j & 63);
					return i;

				case 14: // '\016'
					int k = inputstream.read();
					k ^= 255;
					int l = inputstream.read();
					l ^= 255;
					if ((k & 192) != 128 || (l & 192) != 128) {
						throw new UTFDataFormatException();
					}
					// Three-byte form: four, six and six bits; 0xE4 0xB8 0xAD give
					// 0x4000|0xE00|0x2D = 0x4E2D.
					i = (char) ((i & 15) << 12 | (k & 63) << 6 | (l & 63) << 0);
					break;
			}
		} catch (Exception exception) {
			i = -1;
			return i;
		}
		return i;
	}

	/**
	 * Copies in 256-byte chunks. Any error gives null instead of a partial array, and the finally
	 * block closes the passed-in stream in every case, so the caller must not use it afterwards.
	 */
	public static byte[] readAllBytes(InputStream inputstream) {
		ByteArrayOutputStream out = null;
		byte bytes[] = null;
		try {
			byte buffer[] = new byte[256];
			out = new ByteArrayOutputStream();

			int count;
			while ((count = inputstream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			bytes = out.toByteArray();
		} catch (Exception exception) {
			return null;
		} finally {
			try {
				if (inputstream != null) {
					inputstream.close();
				}
			} catch (IOException ioexception) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ioexception) {
			}
		}
		return bytes;
	}

	/**
	 * Always splits on ',', whatever c is. A field is stored when a comma is met or when its last
	 * character ends the text, so a trailing empty field is dropped: "a,b," gives [a, b], "a,,b"
	 * gives [a, "", b], and "" gives an empty array.
	 */
	public static String[] splitCsv(String text, char c) {
		if (text == null) {
			return null;
		}
		StringBuffer rest = new StringBuffer(text);
		StringBuffer field = new StringBuffer();
		Vector vector = new Vector();
		while (rest.length() > 0) {
			char ch = rest.charAt(0);
			rest.deleteCharAt(0);
			if (ch == ',') {
				vector.addElement(field.toString());
				field = new StringBuffer();
			} else {
				field.append(ch);
				if (rest.length() == 0) {
					vector.addElement(field.toString());
				}
			}
		}
		String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			result[i] = (String) vector.elementAt(i);
		}
		return result;
	}

	/**
	 * Joins with ',' between fields, so an empty array gives "". A round trip through splitCsv is
	 * not always exact: [a, ""] joins to "a,", which splits back to [a].
	 */
	public static String joinCsv(String[] fields, char c) {
		if (fields == null) {
			return null;
		}
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			joined.append(fields[i]);
			if (i != fields.length - 1) {
				joined.append(',');
			}
		}
		return joined.toString();
	}

	/**
	 * text must not be null. Unlike splitCsv, this keeps a trailing empty field: with ':' as c,
	 * "a:b" gives [a, b], "a:" gives [a, ""], and ":a" gives ["", a].
	 */
	public static String[] splitByChar(String text, char c) {
		int length = text.length();
		Vector vector = new Vector();
		int pos = 0;
		while (pos < length) {
			String field = "";
			for (int step = 0; step < length; step++) {
				char ch;
				if ((ch = text.charAt(pos)) == c) {
					vector.addElement(field);
					if (pos == length - 1) {
						vector.addElement("");
					}
					break;
				}
				field = (new StringBuffer(String.valueOf(field))).append(ch).toString();
				if (pos == length - 1) {
					vector.addElement(field);
					break;
				}
				pos++;
			}
			// Steps past the separator, or past the end, once the inner loop has stored a field.
			pos++;
		}
		String fields[] = new String[vector.size()];
		for (int j = 0; j < fields.length; j++) {
			// Fields never contain c at this point, so the effect is to trim surrounding
			// whitespace: "a : b" gives [a, b].
			fields[j] = ((String) vector.elementAt(j)).replace(c, ' ').trim();
		}
		return fields;
	}

	/**
	 * Each store holds a single record, id 1 (RMS ids start at 1). Writes always return null;
	 * reads return that record or null.
	 */
	private static byte[] accessRecord(boolean reading, byte data[], String name) {
		name = (new StringBuffer("cjsh")).append(name).toString();
		if (data == null && !reading) {
			return null;
		}

		// A read (reading true) opens with create set, so reading a missing store creates an empty
		// one and returns null. Any RMS exception is swallowed and also yields null.
		byte result[] = null;
		try {
			if (!reading) {
				RecordStore.openRecordStore(name, true).closeRecordStore(); // a missing store would make the delete throw
				RecordStore.deleteRecordStore(name);
			}
			// After the delete the store reopens empty, so a write always goes through addRecord
			// and becomes record 1, the id the read path asks for.
			RecordStore recordstore = RecordStore.openRecordStore(name, true);
			if (recordstore.getNumRecords() == 0) {
				if (!reading) {
					recordstore.addRecord(data, 0, data.length);
				}
			} else if (reading) {
				result = recordstore.getRecord(1);
			} else {
				recordstore.setRecord(1, data, 0, data.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
		return result;
	}

	/**
	 * A null data array leaves the store untouched.
	 */
	public static void saveRecord(byte data[], String name) {
		accessRecord(false, data, name);
	}

	/**
	 * Each string is written with writeUTF, a two-byte length followed by its bytes, so
	 * loadStrings must read back the same count in the same order. A string over 65535 encoded
	 * bytes raises an IOException, which leaves data null, so nothing is saved.
	 */
	public static void saveStrings(String values[], String name) {
		if (values == null) {
			return;
		}
		byte data[] = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			for (int i = 0; i < values.length; i++) {
				dataoutputstream.writeUTF(values[i]);
			}
			data = bytearrayoutputstream.toByteArray();
			bytearrayoutputstream.close();
			dataoutputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// If writeUTF fails, data stays null and accessRecord returns at once without touching
		// the store.
		accessRecord(false, data, name);
	}

	/**
	 * Uses the same "cjsh" prefix as accessRecord; a missing store only prints a stack trace.
	 */
	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore((new StringBuffer("cjsh")).append(name).toString());
			return;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
			return;
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Null when the store is missing or empty; reading a missing store also creates it empty.
	 */
	static byte[] loadRecord(String name) {
		return accessRecord(true, null, name);
	}

	/**
	 * The count must match the number of strings saved. Extra slots are left null, because the
	 * EOFException is caught after the loop.
	 */
	static String[] loadStrings(String name, int count) {
		String values[] = new String[count];
		byte data[];
		// A missing or empty store gives null rather than an array of nulls.
		if ((data = accessRecord(true, null, name)) == null) {
			return null;
		}
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			for (int j = 0; j < values.length; j++) {
				values[j] = datainputstream.readUTF();
			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return values;
	}

	/**
	 * Parses each two-character group as a decimal short, so "0512" gives [5, 12]. Null, empty or
	 * odd-length text gives null, and non-digit text makes parseShort throw NumberFormatException.
	 */
	public static short[] parseShortArray(String digits) {
		if (digits == null || digits.length() == 0 || digits.length() % 2 != 0) {
			return null;
		}
		short values[] = new short[digits.length() / 2];
		int count = values.length;
		for (int j = 0; j < count; j++) {
			values[j] = Short.parseShort(digits.substring(j << 1, (j << 1) + 2), 10);
		}
		return values;
	}

	// Non-negative random number below the bound (the shifts clear the sign bit).
	public static int randomInt(int bound) {
		// bound must be positive, since a bound of 0 throws ArithmeticException. For example, -8
		// becomes 2^31-8 before the modulo.
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	/**
	 * Format: an int row count, then for each row an int entry count followed by five shorts per
	 * entry, stored flat, so row length is count*5. On an IOException, rows that were not reached
	 * stay null.
	 */
	public static short[][] loadFrameData(String path) {
		short rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new short[datainputstream.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[datainputstream.readInt() * 5];
				for (int j = 0; j < rows[i].length / 5; j++) {
					rows[i][j * 5 + 0] = datainputstream.readShort();
					rows[i][j * 5 + 1] = datainputstream.readShort();
					rows[i][j * 5 + 2] = datainputstream.readShort();
					rows[i][j * 5 + 3] = datainputstream.readShort();
					rows[i][j * 5 + 4] = datainputstream.readShort();
				}
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	/**
	 * Same layout as loadFrameData, with three shorts per entry.
	 */
	public static short[][] loadTriples(String path) {
		short rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new short[datainputstream.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[datainputstream.readInt() * 3];
				for (int j = 0; j < rows[i].length / 3; j++) {
					rows[i][j * 3 + 0] = datainputstream.readShort();
					rows[i][j * 3 + 1] = datainputstream.readShort();
					rows[i][j * 3 + 2] = datainputstream.readShort();
				}
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	/**
	 * Each row is an int count followed by that many shorts.
	 */
	public static short[][] loadShortLists(String path) {
		short rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new short[datainputstream.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[datainputstream.readInt()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = datainputstream.readShort();
				}
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	public static short[][] loadByteLists(String path) {
		short rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new short[datainputstream.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[datainputstream.readInt()];
				for (int j = 0; j < rows[i].length; j++) {
					// Bytes are read as unsigned: a stored 0xC8 becomes 200, not -56.
					rows[i][j] = (short) (datainputstream.readByte() & 0xff);
				}
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	/**
	 * Three levels, each one prefixed by its own int count.
	 */
	public static byte[][][] loadNestedBytes(String path) {
		byte rows[][][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new byte[datainputstream.readInt()][][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new byte[datainputstream.readInt()][];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = new byte[datainputstream.readInt()];
					for (int k = 0; k < rows[i][j].length; k++) {
						rows[i][j][k] = datainputstream.readByte();
					}
				}
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	/**
	 * An int count, then two bytes per row.
	 */
	public static byte[][] loadBytePairs(String path) {
		byte rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			rows = new byte[datainputstream.readInt()][2];
			for (int i = 0; i < rows.length; i++) {
				rows[i][0] = datainputstream.readByte();
				rows[i][1] = datainputstream.readByte();
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	public static byte[][] loadByteTriples(String path) {
		byte rows[][] = null;
		InputStream inputstream = Painter.openResource(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			// Here the count is a single signed byte, so the table holds at most 127 rows.
			rows = new byte[datainputstream.readByte()][3];
			for (int i = 0; i < rows.length; i++) {
				rows[i][0] = datainputstream.readByte();
				rows[i][1] = datainputstream.readByte();
				rows[i][2] = datainputstream.readByte();
			}
			datainputstream.close();
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return rows;
	}

	// Bitwise integer square root, rounded up when the remainder exceeds the root.
	public static int integerSqrt(int value) {
		int root = 0;
		int bit = 16384;
		int trial;
		do {
			trial = bit + root;
			root = root >> 1;
			if (trial <= value) {
				root += bit;
				value -= trial;
			}
		} while ((bit = bit >> 2) != 0);
		if (value > root) {
			return root + 1;
		}
		else {
			return root;
		}
	}

	/**
	 * Overflows int for |i| above 46340.
	 */
	public static int square(int i) {
		return i * i;
	}

	public static void drawParticles(Graphics g) {
		frameCounter++;
		// Restarting at 180 rather than 0 keeps the counter past 120, so once phase 2 is reached
		// it stays there.
		if (frameCounter >= Short.MAX_VALUE) {
			frameCounter = 180;
		}
		if (particles == null) {
			particles = new Particle[30];
		}
		for (int i = 0; i < 3; i++) {
			if (uiImages[i] == null) {
				uiImages[i] = loadImage((new StringBuffer("/ui/x")).append(i).append(".png").toString());
			}
		}

		if (frameCounter < 60) {
			phase = 0;
		} else if (frameCounter < 120) {
			phase = 1;
		} else {
			phase = 2;
		}
		for (int j = 0; j < 30; j++) {
			if (particles[j] == null) {
				// Every fifth slot (j = 4, 9, ..., 29) gets kind 2 and the others a random 0 or 1.
				// Slots are placed screenWidth/30 apart starting at 30: on a 240-wide screen that
				// is 8 px, from x 30 to 262.
				particles[j] = new Particle(
						(byte) ((j + 1) % 5 == 0 ? 2 : randomInt(2)),
						30 + (BaseScreen.screenWidth / 30) * j, 0);
			}
			// Phase 0 shows the kind 0 and 1 particles in slots 10 to 19, phase 1 widens that to
			// slots 5 to 24, and phase 2 shows all thirty.
			if ((phase == 0 && particles[j].kind <= 1 && j >= 10 && j < 20) || (phase == 1 && particles[j].kind <= 1 && j >= 5 && j < 25) || phase == 2) {
				particles[j].draw(g);
			}
		}
	}

	/**
	 * Each list holds screenWidth/20 lines (12 on a 240-wide screen, none below 20 px). A line
	 * starts 6+2i long, capped at 30, and shrinks by 2 each frame to a minimum of 6. Lines further
	 * along the list fall faster: the four quarters step height/12, /10, /8 and /6. A line that
	 * leaves the left or bottom edge respawns near the top of its own column.
	 */
	public static void drawStreaks(Graphics g) {
		if (sparkLines == null) {
			sparkLines = new int[BaseScreen.screenWidth / 20][4];
			for (int i = 0; i < sparkLines.length; i++) {
				sparkLines[i][0] = i * 20 + randomInt(10);
				sparkLines[i][1] = randomInt(20);
				sparkLines[i][2] = 6 + (i << 1);
				if (sparkLines[i][2] > 30) {
					sparkLines[i][2] = 30;
				}
				if (i < sparkLines.length / 4) {
					sparkLines[i][3] = BaseScreen.screenHeight / 12;
				} else if (i < sparkLines.length >> 1) {
					sparkLines[i][3] = BaseScreen.screenHeight / 10;
				} else if (i < sparkLines.length * 3 / 4) {
					sparkLines[i][3] = BaseScreen.screenHeight / 8;
				} else {
					sparkLines[i][3] = BaseScreen.screenHeight / 6;
				}
			}
		}
		if (rainLines == null) {
			rainLines = new int[BaseScreen.screenWidth / 20][4];
			for (int i = 0; i < rainLines.length; i++) {
				rainLines[i][0] = 10 + i * 20 + randomInt(10);
				rainLines[i][1] = BaseScreen.screenHeight / 3 + randomInt(20);
				rainLines[i][2] = 6 + (i << 1);
				if (rainLines[i][2] > 30) {
					rainLines[i][2] = 30;
				}
				if (i < rainLines.length / 4) {
					rainLines[i][3] = BaseScreen.screenHeight / 12;
				} else if (i < rainLines.length >> 1) {
					rainLines[i][3] = BaseScreen.screenHeight / 10;
				} else if (i < rainLines.length * 3 / 4) {
					rainLines[i][3] = BaseScreen.screenHeight / 8;
				} else {
					rainLines[i][3] = BaseScreen.screenHeight / 6;
				}
			}
		}
		for (int i = 0; i < sparkLines.length; i++) {
			g.setColor(0xffffff);
			g.drawLine(sparkLines[i][0], sparkLines[i][1], sparkLines[i][0] - sparkLines[i][2] / 2, sparkLines[i][1] + sparkLines[i][2] * 17 / 20);
			// Moves left by 17/30 of the vertical step, matching the slant of the drawn line.
			sparkLines[i][0] -= sparkLines[i][3] * 17 / 30;
			sparkLines[i][1] += sparkLines[i][3];
			sparkLines[i][2] -= 2;
			if (sparkLines[i][2] < 6) {
				sparkLines[i][2] = 6;
			}
			if (sparkLines[i][0] <= 0 || sparkLines[i][1] >= BaseScreen.screenHeight) {
				sparkLines[i][0] = i * 20 + randomInt(10);
				sparkLines[i][1] = randomInt(40);
				sparkLines[i][2] = 6 + (i << 1);
				if (sparkLines[i][2] > 30) {
					sparkLines[i][2] = 30;
				}
			}
		}
		for (int i = 0; i < rainLines.length; i++) {
			g.setColor(0xdbdbdb);
			g.drawLine(rainLines[i][0], rainLines[i][1], rainLines[i][0] - rainLines[i][2] * 42 / 100, rainLines[i][1] + rainLines[i][2] * 90 / 100);
			rainLines[i][0] -= rainLines[i][3] * 47 / 100;
			rainLines[i][1] += rainLines[i][3];
			rainLines[i][2] -= 2;
			if (rainLines[i][2] < 6) {
				rainLines[i][2] = 6;
			}
			if (rainLines[i][0] <= 0 || rainLines[i][1] >= BaseScreen.screenHeight) {
				rainLines[i][0] = 10 + i * 20 + randomInt(10);
				rainLines[i][1] = 20 + randomInt(40);
				// Rain lines that respawn in the left third jump, half the time, two thirds of the
				// width to the right, and always drop two thirds of the height. For example, x 15
				// on a 240-wide screen becomes 175 when randomInt(2) is 1.
				if (rainLines[i][0] < BaseScreen.screenWidth / 3) {
					rainLines[i][0] += ((BaseScreen.screenWidth << 1) / 3) * randomInt(2);
					rainLines[i][1] += (BaseScreen.screenHeight << 1) / 3;
				}
				rainLines[i][2] = 6 + (i << 1);
				if (rainLines[i][2] > 30) {
					rainLines[i][2] = 30;
				}
			}
		}
	}

	/**
	 * Ten stars, each drawn as an ellipse outline whose size index grows by one per frame. After
	 * size 2 the star jumps to a random place with a random size, so it stays in one place for at
	 * most three frames.
	 */
	public static void drawStars(Graphics g) {
		if (stars == null) {
			stars = new int[10][3];
			for (int i = 0; i < stars.length; i++) {
				stars[i][0] = randomInt(BaseScreen.screenWidth);
				stars[i][1] = randomInt(BaseScreen.screenHeight);
				stars[i][2] = randomInt(3);
			}
		}
		g.setColor(0xdbdbdb);
		for (int i = 0; i < stars.length; i++) {
			int j = starSizes[stars[i][2]][0];
			int k = starSizes[stars[i][2]][1];
			g.drawArc(stars[i][0], stars[i][1], j, k, 0, 360);
			stars[i][2]++;
			if (stars[i][2] > 2) {
				stars[i][2] = 0;
				stars[i][0] = randomInt(BaseScreen.screenWidth);
				stars[i][1] = randomInt(BaseScreen.screenHeight);
				stars[i][2] = randomInt(3);
			}
		}
	}

	/**
	 * argb is ARGB and drawRGB is called with alpha processing, so a colour whose top byte is 0
	 * draws nothing visible. A row count h of 0 or less draws nothing.
	 */
	public static void fillRectRgb(Graphics g, int x, int y, int w, int h, int argb) {
		int row[] = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// The buffer holds one row of w pixels and is drawn h times, moving y down one pixel each
		// time.
		for (; --h >= 0; y++) {
			g.drawRGB(row, 0, w, x, y, w, 1, true);
		}
	}

	/**
	 * Removes only U+0020, so tabs and other whitespace stay. Null is returned unchanged.
	 */
	public static String removeSpaces(String text) {
		if (text == null) {
			return text;
		}
		char chars[] = text.toCharArray();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ') {
				result.append(chars[i]);
			}
		}
		return result.toString();
	}
}
