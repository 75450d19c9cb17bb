package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import main.BagView;
import main.ByteStream;
import main.GameMidlet;
import main.MainCanvas;
import main.NetFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map packets of group 2 and the object, skill and notice groups through PacketDispatcher,
 * and the world map (WorldMapView) over the test
 * /worldRes/worldMap.dat: five cities, A (100,100), B (300,100), C (200,300), D (100,300),
 * E (300,300), keys a..e; its 4x4 map of 127-pixel tiles is larger than the view, so map and
 * screen coordinates agree.
 */
public class MapPacketsTest {
	private Player player;

	@Before
	public void setUp() {
		NetFixture.device();
		PacketDispatcher.setService(new MainCanvas(new GameMidlet()), (byte) 0);
		player = new Player();
		PacketDispatcher.setService(player, (byte) 1);
	}

	@After
	public void tearDown() {
		PacketDispatcher.connection = null;
	}

	/** A socket that counts as connected: sent packets stay in its pending list. */
	private static SocketClient connectedSocket() throws Exception {
		SocketClient socket = new SocketClient();
		Field state = SocketClient.class.getDeclaredField("state");
		state.setAccessible(true);
		state.setByte(socket, (byte) 2);
		return socket;
	}

	private static Vector pending(SocketClient socket) throws Exception {
		Field pending = SocketClient.class.getDeclaredField("pending");
		pending.setAccessible(true);
		return (Vector) pending.get(socket);
	}

	@Test
	public void enteringAMapAsksForItsCellAndTheAnswerFillsTheTiles() throws Exception {
		MapView view = new MapView(240, 320);
		// The loader thread is left unstarted.
		view.mapLoader.enabled = true;
		PacketDispatcher.setService(view, (byte) 2);
		SocketClient socket = connectedSocket();
		PacketDispatcher.connection = socket;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x02001001);
		out.writeUTF("m1");
		out.writeUTF("Map one");
		out.writeUTF("");
		// World tile (10, 20) of the one-cell scene.
		out.writeInt(1600);
		out.writeInt(496);
		out.writeByte(0);
		byte[] attributes = MapSceneTest.attributes();
		out.writeInt(attributes.length);
		out.write(attributes);
		out.writeByte(2);
		out.writeByte(0);
		socket.received.addElement(bytes.toByteArray());
		PacketDispatcher.dispatchQueue();

		assertEquals(70, player.tileX);
		assertEquals(80, player.tileY);
		assertEquals(1, pending(socket).size());
		DataInputStream request = new DataInputStream(new ByteArrayInputStream((byte[]) pending(socket).elementAt(0)));
		assertEquals(0x02000000, request.readInt());
		assertEquals("m1", request.readUTF());
		assertEquals(0, request.readShort());
		assertFalse(view.isWalkable(60, 60));

		bytes.reset();
		out.writeInt(0x02001002);
		out.writeUTF("m1");
		out.writeShort(0);
		byte[] chunk = MapSceneTest.chunk();
		out.writeInt(chunk.length);
		out.write(chunk);
		socket.received.addElement(bytes.toByteArray());
		PacketDispatcher.dispatchQueue();

