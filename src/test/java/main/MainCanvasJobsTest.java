package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.MapSceneTest;
import unnamed.MapView;
import unnamed.ObjectManager;
import unnamed.PacketDispatcher;
import unnamed.Player;
import unnamed.SocketClient;

/** MainCanvas: the login reply, a form command reaching its packet, the intro script's stages, the square root of GameHelper. */
public class MainCanvasJobsTest {
	private MainCanvas canvas;

	@Before
	public void setUp() {
		NetFixture.device();
		canvas = new MainCanvas(new GameMidlet());
		PacketDispatcher.setService(canvas, (byte) 0);
	}

	@After
	public void tearDown() {
		PacketDispatcher.connection = null;
		GameLogic.events.removeAllElements();
		GameLogic.stage = 0;
		MainCanvas.lastTick = 0;
	}

	@Test
	public void loginReplyGivesUserIdAndKey() {
		canvas.parseLoginResponse("userId=u123\r\nkey=k456\nhRet=0");
		assertEquals("u123", canvas.userId);
		assertEquals("k456", canvas.chargeInfo);
		assertTrue(MainCanvas.cmnetDisabled);
	}

	@Test
	public void loginReplyWithoutUserRestoresTheDefault() {
		canvas.parseLoginResponse("userId=null\n");
		assertEquals("b10451295", canvas.userId);
		assertEquals("1", canvas.chargeInfo);
		assertFalse(MainCanvas.cmnetDisabled);
	}

	@Test
	public void formCommandReachesItsPacket() throws Exception {
		SocketClient socket = new SocketClient();
		// Connected: send only queues the packet for the writer thread.
		field("state").setByte(socket, (byte) 2);
		PacketDispatcher.connection = socket;

		canvas.onResult("u:1000003:7");

		Vector pending = (Vector) field("pending").get(socket);
		assertEquals(1, pending.size());
		ByteStream packet = new ByteStream((byte[]) pending.elementAt(0));
		assertEquals(0x1000003, packet.readInt());
		assertEquals("7", packet.readUTF2());
	}

	@Test
	public void introStageEndsWhenItsLastLineExpires() throws Exception {
		MapView view = new MapView(240, 320);
		PacketDispatcher.setService(new Player(), (byte) 1);
		PacketDispatcher.setService(view, (byte) 2);
		// One 60x60 cell of 64x32 tiles, so the script's units get tiles.
		view.modeConfig.loadSceneData(null, MapSceneTest.attributes());
		ObjectManager.reset();

		canvas.startIntroStage(0);
		// Each row names the next, so all 18 rows of stage 0 are queued at once.
		assertEquals(18, GameLogic.events.size());
		GameLogic logic = (GameLogic) field(MainCanvas.class, "introScript").get(canvas);
		// Line 8 (from second 15, for 2 seconds) ends the stage when it expires.
		logic.startTime = System.currentTimeMillis() - 17000;
		for (int frame = 0; frame < 10 && GameLogic.stage == 0; frame++) {
			logic.render(Image.createImage(240, 320).getGraphics());
		}
		assertEquals(1, GameLogic.stage);
		assertEquals(18, MainCanvas.lastTick);
		assertEquals("18", GameLogic.events.elementAt(0));
	}

	/** A trail's step (Trail) is 40 along the distance GameHelper.integerSqrt gives: 50 for 30, 40. */
	@Test
	public void integerSqrtOfASquareIsItsRoot() {
		assertEquals(2, GameHelper.integerSqrt(4));
		assertEquals(50, GameHelper.integerSqrt(30 * 30 + 40 * 40));
	}

	private static Field field(String name) throws NoSuchFieldException {
		return field(SocketClient.class, name);
	}

	private static Field field(Class type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
