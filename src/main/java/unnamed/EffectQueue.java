/*
 * A single shared, static list of running effects. renderAll advances and draws each unfinished
 * effect once per call and drops the finished ones. The add methods push to the back and evict the
 * oldest entry when more than 30 are queued.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectQueue {
	private static Vector items = new Vector();

	public static void renderAll(Graphics graphics) {
		// Walked over a copy, so that removing a finished effect does not skip the one after it.
		Vector snapshot = new Vector(items.size());
		for (int i = 0; i < items.size(); i++) {
			snapshot.addElement(items.elementAt(i));
		}
		Enumeration enumeration = snapshot.elements();
		while (enumeration.hasMoreElements()) {
			Effect effect = (Effect) enumeration.nextElement();
			if (!effect.isFinished()) {
				effect.update();
				effect.draw(graphics);
				continue;
			}
			removeItem(effect);
		}
	}

	public static void addEffect(int x, int y, int animId, boolean flag) {
		// This adder refuses new effects once 20 are queued, so its over-30 eviction can only
		// matter after addItem has grown the list.
		if (animId < 0 || items.size() >= 20) {
			return;
		}
		items.addElement(new Effect(x, y, animId, true));
		if (items.size() > 30) {
			items.removeElementAt(0);
		}
	}

	public static void addOnTarget(Entity target, int animId, boolean flag) {
		if (target == null || animId < 0 || !target.visible || items.size() >= 20) {
			return;
		}
		items.addElement(new Effect(target, animId, true));
		if (items.size() > 30) {
			items.removeElementAt(0);
		}
	}

	/**
	 * Unlike the other adders, this has no limit of 20, so the list can reach 31 before the oldest
	 * effect is dropped.
	 */
	public static void addItem(Effect effect) {
		items.addElement(effect);
		if (items.size() > 30) {
			items.removeElementAt(0);
		}
	}

	public static void removeItem(Effect effect) {
		items.removeElement(effect);
	}

	public static void clear() {
		if (items.size() > 0) {
			items.removeAllElements();
		}
	}
}
