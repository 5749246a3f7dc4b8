package com.dalreren.privotia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import privotia.doxpatient.R;

/**
 * A week-day toggle of WorkingHoursView: a selected day is drawn white on a filled circle.
 * WorkingHoursView reads and sets the two fields directly.
 */
public class DayView extends TextView {
    boolean isSelected = false;
    /**
     * Set by WorkingHoursView.setReadOnly; the clicks are ignored there.
     */
    boolean isReadOnly = false;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        isSelected = selected;
        int primary = getResources().getColor(R.color.colorPrimary);
        if (selected) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(primary);
            setBackgroundDrawable(circle);
            setTextColor(Color.WHITE);
        } else {
            setBackgroundDrawable(null);
            setTextColor(primary);
        }
    }
}
