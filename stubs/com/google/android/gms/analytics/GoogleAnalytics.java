// Local stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics,
// which is not served by any reachable repository. It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
