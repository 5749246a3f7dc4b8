/*
 * Callbacks the sync tasks use to report success or a failure's exception.
 */
package com.dalreren.privotia.net;

public interface SyncListener {
    void onSyncFinish();
    void onSyncError(Exception ex);
}
