/*
 * Entry points for the app. init keeps the application context in PushConfig and starts
 * PushService. setAlias parks an alias in PushService.pendingAlias, where the service's afterLogin
 * finds it, then answers the callback at once.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.PushConfig;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.Logger;

public final class JPushInterface {
    /** The alias is kept, but has not reached the push server. */
    public static final int RESULT_ALIAS_NOT_SENT = 1;

    /** Keeps the application context and starts the push service. */
    public static void init(Context context) {
        Logger.debug();
        // The application context is kept instead of the caller's, so an activity passed in is not
        // held by the static field.
        PushConfig.appContext = context.getApplicationContext();
        context.startService(new Intent(context, PushService.class));
    }

    /**
     * Keeps the alias for the push service to send after its next login, and answers whether it
     * reached the server: it can only get there after that login.
     */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        PushService.pendingAlias = alias;
        // The callback runs synchronously on the caller's thread, with RESULT_ALIAS_NOT_SENT and
        // null tags. The alias is stored before the call, replacing any earlier one.
        callback.gotResult(RESULT_ALIAS_NOT_SENT, alias, null);
    }
}
