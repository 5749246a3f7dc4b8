/*
 * Holds one prescription set's id, created and updated stamps and page count, all set once through
 * the constructor; getPages returns the count field.
 */
package com.dalreren.privotia.models;

/**
 * A prescription set: its id, dates and number of pages.
 */
public class DocumentSet {
    String id;
    String created;
    String updated;
    int count;

    public DocumentSet(String setId, String created, String updated, int count) {
        this.id = setId;
        this.created = created;
        this.updated = updated;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public int getPages() {
        return count;
    }

    public String getCreated() {
        return created;
    }
}
