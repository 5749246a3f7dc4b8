// Local stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore, which is not
// served by any reachable repository. It reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
