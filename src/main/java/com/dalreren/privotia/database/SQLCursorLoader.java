package com.dalreren.privotia.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A CursorLoader without a content URI: subclasses query the database in loadInBackground. The
 * cursor is filled in the background, the last one is kept for redelivery, and replaced or
 * unused cursors are closed.
 */
public abstract class SQLCursorLoader extends AsyncTaskLoader<Cursor> {
    Cursor mCursor;

    public SQLCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    protected Cursor onLoadInBackground() {
        Cursor cursor = super.onLoadInBackground();
        if (cursor != null) {
            // Runs the query here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null)
                cursor.close();
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted())
            super.deliverResult(cursor);

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
            oldCursor.close();
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null)
            deliverResult(mCursor);
        if (takeContentChanged() || mCursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = null;
    }
}
