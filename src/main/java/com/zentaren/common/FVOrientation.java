package com.zentaren.common;

/**
 * Screen orientations; initSdk picks PORTRAIT from meta-data, else LANDSCAPE.
 */
public enum FVOrientation {
	PORTRAIT,
	LANDSCAPE
}
