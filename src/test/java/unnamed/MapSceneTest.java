package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The scene reader (MapState) fed the way the map packets feed it, and what MapView then reports:
 * walkable and blocked tiles, heights, layers, tile/pixel conversion and path finding.
 */
public class MapSceneTest {
	private MapView view;
	private Player player;

	/** Scene attributes: one 60x60 cell, 64x32 tiles, 8 pixels per height level. */
	public static byte[] attributes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(1);
		out.writeShort(60);
		out.writeShort(60);
		out.writeShort(64);
		out.writeShort(32);
		out.writeShort(8);
		out.writeInt(0x000000);
		out.writeByte(0);
		return bytes.toByteArray();
	}

	/**
	 * A walkable cell with a wall at x 2, y 0..4, height 3 at (5, 5) and one lower-layer entry at
	 * (4, 5).
	 */
	static byte[] chunk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 60; y++)
				out.writeShort(x == 2 && y <= 4 ? 0x8001 : 0xC001);
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 60; y++)
				out.writeByte(x == 5 && y == 5 ? 3 : 0);
		out.writeShort(0);
		out.writeShort(1);
		out.write(new byte[] {4, 5, 0, 0, 0x10, 0x05});
		out.writeShort(0);
		return bytes.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		TestDevice.init();
		view = new MapView(240, 320);
		player = new Player();
		PacketDispatcher.setService(player, (byte) 1);
		PacketDispatcher.setService(view, (byte) 2);
		// World tile (10, 20): x = 64 * (10 - 20) / 2 + 64 * 60 / 2, y = 32 * 30 / 2 + 16.
		player.baseX = 1600;
		player.baseY = 496;
		view.modeConfig.loadSceneData(null, attributes());
	}


	@Test
	public void aCellFromTheServerGivesTilesHeightsAndLayers() throws Exception {
		view.modeConfig.serverMapId = 0;
		view.modeConfig.loadSceneIndex(null, chunk());
		assertTrue(view.isWalkable(60, 60));
		assertFalse(view.isWalkable(62, 61));
		assertTrue(view.isWalkable(62, 65));
		assertEquals(3, view.getHeight(65, 65));
		// The cells around the scene stay empty.
		assertFalse(view.isWalkable(10, 10));
		// Layer entries move from cell coordinates to block coordinates.
		assertEquals(6, view.lowerLayer.length);
		assertEquals(64, view.lowerLayer[0]);
		assertEquals(65, view.lowerLayer[1]);
		// The only requested cell has come.
		assertTrue(view.mapLoader.transitioning);
	}

	/** Enters a scene of rows x cols cells with the player on world tile (tx, ty). */
	private void enter(int rows, int cols, int tx, int ty) throws Exception {
		byte[] scene = attributes();
		scene[0] = (byte) rows;
		scene[1] = (byte) cols;
		view.modeConfig.loadSceneData(null, scene);
		player.baseX = view.modeConfig.toWorldX(tx, ty);
		player.baseY = view.modeConfig.toWorldY(tx, ty);
		view.modeConfig.loadSceneData(null, scene);
	}

	@Test
	public void aRowOfFourMapsGivesTheCenterItsNeighbours() throws Exception {
		enter(1, 4, 10, 80);
		short[] ids = view.mapLoader.cellSceneIds;
		assertEquals(1, ids[4]);
		assertEquals(0, ids[3]);
		assertEquals(2, ids[5]);
		assertEquals(-1, ids[1]);
		assertEquals(-1, ids[7]);
	}

	@Test
	public void aDiagonalMoveTakesTheCenterToTheFarCorner() throws Exception {
		view.modeConfig.mapName = "m1";
		enter(5, 5, 130, 130);
		view.tiles[0][0] = 1;
		view.tiles[60][60] = 5;
		MapNode npc = new MapNode("elder", (short) 70, (short) 70, (byte) 0, (byte) 0);
		view.npcs.addElement(npc);
		TitledUnit door = new TitledUnit();
		door.flags = 100;
		door.tileX = 70;
		door.tileY = 70;
		ObjectManager.entities.addElement(door);
		// Direction 0: the player nears the min-x, min-y corner, so every cell moves one on.
		Method move = MapLoader.class.getDeclaredMethod("performMove", new Class[] {byte[].class});
		move.setAccessible(true);
		move.invoke(view.mapLoader, new Object[] {new byte[] {0, 5}});
		assertEquals(5, view.tiles[120][120]);
		assertEquals(1, view.tiles[60][60]);
		assertTrue(view.npcs.contains(npc));
		assertEquals(130, npc.tileX);
		assertEquals(130, npc.tileY);
		assertTrue(ObjectManager.entities.removeElement(door));
		assertEquals(130, door.tileX);
	}

	/** A static tile of two parts, 10 pixels above and 5 below its anchor: 15 pixels high. */
	@Test
	public void aPartAboveTheAnchorCountsInTheTileHeight() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("v1");
		out.writeShort(1);
		out.writeShort(1);
		out.writeInt(4 + 3 + 12);
		out.writeInt(0);
		out.writeShort(0);
		out.writeByte(2);
		out.write(new byte[] {0, 0, 0, (byte) 0xFF, (byte) 0xF6, 0});
		out.write(new byte[] {0, 0, 0, 0, 5, 0});
		view.loadTileDefinitions(null, bytes.toByteArray());
		assertEquals(15, view.measureTileHeight(true, 0));
	}

	@Test
	public void aCellOutsideTheBlockIsDropped() throws Exception {
		view.modeConfig.serverMapId = 7;
		view.modeConfig.loadSceneIndex(null, chunk());
		assertFalse(view.isWalkable(60, 60));
		assertEquals(0, view.lowerLayer.length);
	}

	@Test
	public void tilesAndPixelsConvertBothWays() {
		int x = view.tileToPixelX(70, 80);
		int y = view.tileToPixelY(70, 80);
		assertEquals(70, view.toTileX(x, y));
		assertEquals(80, view.toTileY(x, y));
		assertEquals(1600, view.modeConfig.toWorldX(10, 20));
		assertEquals(496, view.modeConfig.toWorldY(10, 20));
		assertEquals(10, view.modeConfig.toCellX(1600, 496));
		assertEquals(20, view.modeConfig.toCellY(1600, 496));
	}

	@Test
	public void findPathWalksAroundTheWall() throws Exception {
		view.modeConfig.serverMapId = 0;
		view.modeConfig.loadSceneIndex(null, chunk());
		Vector path = view.findPath((byte) 0, 61, 62, 63, 62);
		assertTrue(path.size() > 2);
		// The path runs from the goal back to the first step; the start is not in it.
		assertEquals(63 * 180 + 62, ((PathNode) path.elementAt(0)).index);
		int prevX = 61;
		int prevY = 62;
		for (int i = path.size() - 1; i >= 0; i--) {
			int index = ((PathNode) path.elementAt(i)).index;
			int x = index / 180;
			int y = index % 180;
			assertTrue(view.isWalkable(x, y));
			assertTrue(Math.abs(x - prevX) <= 1 && Math.abs(y - prevY) <= 1);
			prevX = x;
			prevY = y;
		}
	}

	@Test
	public void aPathToTheStartTileIsEmpty() throws Exception {
		view.modeConfig.serverMapId = 0;
		view.modeConfig.loadSceneIndex(null, chunk());
		assertEquals(0, view.findPath((byte) 0, 61, 62, 61, 62).size());
	}

	@Test
	public void findPathToAWalledInTileGivesNoPath() throws Exception {
		view.modeConfig.serverMapId = 0;
		view.modeConfig.loadSceneIndex(null, chunk());
		// (62, 2) is in the wall, and type 0 asks the server for nothing.
		assertEquals(0, view.findPath((byte) 0, 61, 62, 62, 62).size());
	}
}
