/*
 * Calls EventLogger.syncNow whenever a received broadcast finds the device connected. The static
 * isConnected check can also be used on its own.
 */
package com.dalreren.privotia.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalreren.privotia.utils.EventLogger;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(isConnected(context)){
            EventLogger.syncNow(context);
        }
    }
    /**
     * False when there is no active network (null info), and also when one exists but is not
     * connected.
     */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();

    }

}
