package com.dalreren.privotia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView kept to one line, whatever the layout says.
 */
public class SingleLineAutoCompleteTextView extends AutoCompleteTextView
{
	public SingleLineAutoCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSingleLine(true);
	}
}
