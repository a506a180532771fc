/*
 * Starts each service component returned by AppUtils.getServiceComponents, at most once per
 * minimum interval. After a five-second sleep it compares the current time in seconds with the
 * last wakeup time saved in preferences. It returns if that time is within minIntervalSeconds;
 * otherwise it saves the new time and starts each component in list order.
 */
package cn.jpush.android.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.PrefsUtil;
import cn.jpush.android.util.Logger;

import java.util.List;

final class ServiceWakeupTask implements Runnable
{
    private static final String[] strings;
    /**
     * In seconds, like the stored time. The absolute difference treats a stored time in the future
     * as recent too.
     */
    final long minIntervalSeconds;
    final PushService service;
    
    ServiceWakeupTask(final PushService service, final long minIntervalSeconds) {
        this.service = service;
        this.minIntervalSeconds = minIntervalSeconds;
    }
    
    @Override
    public final void run() {
        try {
            // An interrupt during this wait goes to the catch below, so no service is started.
            Thread.sleep(5000L);
            final long now = System.currentTimeMillis() / 1000L;
            final long lastWakeup = PrefsUtil.getLong(this.service.getApplicationContext(), ServiceWakeupTask.strings[2], -1L);
            Logger.trace();
            // -1 means no time was saved yet. With an interval of 3600, a wakeup 1000 s ago gives
            // 1000 <= 3600 and returns; one 4000 s ago goes on.
            if (lastWakeup != -1L && Math.abs(now - lastWakeup) <= this.minIntervalSeconds) {
                Logger.trace();
                return;
            }
            final List<ComponentName> components = AppUtils.getServiceComponents(this.service.getApplicationContext());
            // The time is saved before any start, so if a start throws SecurityException the
            // remaining components are skipped and runs within the interval still return early.
            PrefsUtil.putLong(this.service.getApplicationContext(), ServiceWakeupTask.strings[2], now);
            for (int i = 0; i < components.size(); ++i) {
                final Intent intent = new Intent();
                intent.setComponent(components.get(i));
                // The flag appeared in API level 12; it asks the system to include applications in
                // the stopped state when resolving the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                this.service.startService(intent);
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        catch (SecurityException ex2) {
            Logger.warn(ServiceWakeupTask.strings[4], ServiceWakeupTask.strings[3]);
            ex2.printStackTrace();
        }
    }
    
    // decode the obfuscated string table
    static {
        final String[] encoded = { "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int position = 0; position < encoded.length; position++) {
            final char[] charArray = encoded[position].toCharArray();
            final int length = charArray.length;
            int index = 0;
            while (length > index) {
                int key;
                switch (index % 5) {
                    case 0: {
                        key = 99;
                        break;
                    }
                    case 1: {
                        key = 75;
                        break;
                    }
                    case 2: {
                        key = 79;
                        break;
                    }
                    case 3: {
                        key = 98;
                        break;
                    }
                    default: {
                        key = 26;
                        break;
                    }
                }
                charArray[index] = (char)(key ^ charArray[index]);
                index++;
            }
            decoded[position] = new String(charArray).intern();
        }
        strings = decoded;
    }
}
