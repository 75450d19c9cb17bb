package unnamed;

import javax.microedition.lcdui.Graphics;

/** Test helper: a screen that shows forms, takes keys and records the results they send. */
public class FormScreen extends BaseScreen implements ResultListener, FormHandler {
	public StringBuffer results = new StringBuffer();

	public FormScreen() {
		super(null);
		// the form parts without images: they draw nothing
		Sprite none = new Sprite("", 0, 0);
		Painter.arrowSprite = Painter.barSprite = Painter.scrollArrowSprite = Painter.tabSprite = none;
		Painter.markerIcons = Painter.labelSprite = Painter.cornerSprite = none;
		Painter.arrowSprites = new Sprite[] { none, none };
		Painter.buttonSprites = new Sprite[] { none, none, none };
	}

	protected void paint(Graphics g) {
	}

	public void onResult(String result) {
		results.append(result).append('|');
	}

	public void updateSkill(String s) {
	}

	/** a key press as the device reports it */
	public void press(int keyCode) {
		keyPressed(keyCode);
		keyReleased(keyCode);
	}
}
