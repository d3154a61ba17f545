/*
 * Draws one stroked arc inside the drawable's bounds and animates its length back and forth for an
 * indeterminate progress indicator. start() sets running and launches the rotation and sweep
 * animators. When the sweep (grow) animator ends it starts the shrink animator, and when that one
 * ends it starts the sweep animator again, so the two alternate until stop() cancels them. Each
 * update listener writes an angle field and calls invalidateSelf(), and draw() reads those fields.
 * At every phase change rotationOffset is advanced so the arc does not jump on screen. setBounds
 * must run before the first draw, because arcBounds starts as null.
 */
package com.galsaza.utils.CircularProgressBar.developer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class CircularProgressDrawable extends Drawable implements Animatable {

	/**
	 * Rotation, grow, shrink and fade animators are all built once by initAnimators(). Their
	 * durations are fixed at construction.
	 */
	private ValueAnimator rotationAnimator;
	private ValueAnimator sweepAnimator;
	private ValueAnimator shrinkAnimator;
	private ValueAnimator fadeAnimator;

	private Paint paint;
	private RectF arcBounds = null;

	private int color = Color.RED;
	/**
	 * Also used by setBounds to inset the arc by half a stroke.
	 */
	private int strokeWidth = 100;// px
	private int rotationDuration = 2000;
	private int sweepDuration = 600;
	private int fadeDuration = 200;

	/**
	 * Durations are divided by this value. For example, speed 0.5 turns the 600 ms sweep into 1200
	 * ms and the 2000 ms rotation into 4000 ms.
	 */
	private float speed = 1;// 1 is normal, 2 is twice as fast, so duration
							// becomes durationOriginal/factor
	private float spinScale = 1;
	private float maxSweep = 300;
	private float minSweep = 20;
	/**
	 * Current arc length in degrees, written by the grow and shrink update listeners.
	 */
	private float sweepAngle;

	// current start angle of the circular arc
	private float rotationAngle;
	/**
	 * Grows by (360 - maxSweep) at each shrink start and by minSweep at each grow start. It is
	 * subtracted from the start angle in draw().
	 */
	private float rotationOffset = 0;
	private float fadeProgress = 0; // 0-1

	private Interpolator rotationInterpolator = new LinearInterpolator();
	private Interpolator sweepInterpolator = new DecelerateInterpolator();
	private Interpolator fadeInterpolator = new LinearInterpolator();

	/**
	 * Chooses which end of the arc draw() keeps fixed. When true, the start end is fixed; when
	 * false, the far end is fixed.
	 */
	private boolean growing = true;
	private boolean running;
	/**
	 * Set only by start(), and cleared when the first grow phase ends. While it is set, the first
	 * sweep grows from 0 instead of from minSweep.
	 */
	private boolean expanding = false; 

	/**
	 * The int sweep limits are widened to float. Paint uses round caps, so each end of the arc
	 * gets a half-circle cap half a stroke wide.
	 */
	public CircularProgressDrawable(int color, float speed, float spinScale,
			int minSweep, int maxSweep, int strokeWidth) {

		this.color = color;
		this.speed = speed;
		this.spinScale = spinScale;
		this.minSweep = minSweep;
		this.maxSweep = maxSweep;
		this.strokeWidth = strokeWidth;

		paint = new Paint();
		paint.setColor(this.color);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
 
		// Must run after the fields above are set, because animator ranges and durations are
		// computed from speed, minSweep and maxSweep at this point.
		initAnimators();
	}

	/**
	 * Any setter that is not called leaves its field at zero. For example, an unset speed of 0
	 * makes the divided durations infinite, and casting that to long gives Long.MAX_VALUE.
	 */
	static class Builder {

		private int color;
		private float sweepOffset;
		private int minSweep;
		private int maxSweep;
		private float speed;
		private int strokeWidth;

		public Builder setColor(int color) {
			this.color = color;
			return this;
		}

		public Builder setSweepOffset(float sweepOffset) {
			this.sweepOffset = sweepOffset;
			return this;
		}

		public Builder setMaxSweep(int maxSweep) {
			this.maxSweep = maxSweep;
			return this;
		}

		public Builder setMinSweep(int minSweep) {
			this.minSweep = minSweep;
			return this;
		}

		public Builder setSpeed(float speed) {
			this.speed = speed;
			return this;
		}

		public Builder setStrokeWidth(int strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}

		/**
		 * sweepOffset is passed in the constructor's spinScale position.
		 */
		public CircularProgressDrawable build() {
			return new CircularProgressDrawable(color, speed, sweepOffset,
					minSweep, maxSweep, strokeWidth);
		}

	}

	private void enableExpanding() {
		expanding = true;
	}

	private void setFadeProgress(float progress) {
		fadeProgress = progress;
	}

	private void initAnimators() {

		// The range 0..360 is never read; the listener computes its own value from
		// getAnimatedFraction().
		rotationAnimator = ValueAnimator.ofFloat(0, 360); 
		final long rotationValueDuration = (long) (rotationDuration / speed);
		rotationAnimator.setDuration(rotationValueDuration);
		rotationAnimator.setInterpolator(rotationInterpolator);
		// With a repeat count of 1 the animation plays twice. The end listener below then restarts
		// it for as long as the drawable is running.
		rotationAnimator.setRepeatCount(1);
		rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

		rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						float progress = getAnimatedFraction(animation);
						// rotation is disabled; the arc only moves through the sweep phases
						float newAngle = progress * 0.0f;
						setRotationAngle(newAngle);
					}
				});

		rotationAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				
				if (running) {
					rotationAnimator.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// stop() clears running before cancelling, so a cancel issued by stop() does not
				// restart the animator here.
				if (running) {
					rotationAnimator.start();
				}
			}
		});

		sweepAnimator = ValueAnimator.ofFloat(minSweep, maxSweep);
		final long sweepValueDuration = (long) (sweepDuration / speed);
		sweepAnimator.setDuration(sweepValueDuration);
		sweepAnimator.setInterpolator(sweepInterpolator);
		sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						float progress = getAnimatedFraction(animation);
						float newSweep;
						// Example with minSweep 20, maxSweep 300 and an interpolated progress of
						// 0.5. The first, expanding pass gives 150, counting from 0. Later passes
						// give 20 + 0.5 * 280 = 160.
						if (expanding) {
							newSweep = progress * maxSweep;
						} else {
							newSweep = minSweep + progress
									* (maxSweep - minSweep);
						}

						setSweepAngle(newSweep);
					}
				});

		sweepAnimator.addListener(new Animator.AnimatorListener() {

			// cancel() also fires onAnimationEnd. This flag stops a cancelled grow phase from
			// starting the shrink phase.
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
				// Reset on each start so that a later run chains normally again.
				cancelled = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) {
					return;
				}
				// Cleared here so that every later grow phase starts from minSweep rather than 0.
				expanding = false;
				// The offset and the growing flag change before the shrink animator starts. As a
				// result its first frame keeps the arc's far end where the grow phase left it.
				beginShrinkPhase();
				shrinkAnimator.start();

			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
		});

		shrinkAnimator = ValueAnimator.ofFloat(maxSweep, minSweep);
		// Uses the grow duration and the decelerating interpolator, so both halves of a cycle take
		// equally long.
		shrinkAnimator.setDuration(sweepValueDuration);
		shrinkAnimator.setInterpolator(sweepInterpolator);
		shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					public void onAnimationUpdate(ValueAnimator animation) {
						float progress = getAnimatedFraction(animation);
						// Example: with maxSweep 300, minSweep 20 and progress 0.25, the sweep is
						// 300 - 0.25 * 280 = 230.
						float newSweep = maxSweep - progress
								* (maxSweep - minSweep);
						setSweepAngle(newSweep);
					}
				});
		
	
		shrinkAnimator.addListener(new Animator.AnimatorListener() {

			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
				cancelled = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				 
			}

			@Override
			public void onAnimationEnd(Animator animation) { 
				if (cancelled) {
					return;
				}
				// Adds minSweep to the offset so the new grow phase starts where the shrunken arc
				// sits.
				beginGrowPhase();
				sweepAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
		});
  
		fadeAnimator = ValueAnimator.ofFloat(1, 0);
		// Not divided by speed, unlike the arc animators.
		fadeAnimator.setDuration(fadeDuration);

		fadeAnimator.setInterpolator(fadeInterpolator);
		fadeAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float progress = getAnimatedFraction(animation);
						// Converts the 0→1 interpolated fraction into a fade value that falls from
						// 1 to 0.
						setFadeProgress(1 - progress);
					}
				});

		fadeAnimator.addListener(new Animator.AnimatorListener() {

			boolean cancelled = false;

			@Override
			public void onAnimationStart(Animator animation) { 
				cancelled = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The fade value is reset on both normal and cancelled ends. Only a normal end
				// stops the drawable.
				setFadeProgress(0);
				if (!cancelled) {
					stop();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

				cancelled = true;
			}
		});
	}

	/**
	 * The fade animator is not cancelled here.
	 */
	private void cancelAnimators() {
		rotationAnimator.cancel();
		sweepAnimator.cancel();
		shrinkAnimator.cancel();
	}

	@Override
	public void draw(Canvas canvas) {
		// start angle
		float start = rotationAngle - rotationOffset;
		float sweep = sweepAngle;
		if (!growing) {
			// When shrinking, the start moves forward by (360 - sweep), which keeps the far end
			// fixed at (rotationAngle - rotationOffset + 360). Example: offset 60 and sweep 300
			// give start 0 and end 300. Sweep 100 gives start 200 and the same end, 300.
			start += 360 - sweep;
		}
		// Java's float % keeps the sign of the left operand, so the start can be negative, for
		// example -80 % 360 is -80. drawArc accepts negative angles.
		start = start % 360;
		// draw arc
		canvas.drawArc(arcBounds, start, sweep, false, paint);

	}

	/**
	 * Computes the fraction from play time over duration and caps it at 1, then passes it through
	 * the animator's own interpolator. Example: 300 ms played of 1200 ms gives 0.25, and the
	 * decelerating curve 1 - (1 - t)² turns that into 0.4375. A zero duration yields the
	 * interpolation of 0.
	 */
	public float getAnimatedFraction(ValueAnimator animator) {
		float fraction = 0;

		final long duration = animator.getDuration();
		if (duration > 0) {
			long playTime = animator.getCurrentPlayTime();
			fraction = (float) playTime / animator.getDuration();
		}

		fraction = Math.min(fraction, 1.0f);
		return animator.getInterpolator().getInterpolation(fraction); 
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * With minSweep 20 and maxSweep 300, one grow-and-shrink cycle adds 20 + 60 = 80 to the
	 * offset. Each cycle therefore shifts the arc's start back by 80 degrees.
	 */
	public void beginGrowPhase() {
		growing = true;
		rotationOffset += minSweep;
	}

	public void beginShrinkPhase() {
		growing = false;
		rotationOffset += 360 - maxSweep;
	}

	public void setRotationAngle(float angle) {
		rotationAngle = angle;
		invalidateSelf();
	}

	public void setSweepAngle(float angle) {
		sweepAngle = angle;
		invalidateSelf();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The arc is inset by half the stroke (integer division) plus 0.5 px so the stroke stays
		// inside the bounds. Example: stroke 7 inside 0..100 gives 3.5..96.5.
		super.setBounds(left, top, right, bottom);
		final int width = strokeWidth;
		arcBounds = new RectF(left + width / 2 + 0.5f, top + width / 2
				+ 0.5f, right - width / 2 - 0.5f, bottom - width / 2
				- 0.5f);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * The running guard keeps a second start() from launching the animators again while they
	 * already run.
	 */
	public void start() {
		if (isRunning()) {
			return;
		}
		running = true;
 
		enableExpanding();
		rotationAnimator.start();
		sweepAnimator.start();
	}

	public void stop() {  
		if (!isRunning()) {
			return;
		}
		// Cleared before cancelling so the rotation listener does not restart itself.
		running = false;
 
		cancelAnimators();
	}
}
