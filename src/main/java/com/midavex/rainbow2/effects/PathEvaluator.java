package com.midavex.rainbow2.effects;

import android.animation.TypeEvaluator;

/**
 * Moves along a cubic Bézier from start to end when end is a curve; a move jumps straight to end.
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

	@Override
	public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
		if (endValue.mOperation != PathPoint.CURVE) {
			return endValue;
		}
		float u = 1 - t;
		float b0 = u * u * u;
		float b1 = 3 * u * u * t;
		float b2 = 3 * u * t * t;
		float b3 = t * t * t;
		float x = b0 * startValue.mX + b1 * endValue.mControl0X + b2 * endValue.mControl1X + b3 * endValue.mX;
		float y = b0 * startValue.mY + b1 * endValue.mControl0Y + b2 * endValue.mControl1Y + b3 * endValue.mY;
		return PathPoint.moveTo(x, y);
	}
}
