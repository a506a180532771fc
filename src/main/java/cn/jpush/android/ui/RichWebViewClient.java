/*
 * Closes PushActivity's progress dialog each time the web view reports a finished page; the null
 * check covers the case where no dialog was created.
 */
package cn.jpush.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The rich view's client: pages load in the view, and the progress dialog closes when one is done. */
final class RichWebViewClient extends WebViewClient {
    private final PushActivity activity;

    RichWebViewClient(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }
}
