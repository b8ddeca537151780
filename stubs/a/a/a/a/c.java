// Stand-in for the crash-reporting service's start-up call (Fabric.with(context, kits...) in shrunk names); reports nothing.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public final class c {
    private c() {
    }

    public static void a(Context context, Object... kits) {
        Log.d("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
    }
}
