/*
 * Checks that StopWatch formats a backdated start and that a second stop leaves the recorded time
 * unchanged.
 */
package com.ellaren.chargertimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StopWatchTest {

	@Test
	public void backdatedStartFormatsAsHoursMinutesSeconds() {
		StopWatch sw = new StopWatch();
		// 3725 seconds is 1 h 2 min 5 s.
		sw.startFrom(3725 * 1000);
		sw.stop();
		assertEquals("1:02:05", sw.getHMS());
		assertEquals(3725, sw.getElapsedTimeSecs());
	}

	@Test
	public void secondStopKeepsTheFirstStopTime() throws InterruptedException {
		StopWatch sw = new StopWatch();
		sw.start();
		sw.stop();
		long elapsed = sw.getElapsedTime();
		// The sleep would change the elapsed time if the second stop took a new end time.
		Thread.sleep(20);
		sw.stop();
		assertEquals(elapsed, sw.getElapsedTime());
		assertFalse(sw.isRunning());
	}
}
