/**
 * Moves a map actor against the tile grid. The box of the actor's next animation frame is probed
 * against GameCanvas.camera's tiles to decide whether to step, slide sideways or stop. The same
 * box drives the actor-to-actor overlap test. moveOneStep is the mover built on
 * getBlockedDirection; it also keeps state-0 monsters near their spawn point and, for other
 * actors, scrolls the shared camera when cameraFollowsNpc is set. planNextMove turns the current
 * waypoint into a queue of direction codes in pendingMoves. Direction codes are 0 up, 1 down, 2
 * left, 3 right; 9 means clear and 10 blocked.
 */
public abstract class Actor extends GameSprite {
	public int state;
	/**
	 * Direction code; it picks the edge getBlockedDirection probes and the axis moveOneStep moves
	 * along.
	 */
	public int facing;
	public int startY;
	public int startX;
	/**
	 * Pixels per full step; sidesteps use half of it, so the default 6 gives 3-pixel slides.
	 */
	public int moveSpeed;
	public int moveStep;
	public Animation animation;
	public int waypointIndex;
	public int stepsPerMove;
	/**
	 * Each entry packs a target tile as row << 16 | column.
	 */
	public int[] waypoints;
	public int[] pendingMoves;
	public int goalX;
	public int goalY;
	public boolean visible;

	public Actor() {
		state = 0;
		facing = 0;
		moveSpeed = 6;
		moveStep = 0;
		visible = true;
	}

	/**
	 * Converts a tile cell to a pixel anchor centred horizontally and 8 pixels above the tile's
	 * bottom edge; e.g. tileSize 16, col 3, row 2 gives worldX 56, worldY 40.
	 */
	public final void setPosition(int col, int row, int direction) {
		worldX = col * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2;
		worldY = row * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8;
		facing = direction;
	}

	/**
	 * Returns 9 when the way ahead is clear and 10 when it is fully blocked or a probe falls
	 * outside tileIds. When only part of the leading edge is free, it returns a sidestep code 0 to
	 * 3. With no animation, or with check false, it returns 9 without reading tiles. A tile blocks
	 * when its id is at least minBlockingTile.
	 */
	public final int getBlockedDirection(boolean check, int minBlockingTile) {
		int result = 9;
		short[] box;
		if (animation != null) {
			long nextFrame = animation.getNextFrameBounds();
			// Each field is cast to short so negative offsets keep their sign; the box is relative
			// to worldX/worldY and belongs to the frame after the current one.
			box = new short[4];
			// X偏移
			box[0] = (short) ((nextFrame & 0xffff000000000000L) >> 48);

			// Y偏移
			box[1] = (short) ((nextFrame & 0xffff00000000L) >> 32);

			// 宽度
			box[2] = (short) ((nextFrame & 0xffff0000L) >> 16);

			// 高度
			box[3] = (short) ((nextFrame & 0xffffL) >> 0);
		} else {
			return result;
		}
		// The three probes are the two corners and the midpoint of the leading edge, pushed
		// moveSpeed pixels ahead and divided by tileScale; facing up, all three use the row of
		// worldY + box[1] - moveSpeed.
		int[][] points = new int[3][2];
		int i;
		int move;
		switch (facing) {
			case 0:
				points[0][0] = (worldX + box[0]) / GameCanvas.camera.tileScale;
				points[0][1] = (worldY + box[1] - moveSpeed) / GameCanvas.camera.tileScale;
				points[1][0] = (worldX + (box[0] + (box[2] >> 1))) / GameCanvas.camera.tileScale;
				points[1][1] = points[0][1];
				points[2][0] = (worldX + (box[0] + box[2])) / GameCanvas.camera.tileScale;
				points[2][1] = points[0][1];
				break;
			case 1:
				points[0][0] = (worldX + box[0]) / GameCanvas.camera.tileScale;
				points[0][1] = (worldY + (box[1] + box[3]) + moveSpeed) / GameCanvas.camera.tileScale;
				points[1][0] = (worldX + (box[0] + (box[2] >> 1))) / GameCanvas.camera.tileScale;
				points[1][1] = points[0][1];
				points[2][0] = (worldX + (box[0] + box[2])) / GameCanvas.camera.tileScale;
				points[2][1] = points[0][1];
				break;
			case 2:
				points[0][0] = (worldX + box[0] - moveSpeed) / GameCanvas.camera.tileScale;
				points[0][1] = (worldY + box[1]) / GameCanvas.camera.tileScale;
				points[1][0] = points[0][0];
				points[1][1] = (worldY + (box[1] + (box[3] >> 1))) / GameCanvas.camera.tileScale;
				points[2][0] = points[0][0];
				points[2][1] = (worldY + (box[1] + box[3])) / GameCanvas.camera.tileScale;
				break;
			case 3:
				points[0][0] = (worldX + (box[0] + box[2]) + moveSpeed) / GameCanvas.camera.tileScale;
				points[0][1] = (worldY + box[1]) / GameCanvas.camera.tileScale;
				points[1][0] = points[0][0];
				points[1][1] = (worldY + (box[1] + (box[3] >> 1))) / GameCanvas.camera.tileScale;
				points[2][0] = points[0][0];
				points[2][1] = (worldY + (box[1] + box[3])) / GameCanvas.camera.tileScale;
				break;
		}
		if (check) {
			byte tileId = -1;
			boolean[] flags;
			(flags = new boolean[3])[0] = flags[1] = flags[2] = true;
			for (i = 0; i < 3; i++) {
				flags[i] = true;
				try {
					// tileIds is indexed [row][column]; a probe outside the map throws and is
					// reported as blocked.
					tileId = GameCanvas.camera.tileIds[points[i][1]][points[i][0]];
				} catch (RuntimeException runtimeException) {
					return 10;
				}
				if (tileId >= minBlockingTile) {
					flags[i] = false;
				}
			}
			// A free corner wins. Facing up or down, a free left probe slides left (2), else a
			// free right probe slides right (3). Facing left or right, a free top probe slides up
			// (0), else a free bottom probe slides down (1). Example: facing up with only the
			// middle and right probes blocked gives 2.
			switch (facing) {
				case 0:
					if (flags[0] && flags[1] && flags[2]) {
						move = 9;
					} else {
						move = flags[0] ? 2 : (flags[2] ? 3 : 10);
					}
					break;
				case 1:
					if (flags[0] && flags[1] && flags[2]) {
						move = 9;
					} else {
						move = flags[0] ? 2 : (flags[2] ? 3 : 10);
					}
					break;
				case 2:
					if (flags[0] && flags[1] && flags[2]) {
						move = 9;
					} else {
						move = flags[0] ? 0 : (flags[2] ? 1 : 10);
					}
					break;
				case 3:
					if (flags[0] && flags[1] && flags[2]) {
						move = 9;
					} else {
						move = flags[0] ? 0 : (flags[2] ? 1 : 10);
					}
					break;
				default:
					move = result;
					break;
			}
			result = move;
		}
		return result;
	}

