/*
 * Installs a process-wide crash handler that saves the stack trace to preferences and kills the
 * process, then starts Crashlytics through Fabric.
 */
package com.zalmerel.dialer;

import android.app.Application;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

public class PDApplication extends Application {
    @Override
    public void onCreate() {
        // Installed before super.onCreate, so crashes later in startup are also caught.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    private final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private CrashHandler() {
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable th) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            th.printStackTrace(printWriter);
            printWriter.close();
            // Newlines become "@@" so the trace fits in one stored string; splitting on "@@"
            // recovers the lines, e.g. a two-line trace becomes "first@@second".
            String replaceAll = stringWriter.toString().replaceAll("\n", "@@");
            Preferences.putString(PDApplication.this.getApplicationContext(), "bug_details", replaceAll);
            // Killing the process ends it right away; the trace saved under "bug_details" stays in
            // preferences across the restart.
            Process.killProcess(Process.myPid());
        }
    }
}
