package com.views.view.progress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Turns volume key presses into a new volume level (0..100) for a listener, and shows the level
 * as a bar at the top of the activity for a moment.
 */
public class VolumeBar extends View {

    /** Told the new level after a key press; returns whether the key was handled. */
    public interface Listener {
        boolean onDecrease(int currentVolume, int step);

        boolean onIncrease(int currentVolume, int step);
    }

    private static final int MAX_VOLUME = 100;

    private static final long SHOW_TIME = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Listener listener;

    private int volume = 0;

    private PopupWindow popup;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        }
    };

    public VolumeBar(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Sets the level that the next key press steps from. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    public int getVolume() {
        return volume;
    }

    /**
     * For volume up/down: steps the level by delta, clamped to 0..100, shows the bar and returns
     * what the listener returns. Other keys, key releases or no listener: false.
     */
    public boolean handleKey(int keyCode, int delta, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        if (listener == null || (event != null && event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        setVolume(up ? volume + delta : volume - delta);
        show();
        return up ? listener.onIncrease(volume, delta) : listener.onDecrease(volume, delta);
    }

    /** Shows the bar over the activity's window, when it has one, and hides it after a moment. */
    private void show() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        View anchor = ((Activity) getContext()).getWindow().getDecorView();
        if (anchor.getWindowToken() == null) {
            return;
        }
        if (popup == null) {
            int height = (int) (8 * getResources().getDisplayMetrics().density);
            popup = new PopupWindow(this, anchor.getWidth(), height);
        }
        if (!popup.isShowing()) {
            popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
        }
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, SHOW_TIME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth() * volume / (float) MAX_VOLUME, getHeight(), paint);
    }
}
