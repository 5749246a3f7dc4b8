/*
 * Form for one clinic: name and location inputs above a list of WorkingHoursView rows, with a link
 * that appends an empty row. workingHoursViews holds the same rows in the same order as llTime,
 * and setData rebuilds both from a Clinic. As each row's listener it removes a day from the other
 * rows when one row selects it, and drops a row from both list and layout when the row asks.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreren.privotia.models.Clinic;
import com.dalreren.privotia.models.WorkingHour;

import privotia.doxpatient.R;

import java.util.ArrayList;
import java.util.List;

public class WorkingHoursMainView extends LinearLayout implements View.OnClickListener, WorkingHoursView.OnDaySelectedListener {
    TextInput etName,etLocation;
    LinearLayout llTime;
    TextView tvAddAlternate;
    ArrayList<WorkingHoursView> workingHoursViews;
    Clinic mClinic;

    public WorkingHoursMainView(Context context) {
        super(context);
        workingHoursViews = new ArrayList<>();
        init();
    }

    public WorkingHoursMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        workingHoursViews = new ArrayList<>();
        init();
    }

    public WorkingHoursMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        workingHoursViews = new ArrayList<>();
        init();
    }

    void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_working_hrs_1, null);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These lookups must follow addView, since findViewById searches this view's children.
        etName = (TextInput) findViewById(R.id.editTextHospitalName);
        etLocation = (TextInput) findViewById(R.id.editTextLocation);
        llTime = (LinearLayout) findViewById(R.id.linearLayoutHours);
        tvAddAlternate = (TextView) findViewById(R.id.textViewWorkingAddAnother);
        tvAddAlternate.setOnClickListener(this);
    }

    public void setData(Clinic clinic) {
        mClinic = clinic;
        // A null clinic resets the form to blank fields and one empty row.
        if (mClinic == null) {
            llTime.removeAllViews();
            workingHoursViews.clear();
            addWorkingHoursView(null);
            etName.setText("");
            etLocation.setText("");
        } else {
            etName.setText(mClinic.getName());
            etLocation.setText(mClinic.getLocation());
            llTime.removeAllViews();
            workingHoursViews.clear();
            List<WorkingHour> whs = mClinic.getWorkingHours();
            // A clinic with null or empty hours also gets one empty row, so setData always leaves
            // at least one row on screen.
            if (whs != null && whs.size() > 0)
                for (WorkingHour wh : whs)
                    addWorkingHoursView(wh);
            else
                addWorkingHoursView(null);
        }
    }

    public void addWorkingHoursView(WorkingHour workingHour) {
        WorkingHoursView workingHoursView = new WorkingHoursView(getContext(), this);
        workingHoursView.setData(workingHour);
        // The row goes into the list and into llTime together; daySelected walks the list and
        // onRemove takes the row out of both.
        workingHoursViews.add(workingHoursView);
        llTime.addView(workingHoursView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    @Override
    public void onClick(View v) {
        addWorkingHoursView(null);
    }

    @Override
    public void daySelected(WorkingHoursView view, String day) {
        // With Monday held in rows 1 and 3 and the user picking it in row 2, rows 1 and 3 drop
        // Monday and row 2 keeps it.
        for (WorkingHoursView workingHoursView : workingHoursViews) {
            if (workingHoursView != view) {
                if (workingHoursView.getSelectedDays().contains(day)) {
                    workingHoursView.deSelectDay(day);
                }
            }
        }
    }

    @Override
    public void onRemove(WorkingHoursView view) {
        for (WorkingHoursView workingHoursView : workingHoursViews) {
            if (workingHoursView == view) {
                // The break matters: going on with the for-each loop after remove could throw
                // ConcurrentModificationException.
                workingHoursViews.remove(view);
                llTime.removeView(view);
                break;
            }
        }
    }
}
