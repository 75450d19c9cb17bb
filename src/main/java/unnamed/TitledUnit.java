/*
 * A kind-1 unit that adds a blinking badge and jitter sprites to its painted sprite. It draws its
 * name label in a colour chosen from flags, team and state, and it can pass a locally built
 * message to PacketDispatcher.receive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

public final class TitledUnit extends Unit 
{
	public byte badge;
	public byte team;
	public boolean flagged2;
	public boolean hasDeathEvent;
	
	public TitledUnit()
	{
		this.kind = 1;
	}
	public final void paint(Graphics g)
	{
		super.paint(g);
		// rank badge, alternating between two frames
		if (this.badge > 0)
		{
			// At frameTick % 4 below 2 the sprite is 556 + badge - 1; otherwise it is the one 8
			// later, drawn 2 pixels higher. Badge 3 alternates 558 and 566 every two ticks.
			if(BaseScreen.frameTick%4 < 2)
			    MainCanvas.settings.drawSprite(g, 556 + this.badge -1, this.getViewX() - 8, this.getViewY() - this.hitSize - BaseScreen.fontHeight - 25, 0);
			else
				MainCanvas.settings.drawSprite(g, 556 + this.badge -1 + 8, this.getViewX() - 8, this.getViewY() - this.hitSize - BaseScreen.fontHeight - 25 -2, 0);
		}
		// two jittering sprites while flags is 4
		if (this.flags == 4)
		{
			MainCanvas.settings.drawSprite(g, 336, this.getViewX() - 8 + GameHelper.randomInt(10), this.getViewY() -10+ GameHelper.randomInt(5), 0);
			MainCanvas.settings.drawSprite(g, 337, this.getViewX() - 8 + GameHelper.randomInt(10), this.getViewY() -12+ GameHelper.randomInt(5), 0); 
		}
	}
	public final void showMessage(int messageType, String content)
	{
		// The bytes are an int messageType, followed by content as UTF only when content is
		// non-null.
		ByteStream stream = new ByteStream();
		stream.writeInt(messageType);
        if(content != null )
        	stream.writeUTF(content);
		PacketDispatcher.receive(stream.toByteArray());
		stream.close();
	}
	// draws the name label
	public final void draw(Graphics g)
	{
		int color = 0xffffff;
		String text = name;
		if (this.flags == 1)
		{
			// flags 1 puts level and "级" before the name. The colour depends on team.
			text = new StringBuffer(String.valueOf(this.level)).append("级").append(name).toString();
			if(team == 0)
				  color = 0xede50f;
			else
				 color = 0xff0000;
		}
		else if (this.flags == 2)
		{
			return;
		}
		
		// State 3 overrides the colour chosen above, including the flags 1 colours.
		if (this.state == 3)
		{
			color = 0xffb6b8;
		}
		// flags 100 draws with its own fixed colour arguments, so the colour chosen above is not
		// used.
		if(this.flags == 100)
		{
			Painter.drawText(g, text, this.getViewX(), this.getViewY() - this.hitSize - BaseScreen.fontHeight , 0xffffff, 0xff, 17);
			return;
		}
		Painter.drawText(g, text, this.getViewX(), this.getViewY() - this.hitSize - BaseScreen.fontHeight, 0, color, 17);
	}
}
