/*
 * Tells whether text is a non-empty http or https address.
 */
package cn.jpush.android.data;

import android.text.TextUtils;
import android.webkit.URLUtil;

public final class UrlChecker {
    /** Whether the text is a web address that can be shown. */
    public static boolean isWebUrl(String text) {
        return !TextUtils.isEmpty(text) && URLUtil.isNetworkUrl(text);
    }
}
