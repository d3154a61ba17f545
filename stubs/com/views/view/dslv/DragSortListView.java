// Stand-in of a drag-sort ListView library, written from its callers.
package com.views.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged: {@link #startDrag} (called by the controller {@link a_2}
 * on a press of a row's drag handle) asks the {@link FloatViewManager} for a float view, which is
 * drawn over the list and follows the finger. Each time the float view's centre comes over
 * another row the {@link DragListener} is told (from, to); on release the {@link DropListener}
 * is told (from, to). Positions are adapter positions (without header rows). The adapter data is
 * not changed by the list: the listeners do that.
 */
public class DragSortListView extends ListView {

    /** Makes and disposes of the view that follows the finger during a drag. */
    public interface FloatViewManager {
        /** The view shown for the row at position, or null to refuse the drag. */
        View createFloatView(int position);

        /** Called when the drag ends with the view createFloatView gave. */
        void destroyFloatView(View floatView);
    }

    /** Told each time the dragged row comes over another row. */
    public interface DragListener {
        void drag(int from, int to);
    }

    /** Told when the dragged row is released over a row. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private FloatViewManager floatViewManager;
    private OnTouchListener touchListener;
    private DragListener dragListener;
    private DropListener dropListener;

    private boolean dragEnabled = true;
    private boolean switchItemNow = false;

    private View floatView;
    private final Point floatLoc = new Point();
    private int floatViewHeight;
    private int dragDeltaY;
    private int fromPosition;
    private int toPosition;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * True: the dragged row's own view is hidden while its float view is up, leaving a gap.
     * False: it stays drawn under the float view.
     */
    public void setSwitchItemNow(boolean switchItemNow) {
        this.switchItemNow = switchItemNow;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /** The float view of the drag in progress, or null. */
    public View getmFloatView() {
        return floatView;
    }

    /** Top left corner of the float view, in this list's coordinates. */
    public Point getmFloatLoc() {
        return floatLoc;
    }

    public int getmFloatViewHeight() {
        return floatViewHeight;
    }

    /**
     * Starts dragging the row at adapter position; deltaX/deltaY are the touch point's offset
     * inside that row. Returns false if dragging is off, a drag is running, or the float view
     * manager gives no view.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!dragEnabled || floatViewManager == null || floatView != null) {
            return false;
        }
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        View view = row == null ? null : floatViewManager.createFloatView(position);
        if (view == null) {
            return false;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = params != null && params.width > 0 ? params.width : row.getWidth();
        int height = params != null && params.height > 0 ? params.height : row.getHeight();
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        floatView = view;
        floatViewHeight = height;
        fromPosition = position;
        toPosition = position;
        dragDeltaY = deltaY;
        floatLoc.set(row.getLeft(), row.getTop());

        // The list stops its own tracking of this gesture, and no parent may take it over.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    /** Ends the drag in progress, if any, without telling the drop listener. */
    public void cancelDrag() {
        stopDrag(false);
    }

    private void stopDrag(boolean drop) {
        if (floatView == null) {
            return;
        }
        View view = floatView;
        floatView = null;
        if (drop && dropListener != null) {
            dropListener.drop(fromPosition, toPosition);
        }
        floatViewManager.destroyFloatView(view);
        invalidate();
    }

    /** Moves the float view to the finger and reports the row now under its centre. */
    private void moveFloatView(int y) {
        int top = y - dragDeltaY;
        top = Math.max(getPaddingTop() - floatViewHeight / 2,
                Math.min(top, getHeight() - getPaddingBottom() - floatViewHeight / 2));
        floatLoc.y = top;
        int position = pointToPosition(getWidth() / 2, top + floatViewHeight / 2);
        if (position != INVALID_POSITION) {
            position -= getHeaderViewsCount();
            int count = getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount()
                    - getFooterViewsCount();
            if (position >= 0 && position < count && position != toPosition) {
                toPosition = position;
                if (dragListener != null) {
                    dragListener.drag(fromPosition, toPosition);
                }
            }
        }
        invalidate();
    }

    /**
     * The listener (the drag controller) sees each touch event before the rows do, as long as no
     * drag is running.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null && floatView == null && touchListener.onTouch(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloatView((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveFloatView((int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (switchItemNow && floatView != null
                && child == getChildAt(fromPosition + getHeaderViewsCount() - getFirstVisiblePosition())) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatLoc.x, floatLoc.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
