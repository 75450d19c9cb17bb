package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import main.GameMidlet;
import main.MainCanvas;
import main.NetFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map packets of group 2 through PacketDispatcher, and the world map (WorldMap2) over the test
 * /worldRes/worldMap.dat: five cities, A (100,100), B (300,100), C (200,300), D (100,300),
 * E (300,300), keys a..e; its 4x4 map of 127-pixel tiles is larger than the view, so map and
 * screen coordinates agree.
 */
public class MapPacketsTest {
	private Player2 player;

	@Before
	public void setUp() {
		NetFixture.device();
		PacketDispatcher.setService(new MainCanvas(new GameMidlet()), (byte) 0);
		player = new Player2();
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

	@Test
	public void theMapOpensOnTheHomeCity() {
		player.homeCityKey = "by";
		assertEquals(3, new WorldMap2().selectedCity);
	}

	@Test
	public void tappingAnotherCityMovesTheSelectionThere() throws Exception {
		player.homeCityKey = "by";
		WorldMap2 map = new WorldMap2();
		Field offsetX = WorldMap2.class.getDeclaredField("offsetX");
		Field offsetY = WorldMap2.class.getDeclaredField("offsetY");
		offsetX.setAccessible(true);
		offsetY.setAccessible(true);
		// 南林 stands at (104, 104) on the shipped world map, 80 pixels east of 北原.
		map.pointerPressed(104 + offsetX.getInt(map), 104 + offsetY.getInt(map));
		assertEquals(4, map.selectedCity);
		assertEquals("nl", map.cityKeys[map.selectedCity]);
	}
}
