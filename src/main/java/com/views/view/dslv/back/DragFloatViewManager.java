/*
 * Supplies the drag-sort list with a floating copy of the row being dragged. createFloatView
 * snapshots the on-screen row into a bitmap and shows it in one reused ImageView sized like the
 * row. destroyFloatView clears that image and recycles the bitmap, so it relies on an earlier
 * createFloatView having set the bitmap.
 */
package com.views.view.dslv.back;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.views.view.dslv.DragSortListView;

public class DragFloatViewManager implements DragSortListView.FloatViewManager {

	private Bitmap bitmap;

	private ImageView floatView;

	private ListView listView;

	private int backgroundColor = Color.BLACK;

	public DragFloatViewManager(ListView listView) {
		this.listView = listView;
	}

	@Override
	public void destroyFloatView(View floatView) {
		((ImageView) floatView).setImageDrawable(null);
		bitmap.recycle();
		bitmap = null;
	}

	@Override
	public View createFloatView(int position) {
		// Turns the adapter position into a child index; for example, position 5 with 1 header and
		// first visible position 3 gives child 3, and a row scrolled off screen yields null.
		View view = listView.getChildAt(position + listView.getHeaderViewsCount() -
				listView.getFirstVisiblePosition());
		if (view == null)
			return null;

		// Unpressing first keeps the pressed highlight out of the snapshot.
		view.setPressed(false);

		// Create a copy of the drawing cache so that it does not get recycled
		// by the framework when the list tries to clean up memory.
		view.setDrawingCacheEnabled(true);
		bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		if (floatView == null) {
			floatView = new ImageView(listView.getContext());
		}

		floatView.setBackgroundColor(backgroundColor);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(bitmap);
		floatView.setLayoutParams(new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));

		return floatView;

	}
	public void setBackgroundColor(int color){
		backgroundColor = color;
	}
}
