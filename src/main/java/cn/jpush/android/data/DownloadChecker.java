/*
 * Checks that a download left a non-empty regular file at its target path.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class DownloadChecker {
    /** Whether the file downloaded from sourceUrl stands at targetPath with some content. */
    public static boolean verify(String sourceUrl, String targetPath, Context context) {
        if (TextUtils.isEmpty(sourceUrl) || TextUtils.isEmpty(targetPath)) {
            return false;
        }
        File target = new File(targetPath);
        // Only the file's presence and size count. A directory, a missing path or a zero-byte file
        // all give false, whatever the url.
        return target.isFile() && target.length() > 0;
    }
}
