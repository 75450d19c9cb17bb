package unnamed;

/**
 * A lasting effect icon on a unit (a buff), kept in EffectQueue until the unit removes it.
 */
public class Marker extends Effect
{
    public short effectId;

    public Marker(Unit owner, short effectId, boolean oneShot)
    {
        super(owner, effectId, oneShot);
        this.effectId = effectId;
    }
}
