package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The back buffer of the map background. It is a ring: world pixel (x, y) of the camera plane sits
 * at buffer position ((x - originX) mod bufferWidth, (y - originY) mod bufferHeight), and the
 * camera's top-left corner at (offsetX, offsetY). MapView.setCamera moves the offsets and has the
 * strips that came into view repainted through repaintArea; draw copies the ring to the screen.
 */
public final class BackBuffer {

  public MapView map;

  public Image bufferImage;

  public Graphics bufferGraphics;

  public int bufferWidth;

  public int bufferHeight;

  public int offsetX;

  public int offsetY;

  public int originX;

  public int originY;

  public int lastX;

  public int lastY;

  public boolean dirty = true;

  public BackBuffer(MapView map) {
    this.map = map;
    this.bufferWidth = map.screenWidth;
    this.bufferHeight = map.screenHeight;
    this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
    this.bufferGraphics = this.bufferImage.getGraphics();
  }

  /**
   * Copies the ring to the screen as up to four pieces, the one starting at (offsetX, offsetY)
   * first.
   */
  public final void draw(Graphics g) {
    int w1 = this.bufferWidth - this.offsetX;
    int h1 = this.bufferHeight - this.offsetY;
    drawPiece(g, this.offsetX, this.offsetY, w1, h1, 0, 0);
    drawPiece(g, 0, this.offsetY, this.offsetX, h1, w1, 0);
    drawPiece(g, this.offsetX, 0, w1, this.offsetY, 0, h1);
    drawPiece(g, 0, 0, this.offsetX, this.offsetY, w1, h1);
  }

  private void drawPiece(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
    if (w > 0 && h > 0)
      g.drawRegion(this.bufferImage, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Renders the camera-plane rectangle [x0, x1) x [y0, y1) into the ring. Callers split the
   * rectangles at the seams, so each one lands in one piece of the buffer.
   */
  public final void repaintArea(int x0, int y0, int x1, int y1) {
    if (x1 <= x0 || y1 <= y0)
      return;
    int bx = ((x0 - this.originX) % this.bufferWidth + this.bufferWidth) % this.bufferWidth;
    int by = ((y0 - this.originY) % this.bufferHeight + this.bufferHeight) % this.bufferHeight;
    this.map.renderArea(this.bufferGraphics, bx, by, x0, y0, x1 - x0, y1 - y0);
  }

  /** The next frame redraws the whole buffer, e.g. after the player was placed anew. */
  public final void reset() {
    this.dirty = true;
  }

  /** The intro's camera is left; whatever is shown next is drawn from scratch. */
  public final void stop() {
    this.dirty = true;
  }
}