		assertTrue(view.ready);
		assertTrue(view.isWalkable(60, 60));
	}

	/** Runs server packets through dispatchQueue, as the game's ticks do. */
	private static void dispatch(ByteStream[] packets) throws Exception {
		SocketClient socket = connectedSocket();
		PacketDispatcher.connection = socket;
		for (int i = 0; i < packets.length; i++) {
			socket.received.addElement(packets[i].toByteArray());
		}
		PacketDispatcher.dispatchQueue();
	}

	/** 0x0F001000: the player's last target, a message of group 15 that the object handler reads. */
	private static ByteStream lastTarget(long id) {
		ByteStream out = new ByteStream();
		out.writeInt(0x0F001000);
		out.writeLong(id);
		return out;
	}

	@Test
	public void groupsOfTheObjectHandlerReachIt() throws Exception {
		NameTag tag = new NameTag();
		tag.stamp = 9L;
		ObjectManager.entities.addElement(tag);
		// 0x16001000 selects a name tag.
		ByteStream select = new ByteStream();
		select.writeInt(0x16001000);
		select.writeLong(9L);
		dispatch(new ByteStream[] {lastTarget(7L), select});
		ObjectManager.entities.removeElement(tag);
		assertEquals(7L, player.lastTargetId);
		assertTrue(tag.pressed);
	}

	@Test
	public void dataOfASkillThePlayerLacksIsPassedOver() throws Exception {
		ByteStream skill = new ByteStream();
		skill.writeInt(0x07001000);
		skill.writeUTF("s9");
		skill.writeByte((byte) 1);
		dispatch(new ByteStream[] {skill, lastTarget(7L)});
		assertEquals(7L, player.lastTargetId);
	}

	/** 0x1D001000: a notice of the given kind; mode 1 pops it up. */
	private static ByteStream notice(int kind, String text, int mode) {
		ByteStream out = new ByteStream();
		out.writeInt(0x1D001000);
		out.writeByte((byte) kind);
		out.writeShort((short) 0);
		out.writeUTF("n" + kind);
		out.writeUTF(text);
		out.writeUTF("");
		if (kind == 6) {
			out.writeLong(60L);
		}
		out.writeByte((byte) mode);
		out.writeUTF("");
		return out;
	}

	@Test
	public void aPoppedUpNoticeOfType6IsTheOneShown() throws Exception {
		MainCanvas game = PacketDispatcher.getGame();
		dispatch(new ByteStream[] {notice(1, "first", 0), notice(2, "second", 0), notice(6, "timed", 1)});
		assertEquals("reminds", game.getCurrentForm().getName());
		assertEquals("timed", game.getCurrentForm().findItem("content").getText());
	}

	/** With no target an instant item on the bar goes to the player (the message names his id). */
	@Test
	public void anInstantItemFromTheBarWithNoTargetIsUsedOnThePlayer() throws Exception {
		SocketClient socket = connectedSocket();
		PacketDispatcher.connection = socket;
		player.stamp = 1L;
		BagView.bagSlots = new StringBuffer[1][11];
		for (int i = 0; i < 11; i++) {
			BagView.bagSlots[0][i] = new StringBuffer(i == 1 ? "红药水" : "0");
		}
		player.abilityGrid[0][1] = "3:红药水:1:红药水";
		ObjectManager.current = null;
		Method use = Player.class.getDeclaredMethod("useSlot", new Class[] {byte.class});
		use.setAccessible(true);
		use.invoke(player, new Object[] {Byte.valueOf((byte) 1)});
		DataInputStream sent = new DataInputStream(new ByteArrayInputStream((byte[]) pending(socket).elementAt(0)));
		assertEquals(0x0600002E, sent.readInt());
		assertEquals("红药水:1", sent.readUTF());
	}

	/** Leaving state 11 of the auto skill names that skill when the selected slot holds an item. */
	@Test
	public void cancellingTheAutoSkillWithAnItemSelectedNamesTheSkill() throws Exception {
		SocketClient socket = connectedSocket();
		PacketDispatcher.connection = socket;
		Skill skill = new Skill();
		skill.code = "s1";
		player.skillTable = new Skill[] {skill};
		player.autoSkillName = "s1";
		player.abilityGrid[0][0] = "3:红药水:1:红药水";
		player.showMessage(0x0700000A, null);
		DataInputStream sent = new DataInputStream(new ByteArrayInputStream((byte[]) pending(socket).elementAt(0)));
		assertEquals(0x0700000A, sent.readInt());
		assertEquals("s1", sent.readUTF());
	}

	@Test
	public void theMapOpensOnTheHomeCity() {
		player.homeCityKey = "by";
		assertEquals(3, new WorldMapView().selectedCity);
	}

	@Test
	public void tappingAnotherCityMovesTheSelectionThere() throws Exception {
		player.homeCityKey = "by";
		WorldMapView map = new WorldMapView();
		Field offsetX = WorldMapView.class.getDeclaredField("offsetX");
		Field offsetY = WorldMapView.class.getDeclaredField("offsetY");
		offsetX.setAccessible(true);
		offsetY.setAccessible(true);
		// 南林 stands at (104, 104) on the shipped world map, 80 pixels east of 北原.
		map.pointerPressed(104 + offsetX.getInt(map), 104 + offsetY.getInt(map));
		assertEquals(4, map.selectedCity);
		assertEquals("nl", map.cityKeys[map.selectedCity]);
	}
}
