/*
 * Holds one page of a report: its page number as text and the document URL, and is Serializable so
 * instances can go through Java serialization.
 */
package com.dalreren.privotia.models;

import java.io.Serializable;

public class ReportPage implements Serializable {
    String id;
    String page_num;
    String url;

    /**
     * The id is not set here and stays null until setId is called.
     */
    public ReportPage(String pageNum, String documentUrl) {
        this.page_num = pageNum;
        this.url = documentUrl;
    }

    public String getDocumentUrl() {
        return url;
    }

    public void setDocumentUrl(String documentUrl) {
        this.url = documentUrl;
    }

    public String getPageNum() {
        return page_num;
    }

    public void setPageNum(String pageNum) {
        this.page_num = pageNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
