/*
 * Shows a grid of document thumbnails followed by one add tile, for up to MAX_IMAGES documents.
 * Files that exist locally are decoded once with a 100 by 100 target and cached by path, and the
 * rest load from their URL through Picasso. One active index, set with setActiveIndex, marks its
 * tile selected and picks the document that getActiveDocumentFile returns.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalreren.privotia.models.DocumentFile;
import com.dalreren.privotia.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import privotia.doxpatient.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentAdapter extends ArrayAdapter<String> {

    Context mContext;

    ArrayList<DocumentFile> documentFiles;

    /**
     * Decoded thumbnails keyed by the parsed path string, so scrolling back to a tile does not
     * decode its file again.
     */
    HashMap<String, Bitmap> bitmaps = new HashMap<>();

    public static final int MAX_IMAGES = 30;
    /**
     * Starts at 0, so the first tile is active from the start.
     */
    int index = 0;

    public DocumentAdapter(Context context) {
        super(context, R.layout.rowlayout);
        this.mContext = context;
        this.documentFiles = new ArrayList<>();
    }

    public void addDocument(DocumentFile df) {
        documentFiles.add(df);
        notifyDataSetChanged();
    }

    public DocumentFile removeDocument(int index) {
        DocumentFile df = documentFiles.remove(index);
        notifyDataSetChanged();
        return df;
    }

    public ArrayList<DocumentFile> getDocuments() {
        return documentFiles;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        if (cv == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cv = inflater.inflate(R.layout.rowlayout, parent, false);
        }
        LinearLayout layout = (LinearLayout) cv;
        ImageView ivImage = (ImageView) layout.getChildAt(0);
        // Positions past the last document belong to the add tile.
        if (position < documentFiles.size()) {
            DocumentFile df = documentFiles.get(position);
            if (df.isExist()) {
                String sKey = Uri.parse(df.getPath()).toString();
                if (!bitmaps.containsKey(sKey)) {
                    bitmaps.put(sKey, ImageUtils.decodeBitmapFromFile(sKey, 100, 100));
                }
                Bitmap bitmap = bitmaps.get(sKey);
                ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivImage.setImageBitmap(bitmap);
            } else if (!TextUtils.isEmpty(df.getUrl())) {
                Picasso.with(mContext)
                        .load(df.getUrl())
                        .placeholder(null)
                        .into(ivImage);
            } else {
                // Clears any image a recycled tile may still show.
                ivImage.setImageBitmap(null);
            }
        } else {
            ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivImage.setImageResource(R.drawable.ic_add);

        }
        ivImage.setSelected(index == position);
        return cv;
    }

    @Override
    public int getCount() {
        // With 3 documents there are 4 tiles, the last being the add tile; once 30 are held the
        // count stays at 30 and the add tile is gone.
        return documentFiles.size() != MAX_IMAGES ? (documentFiles.size() + 1) : MAX_IMAGES;
    }

    public void setActiveIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    public DocumentFile getActiveDocumentFile() {
        // Returns null when the add tile or any out-of-range index is active.
        return (index >= 0 && index < documentFiles.size()) ? documentFiles.get(index) : null;
    }

    public int getActiveIndex() {
        return index;
    }

}
