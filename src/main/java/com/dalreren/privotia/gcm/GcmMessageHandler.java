/*
 * Receives Firebase data messages, builds a NotificationEx from the "type" string and the
 * Gson-parsed "data" object, and posts a system notification that opens MainActivity with that
 * object as an extra. For the smart-prescription types that carry details, it first calls
 * markPrescriptionDownloaded with false for the detail's doctor and patient, then starts
 * PrivotiaService with the doctor-report sync action. createNotification and
 * createIntentForHomeActivity are static and take a Context, so they can run without this service
 * instance. Each notification gets a random id from generateRandom that serves as both its
 * notification id and its PendingIntent request code.
 */
package com.dalreren.privotia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.NotificationDataEx;
import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.preferences.AppPreferences;

import privotia.doxpatient.PrivotiaService;
import privotia.doxpatient.MainActivity;
import privotia.doxpatient.R;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GcmMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Preferences are set up here because the system can start this service without any
        // activity having run first, and the token check below needs them.
        AppPreferences.initPreferences(this);
        // Messages are dropped while no access token is stored, and so are those without the
        // "type" and "data" keys, such as a plain notification message.
        if(!TextUtils.isEmpty(AppPreferences.getAccessToken()) && remoteMessage.getData().get("type") != null
                && remoteMessage.getData().get("data") != null) {
            // "data" is a JSON string.
            NotificationEx notificationEx = new NotificationEx(remoteMessage.getData().get("type").toString(),new Gson().fromJson(remoteMessage.getData().get("data").toString(),NotificationDataEx.class));
            handleNotification(notificationEx);
        }
    }

    void handleNotification(NotificationEx notificationEx){
        // Only QS, QSR and QSA messages that carry a detail block trigger the mark and sync. Every
        // accepted message, of any type, still reaches createNotification.
        if(notificationEx.isSmartPrescription() && notificationEx.getData().getDetails()!=null){
            new DBAdapter(this).markPrescriptionDownloaded(notificationEx.getData().getDetails().getDoctorId(),notificationEx.getData().getDetails().getDoctorType(),notificationEx.getData().getDetails().getPatientId(),false);
            Intent i=new Intent(this,PrivotiaService.class);
            i.setAction("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
            startService(i);
        }
        createNotification(this,notificationEx);
    }
    public static void createNotification(Context c, NotificationEx notificationEx ) {
        AppPreferences.initPreferences(c);
        Intent notificationIntent = createIntentForHomeActivity(c,notificationEx);
        // Each notification's PendingIntent uses the id it is posted under as its request code,
        // so every notification keeps its own extras.
        int id = generateRandom();
        // Because request codes differ, FLAG_UPDATE_CURRENT only takes effect when two
        // notifications draw the same id; the older pending intent then carries the newer extras.
        PendingIntent contentIntent = PendingIntent.getActivity(c, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher));
        mBuilder.setContentTitle(notificationEx.getData().getTitle());
        mBuilder.setContentText(notificationEx.getData().getMessage());
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationEx.getData().getMessage()));
        Notification n = mBuilder.build();
        // The vibrate and sound defaults are OR-ed onto the built Notification, adding to whatever
        // defaults the builder set.
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new random id makes each message a separate notification; it replaces an earlier one
        // only when the ids collide.
        mNotificationManager.notify(id, n);
    }

    public static Intent createIntentForHomeActivity(Context c, NotificationEx notificationEx) {
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task has the activities
        // above it cleared and gets this intent through onNewIntent instead of being recreated.
        Intent resultIntent = new Intent(c, MainActivity.class);
        resultIntent.putExtra("notification",notificationEx);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return resultIntent;
    }
    /**
     * Sorts every launcher activity by display name and takes the first one that belongs to this
     * package. If none matches, it returns an empty Intent with no component.
     */
    static Intent getLauncherIntent(Context c) {
        Intent launcherIntent = new Intent();
        PackageManager pm = c.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
        Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo info : appList) {
            if (c.getPackageName().equals(info.activityInfo.packageName)) {
                launcherIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                break;
            }

        }
        return launcherIntent;
    }
    public static int generateRandom() {
        Random rand = new Random();
        // nextInt(8999) yields 0 to 8998, so ids fall between 1000 and 9998; for example, a draw
        // of 0 gives 1000.
        return rand.nextInt(8999) + 1000;
    }
}
