/*
 * Runnable that steps a float from startValue toward endValue on a TextView and re-posts itself on
 * that view every intervalMs. Start it by calling run once or by posting it. In countdown mode it
 * shows endValue minus the current value, so the display falls toward 0. It stops once the value
 * passes endValue, and the listener receives each new value.
 */
package net.ib.autalk.utils;

import android.widget.TextView;

public class CountdownAnimator implements Runnable {
	public CountdownAnimator(TextView view, float startValue, float endValue, long intervalMs, float step, boolean countDown, CountdownListener listener) {
		this.view = view;
		this.current = startValue;
		this.endValue = endValue;
		this.intervalMs = intervalMs;
		this.step = step;
		this.countDown = countDown;
		this.listener = listener;
	}

	private TextView view;
	private float current;
	private float endValue;
	private float step;
	private long intervalMs;
	private boolean countDown;
	private CountdownListener listener;

	/**
	 * A negative step never runs, and the loop ends once current exceeds endValue.
	 */
	private boolean shouldContinue() {
		return step >= 0 && current <= endValue;
	}

	protected void showValue(float value) {
		if (view != null) {
			if (countDown) {
				// With start 0, end 3 and step 0.5, the view shows "3.0", "2.5" and so on down to
				// "0.0". Then current reaches 3.5 and the steps stop.
				view.setText(String.format("%.1f", (endValue - value)));
			} else {
				view.setText(String.format("%.1f", value));
			}
		}
	}

	@Override
	public void run() {
		// A step calls methods on view to re-post itself, so view must be non-null even though
		// showValue checks for null.
		if (shouldContinue()) {
			showValue(current);
			current += step;
			// Removing first leaves only one pending post if run is called again while a post is
			// still queued.
			view.removeCallbacks(this);
			view.postDelayed(this, intervalMs);
			if (listener != null) {
				// The listener gets the value after the increment, which is the next value to be
				// shown.
				listener.onValueChanged(current);
			}
		}
	}
}
