/*
 * Holds one process-wide, mutable record of the app and of the player's zone and role, which game
 * code fills through setters; getCurrentGameData always returns the same instance, and nothing
 * here synchronizes access.
 */
package com.zentaren.common;

/**
 * The current game's data: app name, the player's role and zone. User id and name start as
 * "unknown", which FVUrlBuilder leaves out of its URLs; zone id starts at 0.
 */
public class FVGameData {
    private static final FVGameData currentGameData = new FVGameData();

    /**
     * App name and zone name have setters but no getters here.
     */
    private String m_appName = "";
    /**
     * Readers see these defaults until the matching setter runs.
     */
    private String m_appUserId = "unknown";
    private String m_appUserName = "unknown";
    private int m_appUserLevel = 0;
    private int m_zoneId = 0;
    private String m_zoneName = "";

    /**
     * Every caller gets the one instance created at class load, never a copy.
     */
    public static FVGameData getCurrentGameData() {
        return currentGameData;
    }

    public void setAppName(String appName) {
        m_appName = appName;
    }

    public String getAppUserId() {
        return m_appUserId;
    }

    public void setAppUserId(String appUserId) {
        m_appUserId = appUserId;
    }

    public String getAppUserName() {
        return m_appUserName;
    }

    public void setAppUserName(String appUserName) {
        m_appUserName = appUserName;
    }

    public int getAppUserLevel() {
        return m_appUserLevel;
    }

    public void setAppUserLevel(int appUserLevel) {
        m_appUserLevel = appUserLevel;
    }

    public int getZoneId() {
        return m_zoneId;
    }

    public void setZoneId(int zoneId) {
        m_zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        m_zoneName = zoneName;
    }
}
