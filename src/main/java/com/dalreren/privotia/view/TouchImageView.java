package com.dalreren.privotia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image, zooms it with a pinch (1x to 4x) and pans it with a drag. A tap
 * still reaches the OnClickListener.
 */
public class TouchImageView extends ImageView
{
	static final float MAX_SCALE = 4f;

	Matrix mMatrix = new Matrix();
	/** Zoom relative to the fitted image, 1 when fitted. */
	float mScale = 1f;
	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;

	public TouchImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float factor = detector.getScaleFactor();
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
				factor = scale / mScale;
				mScale = scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				mMatrix.postTranslate(-distanceX, -distanceY);
				fixTranslation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return performClick();
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Centres the whole image in the view at zoom 1. */
	void fitImage()
	{
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			return;
		}
		float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(fit, fit);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	RectF getImageRect()
	{
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the image centred on an axis where it is smaller than the view, else edge to edge. */
	void fixTranslation()
	{
		if (getDrawable() == null)
		{
			return;
		}
		RectF rect = getImageRect();
		mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	static float correction(float start, float end, float size)
	{
		if (end - start <= size)
		{
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			return -start;
		}
		if (end < size)
		{
			return size - end;
		}
		return 0;
	}

	/** True while the zoomed image still has hidden content on that side (direction < 0: left). */
	@Override
	public boolean canScrollHorizontally(int direction)
	{
		if (getDrawable() == null)
		{
			return false;
		}
		RectF rect = getImageRect();
		return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A second finger cancels the tap, so a pinch never counts as a click.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
