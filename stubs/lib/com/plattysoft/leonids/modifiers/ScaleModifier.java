// Stands in for the Leonids particle library (com.plattysoft.leonids), which no registry here
// serves. Written from the calls GameActivity makes, with only the members it needs.
package com.plattysoft.leonids.modifiers;

import android.view.View;

/**
 * Scales a particle from initialValue to finalValue between startMillis and endMillis of its life,
 * holding the end values before and after.
 */
public class ScaleModifier {

	private final float mInitialValue;
	private final float mFinalValue;
	private final long mStartMillis;
	private final long mEndMillis;

	public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
		mInitialValue = initialValue;
		mFinalValue = finalValue;
		mStartMillis = startMillis;
		mEndMillis = endMillis;
	}

	/** Sets the scale of a particle that has lived millis ms. */
	public void apply(View particle, long millis) {
		float scale;
		if (millis <= mStartMillis) {
			scale = mInitialValue;
		} else if (millis >= mEndMillis) {
			scale = mFinalValue;
		} else {
			float fraction = (float) (millis - mStartMillis) / (mEndMillis - mStartMillis);
			scale = mInitialValue + (mFinalValue - mInitialValue) * fraction;
		}
		particle.setScaleX(scale);
		particle.setScaleY(scale);
	}
}
