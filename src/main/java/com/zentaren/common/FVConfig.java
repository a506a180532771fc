/*
 * Loads the fv_config XML resource into a static map from location name to a Bundle holding
 * secureUrl, unsecureUrl, lang and paymentCallbackUrl, and serves those bundles by location. init
 * fills the map, and FVPlatformBase.initSdk calls it. getConfig reads from the map, and on a miss
 * it builds and caches a fallback Bundle, so later lookups of that location return the same
 * object.
 */
package com.zentaren.common;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prilarel.sdk.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class FVConfig {
    private static final String TAG = FVConfig.class.getCanonicalName();
    /**
     * Shared static state keyed by each location element's name attribute. A later element with
     * the same name replaces the earlier entry, and getConfig adds fallback entries here too.
     */
    private static final HashMap<String, Bundle> m_config = new HashMap<>();

    public static void init(Activity activity) {
        Resources res = activity.getResources();
        XmlResourceParser xpp = res.getXml(R.xml.fv_config);
        try {
            // Walks pull-parser events until END_DOCUMENT. Only START_TAG events for "location"
            // elements are read; every other event is passed over, but next() still advances the
            // parser.
            while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlResourceParser.START_TAG) {
                    if (xpp.getName().equals("location")) {
                        String location = xpp.getAttributeValue(null, "name");
                        String secureUrl = xpp.getAttributeValue(null, "secureUrl");
                        String unsecureUrl = xpp.getAttributeValue(null, "unsecureUrl");
                        String paymentCallbackUrl = xpp.getAttributeValue(null, "paymentCallbackBase");
                        String lang = xpp.getAttributeValue(null, "lang");
                        Bundle data = new Bundle();
                        data.putString("secureUrl", secureUrl);
                        data.putString("unsecureUrl", unsecureUrl);
                        data.putString("lang", lang);
                        // Example: if paymentCallbackBase is absent or "", paymentCallbackUrl
                        // takes the unsecureUrl value instead.
                        if(paymentCallbackUrl != null && !TextUtils.isEmpty(paymentCallbackUrl)) {
                            data.putString("paymentCallbackUrl", paymentCallbackUrl);
                        } else {
                            data.putString("paymentCallbackUrl", unsecureUrl);
                        }
                        m_config.put(location, data);
                    }
                } else if (xpp.getEventType() == XmlResourceParser.END_TAG) {
                } else if (xpp.getEventType() == XmlResourceParser.TEXT) {
                }
                // Without this advance the same event would repeat and the loop would never end.
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xpp.close();
        }
    }

    /**
     * Fallback bundles carry only baseUrl and lang, not the keys parsed from XML. On a miss,
     * location must be non-null because equals is called on it; unknown names get the same values
     * as "cn".
     */
    public static Bundle getConfig(String location) {
        Bundle result = m_config.get(location);
        if (result == null) {
            Log.e(TAG, "config of location " + location + " is null");
            // Fall back to built-in defaults when the location is missing from fv_config
            result = new Bundle();
            if (location.equals("cn")) {
                result.putString("baseUrl", "http://cn-account.example");
                result.putString("lang", "zh_cn");
            } else if(location.equals("en")) {
                result.putString("baseUrl", "http://en-account.example");
                result.putString("lang", "en_us");
            } else if (location.equals("office")) {
                result.putString("baseUrl", "http://192.168.12.17:4000");
                result.putString("lang", "zh_cn");
            } else if (location.equals("local")) {
                result.putString("baseUrl", "http://127.0.0.1:4000");
                result.putString("lang", "en_us");
            } else {
                result.putString("baseUrl", "http://cn-account.example");
                result.putString("lang", "zh_cn");
            }
            // Caching the fallback means the error above is logged once per location, not on every
            // lookup.
            m_config.put(location, result);
        }
        return result;
    }
}
