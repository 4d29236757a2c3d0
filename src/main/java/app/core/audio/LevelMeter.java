/*
 * Turns blocks of 16-bit samples into a time series of integer loudness levels, one per window,
 * held in a bounded list that getLevelAt reads by millisecond time; it also counts windows that
 * hit full scale.
 */
package app.core.audio;

import com.seldezo.core.AppState;

import java.util.ArrayList;
import java.util.List;

public class LevelMeter {

	public LevelMeter(int updateInterval) {
		super();
		// Samples per window; for example an updateInterval of 8000 gives 160. It has to come out
		// positive, since addSamples divides by it.
		this.windowSize = updateInterval / 50;
		this.levels = new ArrayList<Integer>();
	}
	
	private int timeOffset = 0;
	private int windowSize;
	private int clipCount = 0;
	private int windowCount = 0;
	private final List<Integer> levels;
	
	public void addSamples(short[] samples) {
		if ((samples == null) || (samples.length < windowSize)) {
			AppState.getActiveLogger().e("Not enough samples");
			return;
		}
		int windows = samples.length / windowSize;
		int remainder = samples.length % windowSize;
		if (remainder > 0) {
			AppState.getActiveLogger().e("Hanging tail: " + remainder);
		}
		synchronized (this) {
			int levelCount = levels.size();
			// Past 500 stored levels the oldest 250 are dropped; 250 levels at 20 ms each is 5000
			// ms, added to timeOffset so getLevelAt keeps mapping absolute times to the right
			// index.
			if (levelCount > 500) {
				timeOffset += 5000;
				for (int i = 0; i < 250; i++) {
					levels.remove(0);
				}
			}
		}
		int index = 0;
		for (int w = 0; w < windows; w++) {
			double max = Short.MIN_VALUE;
			double sum = 0.0;
			for (int i = 0; i < windowSize; i++) {
				double v = Math.abs(samples[index]);
				max = Math.max(max, v);
				sum += v;
				index++;
			}

			windowCount++;
			if (max > Short.MAX_VALUE - 1) {
				clipCount++;
			}

			// Level mixes peak and mean amplitude, in percent of full scale
			double worst = max * 0.8;
			double average = (sum * 0.2) / (double) windowSize;
			// Example: a window whose samples all have magnitude 16384 gives 13107.2 + 3276.8 =
			// 16384, so level 50.
			int level = (int) ((worst + average) * 100.0 / (double) Short.MAX_VALUE);

			synchronized (this) {
				levels.add(Integer.valueOf(level));
			}				
		}
	}
	
	// One level is stored per 20 ms
	public synchronized int getLevelAt(int time) {
		// Example: with timeOffset 5000, time 5100 maps to index 100 * 50 / 1000 = 5; times before
		// the offset or beyond the stored list give 0.
		int index = (time - timeOffset) * 50 / 1000;
		if ((index < 0) || (index >= levels.size())) {
			return 0;
		}
		Integer level = levels.get(index);
		return level.intValue();
	}
	
	// True when more than 50 windows were seen and over 30% of them reached full scale
	public boolean isCalibrated() {
		return (windowCount > 50) && (clipCount * 100 > 30 * windowCount);
	}
}
