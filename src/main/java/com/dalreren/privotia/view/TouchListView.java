/*
 * ListView that shows an index label while the user drags along its right edge and hides it when
 * the finger lifts. setAlphabateView must be called before any touch, as the touch handler shows
 * and hides that view directly; isFastScroll reports whether such a drag is in progress.
 */
package com.dalreren.privotia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class TouchListView extends ListView implements AbsListView.OnScrollListener
{
	boolean isFastScroll = false;

	public TouchListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnScrollListener(this);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnScrollListener(this);
	}

	TextView mAlphabateView = null;

	public void setAlphabateView(View view)
	{
		mAlphabateView = (TextView) view;
		mAlphabateView.setVisibility(GONE);
	}	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		// In a list 1080 pixels wide a move at x 1031 or more starts the mode, but not while item
		// 0 is the first visible one; once on, it stays on until the finger lifts.
		if (!isFastScroll && action == MotionEvent.ACTION_MOVE && ev.getX() > getWidth() - 50 && getFirstVisiblePosition() != 0)
		{
			isFastScroll = true;
			mAlphabateView.setVisibility(VISIBLE);
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			isFastScroll = false;
			mAlphabateView.setVisibility(GONE);
		}
		return super.onTouchEvent(ev);
	}

	public boolean isFastScroll()
	{
		return isFastScroll;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (isFastScroll && getChildCount() > 0)
		{
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{
		
	}
}
