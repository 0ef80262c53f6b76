/*
 * Runs grid path searches on a background thread, one queued actor at a time. enqueue adds an
 * actor and wakes run, and dispatchNext sets singleCell (true only for a Monster) before calling
 * findPath. findPath searches the GameCanvas.camera tile grid using static open and closed linked
 * lists headed by sentinel nodes. It writes the packed route into actor.waypoints and calls
 * update2. The lists and targetX/targetY are static, so every PathWorker instance shares them.
 */
import java.util.Vector;

public final class PathWorker extends Thread {
	public static int targetX;
	public static int targetY;
	private static final int[] DELTA_X = {0, -1, 0, 1};
	private static final int[] DELTA_Y = {-1, 0, 1, 0};
	private static PathNode openList = new PathNode();
	private static PathNode closedList = new PathNode();
	private Vector requests = new Vector();
	public boolean singleCell = false;

	public PathWorker() {
	}

	/**
	 * wait releases the monitor so enqueue can add work. Each search runs while holding the lock,
	 * so enqueue blocks until it ends. Exceptions are printed and the loop keeps serving the
	 * queue.
	 */
	public final synchronized void run() {
		while(true) {
			try {
				while(true) {
					if(this.requests.size() == 0) {
						this.wait();
					}

					this.dispatchNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dispatchNext() {
		Actor actor;
		if((actor = (Actor)this.requests.elementAt(0)) instanceof Monster) {
			this.singleCell = true;
		} else {
			this.singleCell = false;
		}

		this.requests.removeElementAt(0);
		this.findPath(actor.startX, actor.startY, actor.goalX, actor.goalY, actor);
	}

	public final synchronized void enqueue(Actor actor) {
		this.requests.addElement(actor);
		this.notifyAll();
	}

	private void findPath(int startX, int startY, int goalX, int goalY, Actor actor) {
		targetX = goalX;
		targetY = goalY;
		openList.next = null;
		closedList.next = null;
		appendNode(openList, new PathNode(startX, startY, null));
		PathNode current = null;

		// The loop stops when the open list is empty or the cheapest open node is the goal. On
		// equal cost the earlier node wins, because cheapestOpen only replaces on a strictly lower
		// cost.
		while(openList.next != null && ((current = cheapestOpen()).posX != targetX || current.posY != targetY)) {
			appendNode(closedList, current);
			removeNode(openList, current);

			for(int dir = 0; dir < 4; ++dir) {
				int nextX = current.posX + DELTA_X[dir];
				int nextY = current.posY + DELTA_Y[dir];
				// The lower bound is 1, not 0, because the multi-cell walkability test also reads
				// the row above and the column to the left.
				if(nextX >= 1 && nextX < GameCanvas.camera.cellCols && nextY >= 1 && nextY < GameCanvas.camera.cellRows && !containsNode(nextX, nextY, openList) && !containsNode(nextX, nextY, closedList) && this.isWalkable(nextX, nextY)) {
					appendNode(openList, new PathNode(nextX, nextY, current));
				}
			}
		}

		// If the start is the goal, the loop body never runs and the route is that single node.
		if(openList.next != null || current.posX == startX && current.posY == startY) {
			int[] packed = new int[500];
			int count = 0;

			// each waypoint is packed as (y << 16) + x, collected from goal back to start
			for(; current != null; current = current.parent) {
				// For example, x=5 and y=3 pack to (3<<16)+5 = 196613.
				packed[count++] = (current.posY << 16) + current.posX;
			}

			actor.waypoints = new int[count];

			for(int i = 0; i < count; ++i) {
				actor.waypoints[count - i - 1] = packed[i];
			}

			actor.update2();
		}

		openList.next = null;
		closedList.next = null;
	}

	private static void appendNode(PathNode list, PathNode node) {
		for(; list.next != null; list = list.next) {
			;
		}

		list.next = node;
	}

	private static void removeNode(PathNode list, PathNode node) {
		PathNode previous = list;

		for(PathNode cursor = list.next; cursor != null; cursor = cursor.next) {
			if(cursor == node) {
				previous.next = cursor.next;
				cursor.next = null;
				return;
			}

			previous = cursor;
		}

	}

	private static boolean containsNode(int x, int y, PathNode list) {
		boolean found = false;

		while((list = list.next) != null) {
			if(list.posX == x && list.posY == y) {
				found = true;
				break;
			}
		}

		return found;
	}

	private static PathNode cheapestOpen() {
		PathNode cursor;
		PathNode best = cursor = openList.next;

		for(cursor = cursor.next; cursor != null; cursor = cursor.next) {
			if(cursor.cost < best.cost) {
				best = cursor;
			}
		}

		return best;
	}

	private boolean isWalkable(int x, int y) {
		// A non-Monster needs a 2x2 block of zero tiles, with (x,y) as its lower-right cell.
		if(this.singleCell) {
			if(GameCanvas.camera.tileIds[y][x] == 0) {
				return true;
			}
		} else if(GameCanvas.camera.tileIds[y][x] == 0 && GameCanvas.camera.tileIds[y - 1][x] == 0 && GameCanvas.camera.tileIds[y][x - 1] == 0 && GameCanvas.camera.tileIds[y - 1][x - 1] == 0) {
			return true;
		}

		return false;
	}
}
