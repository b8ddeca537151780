package com.zalmerel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.goldlite.dialer.R;

public class PermissionActivity extends Activity implements PermissionCallback {
    private PermissionHelper permissions;

    @Override
    public final void onPermissionsGranted() {
        startActivity(new Intent(this, Main.class));
        finish();
    }

    @Override
    public final void onPermissionsDenied() {
        finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permission);
        permissions = new PermissionHelper(this);
        PermissionHelper permissionHelper = this.permissions;
        if (Build.VERSION.SDK_INT < 23) {
            permissionHelper.callback.onPermissionsGranted();
            return;
        }
        Activity activity = (Activity) this;
        int i = 0;
        for (String str : PermissionHelper.requiredPermissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, str) == 0) {
                i++;
            }
        }
        if (i < PermissionHelper.requiredPermissions.length) {
            try {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, PermissionHelper.requiredPermissions, 101);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            permissionHelper.callback.onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        PermissionHelper permissionHelper = this.permissions;
        switch (i) {
            case 101:
                int i2 = 0;
                int i3 = 0;
                for (int i4 = 0; i4 < iArr.length; i4++) {
                    if (iArr[i4] == 0) {
                        i2++;
                    } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale((Activity) this, strArr[i4])) {
                        i3 = 1;
                    }
                }
                if (i3 != 0) {
                    permissionHelper.showError(this, getResources().getString(R.string.permission_denied_permanently));
                    return;
                } else if (i2 < iArr.length || iArr.length == 0) {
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
