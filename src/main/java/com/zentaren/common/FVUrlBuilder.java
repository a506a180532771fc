/*
 * Process-wide singleton that gathers device and app details once in init, then builds request
 * URLs for one location. Each URL joins a base URL from FVConfig with shared query parameters, the
 * active FVSession and the current FVGameData. The secure builder adds device, session,
 * advertising and game fields. The unsecure builder adds a small subset, and the two string
 * getters read single FVConfig entries. Until init runs, location, appId and device fields stay
 * "".
 */
package com.zentaren.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.prilarel.sdk.FVPlatform;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.TimeZone;

public class FVUrlBuilder {
    private static final String TAG = FVUrlBuilder.class.getCanonicalName();

    private static FVUrlBuilder _instance = null;
    private String m_idfa = "";
    private String m_androidId = "";
    private String m_deviceModel = "";
    private String m_tzName = "";
    private String m_location = "";
    private String m_appId = "";
    private String m_osver = "";

    /**
     * Created lazily on first call; the lock on FVPlatform.class keeps two threads from each
     * creating an instance.
     */
    public static FVUrlBuilder getInstance() {
        if (_instance == null) {
            synchronized (FVPlatform.class) {
                if (_instance == null)
                    _instance = new FVUrlBuilder();
            }
        }
        return _instance;
    }

    public void init(Activity activity, String location, String appId) {
        try {
            // If the advertising ID lookup fails, including the IllegalStateException it throws on
            // the main thread, m_idfa becomes "" while the Android ID is still read.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            m_idfa = adInfo.getId();
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException exc) {
            m_idfa = "";
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while model "X1"
        // gives "Acme|X1".
        if (model.startsWith(manufacturer)) {
            m_deviceModel = model;
        } else {
            m_deviceModel = manufacturer + "|" + model;
        }
        m_tzName = TimeZone.getDefault().getID();
        m_location = location;
        m_appId = appId;
        m_osver = "android " + Build.VERSION.RELEASE;
    }

    /**
     * The path replaces any path in the configured secureUrl. Callers receive the Builder and can
     * append more parameters before building. zone_id is always added, but app_user_id and
     * app_user_name are left out while they equal "unknown".
     */
    public Uri.Builder createSecureURLBuilder(String path) {
        Bundle config = FVConfig.getConfig(m_location);
        String secureUrl = config.getString("secureUrl");
        String lang = config.getString("lang");
        Log.d(TAG, "create secure url, location=" + m_location + ", secureUrl=" + secureUrl + ", lang=" + lang);
        Uri.Builder builder = Uri.parse(secureUrl).buildUpon();
        builder.path(path);
        builder.appendQueryParameter("lang", lang);
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("osver", m_osver);
        builder.appendQueryParameter("location", m_location);
        builder.appendQueryParameter("timezone", m_tzName);
        builder.appendQueryParameter("device_model", m_deviceModel);
        builder.appendQueryParameter("client_id", m_appId);
        // The debug flag comes from the FVPlatform singleton, not from a field of this class.
        builder.appendQueryParameter("debug_mode", "" + FVPlatform.getInstance().isDebugMode());

        FVSession fvSession = FVSession.getActiveSession();
        // Session credentials are added only for an opened session.
        if (fvSession.isOpened()) {
            builder.appendQueryParameter("user_id", fvSession.getUserId());
            builder.appendQueryParameter("access_token", fvSession.getAccessToken());
            builder.appendQueryParameter("sdk", fvSession.getSdk());
        }
        // Empty or null device identifiers are left out, not sent as blank values.
        if (m_idfa != null && !m_idfa.isEmpty())
            builder.appendQueryParameter("idfa", m_idfa);
        if (m_androidId != null && !m_androidId.isEmpty())
            builder.appendQueryParameter("android_id", m_androidId);
        FVGameData gd = FVGameData.getCurrentGameData();
        String appUserId = gd.getAppUserId();
        if (!TextUtils.equals(appUserId, "unknown")) {
            builder.appendQueryParameter("app_user_id", appUserId);
        }
        int zoneId = gd.getZoneId();
        builder.appendQueryParameter("zone_id", "" + zoneId);
        String appUserName = gd.getAppUserName();
        if (!TextUtils.equals(appUserName, "unknown")) {
            builder.appendQueryParameter("app_user_name", appUserName);
        }
        return builder;
    }

    public Uri.Builder createUnsecureURLBuilder(String path) {
        Bundle config = FVConfig.getConfig(m_location);
        String baseUrl = config.getString("unsecureUrl");
        String lang = config.getString("lang");
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.path(path);
        builder.appendQueryParameter("lang", lang);
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("location", m_location);
        builder.appendQueryParameter("client_id", m_appId);
        FVSession fvSession = FVSession.getActiveSession();
        // user_id is added only for an opened session that is not a guest session; no token or
        // device fields are added here.
        if (fvSession.isOpened() && !fvSession.isGuest()) {
            builder.appendQueryParameter("user_id", fvSession.getUserId());
        }
        return builder;
    }

    /**
     * Only fallback bundles created in FVConfig.getConfig hold baseUrl; bundles parsed from
     * fv_config hold the other keys.
     */
    public String getBaseURL() {
        return FVConfig.getConfig(m_location).getString("baseUrl");
    }

    /**
     * The path replaces any path in paymentCallbackUrl, which defaults to unsecureUrl when the XML
     * gives no paymentCallbackBase.
     */
    public String getPaymentCallbackBaseURL(String path) {
        String baseUrl = FVConfig.getConfig(m_location).getString("paymentCallbackUrl");
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.path(path);
        return builder.toString();
    }
}
