/*
 * Pairs a local file path with a url and caches whether that path existed on disk when it was last
 * set. The cache is refreshed only in the constructor and setPath, so delete() acts on that
 * earlier check.
 */
package com.dalreren.privotia.models;

import android.text.TextUtils;

import java.io.File;

public class DocumentFile {
    String path,url;
    boolean exist=false;
    public DocumentFile(String path,String url){
        this.path=path;
        this.url=url;
        // A null or empty path counts as missing without touching the file system.
        exist = !TextUtils.isEmpty(path)?new File(path).exists():false;
    }
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        exist = TextUtils.isEmpty(path)?false:new File(path).exists();
    }

    public boolean isExist() {
        return exist;
    }
    public void delete(){
        // Does nothing unless the file existed at the last check; exist is not cleared after
        // deleting.
        if(exist)new File(path).delete();
    }
}
