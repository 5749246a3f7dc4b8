package com.dalreren.privotia.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

public class SVGImageView
{
	/**
	 * Draws the SVG over the background, both enlarged by scale; SVG units are background pixels.
	 * With no background the picture takes the SVG's own size (its viewBox when it gives no
	 * width or height) times scale.
	 */
	public static Bitmap createBitmapFromSvg(SVG svg, Bitmap background, float scale)
	{
		float width, height;
		if (background != null)
		{
			width = background.getWidth();
			height = background.getHeight();
		}
		else
		{
			width = svg.getDocumentWidth();
			height = svg.getDocumentHeight();
			if ((width <= 0 || height <= 0) && svg.getDocumentViewBox() != null)
			{
				RectF box = svg.getDocumentViewBox();
				width = box.width();
				height = box.height();
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		if (background != null)
		{
			canvas.drawBitmap(background, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		// An SVG without its own width and height fills the background's area.
		svg.renderToCanvas(canvas, new RectF(0, 0, width, height));
		return bitmap;
	}
}
