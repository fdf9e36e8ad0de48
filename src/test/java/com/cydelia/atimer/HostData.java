package com.cydelia.atimer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * On a device, Environment.getDataDirectory() + "/data/" + package is the app's own data folder,
 * where DatabaseHelper.DATABASE_PATH looks. Under Robolectric the first is $ANDROID_DATA (set by
 * the build to a folder under target/) and the second is a folder per test, so this links them.
 */
public final class HostData {

    private HostData() { }

    public static void link(Context context) throws IOException {
        if (System.getenv("ANDROID_DATA") == null) {
            throw new IllegalStateException("ANDROID_DATA is not set: run the tests through Maven");
        }
        Path link = new File(Environment.getDataDirectory(), "data/" + context.getPackageName()).toPath();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, context.getDataDir().toPath());
    }
}
