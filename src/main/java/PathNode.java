// 路径节点
public final class PathNode {
    public int posX;
    public int posY;
    // 当前位置
    public int heuristic;
    // 到目标点的预估距离
    public int depth;
    // 始于初始位置的距离
    public int cost;
    // 总开销,f = g + h
    public PathNode parent;
    // 父节点
    public PathNode next;

    /**
     * heuristic is the Manhattan distance to PathWorker.targetX and targetY, which must be set
     * first. With target (5, 5), a root at (2, 3) gets cost 5 + 0 = 5, and its child at (3, 3)
     * gets 4 + 1 = 5.
     */
    public PathNode(int x, int y, PathNode parent) {
        posX = x;
        posY = y;
        this.parent = parent;
        heuristic = Math.abs(PathWorker.targetY - y)
                + Math.abs(PathWorker.targetX - x);
        if (parent != null) {
            depth = parent.depth + 1;
        } else {
            depth = 0;
        }
        cost = depth + heuristic;
    }

    /**
     * Leaves every field at zero or null.
     */
    public PathNode(){

    }
}
