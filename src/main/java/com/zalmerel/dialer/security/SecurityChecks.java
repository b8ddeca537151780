/*
 * Reports signs of root access on the device. hasRootFiles checks a fixed list of su and superuser
 * paths for existence, and canRunSu runs which for su and counts any output line as found.
 */
package com.zalmerel.dialer.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class SecurityChecks {
    private static final String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};

    public static boolean hasRootFiles() {
        for (String path : suPaths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    // asks Android's own which (not the host's) for su
    public static boolean canRunSu() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any exception, including a missing which binary, yields false; the process is
            // destroyed on every path.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
