package com.views.view.dslv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    private static void touch(View view, long downTime, int action, int y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressAndDragFromFirstRowToThirdReportsTheDrop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragSortListView list = new DragSortListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(activity);
                row.setText(getItem(position));
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return row;
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        a_2 controller = new a_2(list);
        controller.p(a_2.ON_LONG_PRESS);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        int[] drop = new int[]{-1, -1};
        list.setDropListener((from, to) -> {
            drop[0] = from;
            drop[1] = to;
        });

        long downTime = SystemClock.uptimeMillis();
        touch(list, downTime, MotionEvent.ACTION_DOWN, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(list.getmFloatView());
        touch(list, downTime, MotionEvent.ACTION_MOVE, 150);
        touch(list, downTime, MotionEvent.ACTION_MOVE, 250);
        touch(list, downTime, MotionEvent.ACTION_UP, 250);

        assertArrayEquals(new int[]{0, 2}, drop);
        assertNull(list.getmFloatView());
    }
}
