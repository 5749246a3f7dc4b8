/*
 * Shows one working-hours entry as a row with seven day toggles and two start/end time ranges, and
 * keeps the chosen day codes ("0" for Sunday through "6" for Saturday) in the shared days list.
 * setData fills the toggles and time labels from a WorkingHour. Clicks then change that state: a
 * day click flips the toggle, updates days and may call the listener, and a time-label click opens
 * a MyTimeDialog that writes a 12-hour "hh:mm AM" string back into the label. setReadOnly stops
 * all clicks, and the owner reads the result through getSelectedDays or turns a day off with
 * deSelectDay.
 */
package com.dalreren.privotia.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalreren.privotia.models.WorkingHour;

import privotia.doxpatient.R;

import java.util.ArrayList;
import java.util.List;

public class WorkingHoursView extends LinearLayout implements View.OnClickListener {

    TextView tvStart1;
    TextView tvEnd1;
    TextView tvStart2;
    TextView tvEnd2;
    DayView sunday;
    DayView monday;
    DayView tuesday;
    DayView wednesday;
    DayView thursday;
    DayView friday;
    DayView saturday;

    /**
     * Selected day codes; setData, onClick and deSelectDay all edit this one list.
     */
    ArrayList<String> days = new ArrayList<>();
    /**
     * When true, onClick returns at once, so neither days nor times can change.
     */
    boolean isReadOnly = false;
    WorkingHour mHour;

    /**
     * daySelected fires only when a day is turned on, with that day's code.
     */
    public interface OnDaySelectedListener{
        void daySelected(WorkingHoursView view, String day);
        void onRemove(WorkingHoursView view);
    }

    OnDaySelectedListener listener;

    /**
     * The listener may be null; onClick checks it before each call.
     */
    public WorkingHoursView(Context context, OnDaySelectedListener listener){
        super(context);
        this.listener = listener;
        init();
    }

    void init(){
        // The row is inflated without a parent and then added with full width and wrap-content
        // height.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.row_working_hrs_2, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // findViewById searches the child just added, so these lookups must come after addView.
        tvStart1 = (TextView) findViewById(R.id.textViewStart1);
        tvStart2 = (TextView) findViewById(R.id.textViewStart2);
        tvEnd1 = (TextView) findViewById(R.id.textViewEnd1);
        tvEnd2 = (TextView) findViewById(R.id.textViewEnd2);
        sunday = (DayView) findViewById(R.id.sunday);
        monday = (DayView) findViewById(R.id.monday);
        tuesday = (DayView) findViewById(R.id.tuesday);
        wednesday = (DayView) findViewById(R.id.wednesday);
        thursday = (DayView) findViewById(R.id.thursday);
        friday = (DayView) findViewById(R.id.friday);
        saturday = (DayView) findViewById(R.id.saturday);

        // The days and the four time labels all go to this view's onClick, which tells them apart
        // by type.
        sunday.setOnClickListener(this);
        monday.setOnClickListener(this);
        tuesday.setOnClickListener(this);
        wednesday.setOnClickListener(this);
        thursday.setOnClickListener(this);
        friday.setOnClickListener(this);
        saturday.setOnClickListener(this);

        tvStart1.setOnClickListener(this);
        tvStart2.setOnClickListener(this);
        tvEnd1.setOnClickListener(this);
        tvEnd2.setOnClickListener(this);
    }

    public void setData(WorkingHour hour){

        mHour = hour;

        // The labels go back to placeholders first, so a null hour or a missing timing leaves no
        // text from an earlier call.
        tvStart1.setText(R.string.hh_mm_am);
        tvEnd1.setText(R.string.hh_mm_pm);
        tvStart2.setText(R.string.hh_mm_am);
        tvEnd2.setText(R.string.hh_mm_pm);

        // A null hour empties days and returns before any colors, toggles or times are set.
        if(mHour == null) {
            days.clear();
            invalidate();
            return;
        }

        // Each day code is trimmed, so " 1" from the model matches "1" below. Days of an earlier
        // call are dropped first.
        days.clear();
        for(String d : mHour.getDayOfWeek()){
            days.add(d.trim());
        }

        // setReadOnly sets colorPrimaryDark on these same labels, so whichever of the two runs
        // last decides their color.
        int color = getContext().getResources().getColor(R.color.gray_profile);
        tvStart1.setTextColor(color);
        tvStart2.setTextColor(color);
        tvEnd1.setTextColor(color);
        tvEnd2.setTextColor(color);

        // Each toggle is set from the codes; for example, days ["1","3"] select Monday and
        // Wednesday and clear the other five.
        sunday.setSelected(days.contains("0"));
        monday.setSelected(days.contains("1"));
        tuesday.setSelected(days.contains("2"));
        wednesday.setSelected(days.contains("3"));
        thursday.setSelected(days.contains("4"));
        friday.setSelected(days.contains("5"));
        saturday.setSelected(days.contains("6"));

        tvStart1.setText(R.string.hh_mm_am);
        tvEnd1.setText(R.string.hh_mm_pm);

        // Only the first two timings are shown. A timing such as "09:00 AM-01:00 PM" splits on "-"
        // into start "09:00 AM" and end "01:00 PM", and an entry with no "-" fills only the start.
        List<String> times = mHour.getTiming();
        if(times.size() > 0){
            String[] time = times.get(0).split("-");
            if(time.length > 0)
                tvStart1.setText(time[0]);
            if(time.length > 1)
                tvEnd1.setText(time[1]);
        }

        tvStart2.setText(R.string.hh_mm_am);
        tvEnd2.setText(R.string.hh_mm_pm);

        if(times.size() > 1){
            String[] time = times.get(1).split("-");
            if(time.length > 0)
                tvStart2.setText(time[0]);
            if(time.length > 1)
                tvEnd2.setText(time[1]);
        }
    }

