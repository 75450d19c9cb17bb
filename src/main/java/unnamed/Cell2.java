package unnamed;

/**
 * The scene's NPC / portal record (fields in MapNode, the same record as SceneMap names it).
 */
public class Cell2 extends MapNode
{
    public Cell2(String name, short tileX, short tileY, byte type, byte kind)
    {
        super(name, tileX, tileY, type, kind);
    }
}
