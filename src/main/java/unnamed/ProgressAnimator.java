/*
 * Animates a progress bar on a 0–81 scale. update moves one step toward totalSteps and then loops
 * with 10 ms sleeps until drawnProgress reaches the step's target. The static tables hold image
 * regions, colours and offsets for drawing.
 */
package unnamed;

/**
 * 進度條動畫
 */
public class ProgressAnimator {

	public static final short[][] imageRegions = { { 168, 36, 0, 0 }, { 168, 24, 0, 36 }, { 6, 12, 168, 0 } };
	private static final short[][] barColors = { { 14, 114, 211 }, { 18, 49, 87 }, { 18, 49, 87 }, { 32, 86, 153 },
			{ 32, 86, 153 }, { 45, 121, 215 } };
	private static final short[] offsetsX = { 78, 84, 68, 80, 76, 72 };
	private static final short[] offsetsY = { 66, 72, 66, 70, 68, 66 };
	public int tickPeriod;
	public boolean finished;
	public int totalSteps;
	public int subStepCount;
	public int stepIndex;
	public int subStepIndex;
	public int drawnProgress;
	public int targetProgress;
	public int tickCounter;
	public BaseCanvas owner;
	public static boolean paused;

	/**
	 * 推進一步，並逐步把繪製進度追上目標進度（最大 81）
	 */
	public void update(Object unused) {
		++this.stepIndex;

		if (this.stepIndex > this.totalSteps) {
			this.stepIndex = this.totalSteps;
		}

		// With totalSteps 4 and stepIndex 1, the target is 81*1/4 = 20; totalSteps must be
		// nonzero.
		this.targetProgress = 81 * this.stepIndex / this.totalSteps;

		while (this.drawnProgress < this.targetProgress) {
			++this.subStepIndex;

			if (this.subStepIndex > this.subStepCount) {
				this.subStepIndex = this.subStepCount;
			}

			// drawnProgress rises by one only once the sub-step ratio catches up, and the final
			// sub-step jumps it to 81.
			if (81 * this.subStepIndex / this.subStepCount >= this.drawnProgress) {
				if (this.subStepIndex == this.subStepCount) {
					this.drawnProgress = 81;
				} else {
					++this.drawnProgress;
				}
			}

			// Every fourth sub-step adds a tick, and after tickPeriod ticks finished becomes true.
			if (this.subStepIndex % 4 == 0) {
				++this.tickCounter;

				if (this.tickCounter == this.tickPeriod) {
					this.tickCounter = 0;

					if (!this.finished) {
						this.finished = true;
					}
				}
			}

			BaseCanvas.sleep(10L);
		}
	}

	public static void setPaused(boolean value) {
		paused = value;
	}

}
