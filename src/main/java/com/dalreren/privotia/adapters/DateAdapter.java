/*
 * Feeds a date strip in which each MyDate becomes a row showing the day of the month and the
 * weekday and month names taken from string arrays. One selected index, changed through
 * setSelectedIndex, colors its row with the primary color. Other rows are dimmed unless their
 * status contains "0", "1" or "2". Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreren.privotia.models.MyDate;
import com.dalreren.privotia.view.DateSlider;

import privotia.doxpatient.R;

import java.util.Calendar;
import java.util.List;

public class DateAdapter extends BaseAdapter {

    Context mContext;
    List<MyDate> mDates;
    /**
     * Index of the highlighted row, -1 when none.
     */
    private int mIndex = -1;
    String[] mDays;
    String[] mMonths;
    DateSlider mSlider;

    class ViewHolder {
        TextView tvDate;
        TextView tvDay;
        TextView tvMonth;
    }

    public DateAdapter(Context context, List<MyDate> dates, DateSlider slider) {
        this.mDates = dates;
        this.mContext = context;
        this.mDays = context.getResources().getStringArray(R.array.week_days);
        this.mMonths = context.getResources().getStringArray(R.array.months);
        this.mSlider = slider;
        // The first date starts selected, and an empty list leaves nothing selected; the list must
        // not be null here because size() is called on it.
        this.mIndex = (dates.size() > 0) ? 0 : -1;
    }

    @Override
    public int getCount() {
        return mDates == null ? 0 : mDates.size();
    }

    @Override
    public MyDate getItem(int i) {
        return mDates.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View cv, ViewGroup viewGroup) {

        ViewHolder holder;
        if (cv == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cv = inflater.inflate(R.layout.row_date_slider, null);
            holder.tvDate = (TextView) cv.findViewById(R.id.textViewDate);
            holder.tvDay = (TextView) cv.findViewById(R.id.textViewDay);
            holder.tvMonth = (TextView) cv.findViewById(R.id.textViewMonth);
            // Text sizes are set only on inflation, since recycled rows keep them.
            holder.tvDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            holder.tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            cv.setTag(holder);
        } else {
            holder = (ViewHolder) cv.getTag();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDates.get(i).getDate());
        holder.tvDate.setText("" + cal.get(Calendar.DATE));
        // Calendar numbers weekdays 1 to 7 starting with Sunday, so subtracting one maps Sunday to
        // week_days[0]; months run 0 to 11 and index months directly, e.g. a March date gives
        // MONTH 2.
        holder.tvDay.setText(mDays[cal.get(Calendar.DAY_OF_WEEK) - 1]);
        holder.tvMonth.setText(mMonths[cal.get(Calendar.MONTH)]);
        int color = mContext.getResources().getColor(R.color.textColorBlack87);
        if (mIndex == i) {
            color = mContext.getResources().getColor(R.color.colorPrimary);
        } else {
            // The status check runs only for unselected rows, so the selected color wins over
            // dimming.
            if (!(mDates.get(i).getStatus().contains("0") || mDates.get(i).getStatus().contains("1") || mDates.get(i).getStatus().contains("2")))
                color = mContext.getResources().getColor(R.color.textColorBlack54);
        }
        holder.tvDate.setTextColor(color);
        holder.tvDay.setTextColor(color);
        holder.tvMonth.setTextColor(color);
        return cv;
    }

    public void setSelectedIndex(int index) {
        this.mIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return mIndex;
    }

    public void setDates(List<MyDate> dates) {
        // The selected index is kept, so after the swap it may point at a different date or past
        // the end.
        this.mDates = dates;
        notifyDataSetChanged();
    }
}
