/*
 * Start-up gate that makes sure every permission in PermissionHelper.requiredPermissions is
 * granted before opening Main. Below Android 6.0, or when all are already granted, it moves on at
 * once; otherwise it asks for them with request code 101 and judges the answer in
 * onRequestPermissionsResult. A refusal shows an error dialog through PermissionHelper, whose OK
 * button calls onPermissionsDenied, which finishes and kills the process.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.goldlite.dialer.R;

public class PermissionActivity extends Activity implements PermissionCallback {
    private PermissionHelper permissionHelper;

    @Override
    public final void onPermissionsGranted() {
        // Main is started before finish, so this activity leaves the back stack once Main is up.
        startActivity(new Intent(this, Main.class));
        finish();
    }

    @Override
    public final void onPermissionsDenied() {
        finish();
        // Finishing alone would leave the process running; killing it ends the whole app.
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permission);
        permissionHelper = new PermissionHelper(this);
        // Before API 23 permissions are granted at install time, so there is nothing to ask;
        // callback is this activity, so this goes to onPermissionsGranted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionHelper.callback.onPermissionsGranted();
            return;
        }
        // Counts granted permissions; even one missing triggers the request, e.g. 4 of 5 granted
        // still asks.
        int granted = 0;
        for (String permission : PermissionHelper.requiredPermissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }
        if (granted < PermissionHelper.requiredPermissions.length) {
            try {
                // The whole list is requested and the answer returns to onRequestPermissionsResult
                // with code 101; if the call throws, the trace is printed and the activity stays
                // on its layout.
                android.support.v4.app.ActivityCompat.requestPermissions(this, PermissionHelper.requiredPermissions, 101);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            permissionHelper.callback.onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 101, the one used in onCreate, is handled; other codes are ignored.
        switch (requestCode) {
            case 101:
                int granted = 0;
                int deniedForGood = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted++;
                    } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        deniedForGood = 1;
                    }
                }
                // Permanent denial is reported first with its own message, even if other
                // permissions in the same answer were granted.
                if (deniedForGood != 0) {
                    permissionHelper.showError(this, getResources().getString(R.string.permission_denied_permanently));
                    return;
                } else if (granted < grantResults.length || grantResults.length == 0) {
                    permissionHelper.showError(this, getResources().getString(R.string.permission_denied));
                    return;
                } else {
                    permissionHelper.callback.onPermissionsGranted();
                    return;
                }
            default:
                return;
        }
    }
}
