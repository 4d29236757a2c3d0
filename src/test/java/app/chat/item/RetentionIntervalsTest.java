package app.chat.item;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The age steps by which the recents and history lists show and refresh a message's age. */
public class RetentionIntervalsTest {
	private final RetentionIntervals intervals = RetentionIntervals.INSTANCE;

	@Test
	public void retentionIntervalIsTheLargestStepNotAboveTheAge() {
		assertEquals(120000, intervals.getRetentionInterval(125000));
		assertEquals(120000, intervals.getRetentionInterval(120000));
		assertEquals(0, intervals.getRetentionInterval(9999));
		assertEquals(-1, intervals.getRetentionInterval(-1));
		assertEquals(604800000L, intervals.getRetentionInterval(604800000L + 86399000L));
		assertEquals(-1, intervals.getRetentionInterval((604800L + 86400L) * 1000));
	}

	@Test
	public void refreshDelayRunsToTheNextStep() {
		assertEquals(55000, intervals.getRefreshDelay(125000));
		assertEquals(60000, intervals.getRefreshDelay(120000));
		assertEquals(3600000, intervals.getRefreshDelay(-5));
		assertEquals(3600000, intervals.getRefreshDelay(604800000L));
	}
}
