/*
 * Binds report rows from a database cursor into list rows showing description and created date,
 * and opens a report in PrescriptionActivity when a row's action icon is tapped. Column indexes
 * are read once in the constructor, so a cursor swapped in later must keep the same columns.
 * bindView stores the cursor position as the action icon's tag; onClick reads it back, moves the
 * cursor there and reads that row's "id". The constructor reads columns from c, so it needs a
 * non-null cursor.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreren.privotia.fragments.HomeFragment;
import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.PrescriptionActivity;
import privotia.doxpatient.R;

public class ReportsAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * Cursor column indexes, -1 for any column the query lacks.
     */
    int description, date, count;

    /**
     * Moves the adapter's cursor itself, so its position stays changed after the call; the "id"
     * index is looked up on each call.
     */
    public String getReportId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return c.getString(c.getColumnIndex("id"));
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer position set in bindView, turned back into an int through its
        // text.
        int position = Integer.parseInt(view.getTag().toString());
        Intent intent = new Intent(mActivity, PrescriptionActivity.class);
        intent.putExtra("report_id", getReportId(position));
        intent.putExtra("is_prescription", false);
        // REQ_REPORT lets the calling screen tell this result apart from its other requests.
        mActivity.startActivityForResult(intent, HomeFragment.REQ_REPORT);
    }

    BaseActivity mActivity;

    public ReportsAdapter(BaseActivity context, Cursor c) {
        // false turns off auto-requery, so rows refresh only when the owner swaps or changes the
        // cursor.
        super(context, c, false);

        mActivity = context;

        description = c.getColumnIndex("description");
        date = c.getColumnIndex("created");

        count = c.getColumnIndex("count");
    }

    public class ViewHolder {
        ImageView ivAction, ivPic;
        TextView tvDescription, tvDate;
        /**
         * Upper-cased first character of the cleaned description, e.g. " blood test" gives "B";
         * empty when there is no description.
         */
        public String alpha = "";
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String disc = validate(c.getString(description));
        holder.tvDescription.setText(disc);
        holder.tvDate.setText(Utils.formatDateDDMMYYYY(c.getString(date)));
        holder.ivAction.setTag(c.getPosition());
        holder.alpha = disc.length() > 0 ? ("" + disc.charAt(0)).toUpperCase() : "";
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View cv = LayoutInflater.from(mActivity).inflate(R.layout.row_report, null);
        holder.ivAction = (ImageView) cv.findViewById(R.id.imageViewAction);
        holder.tvDescription = (TextView) cv.findViewById(R.id.textViewDescription);
        holder.tvDate = (TextView) cv.findViewById(R.id.textViewLastVisit);
        holder.ivPic = (ImageView) cv.findViewById(R.id.imageViewProfilePic);

        holder.ivAction.setOnClickListener(this);
        // The action icon is hidden as each row is created, and bindView does not change its
        // visibility.
        holder.ivAction.setVisibility(View.GONE);
        cv.setTag(holder);
        return cv;
    }


    /**
     * Null, or text that trims to "null", becomes ""; anything else is trimmed, e.g. " null "
     * gives "" and " Scan " gives "Scan".
     */
    static String validate(String string) {
        return string == null ? "" : (string.trim().equals("null") ? "" : string.trim());
    }
}
