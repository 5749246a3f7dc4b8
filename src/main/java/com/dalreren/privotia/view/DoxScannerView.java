/*
 * Barcode scanner view from the ZBar scanner library. It overrides only the viewfinder factory, so
 * the frame border is drawn in the app's primary colour instead of the library's default.
 * Everything else, decoding included, is inherited.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import privotia.doxpatient.R;

/**
 * ZBar scanner view whose viewfinder frame is drawn in the app's primary colour.
 */
public class DoxScannerView extends ZBarScannerView
{
	public DoxScannerView(Context context)
	{
		super(context);
	}

	@Override
	protected IViewFinder createViewFinderView(Context context)
	{
		ViewFinderView viewFinder = new ViewFinderView(context);
		viewFinder.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
		return viewFinder;
	}
}
