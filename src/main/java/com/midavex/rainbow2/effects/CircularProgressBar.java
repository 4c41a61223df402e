/*
 * Draws a square progress ring: a full background circle, then an arc for progress over max that
 * starts at twelve o'clock, with an optional title and subtitle stacked in the centre. The
 * constructor reads colours, stroke width, shadow and texts from styled attributes into paints
 * that every draw reuses. onMeasure forces a square, onSizeChanged fits the ring inside the
 * padding, and each setter invalidates so the next onDraw shows the change. animateProgressTo
 * drives setProgress from a ValueAnimator and reports each step to a listener.
 */
package com.midavex.rainbow2.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.midavex.rainbow2.R;

/**
 * A ring showing progress / max clockwise from the top, with a title and a subtitle in the middle.
 */
public class CircularProgressBar extends ProgressBar {

	/**
	 * This is in milliseconds, so each animateProgressTo run lasts 1.5 seconds however far apart
	 * start and end are.
	 */
	private static final long ANIMATION_DURATION = 1500;

	/** Told when animateProgressTo starts, on each new value and when it ends. */
	public interface ProgressAnimationListener {
		void onAnimationStart();

		void onAnimationFinish();

		void onAnimationProgress(int progress);
	}

	/**
	 * onSizeChanged sets this and onDraw reads it, so it stays empty until the view first gets a
	 * size.
	 */
	private final RectF mCircleBounds = new RectF();
	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSubtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * This is never null, because the constructor and both setters swap null for the empty string,
	 * and onDraw treats empty as no title.
	 */
	private String mTitle = "";
	private String mSubTitle = "";
	/**
	 * The width in pixels, already scaled by density. Both ring paints and the inset in
	 * onSizeChanged use it.
	 */
	private float mStrokeWidth;

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes not set in the layout or by defStyle come from the
	 * Widget.ProgressBar.Holo.CircularProgressBar style, then from the defaults here.
	 */
	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle,
				R.style.Widget_ProgressBar_Holo_CircularProgressBar);
		boolean hasShadow = a.getBoolean(R.styleable.CircularProgressBar_hasShadow, false);
		int progressColor = a.getColor(R.styleable.CircularProgressBar_progressColor,
				getResources().getColor(R.color.circular_progress_default_progress));
		int backgroundColor = a.getColor(R.styleable.CircularProgressBar_backgroundColor,
				getResources().getColor(R.color.circular_progress_default_background));
		int titleColor = a.getColor(R.styleable.CircularProgressBar_titleColor,
				getResources().getColor(R.color.circular_progress_default_title));
		int subtitleColor = a.getColor(R.styleable.CircularProgressBar_subtitleColor,
				getResources().getColor(R.color.circular_progress_default_subtitle));
		String title = a.getString(R.styleable.CircularProgressBar_title);
		String subtitle = a.getString(R.styleable.CircularProgressBar_subtitle);
		// strokeWidth is a number of dp.
		mStrokeWidth = a.getInt(R.styleable.CircularProgressBar_strokeWidth, 10) * density;
		// Recycling comes only after every value has been read, because the TypedArray must not be
		// read once recycled.
		a.recycle();

		mBackgroundPaint.setColor(backgroundColor);
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setStrokeWidth(mStrokeWidth);
		mProgressPaint.setColor(progressColor);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mStrokeWidth);
		mTitlePaint.setColor(titleColor);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setTextSize(40 * density);
		mSubtitlePaint.setColor(subtitleColor);
		mSubtitlePaint.setTextAlign(Paint.Align.CENTER);
		mSubtitlePaint.setTextSize(20 * density);
		// The shadows fall one dp below in grey, and the subtitle and background ring get none.
		if (hasShadow) {
			mProgressPaint.setShadowLayer(3 * density, 0, density, Color.GRAY);
			mTitlePaint.setShadowLayer(2 * density, 0, density, Color.GRAY);
		}
		if (title != null) {
			mTitle = title;
		}
		if (subtitle != null) {
			mSubTitle = subtitle;
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// The smaller side wins, so a 300 by 200 space measures as 200 by 200 and the ring stays
		// round.
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The inset is three quarters of the stroke. Half keeps the stroke, which is centred on
		// the bounds, inside the view, and the extra quarter adds a margin. For example, a 20 px
		// stroke gives 10 + 5 = 15 px.
		float inset = mStrokeWidth / 2 + mStrokeWidth / 4;
		mCircleBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundPaint);
		int max = getMax();
		// A max of zero would give a non-finite sweep, so it draws no arc instead. Progress 25 of
		// max 100 sweeps 90 degrees, a quarter turn clockwise from -90, which is the top.
		float sweep = max > 0 ? 360f * getProgress() / max : 0;
		canvas.drawArc(mCircleBounds, -90, sweep, false, mProgressPaint);

		// The title and subtitle are stacked, and the pair is centred in the view.
		float cx = getWidth() / 2f;
		// An empty text takes no height, so a title or subtitle shown alone is centred by itself.
		float titleHeight = mTitle.length() > 0 ? mTitlePaint.descent() - mTitlePaint.ascent() : 0;
		float subtitleHeight = mSubTitle.length() > 0 ? mSubtitlePaint.descent() - mSubtitlePaint.ascent() : 0;
		// This is the top of the text block. In a 400 px view with a 60 px title and a 30 px
		// subtitle, the block starts at (400 - 90) / 2 = 155.
		float top = (getHeight() - titleHeight - subtitleHeight) / 2f;
		if (titleHeight > 0) {
			// ascent is negative, so subtracting it moves the baseline down from the block's top
			// to just below the tallest glyphs.
			canvas.drawText(mTitle, cx, top - mTitlePaint.ascent(), mTitlePaint);
		}
		if (subtitleHeight > 0) {
			canvas.drawText(mSubTitle, cx, top + titleHeight - mSubtitlePaint.ascent(), mSubtitlePaint);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		// The ring redraws after every change, including each frame of animateProgressTo.
		super.setProgress(progress);
		invalidate();
	}

	public void setTitle(String title) {
		mTitle = title == null ? "" : title;
		invalidate();
	}

	public void setSubTitle(String subtitle) {
		mSubTitle = subtitle == null ? "" : subtitle;
		invalidate();
	}

	/** In pixels. */
	public void setTitleTextSize(float size) {
		mTitlePaint.setTextSize(size);
		invalidate();
	}

	/** In pixels. */
	public void setSubtitleTextSize(float size) {
		mSubtitlePaint.setTextSize(size);
		invalidate();
	}

	/**
	 * Runs the progress from start to end over 1.5 s on the UI thread.
	 */
	public void animateProgressTo(int start, int end, final ProgressAnimationListener listener) {
		// start and end may go either way, and an end below start runs the ring backwards.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// listener must not be null, because this callback and the two below call it
				// without a check. The progress is set before the listener hears the value.
				int progress = (Integer) animation.getAnimatedValue();
				setProgress(progress);
				listener.onAnimationProgress(progress);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.onAnimationStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationFinish();
			}
		});
		// The animator is not kept anywhere, so each call starts a separate animation.
		animator.start();
	}
}
