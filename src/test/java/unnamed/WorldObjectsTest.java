package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import main.ByteStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Map objects: placing a unit at a map point, objects made by the object packets and found by id,
 * and the link objects of ObjectManager.summons.
 */
public class WorldObjectsTest {
	private MapView view;
	private Player player;

	/** Runs one object packet (groups 3, 4 and 12) the way dispatchQueue hands it over. */
	private static void objectPacket(ByteStream packet) throws Exception {
		ByteStream r = new ByteStream(packet.toByteArray());
		int commandId = r.readInt();
		Method handle = PacketDispatcher.class.getDeclaredMethod("handleObject", new Class[] {int.class, ByteStream.class});
		handle.setAccessible(true);
		try {
			handle.invoke(null, new Object[] {Integer.valueOf(commandId), r});
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Packet 67112960 kind 3: a named icon at map pixel (x, y). */
	private static ByteStream iconPacket(long id, int x, int y, String color) {
		ByteStream out = new ByteStream();
		out.writeInt(67112960);
		out.writeByte((byte) 3);
		out.writeLong(id);
		out.writeInt(x);
		out.writeInt(y);
		out.writeUTF("well");
		out.writeUTF("-1:::");
		out.writeUTF(color);
		return out;
	}

	@Before
	public void setUp() throws Exception {
		TestDevice.init();
		view = new MapView(240, 320);
		player = new Player();
		player.stamp = 1L;
		PacketDispatcher.setService(player, (byte) 1);
		PacketDispatcher.setService(view, (byte) 2);
		// World tile (10, 20) is the map pixel (1600, 496).
		player.baseX = 1600;
		player.baseY = 496;
		view.modeConfig.loadSceneData(null, MapSceneTest.attributes());
		ObjectManager.reset();
		ObjectManager.summons.removeAllElements();
	}

	@Test
	public void aUnitPlacedAtAMapPointTakesTheTileOfTheLoadedBlock() {
		TitledUnit unit = new TitledUnit();
		// (8, 2) pixels off the anchor of world tile (10, 20) is still that tile.
		assertTrue(unit.placeAt(1608, 498));
		assertEquals(10, unit.mapCellX);
		assertEquals(20, unit.mapCellY);
		// The cell is the center of the 3x3 block: one cell (60 tiles) further on each axis.
		assertEquals(70, unit.tileX);
		assertEquals(80, unit.tileY);
		// The offset inside the tile is kept on the screen position.
		assertEquals(view.tileToPixelX(70, 80) + 8, unit.screenX);
		assertEquals(view.tileToPixelY(70, 80) + 2, unit.screenY);
		// Reading the tile back from the screen position gives the same tile.
		assertEquals(70, view.toTileX(unit.screenX, unit.screenY));
		assertEquals(80, view.toTileY(unit.screenX, unit.screenY));
	}

	@Test
	public void aPointOutsideTheLoadedBlockPlacesNothing() {
		TitledUnit unit = new TitledUnit();
		unit.tileX = 5;
		unit.tileY = 6;
		// World tile (130, 20) lies in a cell that is not loaded.
		assertFalse(unit.placeAt(view.modeConfig.toWorldX(130, 20), view.modeConfig.toWorldY(130, 20)));
		assertEquals(5, unit.tileX);
		assertEquals(6, unit.tileY);
	}

	@Test
	public void anObjectFromAPacketIsFoundByItsId() throws Exception {
		objectPacket(iconPacket(77L, 1600, 496, "ff0000"));
		Entity found = ObjectManager.findById(77L);
		assertNotNull(found);
		assertTrue(found instanceof PulseIcon);
		assertEquals("well", found.name);
		assertEquals(70, found.tileX);
		assertEquals(80, found.tileY);
		// Its tile is marked as holding a sprite (tile flag bit 4).
		assertTrue((view.tileFlags[70][80] & 0x10) != 0);
		assertSame(found, ObjectManager.findByName("well"));
	}

	@Test
	public void withNoTargetHashTargetsTheFirstUnitAfterThePlayer() throws Exception {
		objectPacket(iconPacket(77L, 1600, 496, "ff0000"));
		Entity icon = ObjectManager.findById(77L);
		// The icon is on screen, a step from the player.
		view.cameraX = icon.screenX - 120;
		view.cameraY = icon.screenY - 160;
		player.screenX = icon.screenX + 20;
		player.screenY = icon.screenY;
		ObjectManager.current = null;
		ObjectManager.selectNext();
		assertSame(icon, ObjectManager.current);
	}

	@Test
	public void anIconWithABadColourIsNotRegistered() throws Exception {
		objectPacket(iconPacket(78L, 1600, 496, "red!"));
		assertNull(ObjectManager.findById(78L));
	}

	@Test
	public void aLinkTiesItselfToItsTargetUntilItIsReleased() throws Exception {
		objectPacket(iconPacket(77L, 1600, 496, "ff0000"));
		Unit target = (Unit) ObjectManager.findById(77L);
		ByteStream link = new ByteStream();
		link.writeInt(620822528);
		link.writeByte((byte) 1);
		link.writeLong(500L);
		link.writeLong(77L);
		link.writeByte((byte) 2);
		objectPacket(link);
		assertEquals(1, ObjectManager.summons.size());
		EntityRef ref = (EntityRef) ObjectManager.summons.elementAt(0);
		assertEquals(500L, ref.stamp);
		assertSame(ref, target.owner);
		assertEquals(2, target.ownerSide);

		// Deleting the target (67112961) releases the link it owns.
		ByteStream delete = new ByteStream();
		delete.writeInt(67112961);
		delete.writeLong(77L);
		objectPacket(delete);
		assertNull(ObjectManager.findById(77L));
		assertEquals(0, ObjectManager.summons.size());
	}
}
