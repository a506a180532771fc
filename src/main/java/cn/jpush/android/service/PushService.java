/*
 * Long-running service. onStartCommand queues a PushInitTask on a single-thread executor once.
 * initServices reschedules local notifications, then starts the connection thread and the hourly
 * wake-up task. The other methods track login state and post reconnects to a main-thread handler.
 * The static stopped flag, also read by ServiceInterface.isPushStopped, blocks new connections
 * once the service is destroyed.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.jpush.android.PushConfig;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push service: keeps a connection to the push server through PushConnectThread, and
 * reconnects when it is lost. The push server's host and port are settings.
 */
public class PushService extends Service {
    private static final String TAG = "PushService";
    /**
     * Ten seconds between a lost connection and the next attempt.
     */
    static final long RECONNECT_DELAY_MS = 10000L;
    /**
     * One hour, passed to ServiceWakeupTask.
     */
    static final long WAKEUP_INTERVAL_SECONDS = 3600L;

    public static String serverHost = "localhost";
    public static int serverPort = 3000;
    /** The alias that JPushInterface.setAlias keeps for the next login. */
    public static String pendingAlias = null;
    static String loginKey = null;
    static long uid = 0L;
    static long serverTime = 0L;
    static long localTime = 0L;
    static boolean registered = false;
    static int retryCount = 0;
    static boolean heartbeatEnabled = false;
    /**
     * volatile so that a write from onStartCommand or onDestroy is seen by other threads reading
     * it.
     */
    static volatile boolean stopped = false;

    long connHandle = 0L;
    /**
     * handlePush logs at most this many bytes from it.
     */
    final byte[] recvBuffer = new byte[8192];
    volatile boolean initializing = false;
    volatile boolean initialized = false;
    volatile boolean loggedIn = false;
    long lastHeartbeat = 0L;
    PushConnectThread connectThread = null;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so init and wake-up tasks run in the order submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            startConnection();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is static and outlives a destroyed instance, so each start clears it again.
        stopped = false;
        // Init is queued only when neither flag is set, so repeated starts do not queue it twice.
        // finishInit sets initialized.
        if (!initialized && !initializing) {
            executor.execute(new PushInitTask(this));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopped is set first, so a reconnect racing with shutdown finds it and returns. Then all
        // posted reconnects and checks are dropped and executor tasks interrupted.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    // Reschedules the stored local notifications, then starts the connection and the wake-up task.
    static void initServices(PushService service, boolean restart, boolean connect, boolean wakeup) {
        Context context = service.getApplicationContext();
        NotificationScheduler.getInstance(context).rescheduleNotifications(context);
        NotificationScheduler.checkPending(context);
        // interrupt only asks the old thread to end. Clearing the field lets startConnection
        // create a new thread even while the old one is still alive.
        if (restart && service.connectThread != null) {
            service.connectThread.interrupt();
            service.connectThread = null;
        }
        if (connect) {
            service.startConnection();
        }
        if (wakeup) {
            service.executor.execute(new ServiceWakeupTask(service, WAKEUP_INTERVAL_SECONDS));
        }
    }

    static void finishInit(PushService service) {
        service.initialized = true;
        Logger.debug();
    }

    synchronized void startConnection() {
        // synchronized so two callers cannot both see no live thread and each start one. A live
        // thread makes further calls do nothing.
        if (stopped || (connectThread != null && connectThread.isAlive())) {
            return;
        }
        connectThread = new PushConnectThread(this);
        connectThread.start();
    }

    int connect() {
        return PushProtocol.Connect(connHandle, serverHost, serverPort);
    }

    void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    void onDisconnected() {
        setLoggedIn(false);
        PushConfig.loginReady = false;
        if (!stopped) {
            scheduleReconnect(RECONNECT_DELAY_MS);
        }
    }

    void scheduleReconnect(long delayMillis) {
        Logger.info(TAG, "reconnect in " + delayMillis + " ms");
        // Removing first leaves a single pending reconnect: two disconnects 3 seconds apart give
        // one attempt 10 seconds after the second.
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, delayMillis);
    }

    void scheduleCheck(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If still not logged in when the delay ends, a reconnect is posted at once;
                // startConnection ignores it while a thread is alive.
                if (!loggedIn) {
                    scheduleReconnect(0L);
                }
            }
        }, delayMillis);
    }

    void register() {
        Logger.debug();
    }

    static boolean checkRegistered(Context context) {
        // The context is not used. Both uid and loginKey must be set, and onLoginRejected clears
        // both.
        return uid != 0L && loginKey != null;
    }

    void onLoginSucceeded(int code) {
        setLoggedIn(true);
        PushConfig.loginReady = true;
    }

    // The server refused this login: the device registers again at the next connection.
    void onLoginRejected() {
        registered = false;
        uid = 0L;
        loginKey = null;
    }

    void resetHeartbeat() {
        lastHeartbeat = System.currentTimeMillis();
    }

    void afterLogin() {
        // pendingAlias is not cleared here, so it stays for every later login until setAlias
        // replaces it.
        if (pendingAlias != null) {
            Logger.info(TAG, "alias to send: " + pendingAlias);
        }
    }

    void sendState(int state, String message) {
        Logger.debug(TAG, "state " + state + ": " + message);
    }

    void handlePush(int length) {
        Logger.debug(TAG, "push received: " + bytesToHexString(recvBuffer, length));
    }

    static void prepareConnection() {
        serverTime = 0L;
        localTime = 0L;
    }

    static String getServerInfo() {
        return serverHost + ":" + serverPort;
    }

    static String bytesToHexString(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        // Stops at length or the buffer's end, whichever comes first. Each byte gives two
        // lowercase hex digits, so 0x0a and 0xff give "0aff", and a length of 0 or less gives "".
        for (int i = 0; i < length && i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }
}
