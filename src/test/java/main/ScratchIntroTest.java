package main;
import org.junit.Test;
import unnamed.PacketDispatcher;
public class ScratchIntroTest {
	static Object f(Object o, String n) throws Exception { Class c = o == null ? MainCanvas.class : o.getClass(); while (c != null) { try { java.lang.reflect.Field fl = c.getDeclaredField(n); fl.setAccessible(true); return fl.get(o); } catch (NoSuchFieldException e) { c = c.getSuperclass(); } } return "?"; }
	@Test
	public void intro() throws Exception {
		JobHarness h = JobHarness.launch();
		h.toRoleList();
		h.createRole();
		h.press(JobHarness.FIRE);
		h.waitForm("selectRoleMenu");
		h.press(JobHarness.FIRE);
		h.waitState(12);
		PacketDispatcher.getPlayer().baseX = 410; PacketDispatcher.getPlayer().baseY = 400;
		h.waitState(13);
		unnamed.MapView v = PacketDispatcher.getView();
		int minX=999,maxX=-1,minY=999,maxY=-1;
		for (int x = 0; x < v.tiles.length; x++) for (int y = 0; y < v.tiles[x].length; y++) if (v.isWalkable(x,y)) { minX=Math.min(minX,x);maxX=Math.max(maxX,x);minY=Math.min(minY,y);maxY=Math.max(maxY,y);} 
		System.out.println("DBG walkable x " + minX + ".." + maxX + " y " + minY + ".." + maxY + " originX " + v.originX + " player screen " + PacketDispatcher.getPlayer().screenX + "," + PacketDispatcher.getPlayer().screenY);
		String[][] sd = h.game().scenarioData;
		for (int g = 0; g < sd.length; g++) for (int r = 0; r < sd[g].length; r++) { String[] c = sd[g][r].split(","); if (c.length > 20 && (c[18].equals("0") || c[18].equals("1"))) { int tx = Integer.parseInt(c[19]), ty = Integer.parseInt(c[20]); int sx = tx - PacketDispatcher.getPlayer().baseX + PacketDispatcher.getPlayer().screenX, sy = ty - PacketDispatcher.getPlayer().baseY + PacketDispatcher.getPlayer().screenY; System.out.println("DBG row " + c[0] + " g" + g + " pos " + c[3] + "," + c[4] + " target " + tx + "," + ty + " tile " + v.toTileX(sx, sy) + "," + v.toTileY(sx, sy) + " stamp " + c[13] + " fs " + c[14]); } }
		for (int i = 0; i < 130 && MainCanvas.state2 == 13; i++) {
			h.frames(10);
			Thread.sleep(1000);
			System.out.println("DBG t=" + i + " stage=" + GameLogic.stage + " lastTick=" + MainCanvas.lastTick + " events=" + GameLogic.events + " player=" + f(PacketDispatcher.getPlayer(), "baseX") + "," + f(PacketDispatcher.getPlayer(), "baseY") + " tile " + f(PacketDispatcher.getPlayer(), "tileX") + "," + f(PacketDispatcher.getPlayer(), "tileY") + " snap " + f(PacketDispatcher.getPlayer(), "snapTileX") + "," + f(PacketDispatcher.getPlayer(), "snapTileY") + " pending " + f(PacketDispatcher.getPlayer(), "pathPending") + " st " + f(PacketDispatcher.getPlayer(), "state") + " map " + f(PacketDispatcher.getView(), "mapWidth") + "x" + f(PacketDispatcher.getView(), "mapHeight") + " gm " + MainCanvas.gameMode + " log " + f(null, "debugLog"));
		}
		System.out.println("DBG end state " + MainCanvas.state2);
		h.stop();
	}
}
