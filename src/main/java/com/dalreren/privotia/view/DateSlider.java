/*
 * Gallery of MyDate items backed by DateAdapter, whose selected index is kept in step by the
 * setSelection override. The first init creates the adapter and selection listener; later calls
 * only swap the dates. setOnDateListener must be called before a selection fires, since the
 * listener is called directly.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.dalreren.privotia.adapters.DateAdapter;
import com.dalreren.privotia.models.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateSlider extends Gallery
{

	DateAdapter mAdapter;
	OnDateListener mDateListener;

	public DateSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setCallbackDuringFling(false);
	}

	public interface OnDateListener
	{
		public void onDateChanged(MyDate day);
	}

	public void setOnDateListener(OnDateListener listener)
	{
		mDateListener = listener;
	}

	public void init(List<MyDate> dates, boolean showTodayDate)
	{
		if (mAdapter == null)
		{
			mAdapter = new DateAdapter(getContext(), dates, this);
			setAdapter(mAdapter);
			setOnItemSelectedListener(new OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					setSelection(pos);
					mDateListener.onDateChanged(mAdapter.getItem(pos));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

		}
		else
		{
			mAdapter.setDates(dates);
		}
		if (showTodayDate && mAdapter.getCount() > 0)
		{
			// today becomes 01:01:01 of the current day; isToday matches today's dates and
			// cal.after(today) any later day, so for dates from the 3rd to the 7th with today the
			// 5th, index 2 is selected.
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 1);
			today.set(Calendar.MINUTE, 1);
			today.set(Calendar.SECOND, 1);
			int counter = 0;
			// If every date is in the past the loop finds nothing and the selection stays at -1.
			setSelection(-1);
			for (MyDate date : dates)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(date.getDate());
				if (DateUtils.isToday(cal.getTimeInMillis()) || cal.after(today))
				{
					setSelection(counter);
					break;
				}
				counter++;
			}
		}
		else
		{
			setSelection(mAdapter.getSelectedIndex());
		}
	}

	@Override
	public void setSelection(int position)
	{
		if (position < mAdapter.getCount())
			mAdapter.setSelectedIndex(position);
		super.setSelection(position);
	}

	public void init(Date fromDate, Date toDate)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(fromDate);
		ArrayList<MyDate> dates = new ArrayList<MyDate>();
		// Each day keeps fromDate's time of day, so from 10:00 on the 1st to 09:00 on the 3rd
		// gives the 1st and 2nd only.
		while (cal.getTimeInMillis() <= toDate.getTime())
		{
			// Labels follow day-of-month parity: the 30th gets A, the 31st B, and the following
			// 1st B again.
			dates.add(new MyDate(cal.getTime(), (cal.get(Calendar.DAY_OF_MONTH) % 2 == 0 ? "A" : "B")));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		init(dates, true);

	}

	public MyDate getSelectedDate()
	{
		return mAdapter.getItem(mAdapter.getSelectedIndex());
	}

}
