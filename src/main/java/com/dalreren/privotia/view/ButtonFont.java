/*
 * Button whose typeface comes from FontUtils, chosen by the fontIndex attribute of the konicSlab
 * styleable. Without attributes, as with the single-argument constructor, or without that
 * attribute, it uses KS_BOOK_ITALIC; in the layout editor the typeface is left unchanged.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalreren.privotia.utils.FontUtils;

import privotia.doxpatient.R;

public class ButtonFont extends Button
{

	public ButtonFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	public ButtonFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public ButtonFont(Context context)
	{
		super(context);
		init(null);
	}
	
	void init(AttributeSet attrs)
	{
		if (!isInEditMode())
		{
			setTypeface(FontUtils.getFont(getFontIndex(attrs), getContext()));
		}

	}

	int getFontIndex(AttributeSet attrs)
	{
		int index = FontUtils.KS_BOOK_ITALIC;
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.konicSlab);
			final int N = a.getIndexCount();
			for (int i = 0; i < N; ++i)
			{
				int attr = a.getIndex(i);
				switch (attr)
				{
					// first attribute of the konicSlab styleable: the font index
					case R.styleable.konicSlab_fontIndex:
						index = a.getInt(attr, FontUtils.KS_BOOK_ITALIC);
						break;
				}
			}
			// The TypedArray is handed back once read and must not be used after recycle.
			a.recycle();
		}
		return index;
	}
}
