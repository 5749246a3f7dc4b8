// Local stand-in for Google Play services' com.google.android.gms.analytics.Tracker, which is not
// served by any reachable repository.
package com.google.android.gms.analytics;

public class Tracker {
}
