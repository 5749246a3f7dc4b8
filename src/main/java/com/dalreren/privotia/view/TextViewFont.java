/*
 * TextView with the same konicSlab font index handling as the other font views, plus a mandatory
 * mode that shifts the text right and draws the ic_access_time bitmap at the top-left corner in
 * the freed space. Bitmap and paint are made in every case; only the typeface lookup is skipped in
 * the layout editor.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalreren.privotia.utils.FontUtils;

import privotia.doxpatient.R;

public class TextViewFont extends TextView
{
	Paint mPaint = null;
	boolean isMandatory = false;

	public TextViewFont(Context context)
	{
		super(context);
		init(null);
	}

	Bitmap starBitmap;

	public TextViewFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	public TextViewFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	void init(AttributeSet attrs)
	{
		// setMandatory needs this bitmap's width, so it must exist before any call; every
		// constructor runs init.
		starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_access_time);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(getTextSize());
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
			a.recycle();
		}
		return index;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isMandatory)
		{
			// Drawn after the text at (0, 0), so it sits over anything at the top-left corner.
			canvas.drawBitmap(starBitmap, 0, 0, mPaint);
		}
	}

	public void setMandatory(boolean value)
	{
		// Reserves the icon width plus 4 pixels of left padding for the icon when turned on, and
		// gives it back when turned off.
		int width = starBitmap.getWidth() + 4;
		// For a 24-pixel icon the shift is 28; calling setMandatory(true) twice still adds 28 only
		// once.
		if (value != isMandatory)
			setPadding(getPaddingLeft() + (value ? width : -width), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		isMandatory = value;
	}

}
