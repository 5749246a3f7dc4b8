/*
 * FrameLayout that reports it can scroll vertically in a given direction when it or any direct
 * child can, so callers asking this layout also see scrollable content inside it.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdvFrameLayout extends FrameLayout
{

	public AdvFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AdvFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean canScrollVertically(int direction)
	{
		boolean scrollTo = super.canScrollVertically(direction);
		if (!scrollTo)
		{
			final int cc = getChildCount();
			// Only direct children are asked; the search stops at the first that can scroll.
			for (int i = 0 ; i < cc ; i++)
			{
				View child = getChildAt(i);
				if (child.canScrollVertically(direction))
				{
					scrollTo = true;
					break;
				}
			}			
		}
		return scrollTo;		
	}
}
