/*
 * Callback from CountdownAnimator that receives the value after each step.
 */
package net.ib.autalk.utils;

public interface CountdownListener {
	void onValueChanged(float value);
}
