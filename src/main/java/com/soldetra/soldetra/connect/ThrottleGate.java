/*
 * Lets calls through by id: tryAcquire returns true only while enabled is set and the id ends in 6
 * (for example 16, 26 or 106), and it grants at most four such passes until resetCount clears the
 * counter.
 */
package com.soldetra.soldetra.connect;

public final class ThrottleGate {
	static boolean TURN_ON = true;
	static boolean dirty = false;
	static boolean closed = false;
	
	private final String TAG = getClass().getName();
	
	int level;
	boolean throttled = false;
	private int count = 0;
	boolean enabled = false;
	
	ThrottleGate() {
		reset();
	}
	
	void reset() {
		level = 2;
	}
	
	void setLevel(int level) {
		this.level = level;
	}
	
	synchronized boolean tryAcquire(int id) {
		if(enabled) {
			if(id % 10 == 6 && count < 4) {
				count++;
				return true;
			}
		}
		return false;
	}
	
	void resetCount() {
		count = 0;
	}
}
