// Stand-in of a drag-sort ListView library, written from its callers.
package com.views.view.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drag controller of a {@link DragSortListView}, set as both its touch listener and its float
 * view manager. A press on a row's drag handle starts a drag, on touch down, on a move or on a
 * long press (the drag init mode); a tap or long press on a row is told to the {@link RowListener}
 * listener. The float view is a snapshot of the row on the background colour.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager,
        GestureDetector.OnGestureListener {

    /** Drag init modes, see {@link #setDragInitMode(int)}. */
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    /** Remove modes, see {@link #setRemoveMode(int)}. */
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private static final int MISS = -1;

    /** Told of taps and long presses on rows (list positions). */
    public interface RowListener {
        /** A tap on the row at position. */
        void onTap(int position);

        /** A long press on the row at position. */
        void onLongPress(int position);
    }

    private final DragSortListView listView;
    private final GestureDetector detector;
    private final int touchSlop;

    private int dragHandleId = 0;
    private int noDragHandleId = 0;
    private int clickRemoveId = 0;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = FLING_REMOVE;
    private int backgroundColor = Color.BLACK;
    private RowListener rowListener;

    private int hitPosition = MISS;
    private int downX;
    private int downY;
    private int itemDeltaX;
    private int itemDeltaY;

    private ImageView floatImage;
    private Bitmap floatBitmap;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        this.detector = new GestureDetector(listView.getContext(), this);
        this.detector.setIsLongpressEnabled(true);
        this.touchSlop = android.view.ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** Id of a view in a row that never starts a drag (a row whose handle is locked). */
    public void setNoDragHandleId(int id) {
        noDragHandleId = id;
    }

    /** Id of the drag handle view in each row; 0 makes the whole row the handle. */
    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /** Id of a row's remove button. Kept for the callers: this stand-in removes no rows. */
    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    /** Whether rows may be removed. Kept for the callers: this stand-in removes no rows. */
    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    /** Whether drags (sorting) may start at all. */
    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /** When a press on a handle starts a drag: {@link #ON_DOWN}, {@link #ON_DRAG}, {@link #ON_LONG_PRESS}. */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    /** {@link #CLICK_REMOVE} or {@link #FLING_REMOVE}. Kept for the callers: this stand-in removes no rows. */
    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    /** Background colour of the float view. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setRowListener(RowListener listener) {
        rowListener = listener;
    }

    /**
     * Starts the drag of the row at list position; deltaX/deltaY are the touch point's offset
     * inside the row. Returns whether the drag started.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!sortEnabled) {
            return false;
        }
        return listView.startDrag(position - listView.getHeaderViewsCount(), deltaX, deltaY);
    }

    /** Makes the float view of the row at adapter position: a snapshot of it, or null. */
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position + listView.getHeaderViewsCount()
                - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        row.setPressed(false);
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        if (floatImage == null) {
            floatImage = new ImageView(listView.getContext());
        }
        floatImage.setBackgroundColor(backgroundColor);
        floatImage.setPadding(0, 0, 0, 0);
        floatImage.setImageBitmap(floatBitmap);
        floatImage.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        return floatImage;
    }

    /** Disposes of a float view made by {@link #onCreateFloatView(int)}. */
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
    }

    @Override
    public View createFloatView(int position) {
        return onCreateFloatView(position);
    }

    @Override
    public void destroyFloatView(View floatView) {
        onDestroyFloatView(floatView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled() || listView.isDragging()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            hitPosition = handleHitPosition(downX, downY);
        }
        detector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            hitPosition = MISS;
        }
        return false;
    }

    /** The list position whose drag handle is under (x, y), or MISS. */
    private int handleHitPosition(int x, int y) {
        int position = listView.pointToPosition(x, y);
        int count = listView.getCount() - listView.getFooterViewsCount();
        if (position == AdapterView.INVALID_POSITION || position < listView.getHeaderViewsCount()
                || position >= count) {
            return MISS;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return MISS;
        }
        itemDeltaX = x - row.getLeft();
        itemDeltaY = y - row.getTop();
        if (noDragHandleId != 0 && isOver(row.findViewById(noDragHandleId), x, y)) {
            return MISS;
        }
        if (dragHandleId == 0) {
            return position;
        }
        View handle = row.findViewById(dragHandleId);
        return handle != null && handle.isShown() && isOver(handle, x, y) ? position : MISS;
    }

    /** Whether (x, y), in the list's coordinates, is inside view. */
    private boolean isOver(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] viewLoc = new int[2];
        int[] listLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        listView.getLocationInWindow(listLoc);
        int left = viewLoc[0] - listLoc[0];
        int top = viewLoc[1] - listLoc[1];
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    private void startDragAt(int position) {
        if (startDrag(position, itemDeltaX, itemDeltaY)) {
            // The detector forgets this gesture: no tap or long press follows the drag.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            detector.onTouchEvent(cancel);
            cancel.recycle();
        }
        hitPosition = MISS;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (dragInitMode == ON_DOWN && hitPosition != MISS) {
            startDragAt(hitPosition);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (dragInitMode == ON_DRAG && hitPosition != MISS
                && (Math.abs(e2.getX() - downX) > touchSlop || Math.abs(e2.getY() - downY) > touchSlop)) {
            startDragAt(hitPosition);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
        if (position != AdapterView.INVALID_POSITION && rowListener != null) {
            rowListener.onLongPress(position);
        }
        if (dragInitMode == ON_LONG_PRESS && hitPosition != MISS) {
            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startDragAt(hitPosition);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
        if (position != AdapterView.INVALID_POSITION && rowListener != null) {
            rowListener.onTap(position);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
