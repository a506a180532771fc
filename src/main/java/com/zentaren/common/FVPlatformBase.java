/*
 * Base platform layer that keeps the host Activity, restores and saves the active FVSession in
 * that activity's private preferences, and reads app settings from manifest meta-data. onCreate
 * must come first, since m_activity is needed by initSdk, exitGame, the report timer and the
 * callback helpers. initSdk then sets up FVConfig and FVUrlBuilder, which build every request URL.
 * Login-style calls answer with a JSON error object here. invokeLoginCallback and
 * invokePurchaseCallback deliver one result on the UI thread and then clear the stored listener.
 * Once updateGameData has been called, a timer reports player activity, and it skips reports while
 * the activity is paused.
 */
package com.zentaren.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prilarel.android.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.prilarel.sdk.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FVPlatformBase {
    private static final String TAG = FVPlatformBase.class.getCanonicalName();
    /**
     * Results reach listeners as JSON text, such as the object built by jsonError.
     */
    public static interface CallbackListener {
        void onComplete(String result);
    }
    public static interface LogoutListener {
        void onLogout();
    }

    /**
     * Set only in onCreate; the UI-thread hops, preferences and dialogs all go through it.
     */
    protected Activity m_activity = null;
    protected String m_appId = null;
    protected LogoutListener m_logoutCallback = null;
    protected CallbackListener m_loginCallback = null;
    protected CallbackListener m_connectCallback = null;
    protected CallbackListener m_purchaseCallback = null;
    protected boolean m_debugMode = false;
    /**
     * Flipped by onResume and onPause; the report timer reads it to skip reports while the
     * activity is paused.
     */
    protected boolean m_isInForeground = true;
    protected FVOrientation m_orientation = FVOrientation.LANDSCAPE;
    /**
     * Sent as the counter query parameter: 0 on the first report after updateGameData, 1 on every
     * report after that.
     */
    protected int m_counter = 0;
    /**
     * One worker thread whose ticks only post work to the UI thread. As a result, m_counter and
     * m_isInForeground are touched from the UI thread.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    /**
     * Set by the first updateGameData call and never reset to null, so at most one repeating
     * report is scheduled.
     */
    private ScheduledFuture<?> m_timerHandler = null;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate...");
        m_activity = activity;
        // Same preferences and key that updateFvSession writes, so a session saved after login is
        // restored on the next onCreate.
        SharedPreferences sp = activity.getPreferences(Activity.MODE_PRIVATE);
        // The "" default means no saved session, and restoring is skipped.
        String jsonString = sp.getString(FVSession.getActiveSessionKey(), "");
        Log.d(TAG, "saved fvsession present: " + !jsonString.isEmpty());
        if (!jsonString.isEmpty()) {
            Log.d(TAG, "load fvsession from shared preferences...");
            try {
                JSONObject json = new JSONObject(jsonString);
                FVSession session = FVSession.createSessionFromJsonObject(json);
                FVSession.setActiveSession(session);
            } catch (JSONException e) {
                // Malformed saved JSON leaves the active session as it was.
                e.printStackTrace();
            }
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume...");
        m_isInForeground = true;
    }

    public void onPause() {
        Log.d(TAG, "onPause...");
        m_isInForeground = false;
    }

    public void onStop() {
        Log.d(TAG, "onStop...");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        if (m_timerHandler != null) {
            // Only the scheduled future is cancelled; true interrupts a tick if one is running.
            m_timerHandler.cancel(true);
        }
    }

    public void onTerminate() {
        Log.d(TAG, "onTerminate...");
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed...");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState...");
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult,requestCode=" + requestCode + ", resultCode=" + resultCode);
        return false;
    }

    public boolean isDebugMode() {
        return m_debugMode;
    }

    public boolean isLoggedIn() {
        return false;
    }

    public boolean isFacebookLoggedIn() {
        return false;
    }

    public boolean isGuest() {
        return false;
    }

    public String getFVSession() {
        FVSession session = FVSession.getActiveSession();
        return session.toJsonObject().toString();
    }

    /**
     * Returns "" when there is no active session or its sdk is null.
     */
    public String sessionSDK() {
        FVSession session = FVSession.getActiveSession();
        String result = "";
        if(session != null && session.getSdk() != null) {
            result = session.getSdk();
        }
        return result;
    }

    /**
     * Needs m_activity from onCreate. Returns true only when the appId meta-data is non-empty. A
     * missing metaData bundle makes getString throw NullPointerException, which is caught and
     * yields false. The logout listener is stored either way.
     */
    public boolean initSdk(String location, LogoutListener logoutCallback) {
        boolean result = false;
        m_logoutCallback = logoutCallback;
        try {
            ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(
                    m_activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            m_appId = bundle.getString("com.prilarel.sdk.appId");
            if (m_appId != null && !TextUtils.isEmpty(m_appId)) {
                String orientation = bundle.getString("com.prilarel.sdk.orientation");
                // Only the exact value "portrait" switches; any other value keeps the LANDSCAPE
                // default.
                if(orientation != null && TextUtils.equals(orientation, "portrait")) {
                    m_orientation = FVOrientation.PORTRAIT;
                }
                String appName = bundle.getString("com.prilarel.sdk.appName");
                if(appName != null && !TextUtils.isEmpty(appName)) {
                    FVGameData.getCurrentGameData().setAppName(appName);
                }
                // Bundle.getBoolean yields false when the key is absent.
                m_debugMode = bundle.getBoolean("com.prilarel.sdk.debugMode");
                Utils.logKeyHash(m_activity);
                // FVUrlBuilder reads FVConfig on every URL it builds and keeps the location and
                // appId given here. Both must be set up before any request URL is created.
                FVConfig.init(m_activity);
                FVUrlBuilder.getInstance().init(m_activity, location, m_appId);
                result = true;
            } else {
                Log.e(TAG, "com.prilarel.sdk.sppId is not configured at AndroidManifext.xml");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return result;
    }

    public void login(final CallbackListener callback) {
        // The callback must be non-null; it receives {"success":false,"message":...}.
        callback.onComplete(jsonError("login is not implemented").toString());
    }

    public void guestLogin(final CallbackListener callback) {
        callback.onComplete(jsonError("guestLogin is not implemented").toString());
    }

    public void switchAccount(final CallbackListener callback) {
        callback.onComplete(jsonError("switchAccount is not implemented").toString());
    }

    public void updateGameData(String appUserId, String appUserName, int zoneId, String zoneName, int roleLevel) {
        Log.d(TAG, "updateGameData(" +
                appUserId + ", " +
                appUserName + ", " +
                zoneId + ", " +
                zoneName + ", " +
                roleLevel);
        FVGameData gd = FVGameData.getCurrentGameData();
        gd.setAppUserId(appUserId);
        gd.setAppUserName(appUserName);
        gd.setAppUserLevel(roleLevel);
        gd.setZoneId(zoneId);
        gd.setZoneName(zoneName);
        // Resetting here makes the next report send counter=0 even when the timer is already
        // running.
        m_counter = 0;
        // Report player activity every 5 minutes while logged in, in a zone and in the foreground
        if(m_timerHandler == null) {
            // An initial delay of 0 means the first tick runs at once.
            m_timerHandler = scheduler.scheduleAtFixedRate(new Runnable(){
                public void run()
                {
                    // Posting to the UI thread keeps the field reads and writes on one thread,
                    // together with onResume and onPause.
                    m_activity.runOnUiThread(new Runnable(){
                        public void run() {
                            // Reports only with an opened session, a zone id above 0 and the
                            // activity in the foreground. A tick that fails any check sends
                            // nothing and leaves the counter unchanged.
                            if (FVSession.getActiveSession().isOpened() &&
                                    FVGameData.getCurrentGameData().getZoneId() > 0 &&
                                    m_isInForeground) {
                                Uri.Builder b = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/stat/report_activity");
                                // Example: the first sent report after updateGameData carries
                                // counter=0 and sets m_counter to 1, so later reports carry
                                // counter=1.
                                b.appendQueryParameter("counter", "" + m_counter);
                                String url = b.build().toString();
                                if(m_counter == 0) {
                                    m_counter = 1;
                                }
                                AsyncHttpClient client = new AsyncHttpClient();
                                // Encoding is turned off because Uri.Builder has already encoded
                                // the query parameters.
                                client.setURLEncodingEnabled(false);
                                // The response is only logged, and a failed report is not retried.
                                client.get(url, new TextHttpResponseHandler("utf-8") {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        Log.d(TAG, "report activity failed");
                                    }
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        Log.d(TAG, "report activity result: " + responseString);
                                    }
                                });
                            }
                        }
                    });
                }
            }, 0, 300, TimeUnit.SECONDS);
        }
    }

    public void showToolbar() {
        Log.d(TAG, "showToolbar ...");
    }

    public void hideToolbar() {
        Log.d(TAG, "hideToolbar ...");
    }

    public void enterBBS() {
        Log.d(TAG, "enterBBS ...");
    }

    /**
     * doExit runs only on the positive button. The negative button, back or an outside touch just
     * dismiss the dialog. Showing a dialog needs a Looper thread, normally the UI thread.
     */
    public void exitGame(final Runnable doExit) {
        String title = m_activity.getString(R.string.fv_exit_dialog_title);
        String message = m_activity.getString(R.string.fv_exit_dialog_message);
        String cancel = m_activity.getString(R.string.dialog_no);
        String ok = m_activity.getString(R.string.dialog_yes);
        new AlertDialog.Builder(m_activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doExit.run();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    protected String getUpdateTokenUrl(FVSession session) {
        // The URL carries the active session's user_id and access_token through
        // createSecureURLBuilder, not the session argument.
        Uri.Builder b = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/update_token");
        return b.build().toString();
    }


    /**
     * If a put fails, the error is logged and the object is returned with whatever fields were
     * already set.
     */
    protected JSONObject jsonError(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "construct json result failed" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Can be called from any thread, since delivery is posted to the UI thread. The session is
     * updated before the listener runs, so the listener sees the new session. Clearing the
     * listener means at most one delivery per login. With no pending listener, the result is
     * dropped and the session is left as it was.
     */
    protected void invokeLoginCallback(final JSONObject result) {
        Log.d(TAG, "invokeLoginCallback: success=" + result.optBoolean("success"));
        if(m_activity != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_loginCallback != null) {
                        updateFvSession(result);
                        m_loginCallback.onComplete(result.toString());
                        m_loginCallback = null;
                    }
                }
            });
        } else {
            Log.e(TAG, "can't invoke login callback, not initialized");
        }
    }

    /**
     * Same one-shot UI-thread delivery as login, but without touching the session.
     */
    protected void invokePurchaseCallback(final JSONObject result) {
        if(m_activity != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_purchaseCallback != null) {
                        m_purchaseCallback.onComplete(result.toString());
                        m_purchaseCallback = null;
                    }
                }
            });
        } else {
            Log.e(TAG, "can't invoke purchase callback, not initialized");
        }
    }

    /**
     * On success all nine keys must be present. A missing key throws JSONException before the new
     * session is set, leaving the old one in place. When success is false, the current active
     * session is marked CLOSED_LOGIN_FAILED. A result without a success key also throws and
     * changes nothing.
     */
    protected void updateFvSession(JSONObject result) {
        if(result != null) {
            try {
                if(result.getBoolean("success")) {
                    String _userId = result.getString("user_id");
                    String _nickName = result.getString("nick_name");
                    String _userEmail = result.getString("user_email");
                    String _accessToken = result.getString("access_token");
                    long _expiresAt = result.getLong("expires_at");
                    boolean _isGuest = result.getBoolean("is_guest");
                    String _sdk = result.getString("sdk");
                    String _binding = result.getString("bindings");
                    FVSession session = new FVSession(_userId, _accessToken, _expiresAt, _nickName, _userEmail, _isGuest, FVSessionState.OPENED, _sdk, _binding);
                    FVSession.setActiveSession(session);
                    SharedPreferences settings = m_activity.getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(FVSession.getActiveSessionKey(), session.toJsonObject().toString());
                    // commit writes synchronously, so the session is on disk before the login
                    // listener runs.
                    editor.commit();
                } else {
                    FVSession.getActiveSession().setState(FVSessionState.CLOSED_LOGIN_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
