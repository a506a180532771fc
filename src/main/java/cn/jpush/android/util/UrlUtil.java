/*
 * Finds a file extension from a URL's path alone: a path ending in file.tar.gz gives .gz, the
 * query string is not looked at, and a path without a dot gives an empty string.
 */
package cn.jpush.android.util;

import android.net.Uri;

public final class UrlUtil {
    /** The extension of the url's last path segment, with its dot, or "" when it has none. */
    public static String getSuffix(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.lastIndexOf('.') < 0) {
            return "";
        }
        return segment.substring(segment.lastIndexOf('.'));
    }
}
