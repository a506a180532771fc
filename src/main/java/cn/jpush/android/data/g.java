package cn.jpush.android.data;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The view that shows a rich message's content. */
public class g extends WebView {
    private final d message;

    public g(Context context, d message) {
        super(context);
        this.message = message;
    }

    public void a(String url, boolean clearCache, boolean javaScriptEnabled) {
        if (clearCache) {
            clearCache(true);
        }
        getSettings().setJavaScriptEnabled(javaScriptEnabled);
        loadUrl(url);
    }

    public void a() {
        stopLoading();
        destroy();
    }

    public void a(WebViewClient client) {
        setWebViewClient(client);
    }
}
