/*
 * Keeps a companion unit trailing another unit. load reads the follower's fields from the stream,
 * binds it to its leader by id and seeds a ten-entry position history behind the leader, and spawn
 * then places it on the oldest entry. While waiting, update replays that history some calls late.
 * After follow, it paths toward a new target instead, and it returns to replay when its animation
 * state reaches 0 with the leader as target.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.ByteStream;
import main.MainCanvas;

public final class Follower extends Unit
{
	/**
	 * Last ten positions as {x, y, facing}; recordStep drops index 0 and appends at index 9, so
	 * index 0 is the oldest and is where the follower stands.
	 */
	private short[][] history = new short[10][3];
	public Unit leader;                              // unit this follower belongs to
	private long targetId;               // id of the leader
	private Unit target;                       // unit currently followed
	
	private int color = 22014;   // color of the name label
	private boolean waiting = true;   // true while replaying the recorded path
	
	public Follower()
	{
		this.kind = 2;
	}
	
	public final void load(ByteStream dis)
	{
		try
		{
			this.stamp = dis.readLong();
			this.targetId = dis.readLong();
			this.level = dis.readShort();
			this.name = dis.readUTF2();
			this.color = dis.readInt();
			// If no entity with targetId is registered yet, the method stops here: nothing more is
			// parsed and the follower is never added to the manager.
			this.leader = (Unit)ObjectManager.findById(this.targetId);
        	this.target = this.leader;
			if(this.leader == null)
			{
				return;
			}
			this.leader.bubbleOwner = this;
			this.parseData(dis.readUTF2());
			// Layers of 50 and above need tile data from GameData; without it the follower falls
			// back to layer 2 and extra 0.
			if(this.layer >= 50)
			{
				if(GameData.getTiles(this.layer) == null)
				{
					this.layer = 2;
					this.extra = 0;
				}
				
			}
			//更新跟随者history
			if(this.leader.facingDir == 0)
			{
				// Each facing block fills all ten entries along a line from the leader. i runs
				// from 9 down to 0, so history[0] ends nine moveDelta steps away and history[9]
				// sits on the leader; with a moveDelta[1] of 4, facing 0 gives y offsets 36, 32
				// and so on down to 0.
				int i = 9;
				while(i >= 0)
				{
					this.recordStep(this.leader.screenX, this.leader.screenY + i * this.moveDelta[1], 0);
					i--;
				}
			}
			if(this.leader.facingDir== 1)
			{
				int i = 9;
				while(i >= 0)
				{
					this.recordStep(this.leader.screenX, this.leader.screenY - i * this.moveDelta[1], 1);
					i--;
				}
			}
			if(this.leader.facingDir== 2)
			{
				int i = 9;
				while(i >= 0)
				{
					this.recordStep(this.leader.screenX + i * this.moveDelta[0], this.leader.screenY, 2);
					i--;
				}
			}
			if(this.leader.facingDir== 3)
			{
				int i = 9;
				while(i >= 0)
				{
					this.recordStep(this.leader.screenX -i * this.moveDelta[0], this.leader.screenY, 3);
					i--;
				}
			} 
			// In state2 4 the follower is always spawned; otherwise it is spawned only when its
			// leader is not the local player.
			if(MainCanvas.state2 == 4)
			{
				this.spawn();
			}
			else if(this.leader.stamp != PacketDispatcher.getPlayer().stamp)
			{
				this.spawn();
			}
			// hitSize lifts the name label in paint; it is the settings' sprite offset minus 5,
			// with -1 as the extra argument when frames exist.
			if(this.frames != null && this.frames.length > 0)
			{
				this.hitSize = (short)(MainCanvas.settings.getSpriteOffsetY(this.layer,-1) -  5);
			}
			else
			{   
				if(this.layer == -1 || this.layer == -3)
				{
					this.hitSize = (short)(MainCanvas.settings.getSpriteOffsetY(this.layer, this.extra) - 5);		
				}
				else
				{
					this.hitSize = (short)(MainCanvas.settings.getSpriteOffsetY(this.layer, this.extra) - 5);
				}
			}
		}
		catch(IOException ex)
		{
            // Every read comes before spawn, so a read failure leaves the follower unregistered.
            ex.printStackTrace();
		}
		return;
	}
	
	/**
	 * Puts the follower on history[0] and sets its current, last and snapped tiles to that spot,
	 * so update sees no tile change at first. It then sets speed 4 per axis, registers the
	 * follower and sets the sprite flag on its tile.
	 */
	private void spawn()
	{
		this.setMapPosition((int)this.history[0][0], (int)this.history[0][1], true);
		short ty = PacketDispatcher.getView().toTileY(this.history[0][0], this.history[0][1]);
		this.snapTileY = ty;
		this.lastTileY = ty;
		this.tileY = ty;
		short tx = PacketDispatcher.getView().toTileX(this.history[0][0], this.history[0][1]);
		this.snapTileX = tx;
		this.lastTileX = tx;
		this.tileX = tx;
		this.setFacing((byte)this.leader.facingDir);
		this.moveDelta[0] = 4;
		this.moveDelta[1] = 4;
		ObjectManager.add((Entity)this);
		PacketDispatcher.getView().setSpriteFlag(this.tileX, this.tileY, true);
	}
	
	/**
	 * Shifts entries 1 to 9 down one slot and writes the new point at index 9, narrowed to short.
	 */
	private void recordStep(int x, int y, int dir)
	{
		int i = 0;
		while(i < 9)
		{
			this.history[i][0] = this.history[i+1][0];
			this.history[i][1] = this.history[i+1][1];
			this.history[i][2] = this.history[i+1][2];
			i++;
		}
		this.history[9][0] = (short)x;
		this.history[9][1] = (short)y;
		this.history[9][2] = (short)dir;
	}
	
	/**
	 * Switches to a new target: requests a path toward the target's tile with tileX reduced by 2,
	 * sets state 1 and leaves replay so that update uses updatePath.
	 */
	public final void follow(Unit unit)
	{
		this.target = unit;
		this.tryTarget(unit.tileY, (short)(unit.tileX - 2), true);
		this.setState((byte)1);
		this.waiting = false;
	}
	
	public final void update()
	{
		// In replay the follower steps onto the oldest point and records the target's position
		// offset by -10 on each axis, so it lags ten update calls behind.
		if (this.waiting)
		{
			this.setMapPosition((int)this.history[0][0],(int)this.history[0][1], true);
			this.setFacing((byte)this.history[0][2]);
			this.recordStep(this.target.screenX - 10, this.target.screenY - 10, this.target.facingDir);
		}
		else
		{
			this.updatePath((byte)0);
		}
		// At animation state 0, a follower targeting its leader refills all ten entries with the
		// leader's offset position and goes back to replay. With any other target it switches to
		// state 4, and later calls then chase that target.
		if (this.animState == 0)
		{
			if (this.target == this.leader)
			{
				this.waiting = true;
				int i = 9;
				while (i >= 0)
				{
					this.recordStep(this.leader.screenX - 10, this.leader.screenY - 10, this.target.facingDir);
					i -= 1;
				}
				this.setState((byte)1);
			}
			else
			{
				this.setState((byte)4);
			}
		}
		else if (this.animState == 4)
		{
			this.chaseUnit(this.target);
		}
		this.setTile(PacketDispatcher.getView().toTileX(this.screenX, this.screenY), PacketDispatcher.getView().toTileY(this.screenX, this.screenY));
		// On a tile change the old tile's sprite flag is cleared; the current tile's flag is set
		// again at the end of every call.
		if (this.tileY != this.lastTileY || this.tileX != this.lastTileX)
		{
			PacketDispatcher.getView().setSpriteFlag(this.lastTileX, this.lastTileY, false);
			this.lastTileY = this.tileY;
			this.lastTileX = this.tileX;
			byte height = PacketDispatcher.getView().getHeight(this.tileX, this.tileY);
			// lastTile now equals the new tile, so shadowAlpha is raised to that tile's height
			// when it is not above it.
			if (this.shadowAlpha <= height)
			{
				this.shadowAlpha = PacketDispatcher.getView().getHeight(this.lastTileX, this.lastTileY);
			}
		}
		this.advanceFrame();
		PacketDispatcher.getView().setSpriteFlag(this.tileX, this.tileY, true);
	}
	
	public final void paint(Graphics g)
	{
		super.paint(g);
		// The name is drawn one font height above hitSize, in the colour read by load.
		Painter.drawText(g, this.name, this.getViewX(), this.getViewY() - this.hitSize - BaseScreen.fontHeight, 0, this.color, 17);
	}
}
