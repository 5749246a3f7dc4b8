package com.dalreren.privotia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round profile picture: the image is clipped to a circle with a coloured ring around it.
 */
public class ProfileImageView extends ImageView
{
	Paint mBorderPaint;
	Path mClipPath = new Path();

	public ProfileImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mBorderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color)
	{
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The ring is stroked on the circle's edge, so the circle is inset by half its width.
		float radius = Math.min(cx, cy) - mBorderPaint.getStrokeWidth() / 2;

		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		canvas.drawCircle(cx, cy, radius, mBorderPaint);
	}
}
