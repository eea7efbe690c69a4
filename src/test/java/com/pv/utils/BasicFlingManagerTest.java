/*
 * Drives a BasicFlingManager frame by frame against Strip, whose only rule is that it comes to
 * rest on multiples of 100. The test checks that a forward fling ends Inactive at a positive
 * stopping point.
 */
package com.pv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicFlingManagerTest {

	/** An endless strip with a stopping point every 100 px. */
	static class Strip implements FlingManager.Flingable {
		int pos;

		public boolean isFlingEnabled() { return true; }
		public void findVisibleItem(int delta) { pos += delta; }
		/**
		 * Turns the wanted distance into one that lands on a stopping point, rounding the target
		 * up when forward and down otherwise. From pos 30 with distance 250, the target is 280 and
		 * stop is 200, so forward gives 300 - 30 = 270.
		 */
		public int computeFlingVelocity(boolean forward, int distance) {
			int target = pos + distance;
			int stop = Math.floorDiv(target, 100) * 100;
			return (forward && stop < target ? stop + 100 : stop) - pos;
		}
		public int computeStopDistance(boolean forward, int distance) { return distance; }
		public boolean isAtLimit() { return pos % 100 == 0; }
	}

	@Test
	public void flingCoastsAndSettlesOnAStoppingPoint() {
		Strip strip = new Strip();
		BasicFlingManager manager = new BasicFlingManager(strip);
		manager.fling(800);
		assertEquals(FlingManager.Mode.Flinging, manager.getMode());
		// Frames are stepped here directly: the manager's own timer runs on the wall clock.
		for (int frame = 0; frame < 300 && manager.getMode() != FlingManager.Mode.Inactive; frame++) {
			manager.advance(33);
		}
		assertEquals(FlingManager.Mode.Inactive, manager.getMode());
		assertTrue(strip.pos > 0);
		assertEquals(0, strip.pos % 100);
	}
}
