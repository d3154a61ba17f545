package com.pulltorefresh.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PTRListViewTest {

    private static void touch(View view, long downTime, int action, int y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pullDownFromTheTopCallsTheRefreshListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PTRListView ptr = new PTRListView(activity);
        ptr.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        activity.setContentView(ptr);
        shadowOf(Looper.getMainLooper()).idle();
        int[] pulls = new int[1];
        ptr.setOnRefreshListener(new PullToRefreshBase.i<ListView>() {
            @Override
            public void a(PullToRefreshBase<ListView> refreshView) {
                pulls[0]++;
            }

            @Override
            public void b(PullToRefreshBase<ListView> refreshView) {
            }
        });

        long downTime = SystemClock.uptimeMillis();
        touch(ptr, downTime, MotionEvent.ACTION_DOWN, 10);
        touch(ptr, downTime, MotionEvent.ACTION_MOVE, 40);
        touch(ptr, downTime, MotionEvent.ACTION_MOVE, 200);
        touch(ptr, downTime, MotionEvent.ACTION_MOVE, 300);
        touch(ptr, downTime, MotionEvent.ACTION_UP, 300);

        assertEquals(1, pulls[0]);
        assertTrue(ptr.isRefreshing());
    }
}
