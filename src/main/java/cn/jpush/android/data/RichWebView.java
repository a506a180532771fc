/*
 * A WebView that loads a url with the chosen cache and JavaScript settings and is torn down
 * through release.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The view that shows a rich message's content. */
public class RichWebView extends WebView {
    private final PushMessage message;

    public RichWebView(Context context, PushMessage message) {
        super(context);
        this.message = message;
    }

    public void load(String url, boolean clearCache, boolean javaScriptEnabled) {
        if (clearCache) {
            // clearCache(true) removes disk files as well as the memory cache, so the page is
            // fetched anew.
            clearCache(true);
        }
        getSettings().setJavaScriptEnabled(javaScriptEnabled);
        loadUrl(url);
    }

    public void release() {
        stopLoading();
        // After destroy the view cannot be used again, so release must be the last call.
        destroy();
    }

    public void setClient(WebViewClient client) {
        setWebViewClient(client);
    }
}