    @Override
    public void onClick(View v) {
        if(isReadOnly)
            return;

        // Days are checked first, and any other TextView that is clicked opens a time dialog.
        if(v instanceof DayView) {
            DayView dayView = (DayView) v;
            dayView.setSelected(!dayView.isSelected);
            // Sunday is the default because it is the only day view not matched below.
            String day = "0";
            if(dayView == monday)
                day = "1";
            else if(dayView == tuesday)
                day = "2";
            else if(dayView == wednesday)
                day = "3";
            else if(dayView == thursday)
                day = "4";
            else if(dayView == friday)
                day = "5";
            else if(dayView == saturday)
                day = "6";

            // Removing before adding keeps each code in the list at most once, whether the day was
            // turned on or off.
            days.remove(day);
            if(dayView.isSelected)
                days.add(day);

            // Turning a day off is not reported to the listener.
            if(listener != null)
                if(dayView.isSelected)
                    listener.daySelected(this, day);
        }
        else if(v instanceof TextView){
            new MyTimeDialog(getContext(), (TextView) v).show();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this view's state.
     */
    public ArrayList<String> getSelectedDays(){
        return days;
    }

    /**
     * Wraps a TimePickerDialog tied to one label, and the picked time is written back into that
     * label.
     */
    class MyTimeDialog implements TimePickerDialog.OnTimeSetListener{

        TextView tvTime;
        TimePickerDialog dialog;

        public MyTimeDialog(Context context, TextView tv){
            tvTime = tv;

            // Start from the time already shown, unless it is still the "HH:MM" placeholder
            String time = tvTime.getText().toString();
            // A placeholder label opens the picker at 07:00.
            int hourOfDay = 7;
            int minute = 0;
            if(!time.contains("HH")){
                // Shown text must have a space before its AM/PM suffix. "01:30 PM" opens at 13:30,
                // "12:30 PM" at 12:30 and "12:30 AM" at 00:30.
                int index = time.indexOf(" ");
                String[] t = time.substring(0, index).split(":");
                hourOfDay = Integer.parseInt(t[0]) % 12;
                minute = Integer.parseInt(t[1]);
                if(time.endsWith("PM"))
                    hourOfDay += 12;
            }

            // false asks for a 12-hour picker, which matches the AM/PM text.
            dialog = new TimePickerDialog(context, this, hourOfDay, minute, false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String ampm = "AM";
            if(hourOfDay >= 12)
                ampm = "PM";

            // 14:05 becomes "02:05 PM", 9:30 "09:30 AM", 12:10 "12:10 PM" and 0:10 "12:10 AM",
            // the same form the constructor parses back.
            String time = String.format("%02d:%02d %s",
                    hourOfDay % 12 == 0 ? 12 : hourOfDay % 12
                    , minute, ampm);
            tvTime.setText(time);
            // A picked time gets the same gray that setData gives to filled times.
            tvTime.setTextColor(getContext().getResources().getColor(R.color.gray_profile));
        }

        public void show(){
            dialog.show();
        }
    }

    /**
     * Clears one day's toggle and code without telling the listener. An unknown code changes no
     * toggle, and removing it leaves days as it was.
     */
    public void deSelectDay(String day) {
        if(day.equals("0"))
            sunday.setSelected(false);
        else if(day.equals("1"))
            monday.setSelected(false);
        else if(day.equals("2"))
            tuesday.setSelected(false);
        else if(day.equals("3"))
            wednesday.setSelected(false);
        else if(day.equals("4"))
            thursday.setSelected(false);
        else if(day.equals("5"))
            friday.setSelected(false);
        else if(day.equals("6"))
            saturday.setSelected(false);
        days.remove(day);
    }

    /**
     * The flag goes to this view and to each day view. The color becomes colorPrimaryDark whether
     * value is true or false, and this also covers the slash and both dashes.
     */
    public void setReadOnly(boolean value) {
        isReadOnly = value;
        sunday.isReadOnly = value;
        monday.isReadOnly = value;
        tuesday.isReadOnly = value;
        wednesday.isReadOnly = value;
        thursday.isReadOnly = value;
        friday.isReadOnly = value;
        saturday.isReadOnly = value;

        int color = getContext().getResources().getColor(R.color.colorPrimaryDark);
        tvEnd1.setTextColor(color);
        tvEnd2.setTextColor(color);
        tvStart1.setTextColor(color);
        tvStart2.setTextColor(color);
        ((TextView) findViewById(R.id.textViewSlash)).setTextColor(color);
        ((TextView) findViewById(R.id.textViewDash1)).setTextColor(color);
        ((TextView) findViewById(R.id.textViewDash2)).setTextColor(color);
    }
}
