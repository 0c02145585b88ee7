package nl.raltalin.plus;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Idle means no touch event for IDLE_TIME. The period starts at construction and at reset.
 */
public class IdleTimer {

	private static final long IDLE_TIME = 60 * 1000;

	private long _lastTouch = SystemClock.uptimeMillis();

	public void registerTouchEvent(MotionEvent event) {
		_lastTouch = SystemClock.uptimeMillis();
	}

	public void reset() {
		_lastTouch = SystemClock.uptimeMillis();
	}

	public boolean isIdle() {
		return SystemClock.uptimeMillis() - _lastTouch >= IDLE_TIME;
	}
}
