/*
 * The three states of an FVSession; only OPENED makes isOpened true.
 */
package com.zentaren.common;

/**
 * CREATED is the state of a session that no login has opened yet.
 */
public enum FVSessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED
}
