/*
 * Registers the device and its push token with the backend. When a token is stored, it sends the
 * device id, model, OS release, app version code and name, and the token; on success it marks the
 * token sent and saves the server's "dev_id". Each outcome is logged through EventLogger as
 * DEVICES/TOKEN with sent:true or sent:false.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.PoolAsyncTask;
import com.dalreren.privotia.utils.Utils;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

import retrofit.Response;

public class SyncDeviceTask extends PoolAsyncTask<Object, Void, Void> {
    Context mContext;
    EventLogger mLogger;
    public SyncDeviceTask(Context context) {
        mContext = context;
        mLogger = EventLogger.init(context);
    }

    @Override
    protected Void doInBackground(Object... objects) {
        // Without a stored push token, nothing is sent or logged.
        if (!TextUtils.isEmpty(AppPreferences.getPushToken())) {
            try {
                String device_id = Utils.getDeviceId(mContext);
                String model = Utils.getDeviceName();
                String os_version = Build.VERSION.RELEASE;
                String app_version_code = "";
                String app_version = "";

                // If the package lookup fails, both version values stay empty strings.
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    app_version_code = String.valueOf(pInfo.versionCode);
                    app_version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                }

                Response<ResponseBody> response = ApiClient.devices(device_id,model,os_version,app_version_code,app_version, AppPreferences.getPushToken());
                if (response.isSuccess()) {
                    // The token is marked sent before the reply is parsed, so a body without
                    // dev_id still leaves it marked sent while the catch logs sent:false.
                    AppPreferences.setPushTokenSent(true);
                    AppPreferences.setServerDeviceId(new JSONObject(response.body().string()).getString("dev_id"));
                    mLogger.addEvent("DEVICES","TOKEN","sent:true");
                } else {
                    mLogger.addEvent("DEVICES","TOKEN","sent:false");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mLogger.addEvent("DEVICES","TOKEN","sent:false");
            }
        }

        return null;
    }
}
