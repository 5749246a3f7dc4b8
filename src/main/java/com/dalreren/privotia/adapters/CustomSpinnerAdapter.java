/*
 * Supplies spinner rows from a list of strings, each shown in a TextView inflated from the
 * platform's simple dropdown item layout and restyled on every bind. Since BaseAdapter's drop-down
 * view falls back to getView, the closed spinner and its open list share the same look.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreren.privotia.utils.FontUtils;

import privotia.doxpatient.R;

import java.util.List;

/**
 * Custom Spinner Adapter class
 */
public class CustomSpinnerAdapter extends BaseAdapter {

    /**
     * Data items list
     */
    List<String> list = null;

    /**
     * Context used for inflating rows and reading resources
     */
    Context mContext;

    /**
     * @param context context used for inflating rows
     * @param list    items to show
     */
    public CustomSpinnerAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so the font, color and 13sp size below are reapplied on
        // every call, not only when a row is inflated.
        TextView v = (TextView) convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (TextView) inflater.inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        v.setText(list.get(position));
        v.setTypeface(FontUtils.getFont(FontUtils.KS_BOLD_ITALIC, mContext));
        v.setTextColor(mContext.getResources().getColor(R.color.black_light));

        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        return v;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

}