	/**
	 * Two actors collide when they share a tile, or when their next-frame boxes, moved to world
	 * coordinates, overlap. This actor's animation must be set; if the other has none, only the
	 * same-tile test can succeed.
	 */
	public final boolean collidesWith(Actor entity) {
		if (getTileX() == entity.getTileX() && getTileY() == entity.getTileY()) {
			return true;
		}
		long rect1Data = animation.getNextFrameBounds();
		int rect1X = worldX + (int) ((rect1Data & 0xffff000000000000L) >> 48);
		int rect1Y = worldY + (short) ((rect1Data & 0xffff00000000L) >> 32);
		int rect1W = (int) ((rect1Data & 0xffff0000L) >> 16);
		int rect1H = (int) ((rect1Data & 0xffffL) >> 0);
		if (entity.animation != null) {
			long rect2Data = entity.animation.getNextFrameBounds();
			int rect2X = (int) (((rect2Data & 0xffff000000000000L) >> 48) + entity.worldX);
			int rect2Y = (short) ((rect2Data & 0xffff00000000L) >> 32) + entity.worldY;
			int rect2W = (int) ((rect2Data & 0xffff0000L) >> 16);
			int rect2H = (int) ((rect2Data & 0xffffL) >> 0);
			return GameUtils.rectsOverlap(rect1X, rect1Y, rect1W, rect1H, rect2X, rect2Y, rect2W, rect2H);
		}
		return false;
	}

