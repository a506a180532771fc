/*
 * Displays a push message that arrives as a serialized extra on the launching intent. onCreate
 * reads the message, may reissue it as a notification, and sets up either a custom action bar or a
 * title-less window before passing the intent to handleIntent, which picks a delayed handler
 * message from showType; onNewIntent reuses that dispatch. showRichContent builds a full-screen
 * MediaView or a RichWebView, preferring a local copy. The fields message, messageId, mediaView
 * and richView are shared across these steps, and the lifecycle and key callbacks pause, resume,
 * stop or release whichever view exists and report user actions.
 */
package cn.jpush.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichPushMessage;
import cn.jpush.android.data.RichWebView;
import cn.jpush.android.data.UrlChecker;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;

import java.io.File;

public class PushActivity extends Activity {
    /**
     * Read by index throughout the class as intent extra keys, log arguments and resource names
     * and types.
     */
    static final String[] strings;
    MediaView mediaView;
    RichWebView richView;
    ProgressDialog progressDialog;
    PushMessage message;
    /**
     * Copied from the message in handleIntent and passed as the id to every reportAction call.
     */
    String messageId;
    /**
     * Selects the action code that onBackPressed reports: 1008 when true, 1006 when false.
     */
    private boolean dismissed;
    /**
     * Receives the delayed codes 2 and 4 queued by handleIntent.
     */
    Handler handler;
    private View.OnClickListener clickListener;

    // Decodes the obfuscated string table by XOR with a repeating five-value key
    static {
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                // The key cycles with the character position, so position 7 gives 7 % 5 = 2 and
                // uses 27.
                switch (position % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[position] = (char) (key ^ chars[position]);
                position++;
            }
            // Interning makes each decoded value a shared canonical instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public PushActivity() {
        // Both helpers get this activity so they can call back into it; they exist before onCreate
        // runs.
        this.handler = new PushActivityHandler(this);

        this.clickListener = new BackButtonListener(this);
    }

