/*
 * Rewrites each outgoing request with fixed Accept, Content-Type and app identification headers,
 * and adds the stored access token as a Token authorization header. It then times the call, logs
 * the URL, body size and duration, and records an event for each call except app-log uploads.
 * ApiClient installs it on its shared OkHttp client, so every request from there passes through
 * here.
 */
package com.dalreren.privotia.net;

import android.text.TextUtils;

import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import privotia.doxpatient.PrivotiaApp;

import java.io.IOException;

import okio.Buffer;

public class ApiLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request mRequest = chain.request();
        Request.Builder requestBuilder = mRequest.newBuilder();
        requestBuilder.header("Accept", "application/json ");
        requestBuilder.header("Content-Type", "application/json");
        requestBuilder.header("App-name", PrivotiaApp.AppName);
        requestBuilder.header("App-version", "1.2.5");

        // The token is skipped when none is stored, or when the URL ends in auth_token; that
        // request goes out without Authorization.
        if (!TextUtils.isEmpty(AppPreferences.getAccessToken()) && !mRequest.urlString().endsWith("auth_token"))
            requestBuilder.header("Authorization", "Token " + AppPreferences.getAccessToken());
        mRequest = requestBuilder.build();
        Utils.log("URL:"+mRequest.url());
        // Logs only the body size, not its content; 0 is logged for a bodiless request.
        Utils.log("REQ:"+ (mRequest.body() != null ? mRequest.body().contentLength() : 0) + " bytes");

        long t1 = System.currentTimeMillis();
        // The timing covers the rest of the chain, including the network round trip, until the
        // response is returned.
        Response response = chain.proceed(mRequest);
        long t2 = System.currentTimeMillis();
        Utils.log("TIM:"+(t2-t1));
        // Requests to the app-logs path are left out of EventLogger. Every other call is recorded
        // as method:URL:elapsed milliseconds, for example GET:<url>:120.
        if(!mRequest.urlString().endsWith("/applogs/?source=patient_app"))
        EventLogger.log("HTTP", "API", mRequest.method()+":"+mRequest.urlString()+":"+(t2-t1));
        return response;
    }

    /**
     * Writes the request body into an in-memory buffer and decodes it as UTF-8. It returns an
     * empty string when there is no body, and the fixed text did not work if writing fails.
     */
    public static String bodyToString(final Request request) {

        try {
            Request copy = request.newBuilder().build();
            if(copy.body()!= null) {
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();

            }else
                return "";
        } catch (final IOException e) {
            return "did not work";
        }
    }
}
