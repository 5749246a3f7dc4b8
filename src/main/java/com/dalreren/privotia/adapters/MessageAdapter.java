/*
 * Shows messages from a cursor, each row with its content and a formatted time. Column indexes
 * come once from the initial cursor, and rows with their ViewHolder are made in newView and filled
 * in bindView.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.R;

import java.util.Date;

public class MessageAdapter extends CursorAdapter {

    Context mContext;
    int iContent;
    int iCreated;
    int iId;

    class ViewHolder {
        TextView tvTime;
        TextView tvMessage;
    }

    public MessageAdapter(Context context, Cursor c) {
        super(context, c, false);
        this.mContext = context;
        this.iContent = c.getColumnIndex("content");
        this.iCreated = c.getColumnIndex("created");
        this.iId = c.getColumnIndex("id");
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Any failure in parsing or formatting the created value, a null parse result included,
        // leaves the time blank instead of breaking the list.
        try {
            Date d = Utils.parseDateyyyyMMddTHHmmssSSZ(c.getString(iCreated));
            holder.tvTime.setText(Utils.getDisplayDateTime(d.getTime()));
        } catch (Exception e) {
            holder.tvTime.setText("");
        }
        holder.tvMessage.setText(c.getString(iContent));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        // The constructor's context must be a BaseActivity, since its inflater is obtained by
        // casting.
        LayoutInflater inflater = ((BaseActivity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.row_messages, null);
        holder.tvTime = (TextView) view.findViewById(R.id.textViewDateTime);
        holder.tvMessage = (TextView) view.findViewById(R.id.textViewMessage);
        view.setTag(holder);
        return view;
    }
}
