/*
 * Shows doctors from a cursor as single text rows reading "first last" for an auto-complete field.
 * Column indexes are looked up once from the initial cursor. Each bound row is tagged with its
 * cursor position, so a click handler can pass that position to the AtPosition lookups for id,
 * type or trimmed name.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import privotia.doxpatient.R;

public class DoctorAutoCompleteAdapter extends CursorAdapter {

    /**
     * To hold Cursor indexes.
     */
    int iFirst, iLast, iId, iType;

    View.OnClickListener mOnClickListener;

    public DoctorAutoCompleteAdapter(Context context, Cursor c) {
        super(context, c, false);
        // These indexes come from this cursor only, so any cursor swapped in later must have the
        // same columns at the same positions.
        iFirst = c.getColumnIndex("first");
        iLast = c.getColumnIndex("last");
        iId = c.getColumnIndex("id");
        iType = c.getColumnIndex("doctor_type");
    }

    public void setOnClickListener(View.OnClickListener l) {
        this.mOnClickListener = l;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Get LayoutInflater here
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView text1 = (TextView) v;
        text1.setTextColor(mContext.getResources().getColor(R.color.black_light));
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The listener is captured when the row is created, so setOnClickListener has to be called
        // before rows are built for them to get it.
        v.setOnClickListener(mOnClickListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        TextView text1 = (TextView) view;
        text1.setText(c.getString(iFirst) + " " + c.getString(iLast));
        view.setTag(c.getPosition());
    }

    public String getDoctorIdAtPosition(int position) {
        // Moves the adapter's shared cursor and leaves it at the requested position.
        mCursor.moveToPosition(position);
        return mCursor.getString(iId);
    }

    public String getDoctorTypeAtPosition(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getString(iType);
    }

    public String getDoctorNameAtPosition(int position) {
        mCursor.moveToPosition(position);
        // trim drops the joining space when one part is empty, e.g. "Ann" and "" give "Ann".
        return (mCursor.getString(iFirst) + " " + mCursor.getString(iLast)).trim();
    }
}