	// 根据移动方向 (facing) 和速度 (moveSpeed) 移动一步。allowAdjustDirection 为真时检测阻挡，被挡住时沿边缘侧移或停止；为假时不检测直接移动。
	public final boolean moveOneStep(boolean allowAdjustDirection) {
		// 判断是否可以移动
		int move = getBlockedDirection(allowAdjustDirection, 1);
		// Any tile id of 1 or more blocks; a sidestep moves moveSpeed / 2 truncated, so speed 5
		// slides 2 pixels.
		switch (move) {
			case 0: // 上
				worldY -= moveSpeed / 2;
				return true;
			case 1: // 下
				worldY += moveSpeed / 2;
				return true;
			case 2: // 左
				worldX -= moveSpeed / 2;
				return true;
			case 3: // 右
				worldX += moveSpeed / 2;
				return true;
			case 9: { // 可移动
				switch (facing) {
					case 0: // 上
						worldY -= moveSpeed;
						// A state-0 Monster is held within 20 pixels of its spawn on the moving
						// axis: with spawnY 100 and worldY 82, moving up 6 gives 76, 24 away, so
						// the step is undone.
						if (this instanceof Monster) {
							Monster m = (Monster) this;
							if (m.state == 0 && m.spawnY - worldY > 20) {
								worldY += moveSpeed; // 回退
							}
						} else {
							// Other actors drag the shared camera by the same amount, clamped at
							// 0.
							if (GameCanvas.cameraFollowsNpc) {
								GameCanvas.camera.scrollY = GameCanvas.camera.scrollY - moveSpeed <= 0 ? 0
										: GameCanvas.camera.scrollY - moveSpeed;
							}
						}
						break;
					case 1: // 下
						worldY += moveSpeed;
						if (this instanceof Monster) {
							Monster m = (Monster) this;
							if (m.state == 0 && m.spawnY - worldY < -20) {
								worldY -= moveSpeed; // 回退
							}
						} else {
							if (GameCanvas.cameraFollowsNpc) {
								// scrollY is kept at or below mapPxHeight - 320.
								GameCanvas.camera.scrollY = GameCanvas.camera.scrollY + moveSpeed >= GameCanvas.camera.mapPxHeight
										- 320 ? (GameCanvas.camera.mapPxHeight - 320)
										: (GameCanvas.camera.scrollY + moveSpeed);
							}
						}
						break;
					case 2: // 左
						worldX -= moveSpeed;
						if (this instanceof Monster) {
							Monster m = (Monster) this;
							if (m.state == 0 && m.spawnX - worldX > 20) {
								worldX += moveSpeed; // 回退
							}
						} else {
							if (GameCanvas.cameraFollowsNpc) {
								GameCanvas.camera.scrollX = GameCanvas.camera.scrollX - moveSpeed <= 0 ? 0
										: GameCanvas.camera.scrollX - moveSpeed;
							}
						}
						break;
					case 3: // 右
						worldX += moveSpeed;
						if (this instanceof Monster) {
							Monster m = (Monster) this;
							if (m.state == 0 && m.spawnX - worldX < -20) {
								worldX -= moveSpeed; // 回退
							}
						} else {
							if (GameCanvas.cameraFollowsNpc) {
								// scrollX is kept at or below mapPxWidth - 240.
								GameCanvas.camera.scrollX = GameCanvas.camera.scrollX + moveSpeed >= GameCanvas.camera.mapPxWidth
										- 240 ? (GameCanvas.camera.mapPxWidth - 240)
										: (GameCanvas.camera.scrollX + moveSpeed);
							}
						}
						break;
				}
				// Still true when a leashed monster's step was undone.
				return true;
			}
			default:
				return false;
		}
	}

	public void update2() {
	}

	/**
	 * Queues all horizontal codes, then all vertical ones, stepsPerMove per tile. Example: at cell
	 * x 5, y 2, with waypoint row 4, col 3 and stepsPerMove 4, the queue is eight 2s then eight
	 * 1s. The index stops at the last waypoint, so later calls re-plan toward it, giving an empty
	 * queue once the actor's cell matches it.
	 */
	public final void planNextMove() {
		if (waypointIndex >= waypoints.length) {
			return;
		}
		int goalRow = waypoints[waypointIndex] >>> 16;
		int goalCol = waypoints[waypointIndex] & 0xffff;

		// A positive difference means the goal lies at a smaller column or row, hence code 2
		// (left) or 0 (up).
		int relX = getCellX() - goalCol;
		int relY = getCellY() - goalRow;
		int totalSteps = (Math.abs(relX) + Math.abs(relY)) * stepsPerMove;
		pendingMoves = null;
		pendingMoves = new int[totalSteps];
		int stepIdx = 0;
		if (relX != 0) {
			for (int step = 0; step < Math.abs(relX) * stepsPerMove; step++) {
				pendingMoves[stepIdx++] = relX > 0 ? 2 : 3;
			}
		}
		if (relY != 0) {
			for (int step = 0; step < Math.abs(relY) * stepsPerMove; step++) {
				pendingMoves[stepIdx++] = relY > 0 ? 0 : 1;
			}
		}
		moveStep = 0;
		if (waypointIndex < waypoints.length - 1) {
			waypointIndex++;
		}
	}
}
