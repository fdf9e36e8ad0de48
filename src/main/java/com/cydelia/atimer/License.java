package com.cydelia.atimer;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The paid version is unlocked by a separate package, com.cydelia.atimer.license, signed with the
 * app's own key.
 */
public class License {

    public enum Result {
        FREE, NOT_LICENSED, LICENSED
    }

    private static final String APP_PACKAGE = "com.cydelia.atimer";
    private static final String UNLOCKER_PACKAGE = "com.cydelia.atimer.license";

    private Context mContext;

    public License(Context context) {
        mContext = context;
    }

    /**
     * FREE when the unlocker is not installed, NOT_LICENSED when its signatures differ from the
     * app's, LICENSED only when they match.
     */
    public Result getLicense() {
        int sigCheck = mContext.getPackageManager().checkSignatures(APP_PACKAGE, UNLOCKER_PACKAGE);
        if (sigCheck == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
            return Result.FREE;
        } else if (sigCheck != PackageManager.SIGNATURE_MATCH) {
            return Result.NOT_LICENSED;
        }
        return Result.LICENSED;
    }
}
