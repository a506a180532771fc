/*
 * Runs PushService initialization off the caller's thread, keeping the service's initializing flag
 * true from before initServices until finishInit returns.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

final class PushInitTask implements Runnable
{
    final PushService service;
    
    PushInitTask(final PushService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.initializing = true;
        PushService.initServices(this.service, false, true, true);
        Logger.trace();
        PushService.finishInit(this.service);
        this.service.initializing = false;
    }
}
