/*
 * Binds rows of a share-history cursor, each a prescription or report sent to an email or phone,
 * into list rows. Column indexes are read once in the constructor; bindView then reads each row's
 * model, id, share date, doctor names, email and phone, and hides sections that have no value.
 * Position-based getters move the adapter's cursor to a row and read its doctor id, patient id or
 * first sharing entity, so they leave the cursor on that row for any later reader.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreren.privotia.models.SharingEntity;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;

import privotia.doxpatient.R;

import org.json.JSONArray;

public class ShareHistoryAdapter extends CursorAdapter {

    /**
     * Indexes of named cursor columns, -1 for any column the query lacks.
     */
    int id, first, last, sharedOn, email, phone, patientId, doctor, doctorName, patientName, description, model;

    Context mContext;

    class ViewHolder {
        TextView tvName, tvDoctor, tvTime, tvEmail, tvPhone, tvType;
        ProfileImageView ivPic;
        LinearLayout llDoctorName, llPhone, llEmail;
    }

    public ShareHistoryAdapter(Context context, Cursor c) {
        // false turns off auto-requery; new data arrives only through a new or changed cursor.
        super(context, c, false);

        id = c.getColumnIndex("id");
        first = c.getColumnIndex("first");
        last = c.getColumnIndex("last");
        sharedOn = c.getColumnIndex("shared_on");
        email = c.getColumnIndex("to_email");
        phone = c.getColumnIndex("to_phone");

        patientId = c.getColumnIndex("p_id");
        doctor = c.getColumnIndex("d_id");
        doctorName = c.getColumnIndex("dr_name");
        patientName = c.getColumnIndex("patient_name");
        description = c.getColumnIndex("description");
        model = c.getColumnIndex("model");
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Only a model equal to "prescription", in any letter case, gets the green P badge; every
        // other value is shown as a blue R report. A null model throws here.
        if (c.getString(model).equalsIgnoreCase("prescription")) {
            holder.tvType.setText("P");
            holder.tvType.setBackgroundResource(R.drawable.bg_circle_green);
            // The title joins id, type and share date, e.g. id 12 gives "12:Prescription - "
            // followed by the date from formatDateDDMMYYYY.
            holder.tvName.setText(c.getString(id) + ":Prescription" + " - " + Utils.formatDateDDMMYYYY(c.getString
                    (sharedOn)));
        } else {
            holder.tvType.setText("R");
            holder.tvType.setBackgroundResource(R.drawable.bg_circle_blue);
            holder.tvName.setText(c.getString(id) + ":Report" + " - " + Utils.formatDateDDMMYYYY(c.getString(sharedOn)));
        }

        holder.tvTime.setText(Utils.formatDateDDMMYYYY(c.getString(sharedOn)));
        // validate turns a null or "null" name part into "", so a row with neither part gives a
        // single space; the checks below strip or trim spaces to detect that and leave the doctor
        // line blank and hidden. The replace applies only to the capitalized last name.
        String drName = String.format("%s %s", Utils.capitalize(validate(c.getString(first))),
                Utils.capitalize(validate(c.getString(last))).replace("  ", " "));
        holder.tvDoctor.setText(TextUtils.isEmpty(drName.replace(" ", "")) ? "" : "Dr. " + drName);

        holder.tvEmail.setText(c.getString(email));
        holder.tvPhone.setText(c.getString(phone));

        holder.llDoctorName.setVisibility(TextUtils.isEmpty(drName.trim()) ? View.GONE : View.VISIBLE);
        // Each contact section is hidden when its value is null or empty.
        holder.llEmail.setVisibility(TextUtils.isEmpty(c.getString(email)) ? View.GONE : View.VISIBLE);
        holder.llPhone.setVisibility(TextUtils.isEmpty(c.getString(phone)) ? View.GONE : View.VISIBLE);

        // Every row gets the same fixed icon; the image is not tied to row data.
        holder.ivPic.setImageResource(R.drawable.ic_profile_black_listing);

    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View cv = LayoutInflater.from(mContext).inflate(R.layout.row_share_history, null);
        holder.tvType = (TextView) cv.findViewById(R.id.textViewType);
        holder.tvTime = (TextView) cv.findViewById(R.id.textViewDateTime);
        holder.tvDoctor = (TextView) cv.findViewById(R.id.textViewDoctor);
        holder.tvName = (TextView) cv.findViewById(R.id.textViewName);
        holder.tvEmail = (TextView) cv.findViewById(R.id.textViewEmail);
        holder.tvPhone = (TextView) cv.findViewById(R.id.textViewPhone);
        holder.llDoctorName = (LinearLayout) cv.findViewById(R.id.linearLayoutSentTo);
        holder.llPhone = (LinearLayout) cv.findViewById(R.id.linearLayoutPhone);
        holder.llEmail = (LinearLayout) cv.findViewById(R.id.linearLayoutEmail);
        holder.ivPic = (ProfileImageView) cv.findViewById(R.id.imageViewProfilePic);
        cv.setTag(holder);
        return cv;
    }


    /**
     * Null, or text that trims to "null", becomes ""; anything else is trimmed.
     */
    static String validate(String string) {
        return string == null ? "" : (string.trim().equals("null") ? "" : string.trim());
    }

    /**
     * Parses the row's "sharingentity" text as a JSON array and builds a SharingEntity from its
     * first object; an empty array, missing or unparsable text, or any other exception returns
     * null, so callers must handle null.
     */
    public SharingEntity getSharingEntity(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        try {
            JSONArray jsonArray = new JSONArray(c.getString(c.getColumnIndex("sharingentity")));
            if (jsonArray.length() > 0)
                return new SharingEntity(jsonArray.getJSONObject(0));
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Like getPatientId, leaves the cursor on that row and returns its d_id column as text.
     */
    public String getDoctorId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return c.getString(doctor);
    }

    public String getPatientId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return c.getString(patientId);
    }

}
