/*
 * Keeps the platform login session as a static active instance and converts it to and from JSON so
 * it can be stored and restored; toJsonObject writes exactly the keys that
 * createSessionFromJsonObject reads, with the state saved by its enum name.
 */
package com.zentaren.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform login session. There is always one active session: a new, not-opened one until a
 * login opens one. Its JSON form uses the keys of the server's login answer, plus "state".
 */
public class FVSession {
    private static final String TAG = FVSession.class.getCanonicalName();
    private static final String ACTIVE_SESSION_KEY = "com.zentaren.common.FVSession.active";

    /**
     * Starts as a new default session; setActiveSession replaces it, and passing null would make
     * getActiveSession return null.
     */
    private static FVSession activeSession = new FVSession();

    private String m_userId = "";
    private String m_accessToken = "";
    /**
     * Stays 0 until a login sets it; nothing here compares it with the clock.
     */
    private long m_expiresAt = 0;
    private String m_nickName = "";
    private String m_userEmail = "";
    private boolean m_isGuest = false;
    private FVSessionState m_state = FVSessionState.CREATED;
    private String m_sdk = "";
    /**
     * Bindings are kept as JSON text, not as an object, so they round-trip through getString.
     */
    private String m_bindings = "{}";

    public FVSession() {
    }

    public FVSession(String userId, String accessToken, long expiresAt, String nickName, String userEmail,
                     boolean isGuest, FVSessionState state, String sdk, String bindings) {
        m_userId = userId;
        m_accessToken = accessToken;
        m_expiresAt = expiresAt;
        m_nickName = nickName;
        m_userEmail = userEmail;
        m_isGuest = isGuest;
        m_state = state;
        m_sdk = sdk;
        m_bindings = bindings;
    }

    public static FVSession getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(FVSession session) {
        activeSession = session;
    }

    /** The shared preferences key under which the active session is saved. */
    public static String getActiveSessionKey() {
        return ACTIVE_SESSION_KEY;
    }

    public static FVSession createSessionFromJsonObject(JSONObject json) throws JSONException {
        // Every key is required: a missing one throws JSONException, while an unknown state name
        // throws IllegalArgumentException from valueOf instead.
        return new FVSession(json.getString("user_id"), json.getString("access_token"), json.getLong("expires_at"),
                json.getString("nick_name"), json.getString("user_email"), json.getBoolean("is_guest"),
                FVSessionState.valueOf(json.getString("state")), json.getString("sdk"), json.getString("bindings"));
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", m_userId);
            json.put("access_token", m_accessToken);
            json.put("expires_at", m_expiresAt);
            json.put("nick_name", m_nickName);
            json.put("user_email", m_userEmail);
            json.put("is_guest", m_isGuest);
            // Stored as the enum name so that FVSessionState.valueOf can read it back.
            json.put("state", m_state.name());
            json.put("sdk", m_sdk);
            json.put("bindings", m_bindings);
        } catch (JSONException e) {
            // A failure is only logged, and the partly filled object is still returned.
            Log.e(TAG, "session to json failed: " + e.getLocalizedMessage());
        }
        return json;
    }

    public boolean isOpened() {
        // Only OPENED counts; CREATED and CLOSED_LOGIN_FAILED both read as not opened.
        return m_state == FVSessionState.OPENED;
    }

    public boolean isGuest() {
        return m_isGuest;
    }

    public String getUserId() {
        return m_userId;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public String getSdk() {
        return m_sdk;
    }

    public void setState(FVSessionState state) {
        m_state = state;
    }
}
