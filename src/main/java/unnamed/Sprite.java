/*
 * Treats a loaded image as a grid of equal cells and draws cells by frame index, row by row, or
 * draws any source rectangle. Both draw methods do nothing when no image was loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	public short cellWidth;
	public short cellHeight;
	private byte columns;
	private byte rows;

	public Sprite(String loadedName, int frameWidth, int frameHeight) {
		cellWidth = 0;
		cellHeight = 0;
		columns = 0;
		rows = 0;
		// A zero frame size leaves image null, so every later draw does nothing.
		if (frameWidth == 0 || frameHeight == 0) {
			return;
		}
		cellWidth = (short) frameWidth;
		cellHeight = (short) frameHeight;
		image = Painter.loadImage(loadedName);
		// Only whole cells count, so leftover pixels at the right or bottom are never drawn.
		columns = (byte) (image.getWidth() / cellWidth);
		rows = (byte) (image.getHeight() / cellHeight);
	}

	/**
	 * Loads the whole image as a single frame.
	 */
	public Sprite(String imageName) {
		cellWidth = 0;
		cellHeight = 0;
		columns = 0;
		rows = 0;
		image = Painter.loadImage(imageName);
		cellWidth = (short) image.getWidth();
		cellHeight = (short) image.getHeight();
		columns = 1;
		rows = 1;
	}

	public final void drawFrame(Graphics graphics, int destX, int destY,
			int frameIndex, int mirror) {
		if (image == null) {
			return;
		}
		// The frame index runs row by row: with 4 columns, frame 6 is column 2 of row 1.
		Painter.drawImageRegion(graphics, image, cellWidth * (frameIndex % columns),
				cellHeight * (frameIndex / columns), cellWidth, cellHeight,
				mirror, destX, destY);
	}

	/**
	 * Draws an arbitrary source rectangle rather than a grid cell.
	 */
	public final void drawRegion(Graphics graphics, int srcX, int srcY,
			int regionWidth, int regionHeight, int transform, int destX,
			int destY, int unused) {
		if (image == null) {
			return;
		}
		Painter.drawImageRegion(graphics, image, srcX, srcY, regionWidth, regionHeight, transform,
				destX, destY);
	}
}
