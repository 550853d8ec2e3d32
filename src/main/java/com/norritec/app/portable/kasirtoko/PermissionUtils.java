package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The storage write permission, checked and requested the way MainActivity.openPermission does.
 */
public class PermissionUtils {

    private static final int PERMISSION_REQUEST_STORAGE = 101;

    public static boolean isPermissionWriteExternal(Context context) {
        return PermissionChecker.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the system prompt; context must be the Activity that gets the result.
     */
    public static void openPermissionWriteExternal(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[] { WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_STORAGE);
    }
}
