package unnamed;

import main.ByteStream;

/**
 * A link object kept in ObjectManager.summons (packets 620822528..620822531): mode 0 stands
 * alone, mode 1 ties itself to the entity targetId (that entity's owner), whose unit side is slot.
 * stamp is the link's own id.
 */
public class EntityRef extends Entity
{
    public byte mode;
    public long targetId;
    public Entity target;
    public Unit summon;
    public byte slot;

    public EntityRef(long id, byte kind)
    {
        this.stamp = id;
        this.mode = kind;
    }

    public EntityRef(long id, long targetId, byte kind, byte slot)
    {
        this.stamp = id;
        this.targetId = targetId;
        this.mode = kind;
        this.slot = slot;
    }

    /** Binds the link to its target and registers it; the packet carries nothing more to read. */
    public void load(ByteStream stream)
    {
        if (this.mode == 1)
        {
            this.target = ObjectManager.findById(this.targetId);
            if (this.target != null)
            {
                this.target.owner = this;
                this.screenX = this.target.screenX;
                this.screenY = this.target.screenY;
                if (this.target instanceof Unit)
                {
                    this.summon = (Unit) this.target;
                    this.summon.ownerSide = this.slot;
                }
            }
        }
        ObjectManager.summons.addElement(this);
    }
}
