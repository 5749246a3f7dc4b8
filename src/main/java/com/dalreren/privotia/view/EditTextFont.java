/*
 * EditText that takes its typeface from the konicSlab fontIndex attribute and can be flagged
 * mandatory, which widens the left padding by the width of a star and draws a red star in that
 * space. The star paint is created together with the typeface, outside the layout editor only.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalreren.privotia.utils.FontUtils;

import privotia.doxpatient.R;

public class EditTextFont extends EditText
{
	boolean isMandatory = false;

	public EditTextFont(Context context)
	{
		super(context);
		init(null);
	}

	public EditTextFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	public EditTextFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	Paint mPaint = null;

	void init(AttributeSet attrs)
	{
		if (!isInEditMode())
		{
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.RED);
			// The star keeps the text size from construction; later text size changes do not reach
			// it.
			mPaint.setTextSize(getTextSize());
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

	public void setMandatory(boolean isMandatory)
	{
		// The star's width is measured with the field's own text paint, so it follows the current
		// typeface and size, not mPaint.
		Rect bounds = new Rect();
		Paint textPaint = getPaint();
		String star="*";
		textPaint.getTextBounds(star,0,star.length(),bounds);
		int width=bounds.width();
		// Only a change of state moves the text: on adds the room, off takes it back.
		if (isMandatory != this.isMandatory)
			setPadding(getPaddingLeft() + (isMandatory ? width : -width), getPaddingTop(), getPaddingRight(),
					getPaddingBottom());
		this.isMandatory = isMandatory;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isMandatory)
		{
			String star = "*";
			// The star is drawn at x 0 with its baseline one text size below the top.
			canvas.drawText(star, 0 ,getTextSize(), mPaint);
		}
	}
}
