package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A timed animation from the effect motions (GameData category 4), drawn at a map position or
 * on a sprite. Used by EffectQueue, and as a homing segment by Trail. A free effect's x/y are
 * map pixels (screen plus camera); a Trail segment's x/y are screen pixels, as Unit.startPopup
 * gives them; an effect on a sprite is drawn at the sprite's screen position.
 */
public class Effect
{
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public boolean first;
    public Entity target;
    protected int animId;
    protected boolean oneShot;
    protected int frame;
    private boolean finished;
    private boolean homing;

    public Effect(int x, int y, int animId, boolean oneShot)
    {
        this.x = x;
        this.y = y;
        this.animId = animId;
        this.oneShot = oneShot;
    }

    public Effect(Entity target, int animId, boolean oneShot)
    {
        this.target = target;
        this.animId = animId;
        this.oneShot = oneShot;
    }

    public Effect(short spriteId, int x, int y, Entity target)
    {
        this.animId = spriteId;
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
        this.target = target;
        this.homing = true;
    }

    private int frameCount()
    {
        short[][] motions = GameData.getMotions((short) 4);
        if (motions == null || this.animId < 0 || this.animId >= motions.length || motions[this.animId] == null)
        {
            return 0;
        }
        return motions[this.animId].length;
    }

    /** Advances the animation by one frame; a one-shot effect ends after its last frame. */
    public void step()
    {
        this.frame++;
        if (this.frame >= frameCount())
        {
            if (this.oneShot)
            {
                this.finished = true;
            }
            this.frame = 0;
        }
    }

    public void update()
    {
        step();
    }

    public boolean isFinished()
    {
        if (this.homing)
        {
            // a trail segment ends when it reaches its target's middle
            return this.target == null || (this.x == this.target.getViewX()
                    && this.y == this.target.getViewY() - (this.target.hitSize >> 1));
        }
        return this.finished;
    }

    public void draw(Graphics graphics)
    {
        if (frameCount() == 0)
        {
            return;
        }
        int sx = this.x;
        int sy = this.y;
        if (!this.homing && this.target != null)
        {
            sx = this.target.getViewX();
            sy = this.target.getViewY();
        }
        else if (!this.homing)
        {
            sx -= PacketDispatcher.getView().cameraX;
            sy -= PacketDispatcher.getView().cameraY;
        }
        GameData.drawMotionFrame(graphics, sx, sy, this.animId, (byte) this.frame, false);
    }
}
