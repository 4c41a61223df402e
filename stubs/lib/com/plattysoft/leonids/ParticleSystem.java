// Stands in for the Leonids particle library (com.plattysoft.leonids), which no registry here
// serves. Written from the calls GameActivity makes, with only the members it needs.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bursts of images of one drawable, drawn over the activity's content. Speeds are in px per ms,
 * acceleration in px per ms², rotation speed in degrees per second.
 */
public class ParticleSystem {

	private final Activity mActivity;
	private final int mMaxParticles;
	private final int mDrawableResId;
	private final long mTimeToLive;
	private final Random mRandom = new Random();
	private final List<ScaleModifier> mModifiers = new ArrayList<ScaleModifier>();
	private float mSpeedMinX, mSpeedMaxX, mSpeedMinY, mSpeedMaxY;
	private float mAccelerationX, mAccelerationY;
	private int mRotationMin, mRotationMax;
	private float mRotationSpeed;
	private long mFadeOut;

	private static class Particle {
		ImageView view;
		float x, y, speedX, speedY, rotation;
	}

	public ParticleSystem(Activity a, int maxParticles, int drawableRedId, long timeToLive) {
		mActivity = a;
		mMaxParticles = maxParticles;
		mDrawableResId = drawableRedId;
		mTimeToLive = timeToLive;
	}

	public ParticleSystem setSpeedByComponentsRange(float minSpeedX, float maxSpeedX, float minSpeedY, float maxSpeedY) {
		mSpeedMinX = minSpeedX;
		mSpeedMaxX = maxSpeedX;
		mSpeedMinY = minSpeedY;
		mSpeedMaxY = maxSpeedY;
		return this;
	}

	/** angle is in degrees clockwise from the x axis, so 90 points down the screen. */
	public ParticleSystem setAcceleration(float acceleration, int angle) {
		double radians = Math.toRadians(angle);
		mAccelerationX = (float) (acceleration * Math.cos(radians));
		mAccelerationY = (float) (acceleration * Math.sin(radians));
		return this;
	}

	public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
		mRotationMin = minAngle;
		mRotationMax = maxAngle;
		return this;
	}

	public ParticleSystem setRotationSpeed(float rotationSpeed) {
		mRotationSpeed = rotationSpeed;
		return this;
	}

	/** Particles fade to transparent over their last millis ms. */
	public ParticleSystem setFadeOut(long millis) {
		mFadeOut = millis;
		return this;
	}

	public ParticleSystem addModifier(ScaleModifier modifier) {
		mModifiers.add(modifier);
		return this;
	}

	/**
	 * Emits numParticles particles (at most maxParticles) at once from the emitter's centre, and
	 * removes them when their time to live is over.
	 */
	public void oneShot(View emitter, int numParticles) {
		final ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		int[] parentLocation = new int[2];
		int[] emitterLocation = new int[2];
		parent.getLocationInWindow(parentLocation);
		emitter.getLocationInWindow(emitterLocation);
		Drawable drawable = mActivity.getResources().getDrawable(mDrawableResId);
		float startX = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f - drawable.getIntrinsicWidth() / 2f;
		float startY = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f - drawable.getIntrinsicHeight() / 2f;

		final List<Particle> particles = new ArrayList<Particle>();
		int count = Math.min(numParticles, mMaxParticles);
		for (int i = 0; i < count; i++) {
			Particle p = new Particle();
			p.view = new ImageView(mActivity);
			p.view.setImageResource(mDrawableResId);
			p.x = startX;
			p.y = startY;
			p.speedX = randomIn(mSpeedMinX, mSpeedMaxX);
			p.speedY = randomIn(mSpeedMinY, mSpeedMaxY);
			p.rotation = mRotationMin + (mRotationMax > mRotationMin ? mRandom.nextInt(mRotationMax - mRotationMin + 1) : 0);
			parent.addView(p.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			update(p, 0);
			particles.add(p);
		}

		ValueAnimator animator = ValueAnimator.ofFloat(0, mTimeToLive);
		animator.setDuration(mTimeToLive);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				long millis = ((Float) animation.getAnimatedValue()).longValue();
				for (Particle p : particles) {
					update(p, millis);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				for (Particle p : particles) {
					parent.removeView(p.view);
				}
			}
		});
		animator.start();
	}

	private float randomIn(float min, float max) {
		return min + mRandom.nextFloat() * (max - min);
	}

	/** Places a particle as it is millis ms after its emission. */
	private void update(Particle p, long millis) {
		View v = p.view;
		v.setTranslationX(p.x + p.speedX * millis + mAccelerationX * millis * millis / 2);
		v.setTranslationY(p.y + p.speedY * millis + mAccelerationY * millis * millis / 2);
		v.setRotation(p.rotation + mRotationSpeed * millis / 1000);
		for (ScaleModifier modifier : mModifiers) {
			modifier.apply(v, millis);
		}
		long left = mTimeToLive - millis;
		v.setAlpha(mFadeOut > 0 && left < mFadeOut ? (float) left / mFadeOut : 1f);
	}
}
