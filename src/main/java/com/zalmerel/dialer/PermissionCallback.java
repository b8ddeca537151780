/*
 * The two outcomes a permission check reports: all granted, or denied.
 */
package com.zalmerel.dialer;

public interface PermissionCallback {

    void onPermissionsGranted();

    void onPermissionsDenied();

}
