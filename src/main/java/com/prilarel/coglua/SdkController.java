/*
 * Lazily created singleton that passes activity lifecycle events, saved state and activity results
 * on to the FVPlatform singleton, and receives advertiser tracking calls. onCreate stores the
 * activity and passes it, together with the saved state, to the platform, while the other
 * lifecycle methods call the platform directly. onStart and onBackPressed do not reach the
 * platform at all.
 */
package com.prilarel.coglua;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prilarel.sdk.FVPlatform;

public class SdkController implements AdvertiserHandler {
    private static final String TAG = SdkController.class.getCanonicalName();

    private static SdkController _instance = null;

    protected SdkController() {

    }

    /**
     * Checks for null once without a lock and again inside the class lock, so concurrent first
     * calls construct only one instance.
     */
    public static SdkController getInstance() {
        if (_instance == null) {
            synchronized (SdkController.class) {
                if (_instance == null) {
                    _instance = new SdkController();
                }
            }
        }
        return _instance;
    }

    private Coglua m_activity = null;

    /**
     * Captured when the controller is constructed, so every forwarded call goes to the platform
     * instance that existed at that moment.
     */
    private FVPlatform m_zentaren = FVPlatform.getInstance();

    public void onCreate(final Coglua mainActivity, Bundle savedInstanceState) {
        Log.e(TAG, "uc sdk controller onCreate, JPush");
        m_activity = mainActivity;
        m_zentaren.onCreate(mainActivity, savedInstanceState);
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        m_zentaren.onResume();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        m_zentaren.onPause();
    }

    public void onStop() {
        m_zentaren.onStop();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        m_zentaren.onDestroy();
    }

    public void onBackPressed() {
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        m_zentaren.onSaveInstanceState(outState);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Hands the platform's boolean straight back to the caller.
        return m_zentaren.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void advertiserTrackEvent(String eventName, String jsonParam) {
        Log.d(TAG, "advertiserTrackEvent");
    }

    @Override
    public void advertiserTrackPayment(String itemName, double price, String currency) {
        // Called by LuaSdkPrilarel after a successful purchase; here it only logs.
        Log.i(TAG, "calling party track payment: itemName=" + itemName + ", price=" + price + ", currency=" + currency);
    }
}
