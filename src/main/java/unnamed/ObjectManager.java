/*
 * Holds the shared registry of live entities and the one selected unit, all as static state.
 * Entities enter through add and leave through remove, removeFinished or reset, which puts the
 * player back as the first entry. update advances every entity, sets name-tag visibility and falls
 * back to the player when the selection goes out of reach. Targeting picks the selection by tile
 * match or by facing-weighted distance, and render draws the player, then the selection, then the
 * other units. A separate summons list tracks summon references by stamp.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class ObjectManager 
{
	/**
	 * After reset the player is index 0; findAt scans from 1, so it never returns that entry.
	 */
	public static Vector entities = new Vector(10);
	public static Vector pending = new Vector(10);
	public static Vector summons = new Vector(10);
	public static Unit current;                 // currently highlighted/targeted unit
	public static int engageRange = 120;                            // maximum range for target acquisition
	
	public static void add(Entity entity)
	{
		// Once 200 entities are held, further adds are dropped without notice.
		if (ObjectManager.entities.size() >= 200)
		{
			return;
		}
		// An entity with the same stamp is removed first, so a re-sent entity replaces the old one
		// and moves to the end of the list.
		if (ObjectManager.findById(entity.stamp) != null)
		{
			ObjectManager.remove(ObjectManager.findById(entity.stamp));
		}
		ObjectManager.entities.addElement(entity);
		// A titled unit takes badge from the taskNpcs entry with its name. The last match wins.
		if (entity.kind == 1)
		{
			for (int i = 0; i < PacketDispatcher.getView().modeConfig.taskNpcs.size(); ++i)
			{
			    MapNode c;
	            if ((c = (MapNode) PacketDispatcher.getView().modeConfig.taskNpcs.elementAt(i)).name.equals(entity.name)) 
				{
	            	((TitledUnit)entity).badge = c.kind;
				}
			}
		}
	}
	
	public static void removeFinished()
	{
		// Walks backwards so that removals do not shift entries still to be checked. flags 100
		// marks an entity for removal, and its tile's sprite flag is cleared. The selection is
		// cleared even when nothing is removed.
		for (int i = ObjectManager.entities.size() - 1; i >= 0; i-=1)
		{
			Entity entity = (Entity)ObjectManager.entities.elementAt(i);
			if(entity.flags == 100)
			{
				PacketDispatcher.getView().setSpriteFlag(entity.tileX, entity.tileY, false);
				ObjectManager.entities.removeElementAt(i);
			}
		}
		ObjectManager.current = null;
	}
	
	public static void remove(Entity entity)
	{
		// The selection is matched by stamp, so any object carrying the same stamp clears it.
		if (ObjectManager.current != null && ObjectManager.current.stamp == entity.stamp)
		{
			ObjectManager.current = null;
		}
		ObjectManager.entities.removeElement(entity);
	}
	
	public static void removePending(Entity entity)
	{
		if (ObjectManager.current != null && ObjectManager.current.stamp == entity.stamp)
		{
			ObjectManager.current = null;
		}
		ObjectManager.pending.removeElement(entity);
	}
	
	public static void reset()
	{
		// The player is re-added after the clear and so becomes index 0; EffectQueue is emptied as
		// well.
		ObjectManager.current = null;
		ObjectManager.entities.removeAllElements();
		EffectQueue.clear();
		ObjectManager.add((Entity)PacketDispatcher.getPlayer());
	}
	
	public static int count()
	{
		return ObjectManager.entities.size();
	}
	
	public static Entity findAt(int x, int y)
	{
		// Returns the first visible entity after index 0 whose view position lies within 35 pixels
		// to either side, 60 above or 10 below the point.
		for (int n = ObjectManager.entities.size(), i = 1; i < n; ++i)
		{
			final Entity sprite;
			if (isVisible(sprite = (Entity)ObjectManager.entities.elementAt(i)) && x >= sprite.getViewX() - 35 && x <= sprite.getViewX() + 35 && y <= sprite.getViewY() + 10 && y >= sprite.getViewY() - 60)
			{
				return sprite;
			}
		}
		return null;
	}
	
	public static boolean isInRange(final Unit unit, final int range)
	{
		if (unit == null || !unit.visible)
		{
			return false;
		}
		// Units with flags 1 and state 1 are never in range. Others must be visible, on screen and
		// closer to the player than range by squared screen distance: offsets 60 and 90 give
		// 11700, which is below 120² = 14400.
		if (unit.flags == 1 && unit.state == 1)
		{
			return false;
		}
		if (isVisible(unit) && unit.getViewX() >= 0 && unit.getViewX() <= BaseScreen.screenWidth && unit.getViewY() >= 0 && unit.getViewY() <= BaseScreen.screenHeight && Math.abs(unit.screenX - PacketDispatcher.getPlayer().screenX) * Math.abs(unit.screenX - PacketDispatcher.getPlayer().screenX) + Math.abs(unit.screenY - PacketDispatcher.getPlayer().screenY) * Math.abs(unit.screenY - PacketDispatcher.getPlayer().screenY) < range * range)
		{
			return true;
		}
		return false;
	}
	
	public static void setCurrent(final Unit unit)
	{
		// Null and units with flags 1 and state 1 leave the selection unchanged. Otherwise the old
		// bubble is hidden, the new unit's bubble restarts at 0 when moveRange is 1, and the
		// player's path and attack locks are released.
		if (unit == null)
		{
			return;
		}
		if (unit.flags == 1 && unit.state == 1)
		{
			return;
		}
		if (ObjectManager.current != null)
		{
			ObjectManager.current.bubbleShown = false;
		}
		if ((ObjectManager.current = unit).moveRange == 1)
		{
			unit.bubbleShown = true;
			unit.bubbleTimer = 0;
		}
		PacketDispatcher.getPlayer().pathLocked = false;
		PacketDispatcher.getPlayer().attackLocked = false;
	}
	
	/** The current target, or the player himself when none is selected. */
	public static Unit currentOrPlayer()
	{
		return ObjectManager.current != null ? ObjectManager.current : PacketDispatcher.getPlayer();
	}
	
	/**
	 * Cycles from the current index; offset 0 is the current unit itself and is excluded by stamp.
	 * If current is not in the list, the search starts at 0. With no current unit the player (index
	 * 0) stands for it, so the first unit after the player is chosen.
	 */
	public static void selectNext()
	{
		int startIdx;
		if ((startIdx = ObjectManager.entities.indexOf(ObjectManager.current)) < 0)
		{
			startIdx = 0;
		}
		// Candidates must pass isVisible and isInRange; when none does, the selection stays as it
		// was.
		int count = ObjectManager.entities.size();
		for (int i = 0; i < count; ++i)
		{
			final int idx;
			final Entity e;
			if (isVisible(e = (Entity)ObjectManager.entities.elementAt(idx = (startIdx + i) % count)) && e.stamp != currentOrPlayer().stamp && isInRange((Unit)e, ObjectManager.engageRange))
			{
				setCurrent((Unit)e);
				return;
			}
		}
	}
	
	public static boolean chooseTarget()
	{
		// In state2 13 the selection is not touched and false is returned. Candidates are visible,
		// in-range units other than the player, skipping flags 1 with state 1, and one standing on
		// the player's tile is taken at once.
		if(MainCanvas.state2 == 13)
		{
			return false;
		}
		Unit oldTarget = ObjectManager.current;
		Unit result = null;
		boolean exactMatch = false;
		Vector candidateList = new Vector();
		int entityCount = ObjectManager.entities.size();
		for (int i = 0; i < entityCount; ++i)
		{
			final Entity e;
			if (((e = (Entity)ObjectManager.entities.elementAt(i)).flags != 1 || e.state != 1) && e != PacketDispatcher.getPlayer() && isVisible(e) && isInRange((Unit)e, ObjectManager.engageRange))
			{
				candidateList.addElement(e);
				if (e.tileY == PacketDispatcher.getPlayer().tileY && e.tileX == PacketDispatcher.getPlayer().tileX)
				{
					result = (Unit)e;
					exactMatch = true;
					break;
				}
			}
		}
		if (!exactMatch)
		{
			// pick the closest candidate on the side the player faces, by weighted distance
			int bestPriority = 1440000;
			Unit priorityPick = null;
			// Facings 0, 4 and 5 keep units with smaller screenY, and facings 1, 6 and 7 keep
			// units with larger screenY, weighing horizontal offset double. Facings 2 and 3 keep
			// smaller or larger screenX, weighing vertical offset double. Scores are tripled for
			// kind 1 and multiplied by 10 for other units not flagged 1, so offsets 20 and 30
			// under facing 0 score 70, 210 or 700. On a tie the earlier candidate stays.
			switch (PacketDispatcher.getPlayer().facingDir)
			{
				case 0:
				case 4:
				case 5:
				{
					int n = candidateList.size();
					for (int j = 0; j < n; ++j)
					{
						final Unit c;
						if ((c = (Unit)candidateList.elementAt(j)).flags == 1 && c.state == 1)
						{
							continue;
						}
						int dist = (Math.abs(PacketDispatcher.getPlayer().screenX - c.screenX) << 1) + Math.abs(PacketDispatcher.getPlayer().screenY  - c.screenY);
						if (c.kind == 1)
						{
							dist *= 3;
						}
						else if (c.flags != 1)
						{
							dist *= 10;
						}
						if (bestPriority > dist && PacketDispatcher.getPlayer().screenY > c.screenY)
						{
							result = c;
							bestPriority = dist;
						}
					}
					break;
				}
				case 1:
				case 6:
				case 7:
				{
					int n = candidateList.size();
					for (int j = 0; j < n; ++j)
					{
						Unit c;
						if ((c = (Unit)candidateList.elementAt(j)).flags == 1 && c.state == 1)
						{
							continue;
						}
						int dist = (Math.abs(PacketDispatcher.getPlayer().screenX - c.screenX) << 1) + Math.abs(PacketDispatcher.getPlayer().screenY  - c.screenY);
						if (c.kind == 1)
						{
							dist *= 3;
						}
						else if (c.flags != 1)
						{
							dist *= 10;
						}
						if (bestPriority > dist && PacketDispatcher.getPlayer().screenY < c.screenY)
						{
							result = c;
							bestPriority = dist;
						}
					}
					break;
				}
				case 2:
				{
					int n = candidateList.size();
					for (int j = 0; j < n; ++j)
					{
						Unit c;
						if ((c = (Unit)candidateList.elementAt(j)).flags == 1 && c.state == 1)
						{
							continue;
						}
						int dist = Math.abs(PacketDispatcher.getPlayer().screenX - c.screenX) + (Math.abs(PacketDispatcher.getPlayer().screenY  - c.screenY) << 1);
						if (c.kind == 1)
						{
							dist *= 3;
						}
						else if (c.flags != 1)
						{
							dist *= 10;
						}
						if (bestPriority > dist && PacketDispatcher.getPlayer().screenX > c.screenX)
						{
							result = c;
							bestPriority = dist;
						}
					}
					break;
				}
				case 3:
				{
					int n = candidateList.size();
					for (int j = 0; j < n; ++j)
					{
						Unit c;
						if ((c = (Unit)candidateList.elementAt(j)).flags == 1 && c.state == 1)
						{
							continue;
						}
						int dist = Math.abs(PacketDispatcher.getPlayer().screenX - c.screenX) + (Math.abs(PacketDispatcher.getPlayer().screenY  - c.screenY) << 1);
						if (c.kind == 1)
						{
							dist *= 3;
						}
						else if (c.flags != 1)
						{
							dist *= 10;
						}
						if (bestPriority > dist && PacketDispatcher.getPlayer().screenX < c.screenX)
						{
							result = c;
							bestPriority = dist;
						}
					}
					break;
				}
			}
		}
		// With no pick, the old selection is kept, or the player is chosen when there was none;
		// true is returned only when setCurrent actually changed the selection.
		if (result == null)
		{
			if(oldTarget == null)
			{
                result = PacketDispatcher.getPlayer();
			}
			else
			{
				result = oldTarget;
			}
			
		}
		setCurrent(result);
		if (ObjectManager.current != oldTarget)
		{
			return true;
		}
		return false;
	}
	
	public static Entity findById(long id)
	{
		// Linear scan that returns the first entity with the stamp, or null.
		for (int n = ObjectManager.entities.size(), i = 0; i < n; ++i)
		{
			final Entity e;
			if (id == (e = (Entity)ObjectManager.entities.elementAt(i)).stamp)
			{
				return e;
			}
		}
		return null;
	}
	
	public static Entity findByName(String name)
	{
		// name must be non-null; entities with a null name never match.
		for (int n = ObjectManager.entities.size(), i = 0; i < n; ++i)
		{
			final Entity e;
			if (name.equals((e = (Entity)ObjectManager.entities.elementAt(i)).name))
			{
				return e;
			}
		}
		return null;
	}
	
	private static Entity findSummon(long id)
	{
		for (int i = 0; i < ObjectManager.summons.size(); ++i)
		{
			final Entity e;
			if ((e = (Entity)ObjectManager.summons.elementAt(i)).stamp == id)
			{
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Only EntityRef summons are released. Mode 0 just drops the reference; mode 1 also clears its
	 * target and the owner of the entity named by targetId, if that entity is registered. Any
	 * other mode leaves the list unchanged.
	 */
	public static void releaseSummon(long stamp)
	{
		Entity summonRef;
		if ((summonRef = findSummon(stamp)) != null && summonRef instanceof EntityRef)
		{
			if(((EntityRef)summonRef).mode == 0)
			{
				ObjectManager.summons.removeElement(summonRef);
			}
			else if(((EntityRef)summonRef).mode == 1)
			{
				((EntityRef)summonRef).target = null;
				Entity t = null;
				if((t =  findById(((EntityRef)summonRef).targetId)) != null)
				{
					t.owner = null;
				}
				ObjectManager.summons.removeElement(summonRef);
			}
		}
	}
	
	public static int indexOfSummon(final Entity entity)
	{
		for (int i = 0; i < ObjectManager.summons.size(); ++i)
		{
			if (((Entity)ObjectManager.summons.elementAt(i)).stamp == entity.stamp)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Gives a tracked EntityRef a new stamp and sets its summon's ownerSide to slot, narrowed to
	 * byte.
	 */
	public static void rebindSummon(long oldStamp, long newStamp, int slot)
	{
		Entity entity;
		if ((entity = findSummon(oldStamp)) != null && entity instanceof EntityRef)
		{
			entity.stamp = newStamp;
			((EntityRef)entity).summon.ownerSide = (byte) slot;
		}
	}
	
	public static Entity getAt(int i)
	{
		// Returns null for indexes at or past the end; negative indexes are not checked.
		if (i < ObjectManager.entities.size())
		{
			return (Entity)ObjectManager.entities.elementAt(i);
		}
		return null;
	}
	
	public static boolean isVisible(final Entity sprite)
	{
		// Kind 2 entities, such as Follower, and entities with flags 2 are never counted as
		// visible.
		if (sprite.kind != 2 && sprite.flags != 2)
		{
			if (sprite.visible)
			{
				return true;
			}
		}
		return false;
	}
	
	public static void drawAll(final Graphics g)
	{
		for (int n = ObjectManager.entities.size(), i = 0; i < n; ++i)
		{
			final Entity sprite;
			if ((sprite = (Entity)ObjectManager.entities.elementAt(i)) instanceof Unit)
			{
				((Unit)sprite).paintBubble(g);
			}
		}
	}
	
	/**
	 * current must be set before this call. It is drawn after the player unless its kind is 100 or
	 * difficulty is 0. Units are drawn only in difficulty 0, or in 3 with viewSettings[2] at 0,
	 * while their effects are painted in every mode.
	 */
	public static void render(final Graphics g)
	{
		int i = 0;
		PacketDispatcher.getPlayer().draw(g);
		if(ObjectManager.current.kind != 100 && MainCanvas.difficulty != 0)
		ObjectManager.current.draw(g);
		for (int n = ObjectManager.entities.size(); i < n; ++i)
		{
			final Entity sprite;
			if ((sprite = (Entity)ObjectManager.entities.elementAt(i)) instanceof Unit)
			{
				if (MainCanvas.difficulty == 0 || MainCanvas.difficulty == 3 && PacketDispatcher.getGame().viewSettings[2] == 0)
				{
					((Unit)sprite).draw(g);
					// A visible name tag also gets its name in titleColor and sprite 326 or 327,
					// chosen by whether ownerSide is 0.
					if (sprite instanceof NameTag)
					{
						if (sprite.visible)
						{
							final NameTag nameTag = (NameTag)sprite;
							int tagLabelWidth;
							if (nameTag.name != null)
							{
								tagLabelWidth = BaseScreen.font.stringWidth(nameTag.name);
								Painter.drawText(g, nameTag.name, nameTag.getViewX() - 7, nameTag.getViewY() - nameTag.hitSize - 15 - (26 - BaseScreen.fontHeight) / 2, 0, nameTag.titleColor, 17);
							}
							else
							{
								tagLabelWidth = 0;
							}
							if (nameTag.ownerSide == 0)
							{
								MainCanvas.settings.drawSprite(g, 326, nameTag.getViewX() + tagLabelWidth / 2 - 7, nameTag.getViewY() - nameTag.hitSize - 15, 0);
							}
							else
							{
								MainCanvas.settings.drawSprite(g, 327, nameTag.getViewX() + tagLabelWidth / 2 - 7, nameTag.getViewY() - nameTag.hitSize - 15, 0);
							}
						}
					}
				}
				((Unit)sprite).paintEffects(g);
			}
		}
	}
	
	public static void update()
	{
		Entity sprite = null;
		// Every entity is updated first; after that only kind-0 entities have their visibility
		// recomputed.
		Enumeration en = ObjectManager.entities.elements();
		while (en.hasMoreElements())
		{
			(sprite = (Entity)en.nextElement()).update();
			if (sprite.kind != 0)
			{
				continue;
			}
			// visibility of name tags depends on the display setting and on the side
			if (MainCanvas.difficulty < 2)
			{
				sprite.visible = true;
			}
			else if (MainCanvas.difficulty == 2)
			{
				if (((Unit)sprite).ownerSide == PacketDispatcher.getPlayer().ownerSide)
				{
					sprite.visible = PacketDispatcher.getPlayer().containsActor((Unit)sprite);
				}
				else
				{
					sprite.visible = true;
				}
			}
			else if (((Unit)sprite).ownerSide == PacketDispatcher.getPlayer().ownerSide)
			{
				sprite.visible = PacketDispatcher.getPlayer().containsActor((Unit)sprite) || Unit.allyView < 2;
			}
			else
			{
				sprite.visible = Unit.enemyView < 2;
			}
		}
	
		// The selection survives while it is visible and either holdPosition is set or it is still
		// in engage range; otherwise the player's range and auto attack are reset and the player
		// becomes the selection.
		if (ObjectManager.current != null && ObjectManager.current.visible && (PacketDispatcher.getPlayer().holdPosition==true || isInRange(ObjectManager.current, ObjectManager.engageRange)))
		{
			return;
		}
		PacketDispatcher.getPlayer().rangeLimit = BaseScreen.defaultRange;
		PacketDispatcher.getPlayer().autoAttacking = false;
		ObjectManager.setCurrent(PacketDispatcher.getPlayer());
	}
	
}
