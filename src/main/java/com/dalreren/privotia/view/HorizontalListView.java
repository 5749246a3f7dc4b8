/*
 * Lays out the adapter's views left to right and scrolls the whole strip through scrollX instead
 * of moving the children. A data change only sets mNeedsFill and asks for a layout; the next
 * measure or layout pass rebuilds the children, places them edge to edge and clamps the scroll.
 * Every touch goes to a GestureDetector, and flings run the OverScroller, which computeScroll
 * steps frame by frame.
 */
package com.dalreren.privotia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of all the adapter's views side by side, scrolled by dragging or flinging.
 * A tap on a view reports it through the OnItemClickListener. The views are rebuilt whenever the
 * adapter's data changes, the old ones being handed back to getView for reuse.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	ListAdapter mAdapter;
	/**
	 * Starts true, so the first measure builds the children.
	 */
	boolean mNeedsFill = true;
	OverScroller mScroller;
	GestureDetector mGestureDetector;

	DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mNeedsFill = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated()
		{
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Stops a running fling when a new touch lands. Returning true keeps the gesture,
				// so the detector goes on to report the drag, fling or tap.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX is the previous x minus the current x, so dragging left raises
				// scrollX. For example, with a maximum of 300, scrollX 280 and a 50 px drag, the
				// clamp gives 300.
				scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// The velocity is negated because a rightward swipe must lower scrollX. The fling
				// is bounded to 0..getMaxScroll, and the posted frame starts computeScroll.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Adds the scroll offset, because child bounds are in content coordinates; e.g. a
				// tap at 40 with scrollX 200 hits the child spanning 180 to 260.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight())
					{
						// Children are added in adapter order, so the index is the position.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(mObserver);
		}
		// onChanged forces a rebuild even for a null adapter, which leaves the strip empty.
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	/** Not used: the adapter marks its active view itself. */
	@Override
	public void setSelection(int position)
	{
	}

	/** Rebuilds the children from the adapter, reusing the old view of each position. */
	void fillChildren()
	{
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
		{
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++)
		{
			// The old view at the same index is passed as convertView, so the adapter must accept
			// any of its own views for any position.
			View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null)
			{
				lp = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, lp, true);
		}
		mNeedsFill = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mNeedsFill)
		{
			fillChildren();
		}
		int maxChildHeight = measureItems(widthMeasureSpec, heightMeasureSpec);
		// An exact height is kept; otherwise the height is the tallest child plus vertical
		// padding, within the spec's limits.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	/** Measures every child against this view's specs; returns the tallest child's height. */
	int measureItems(int widthMeasureSpec, int heightMeasureSpec)
	{
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		return maxChildHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mNeedsFill)
		{
			// The data changed after the last measure.
			fillChildren();
			// Measures the new children against the final bounds so that their measured sizes are
			// valid for placing below.
			measureItems(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		}
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// Fewer or narrower children can lower the maximum below the current scroll, so the scroll
		// is clamped again here.
		scrollTo(clampScroll(getScrollX()), 0);
	}

	int getMaxScroll()
	{
		// Children sit edge to edge, so the last right edge is the content width; e.g. a right
		// edge of 900, right padding of 10 and width of 600 give 310.
		int contentRight = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
		return Math.max(0, contentRight + getPaddingRight() - getWidth());
	}

	int clampScroll(int x)
	{
		return Math.max(0, Math.min(getMaxScroll(), x));
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(clampScroll(mScroller.getCurrX()), 0);
			postInvalidateOnAnimation();
		}
	}

	/** The strip takes every touch: its children are only pictures. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}
}
