/*
 * Checks FVConfig's per-location settings, and the query parameters FVUrlBuilder adds to secure
 * URLs before and after a user and session exist.
 */
package com.zentaren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;

import com.prilarel.coglua.Coglua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    @Test
    public void configFallsBackForPaymentUrlAndUnknownLocations() {
        FVConfig.init(Robolectric.buildActivity(Activity.class).get());
        // "local" has its own paymentCallbackUrl and "cn" its own secureUrl. An unknown location
        // still gets a baseUrl but no secureUrl.
        assertEquals("http://localhost:4000", FVConfig.getConfig("local").getString("paymentCallbackUrl"));
        assertEquals("https://cn-account.example", FVConfig.getConfig("cn").getString("secureUrl"));
        assertEquals("http://cn-account.example", FVConfig.getConfig("nowhere").getString("baseUrl"));
        assertNull(FVConfig.getConfig("nowhere").getString("secureUrl"));
    }

    @Test
    public void secureUrlLeavesOutUnknownUserAndTokenBeforeLogin() {
        Coglua coglua = Robolectric.buildActivity(Coglua.class).setup().get();
        FVConfig.init(coglua);
        FVUrlBuilder.getInstance().init(coglua, "local", "cog-uc");
        Uri url = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/x").build();
        assertEquals("localhost", url.getHost());
        assertEquals("/api/x", url.getPath());
        // Before login, zone_id defaults to "0", and app_user_id and access_token are left out
        // rather than sent empty.
        assertEquals("0", url.getQueryParameter("zone_id"));
        assertFalse(url.getQueryParameterNames().contains("app_user_id"));
        assertFalse(url.getQueryParameterNames().contains("access_token"));

        FVGameData.getCurrentGameData().setAppUserId("1001");
        // Once an app user id and an opened session exist, both parameters are added from them.
        FVSession.setActiveSession(new FVSession("7", "token", 0, "n", "e", false, FVSessionState.OPENED, "uc", "{}"));
        url = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/x").build();
        assertEquals("1001", url.getQueryParameter("app_user_id"));
        assertEquals("token", url.getQueryParameter("access_token"));
    }
}
