/*
 * Lists document sets, each row showing its page count and a display date built from its creation
 * value. Sets arrive whole through setDocumentSets, and until then the list is null and counts as
 * empty.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreren.privotia.models.DocumentSet;
import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.R;

import java.util.List;

public class DocumentSetAdapter extends BaseAdapter {

    Context mContext;
    List<DocumentSet> mSets;

    class ViewHolder {
        TextView tvPages;
        TextView tvDate;
    }

    public DocumentSetAdapter(Context context) {
        this.mContext = context;
    }

    public void setDocumentSets(List<DocumentSet> sets) {
        this.mSets = sets;
        notifyDataSetChanged();
    }

    /**
     * Empties the very list given to setDocumentSets, so the caller's list is cleared too.
     */
    public void clear() {
        if (mSets != null) {
            mSets.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSets == null ? 0 : mSets.size();
    }

    @Override
    public DocumentSet getItem(int i) {
        return mSets.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every set reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View cv, ViewGroup viewGroup) {
        ViewHolder holder;
        if (cv == null) {
            holder = new ViewHolder();
            // The context must be a BaseActivity, because its inflater is obtained by casting.
            LayoutInflater inflater = ((BaseActivity) mContext).getLayoutInflater();
            cv = inflater.inflate(R.layout.row_prescription_set, null);
            holder.tvPages = (TextView) cv.findViewById(R.id.textViewPages);
            holder.tvDate = (TextView) cv.findViewById(R.id.textViewDate);
            cv.setTag(holder);
        } else {
            // A recycled row carries the holder stored in its tag at inflation.
            holder = (ViewHolder) cv.getTag();
        }
        DocumentSet ds = getItem(i);
        // e.g. a set of 3 pages shows "3 pages".
        holder.tvPages.setText(ds.getPages() + " pages");
        holder.tvDate.setText(Utils.getDisplayDate(ds.getCreated()));
        return cv;
    }
}
