/*
 * Tracks one file to fetch. It is built either from a bare url with status STATUS_NEW, or from a
 * row of the downloads table; path and status can then be changed through the setters.
 */
package com.dalreren.privotia.models;

import android.database.Cursor;

/**
 * Row of the downloads table: a remote url, its local path and download status.
 */
public class FileToDownload {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    String url;
    String path;
    int status = STATUS_NEW;

    public FileToDownload(String url) {
        this.url = url;
    }

    /**
     * The cursor must already sit on a row that has the url, local_path and status columns.
     */
    public FileToDownload(Cursor c) {
        url = c.getString(c.getColumnIndex("url"));
        path = c.getString(c.getColumnIndex("local_path"));
        status = c.getInt(c.getColumnIndex("status"));
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
