/*
 * Holds the app-specific permission name used for push messages.
 */
package com.prilarel.cog.uc;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.prilarel.cog.uc.permission.JPUSH_MESSAGE";
    }
}
