/*
 * Draws a unit's name label, coloured by flags, selection and PvP state, with an optional row of
 * icons above it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class NameTag extends Unit
{
	public String caption;     
	public boolean hovered;  
	public boolean pressed;  
	
	public NameTag()
	{
		this.kind = 0;
	}
	
	public final void draw(Graphics g)
	{
		// Later checks override earlier ones, so pvpEnabled beats selection and friendliness, which
		// beat flags 1.
		int color = 0x58fd;
		if (this.flags == 1)
		{
			color = 0xff0000;
		}
		//选中
		if (PacketDispatcher.getPlayer().containsActor(this) || PacketDispatcher.getPlayer().lastTargetId == this.stamp || this.hovered || this.pressed)
		{
			color = 0x3bf3ff;
		}
		if (this.pvpEnabled)
		{
			color = 0xff7800;
		}
		// The label sits 15 pixels plus half of the slack between the font height and 26 above
		// hitSize.
		Painter.drawText(g, name, this.getViewX(), this.getViewY() - this.hitSize -(26 - BaseScreen.fontHeight)/2 - BaseScreen.fontHeight-15, 0, color, 17);
		if (this.spriteOffsets == null)
		{
			return;
		}
		// Icons form a row centred on the unit: icon j starts at viewX - count*width/2 + j*width,
		// using that icon's width, so three 16-wide icons start at -24, -8 and +8. Entries of 0 or
		// less are skipped but keep their slot.
		int j=0;
		int iconHeight;//高
		int iconWidth;//宽
		while (j < this.spriteOffsets.length)
		{
			if(this.spriteOffsets[j] > 0)
			{
				iconWidth = Painter.iconWidth(this.spriteOffsets[j]);
            	iconHeight = Painter.iconHeight(this.spriteOffsets[j]);
            	MainCanvas.settings.drawSprite(g, this.spriteOffsets[j], this.getViewX() - (this.spriteOffsets.length * iconWidth) / 2 + j * iconWidth, this.getViewY() - this.hitSize -(26 - BaseScreen.fontHeight)/2 - BaseScreen.fontHeight -15- iconHeight , 0);
			}
			j++;
		}
	}
	
}
