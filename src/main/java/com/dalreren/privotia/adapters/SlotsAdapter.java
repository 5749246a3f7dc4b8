/*
 * Lists appointment slots as rows showing a start to end time range, with a Book control enabled
 * or disabled by the slot's status. The listener given to setOnBookListener is attached to Book on
 * enabled rows, and each Book view carries its slot as a tag so a click handler can tell which
 * slot was chosen. The listener must be set before rows are bound, because getView reads it at
 * bind time.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalreren.privotia.models.AppointmentSlot;
import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.R;

import java.util.List;

public class SlotsAdapter extends ArrayAdapter<AppointmentSlot> {

    View.OnClickListener mListener;

    public SlotsAdapter(Context context, List<AppointmentSlot> objects) {
        // The row_location layout and text1 id given to the superclass are not used for display,
        // because getView inflates layout_time_slots itself.
        super(context, R.layout.row_location, R.id.text1, objects);
    }


    public void setOnBookListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the row root's layout params from its XML are not
            // applied.
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                    .layout_time_slots, null);
        }

        // Both times are formatted through Utils.tohhmma and joined with " - " on each bind.
        AppointmentSlot slot = getItem(position);

        ((TextView) convertView.findViewById(R.id.textViewClinicName)).setText(Utils.tohhmma(slot.getStart_time()) + " - " + Utils.tohhmma(slot
                .getEnd_time()));
        // Status "2" shows the status label; any other hides it, as a recycled row may show it.
        if (slot.getStatus().equals("2")) {
            convertView.findViewById(R.id.textViewStatus).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.textViewStatus).setVisibility(View.GONE);
        }

        // Statuses "0", "3" and "4" disable Book. Any other status enables Book again (a recycled
        // row may have it disabled) and makes it call the listener.
        if (slot.getStatus().equals("0") || slot.getStatus().equals("3") || slot.getStatus().equals("4")) {
            // A disabled view does not fire clicks, so any listener left from an earlier use of a
            // recycled row has no effect.
            convertView.findViewById(R.id.textViewBook).setEnabled(false);
        } else {
            convertView.findViewById(R.id.textViewBook).setEnabled(true);
            convertView.findViewById(R.id.textViewBook).setOnClickListener(mListener);
        }
        // The slot is tagged on every row, whatever its status, so a click handler can read it
        // through getTag().
        convertView.findViewById(R.id.textViewBook).setTag(slot);
        return convertView;
    }
}
