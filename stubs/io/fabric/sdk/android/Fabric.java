// Stand-in for the crash-reporting service's start-up call, Fabric.with(context, kits...); reports nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Returns void here, while the real Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
    }
}
