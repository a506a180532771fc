/*
 * Returns absolute paths inside the app's internal files and cache directories; getCustomDir only
 * builds the path to a subfolder and does not create it.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

/** Download folders under the app's own directories. */
public final class FileDirs {
    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getCustomDir(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
