package unnamed;

/**
 * One node of the A* search in MapView.findPath, and one step of a walking path
 * (Unit.pathNodes). index packs the tile as x * mapHeight + y.
 */
public class PathNode
{
    public int index;
    public short cost;
    public short heuristic;
    public short total;
    public PathNode parent;

    public PathNode(int index, int cost, int heuristic)
    {
        this.index = index;
        this.cost = (short) cost;
        this.heuristic = (short) heuristic;
        this.total = (short) (cost + heuristic);
    }
}
