package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameHelper;

/**
 * One falling flake of the screen effect GameHelper.drawParticles (written for this tree): it
 * draws GameHelper.uiImages[kind], sinks by kind + 1 pixels a frame while drifting sideways, and
 * starts again at the top after leaving the bottom.
 */
public final class Particle {
	public byte kind;
	private int x;
	private int y;

	public Particle(byte kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g) {
		Image image = GameHelper.uiImages[kind];
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		y += kind + 1;
		x += (y / 20 & 1) == 0 ? 1 : -1;
		if (y > BaseScreen.screenHeight) {
			y = 0;
		}
	}
}
