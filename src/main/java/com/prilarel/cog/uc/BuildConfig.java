package com.prilarel.cog.uc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
