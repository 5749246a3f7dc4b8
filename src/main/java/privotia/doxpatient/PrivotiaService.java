/*
 * Runs as an unbound background service whose start intent's action picks which sync tasks to run:
 * SyncSharingHistoryTask, SyncAllTask, GetRelationsTask, SyncLogTask or SyncMessageTask. A null
 * action starts every one of them except the log sync. Each task is kept in a field, and a new one
 * is created only when that field is null or its task is not running, so repeated starts don't run
 * duplicates. Every listener calls stopServiceIfNotRequired on finish or error, and that method
 * stops the service once none of the checked tasks is running. Finish listeners broadcast update
 * actions so other components can refresh.
 */
package privotia.doxpatient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.net.GetRelationsTask;
import com.dalreren.privotia.net.SyncAllTask;
import com.dalreren.privotia.net.SyncListener;
import com.dalreren.privotia.net.SyncLogTask;
import com.dalreren.privotia.net.SyncMessageTask;
import com.dalreren.privotia.net.SyncSharingHistoryTask;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

public class PrivotiaService extends Service {

    SyncSharingHistoryTask mSyncSharingHistory = null;
    SyncAllTask mSyncAllTask = null;
    GetRelationsTask mRelationsTask = null;
    SyncLogTask mSyncLogTask = null;
    SyncMessageTask mMessagesTask;

    public PrivotiaService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service works only through startService calls.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The cancel action touches only the sharing-history and sync-all tasks. Relation, log and
        // message syncs keep running.
        if (intent.getAction() != null && intent.getAction().equals("com.dalreren.privotia.ACTION_CANCEL_ALL")) {
            if (mSyncSharingHistory != null) {
                mSyncSharingHistory.cancel(true);
            }
            // The sharing-history task is cancelled whenever its field is set, while sync-all is
            // cancelled only if it reports running.
            if (mSyncAllTask != null && mSyncAllTask.isRunning()) mSyncAllTask.cancel(true);
        } else {
            // A null action starts every sync that is not already running
            if ((intent.getAction() == null || intent.getAction().equals("com.dalreren.privotia.SHARE_HISTORY_UPDATE"))
                    && (mSyncSharingHistory == null || mSyncSharingHistory != null && !mSyncSharingHistory.isRunning())) {
                // The field is replaced with the new task, so the isRunning checks here and in
                // stopServiceIfNotRequired always see the latest task.
                mSyncSharingHistory = new SyncSharingHistoryTask(this, new SyncListener() {
                    @Override
                    public void onSyncFinish() {
                        sendBroadcast(new Intent("com.dalreren.privotia.SHARE_HISTORY_UPDATE"));
                        // onSyncError stops it too, so the service stops after the last tracked
                        // task completes, whichever way it ends.
                        stopServiceIfNotRequired();
                    }

                    @Override
                    public void onSyncError(Exception e) {
                        Utils.printStackTrace(e);
                        stopServiceIfNotRequired();
                    }
                });
                mSyncSharingHistory.execute();
            }

            if ((intent.getAction() == null || intent.getAction().equals("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT"))
                    && (mSyncAllTask == null || mSyncAllTask != null && !mSyncAllTask.isRunning())) {
                mSyncAllTask = new SyncAllTask(this, new SyncListener() {
                    @Override
                    public void onSyncFinish() {
                        sendBroadcast(new Intent("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT_COMPLETED"));
                        stopServiceIfNotRequired();
                    }

                    @Override
                    public void onSyncError(Exception e) {
                        Intent broadcastIntent = new Intent("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT_COMPLETED");
                        // On error the completion broadcast still goes out, with an "error" extra
                        // holding the message that ApiClient maps from the exception. Receivers
                        // tell failure from success by that extra.
                        broadcastIntent.putExtra("error", getString(ApiClient.getErrorStringRes(e)));
                        sendBroadcast(broadcastIntent);
                        stopServiceIfNotRequired();
                    }
                });
                mSyncAllTask.execute();
            }
            if ((intent.getAction() == null || intent.getAction().equals("com.dalreren.privotia.PROFILE_UPDATED"))
                    && (mRelationsTask == null || mRelationsTask != null && !mRelationsTask.isRunning())) {
                mRelationsTask = new GetRelationsTask(this, new SyncListener() {
                    @Override
                    public void onSyncFinish() {
                        stopServiceIfNotRequired();
                    }

                    @Override
                    public void onSyncError(Exception e) {
                        Utils.printStackTrace(e);
                        stopServiceIfNotRequired();
                    }
                });
                mRelationsTask.execute();
            }
            // Log sync needs the explicit SYNC_LOGS action and a non-empty access token, so
            // neither a null action nor a logged-out state starts it.
            if (intent.getAction() != null && intent.getAction().equals("com.dalreren.privotia.SYNC_LOGS") && !TextUtils.isEmpty(AppPreferences.getAccessToken())
                    && (mSyncLogTask == null || mSyncLogTask != null && !mSyncLogTask.isRunning())) {
                mSyncLogTask = new SyncLogTask(this, new SyncListener() {
                    @Override
                    public void onSyncFinish() {
                        stopServiceIfNotRequired();
                    }

                    @Override
                    public void onSyncError(Exception e) {
                        stopServiceIfNotRequired();
                    }
                });
                mSyncLogTask.execute();
            }
            if ((intent.getAction() == null || intent.getAction().equals("com.dalreren.privotia.SYNC_MESSAGES"))
                    && (mMessagesTask == null || mMessagesTask != null && !mMessagesTask.isRunning())) {
                mMessagesTask = new SyncMessageTask(this, new SyncListener() {
                    @Override
                    public void onSyncFinish() {
                        // This local intent shadows the onStartCommand parameter inside the
                        // listener.
                        Intent intent = new Intent("com.dalreren.privotia.MESSAGES_UPDATED");
                        sendBroadcast(intent);
                        stopServiceIfNotRequired();
                    }

                    @Override
                    public void onSyncError(Exception e) {
                        stopServiceIfNotRequired();
                    }
                });
                mMessagesTask.execute();
            }
        }
        // If the process is killed, the service is not restarted with a null intent. It waits for
        // the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only these two references are cleared, and the tasks themselves are not cancelled here.
        mSyncAllTask = null;
        mSyncSharingHistory = null;
        super.onDestroy();
    }

    /**
     * mSyncLogTask is not consulted, so a running log sync does not hold off stopSelf.
     */
    void stopServiceIfNotRequired() {
        boolean shouldStop = true;
        // One running task is enough to keep the service alive, so the else-if chain stops at the
        // first match. For example, with sync-all finished but messages running, the last branch
        // sets shouldStop to false.
        if (mSyncAllTask != null && mSyncAllTask.isRunning()) shouldStop = false;
        else if (mSyncSharingHistory != null && mSyncSharingHistory.isRunning()) shouldStop = false;
        else if (mRelationsTask != null && mRelationsTask.isRunning()) shouldStop = false;
        else if (mMessagesTask != null && mMessagesTask.isRunning()) shouldStop = false;
        if (shouldStop) {
            // stopSelf without a start id stops the service even if newer start requests arrived
            // after the finishing task began.
            stopSelf();
        }
    }
}