    /**
     * Starts the app's launcher intent with NEW_TASK and CLEAR_TOP, then finishes this activity;
     * if the package has no launch intent, nothing happens and the activity stays open.
     */
    final void launchMainActivity() {
        PackageManager packageManager = this.getPackageManager();
        if (!this.getApplicationContext().getPackageName().isEmpty()) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(launchIntent);
                this.finish();
            }
        }
        else {
            Logger.debug(strings[5], strings[4]);
        }
    }

    /**
     * With the boolean extra false and no message the activity finishes; otherwise showType 0
     * queues code 4, showType 1 queues code 2, showType 2 does nothing, and any other value falls
     * back to a plain notification.
     */
    private void handleIntent(Intent intent) {
        boolean booleanExtra = intent.getBooleanExtra(strings[1], false);
        this.message = (PushMessage)intent.getSerializableExtra(strings[2]);
        if (this.message != null) {
            this.messageId = this.message.messageId;
        }
        if (booleanExtra) {
            if (this.message != null) {
            }
        }
        else {
            if (this.message == null) {
                this.finish();
            }
            else {
                switch (this.message.showType) {
                    case 0: {
                        // Clearing codes 4 and 5 first means intents repeated within 500 ms leave
                        // a single pending code 4.
                        this.handler.removeMessages(4);
                        this.handler.removeMessages(5);
                        this.handler.sendEmptyMessageDelayed(4, 500L);
                        break;
                    }
                    case 1: {
                        this.handler.removeMessages(2);
                        this.handler.removeMessages(3);
                        this.handler.sendEmptyMessageDelayed(2, 500L);
                        break;
                    }
                    case 2: {
                        break;
                    }
                    default: {
                        Logger.error();
                        NotificationHelper.showNotification(this, this.message, 0);
                        this.finish();
                    }
                }
            }
        }
    }

    // Shows the rich content, preferring an existing local copy over the remote address
    static void showRichContent(PushActivity activity) {
        Logger.debug();
        // The cast assumes the message is a RichPushMessage; only openType 0 is handled, and other
        // values leave the screen unchanged.
        RichPushMessage content = (RichPushMessage) activity.message;
        String url = content.url;
        if (content.openType == 0) {
            if (UrlChecker.isWebUrl(url)) {
                String localPath = content.localPath;
                if (content.fullScreen) {
                    activity.mediaView = new MediaView(activity, content);
                    activity.setContentView(activity.mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The existence check runs on the path with strings[0] removed, but the
                    // unmodified localPath is what gets played.
                    if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[0], "")).exists()) {
                        activity.mediaView.play(localPath);
                    }
                    else {
                        activity.mediaView.play(url);
                    }
                }
                else {
                    activity.richView = new RichWebView(activity, activity.message);
                    if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[0], "")).exists()) {
                        activity.richView.load(localPath, false, true);
                    }
                    else {
                        activity.richView.load(url, false, true);
                    }
                    activity.setContentView(activity.richView);
                    // The client is attached after load has been called and the view set as
                    // content.
                    activity.richView.setClient(new RichWebViewClient(activity));
                }
                // Reported once per call, after the content view has been set.
                ServiceInterface.reportAction(activity.messageId, 1000, activity);
            }
            else {
                // A URL that is not a web address falls back to a plain notification.
                NotificationHelper.showNotification(activity, activity.message, 0);
                activity.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(this.dismissed) {
            ServiceInterface.reportAction(this.messageId, 1008, this);
        }
        else {
            ServiceInterface.reportAction(this.messageId, 1006, this);
        }

        this.finish();
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose();
        super.onCreate(savedInstanceState);
        if(this.getIntent() == null) {
            Logger.error();
        }
        else {
            this.message = (PushMessage)this.getIntent().getSerializableExtra(strings[2]);
            if(this.message == null) {
                Logger.debug(strings[5], strings[11]);
                this.finish();
            }
            else {
                // Type 2 is rewritten to type 1, with p_2 set to 3, on this message object before
                // the notification is shown.
                if(this.message.notificationType == 2) {
                    this.message.notificationType = 1;
                    this.message.p_2 = 3;
                    NotificationHelper.showNotification(this, this.message);
                }

                // ActionBar is only available from Honeycomb onward; older versions take the
                // title-less branch.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    String title = ((RichPushMessage) this.message).title;
                    // getIdentifier returns 0 when the resource is missing, which ends the
                    // activity before the action bar is touched.
                    int layoutId = this.getResources().getIdentifier(strings[8], strings[12], this.getPackageName());
                    if (layoutId == 0) {
                        Logger.error(strings[5], strings[10]);
                        this.finish();
                        return;
                    }

                    ActionBar actionBar = this.getActionBar();
                    // The custom view must be set before findViewById so the title and button are
                    // found in its layout.
                    actionBar.setCustomView(layoutId);
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    TextView titleView = this.findViewById(this.getResources().getIdentifier(strings[7],
                            strings[9], this.getPackageName()));
                    ImageButton button = this.findViewById(this.getResources().getIdentifier(
                            strings[6], strings[9], this.getPackageName()));
                    if (!title.isEmpty()) {
                        titleView.setText(title);
                    }
                    else {
                        titleView.setText("");
                    }

                    button.setOnClickListener(this.clickListener);
                }
                else {
                    // The window feature is requested before any content view is set; content is
                    // set later in showRichContent.
                    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    if (this.message.fullScreen) {
                        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }

                // Reads the message from the intent again and also sets messageId.
                this.handleIntent(this.getIntent());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees whichever of the two views showRichContent created.
        if(this.richView != null) {
            this.richView.release();
        }

        if(this.mediaView != null) {
            this.mediaView.stop();
        }

        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // While the media view holds the screen, back only leaves full screen; otherwise it
            // hands off to the main activity. Returning true consumes the key.
            if(this.mediaView != null && this.mediaView.holdsScreen()) {
                this.mediaView.exitFullScreen();
            }
            else {
                this.launchMainActivity();
            }

            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent keeps returning the original intent because setIntent is not called here.
        this.handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Media playback follows visibility: paused here and resumed in onResume.
        super.onPause();
        if(this.mediaView != null) {
            this.mediaView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.mediaView != null) {
            this.mediaView.resume();
        }
    }
}
