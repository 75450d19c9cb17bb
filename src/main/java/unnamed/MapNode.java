package unnamed;

/**
 * A named point of the map: NPC, portal or task NPC marker; the scene lists and SceneMap hold
 * them. tileX/tileY are tile coordinates, miniX/miniY the position
 * on the minimap, frame the marker's animation frame (0..3).
 */
public class MapNode
{
    public String name;
    public short tileX;
    public short tileY;
    public byte type;
    public byte kind;
    public short miniX;
    public short miniY;
    public byte frame;

    public MapNode(String name, short tileX, short tileY, byte type, byte kind)
    {
        this.name = name;
        this.tileX = tileX;
        this.tileY = tileY;
        this.type = type;
        this.kind = kind;
    }
}
