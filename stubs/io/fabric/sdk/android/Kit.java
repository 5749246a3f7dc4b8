// Local stand-in for Fabric's io.fabric.sdk.android.Kit, which is not served by any reachable
// repository.
package io.fabric.sdk.android;

public abstract class Kit {
}
