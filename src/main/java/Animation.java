import javax.microedition.lcdui.Graphics;

public final class Animation {
	public Frame[] frames; // 帧数据数组

	public int frameIndex;

	public boolean playing = false; // 是否正在播放

	public int loopsLeft = 0; // 剩余循环次数

	public long frameStartTime; // 当前帧开始时间

	// ========== 方法 ==========

	/**
	 * 开始播放动画；播放中调用时按帧时长推进到下一帧
	 * 
	 * @param times 循环次数（未播放时为0则不启动）
	 */
	public final synchronized void start(int times) {
		// 未在播放：次数为0时直接返回
		if (!playing) {
			if (times == 0) {
				return;
			}

			// 初始化播放参数
			loopsLeft = times;
			playing = true;
			frameIndex = 0;
			frameStartTime = System.currentTimeMillis();
			return;
		}
		// 检查是否到时间切换下一帧

		if (System.currentTimeMillis() - frameStartTime >= frames[frameIndex].delay) {
			// 更新帧开始时间

			frameStartTime = System.currentTimeMillis();

			// 切换到下一帧
			if (frameIndex++ >= frames.length - 1) {
				// 到达帧数组末尾，处理循环

				// 减少剩余循环次数
				if (--loopsLeft == 0) {
					// 停止播放，回退到最后一帧

					--frameIndex;
					playing = false;
					return;
				}
				// 回到第一帧继续播放
				frameIndex = 0;
			}
		}
	}

	/**
	 * 绘制当前帧
	 * 
	 * @param graphics 图形上下文
	 * @param x        X坐标
	 * @param y        Y坐标
	 */
	public final void draw(Graphics graphics, int x, int y) {
		// 委托给当前帧绘制组件
		frames[frameIndex].drawParts(graphics, x, y);
	}

	/**
	 * 检查动画播放是否完成
	 * 
	 * @return true-完成，false-未完成
	 */
	public final boolean isFinished() {
		// 停止播放 = 完成
		return !playing;
	}

	/**
	 * 获取下一帧的数值
	 * 
	 * @return 下一帧数值
	 */
	public final long getNextFrameBounds() {
		// 检查下一帧是否超出范围
		if (frameIndex + 1 > frames.length - 1) {
			return frames[0].bounds;
		}

		// 返回下一帧数值
		return frames[frameIndex + 1].bounds;
	}
}
