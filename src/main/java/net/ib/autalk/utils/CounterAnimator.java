/*
 * Runnable that counts a float up from startValue to endValue and shows the current value with one
 * decimal. Each step shows the value, adds the step and re-posts itself after intervalMs. It uses
 * the handler when one is set and the view otherwise, and stops once the value passes endValue.
 * Given a Handler and no view, it only feeds the listener.
 */
package net.ib.autalk.utils;

import android.os.Handler;
import android.widget.TextView;

public class CounterAnimator implements Runnable {
	public CounterAnimator(TextView view, float startValue, float endValue, long intervalMs, float step) {
		this.view = view;
		this.startValue = startValue;
		this.endValue = endValue;
		this.intervalMs = intervalMs;
		this.step = step;
		this.current = startValue;
	}

	public CounterAnimator(TextView view, float startValue, float endValue, long intervalMs, float step, CounterListener listener) {
		this(view, startValue, endValue, intervalMs, step);
		this.listener = listener;
	}

	/** Counts on the handler instead of a view; the value goes only to the listener. */
	public CounterAnimator(Handler handler, float startValue, float endValue, long intervalMs, float step, CounterListener listener) {
		// The cast selects the TextView constructor. The handler is set afterwards, so run
		// re-posts on the handler.
		this((TextView) null, startValue, endValue, intervalMs, step, listener);
		this.handler = handler;
	}

	/**
	 * A negative step never runs, and counting ends once current exceeds endValue.
	 */
	private boolean shouldContinue() {
		return step >= 0 && current <= endValue;
	}

	protected void showValue(float value) {
		if (view != null) view.setText(String.format("%.1f", value));
	}

	final long intervalMs;
	final TextView view;
	Handler handler;
	final float startValue;
	final float endValue;
	final float step;
	float current;
	private CounterListener listener;

	@Override
	public void run() {
		if (shouldContinue()) {
			showValue(current);
			current += step;
			// The handler takes precedence. Without one, view must be non-null at this point.
			if (handler != null) {
				// Removing first leaves at most one pending post of this runnable.
				handler.removeCallbacks(this);
				handler.postDelayed(this, intervalMs);
			} else {
				view.removeCallbacks(this);
				view.postDelayed(this, intervalMs);
			}
			if (listener != null) {
				// The listener receives the value after the increment.
				listener.onValueChanged(current);
			}
		}
	}
}
