/*
 * Image view that darkens its drawable while touched and passes clicks to a settable listener,
 * dropping clicks that come too soon after the last one. The touch listener multiplies the
 * drawable by gray on press, clears the filter on cancel or release, and calls performClick on
 * release, which reaches the debounced listener; returning false lets normal touch handling run
 * too.
 */
package com.views.view.images;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class StateImageView extends ImageView {

	// Ignores clicks that follow the previous one within 400 ms
	private class DebouncedClickListener implements OnClickListener {

		long lastClickTime = 0;
		long previousClickTime = 0;

		@Override
		public void onClick(View v) {
			// Example: clicks at 1000 and 1300 ms give a gap of 300, so the second is dropped.
			// Each click, even a dropped one, moves the timestamp forward.
			previousClickTime = lastClickTime;
			lastClickTime = System.currentTimeMillis();
			if ((lastClickTime - previousClickTime) < 400) {
				return;
			}
			// With no listener set, clicks are consumed without effect.
			if (onClickStateImageViewListener != null) {
				onClickStateImageViewListener.onClick(v);
			}
		}
	}

	public interface StateClickListener extends OnClickListener {
		
	}

	private final int ENABLED_ALPHA = 255;
	private final int DISABLED_ALPHA = 102;
	StateClickListener onClickStateImageViewListener;

	public StateImageView(Context context) {
		this(context, null);
	}

	public void setOnClickStateImageViewListener(StateClickListener _listener) {
		onClickStateImageViewListener = _listener;
	}

	public StateImageView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setClickable(true);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable drawable = StateImageView.this.getDrawable();

				if (drawable != null) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((Drawable) drawable).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((Drawable) drawable).clearColorFilter();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						((Drawable) drawable).clearColorFilter();

						// Only clickable views fire the click here.
						if (isClickable())
							performClick();
					}

				}
				return false;
			}

		});

		this.setOnClickListener(new DebouncedClickListener());
	}

}
