/*
 * Checks a runtime permission for an activity and, if it is missing, shows a long toast hint and
 * asks the system for it. The system's answer arrives later in the activity's
 * onRequestPermissionsResult with the same request code.
 */
package com.cydelia.atimer.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cydelia.atimer.R;

public class PermissionUtil {
    public static boolean handlePermission(Activity activity, String permission, int requestCode) {
        return handlePermission(activity, permission, requestCode, R.string.need_permissions_hint);
    }

    public static boolean handlePermission(Activity activity, String permission, int requestCode, int hintStringId) {
        // True only when the permission is already granted. False means a request was just
        // started, not that the user refused.
        if (checkPermission(activity, permission)) {
            return true;
        } else {
            Toast.makeText(activity, hintStringId, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }

        return false;
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
