// Local stand-in for Fabric's io.fabric.sdk.android.Fabric, which is not served by any reachable
// repository. Kits are accepted and not started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
