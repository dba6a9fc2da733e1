/*
 * Counts events through sampling and, on calcRate, converts the count added since the last update
 * into events per second.
 */
package jp.co.dradania.exilimcore.camera.liveview;

public class RateCounter {
	private int mCount;
	private int mLastCount;
	private float mRate;
	private long mLastTime;
	
	public void clear() {
		mCount = 0;
		mLastCount = 0;
	}
	
	public int getCount() {
		return mCount;
	}

	public float getRate() {
		return mRate; 
	}
	
	public void sampling() {
		mCount++;
	}
	
	public void calcRate() {
		long time = System.currentTimeMillis(); 
		long interval = time - mLastTime;
		// E.g. 45 new samples over 1500 ms give 30.0.
		if (interval > 1000) {
			mRate = (float)((mCount - mLastCount) * 1000) / interval;
			mLastCount = mCount;
			mLastTime = time;
		}
	}
}
