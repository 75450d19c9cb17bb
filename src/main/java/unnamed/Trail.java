/*
 * Moves a chain of Effect segments from an origin to a target unit like a snake. The constructor
 * builds one segment per sprite id of the chosen set and marks the first as leader. Each paint
 * call steps every segment, moves the leader toward the target and puts each other segment where
 * its predecessor stood at the start of that call. Finished segments are dropped, the first one to
 * finish queues the reward effect on the target, and the array is released once all are gone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameHelper;

public final class Trail 
{
	private Effect[] segments;
	public boolean behind;
	private byte segmentCount;
	private short rewardId = -1;
	/**
	 * Each row is one sprite set, and its length sets the segment count.
	 */
	private short[][] spriteTable =
	{
		{29,30,31,32,33,34},
		{36,37,38,39,40,41},
		{43,44,45,46},
		{62,63,64},
		{85,86,87},
	};
	
	public Trail(byte spriteSet, int originX, int originY, Entity targetUnit, boolean looping, short rewardId)
	{
		this.behind = looping;
		if (rewardId >= 0)
		{
			this.rewardId = rewardId;
		}
		// spriteSet must index a row, 0 to 4; a negative rewardId leaves the field at -1, which
		// means no reward.
		short[] ids = this.spriteTable[spriteSet];
		this.segmentCount = (byte)ids.length;
		this.segments = new Effect[this.segmentCount];
		int i = 0;
		while (i < this.segmentCount)
		{
			this.segments[i] = new Effect(ids[i], originX, originY, targetUnit);
			if (i == 0)
			{
				this.segments[i].first = true;
			}
			i++;
		}
	}
	
	public final void paint(Graphics graphics)
	{
		if (this.segments == null)
		{
			return;
		}
		int i = 0;
		while (i < this.segments.length)
		{
			if (this.segments[i] != null)
			{
				if (!this.segments[i].isFinished())
				{
					this.segments[i].step();
					// prev is saved after step but before this call's move, so the next segment
					// copies where this one stood before it moved.
					this.segments[i].prevX = this.segments[i].x;
					this.segments[i].prevY = this.segments[i].y;
					// A non-leading segment whose predecessor is gone falls to the else branch and
					// homes on the target itself.
					if (!this.segments[i].first && (i <= 0 || this.segments[i - 1] != null))
					{
						if (this.segments[i - 1] != null)
						{
							this.segments[i].x = this.segments[i - 1].prevX;
							this.segments[i].y = this.segments[i - 1].prevY;
						
						}
					}
					else
					{
						// the leading segment moves toward the target, at most 40 per step
						int dx = this.segments[i].target.getViewX() - this.segments[i].x;
						int dy = this.segments[i].target.getViewY() - (this.segments[i].target.hitSize >> 1) - this.segments[i].y;
						// The step is scaled to 40 along the line to the target's centre, then
						// clamped so it never overshoots: dx 30 and dy 40 give len 50 and a step
						// of 24, 32, while dx 10 and dy 0 give 40, clamped to 10.
						int len = GameHelper.integerSqrt(dx * dx + dy * dy);
						int v = 40;
						int vx = dx * v / len;
						int vy = dy * v / len;
						if (dx > 0 && vx > dx || dx < 0 && vx < dx)
						{
							vx = dx;
						}
						if (dy > 0 && vy > dy || dy < 0 && vy < dy)
						{
							vy = dy;
						}
						this.segments[i].x += vx;
						this.segments[i].y += vy;
						
						
					}
					this.segments[i].draw(graphics);
				}
				else
				{
					// Only the first segment to finish queues the reward, because rewardId is then
					// reset to -1.
					if (this.rewardId >= 0)
					{
						EffectQueue.addOnTarget(this.segments[i].target, this.rewardId, true);
						this.rewardId = -1;
					}
					this.segments[i] = null;
					this.segmentCount -= 1;
				}
			}
			i++;
		}
		// Once every segment has finished, segments becomes null and later paint calls return at
		// once.
		if (this.segmentCount <= 0)
		{
			this.segments = null;
		}
	}
}
