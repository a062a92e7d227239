/*
 * Callback from CounterAnimator that receives the value after each step.
 */
package net.ib.autalk.utils;

public interface CounterListener {
	void onValueChanged(float value);
}
