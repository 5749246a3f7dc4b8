/*
 * Lists doctors from a cursor as rows with a "Dr." name, a last-visit date and a profile picture.
 * newView builds the row and its ViewHolder and makes the adapter the click listener of the action
 * icon. bindView fills the row and tags that icon with the cursor position. A click reads the tag
 * back, looks up the doctor's id and type at that position and starts PrescriptionActivity for a
 * result through the hosting BaseActivity.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreren.privotia.fragments.HomeFragment;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;
import com.squareup.picasso.Picasso;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.PrescriptionActivity;
import privotia.doxpatient.R;

public class DoctorsAdapter extends CursorAdapter implements View.OnClickListener {
    BaseActivity mActivity;
    /**
     * Column indexes read once from the cursor passed to the constructor.
     */
    int first, last, lastVisit, count, photo_url;

    public class ViewHolder {
        TextView tvName;
        TextView tvDate;
        ProfileImageView ivPic;
        ImageView ivVerified;
        ImageView ivAction;
    }

    public String getDoctorId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        // The column index is looked up by name on each call, unlike the indexes cached in the
        // constructor.
        return cursor.getString(cursor.getColumnIndex("id"));
    }

    public String getDoctorType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("doctor_type"));
    }

    public DoctorsAdapter(BaseActivity context, Cursor c) {
        super(context, c, false);
        first = c.getColumnIndex("first");
        last = c.getColumnIndex("last");
        lastVisit = c.getColumnIndex("last_visit");
        count = c.getColumnIndex("count");
        photo_url = c.getColumnIndex("photo_url");
        this.mActivity = context;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in bindView, and parsing its string form turns it back into
        // the cursor position.
        int iPos = Integer.parseInt(v.getTag().toString());
        Intent intent = new Intent(mActivity, PrescriptionActivity.class);
        intent.putExtra("doctor_id", getDoctorId(iPos));
        intent.putExtra("doctor_type", getDoctorType(iPos));
        intent.putExtra("is_prescription", true);
        mActivity.startActivityForResult(intent, HomeFragment.REQ_PRESCRIPTION);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String fName = validate(c.getString(first));
        // Both name parts pass through validate, so null or the text "null" shows as empty, and
        // double spaces in the last name collapse, e.g. "van  Dyke" becomes "van Dyke" before
        // Utils.capitalize is applied.
        String name = String.format("Dr. %s %s", Utils.capitalize(fName),
                Utils.capitalize(validate(c.getString(last)).replace("  ", " ").trim()));
        holder.tvName.setText(name);
        holder.tvDate.setText(Utils.formatDateDDMMYYYY(c.getString(lastVisit)));
        holder.ivAction.setTag(c.getPosition());
        String url = c.getString(photo_url);
        // With no photo URL the placeholder is set directly, which also replaces any picture left
        // on a recycled row.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context)
                    .load(url)
                    .error(R.drawable.ic_profile_black_listing)
                    .placeholder(R.drawable.ic_profile_black_listing).into(holder.ivPic);
        } else {
            holder.ivPic.setImageResource(R.drawable.ic_profile_black_listing);
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View cv = LayoutInflater.from(mActivity).inflate(R.layout.row_patient, null);
        holder.ivAction = (ImageView) cv.findViewById(R.id.imageViewAction);
        holder.tvName = (TextView) cv.findViewById(R.id.textViewName);
        holder.tvDate = (TextView) cv.findViewById(R.id.textViewLastVisit);
        holder.ivPic = (ProfileImageView) cv.findViewById(R.id.imageViewProfilePic);
        holder.ivVerified = (ImageView) cv.findViewById(R.id.imageViewIsVerified);
        holder.ivAction.setOnClickListener(this);
        cv.setTag(holder);
        return cv;
    }

    /**
     * Returns "" for null or for text that is "null" after trimming, otherwise the trimmed text,
     * e.g. " Rao " gives "Rao".
     */
    static String validate(String string) {
        if (string == null)
            return "";
        if (string.trim().equals("null"))
            return "";
        return string.trim();
    }
}
