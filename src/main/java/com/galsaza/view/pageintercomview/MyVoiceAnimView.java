/*
 * Draws a row of vertical bars whose heights climb and fall in a wave while animation is on.
 * startAnim seeds preHeight and starts a Timer that requests a redraw every refreshInterval ms.
 * Each onDraw pass steps preHeight bar by bar, and since preHeight persists between frames the
 * wave keeps moving. stopAnim clears the flag and cancels the Timer.
 */
package com.galsaza.view.pageintercomview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renronor.AttrIds;
import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyVoiceAnimView extends View {

    /**
     * Evaluated at construction, so WAApplication.instance must be set before any instance exists.
     */
    private int lineColor = WAApplication.instance.getResources().getColor(R.color.blue);
    private Timer animTimer = null;
    private boolean bStartAnim = false;
    private int spaceWidth = 15;
    private int lineWidth = 15;

    //线条绝对高度
    private final int ABS_HEIGHT = 70;
    /**
     * 线条个数
     * 默认：5
     */
    private int LINE_COUNT = 5;

    //误差 2条线之间最小距离
    private final int WU_CHA = 10;

    private int preHeight = 0;

    private int refreshInterval = 280;

    public MyVoiceAnimView(Context context) {
        super(context);
    }

    public MyVoiceAnimView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    private boolean normal = true;

    /**
     * This constructor reads the styled attributes and the two-argument constructor delegates here;
     * the one-argument constructor keeps the field defaults. Indices 0 to 3 follow the order of AttrIds.voiceAnimViewAttrs.
     */
    public MyVoiceAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.voiceAnimViewAttrs, defStyle, 0);
        lineColor = typedArray.getColor(0, WAApplication.instance.getResources().getColor(R.color.blue));
        lineWidth = typedArray.getInteger(3, 15);
        LINE_COUNT = typedArray.getInteger(1, 5);
        refreshInterval = typedArray.getInt(2, 280);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();

        // Number of bars that fit across: a 300 px wide view with the 15 px defaults holds 300 /
        // 30 = 10.
        int count = width / (lineWidth + spaceWidth);

        //初始化

        int startHight = height - ABS_HEIGHT;
        // Heights run from startHight to height, a span of ABS_HEIGHT; with 5 lines each step is
        // 70 / 4 = 17 in integer division.
        int speed = (height - startHight) / (LINE_COUNT - 1);

        if (bStartAnim) {

            Paint paint = new Paint();
            paint.setColor(lineColor);

            int offsetY = 0;

            for (int i = 0; i < count; i++) {

                float startX = offsetY;
                float endX = startX + lineWidth;

                float startY = 0;
                float endY = startY;

                // Above the top: turn and shrink; with height 200 and speed 17, 215 becomes 183.
                if (preHeight > height) {
                    preHeight = height - speed;
                    normal = false;
                }
                if (preHeight >= startHight) {
                    if (preHeight + WU_CHA < startHight) {
                        preHeight = startHight + speed;
                        normal = true;
                    }
                } else {
                    // Below startHight: restart growing one step up, e.g. 126 becomes 130 + 17 =
                    // 147.
                    preHeight = startHight + speed;
                    normal = true;
                }


                if (normal) {
                    // Centres the bar: height 200 and preHeight 130 span y 35 to 165; int division
                    // rounds odd gaps down.
                    startY = (height - preHeight) / 2;
                    endY = startY + preHeight;
                    preHeight += speed;
                } else {
                    startY = (height - preHeight) / 2;
                    endY = startY + preHeight;
                    preHeight -= speed;
                }

                offsetY += (lineWidth + spaceWidth);

                canvas.drawRect(startX, startY, endX, endY, paint);
            }
        }
    }

    /**
     * 开始动画
     */
    public void startAnim() {
        bStartAnim = true;
        int height = getHeight();
        // Before layout getHeight() is 0, giving -70, which the first onDraw pass lifts to
        // startHight + speed.
        preHeight = height - ABS_HEIGHT;

        if (null != animTimer) {
            animTimer.cancel();
            animTimer = null;
        }
        animTimer = new Timer();
        animTimer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   // Runs on the Timer thread, hence postInvalidate rather than
                                   // invalidate.
                                   postInvalidate();
                               }
                           },
                0,
                refreshInterval);
    }

    public void stopAnim() {
        Log.i("MUZO-UI", "stopAnim...");
        // onDraw then draws nothing, but no redraw is requested, so the last frame stays until the
        // view is invalidated again.
        bStartAnim = false;
        if (null != animTimer) {
            animTimer.cancel();
            animTimer = null;
        }
    }
}
