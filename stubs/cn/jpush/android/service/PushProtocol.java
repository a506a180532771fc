// Plain stand-in for the push SDK's native bridge to the push server, which can't be had here. It
// hands out connection handles, and every connection fails as an unreachable server does: no
// protocol is spoken.
package cn.jpush.android.service;

import java.util.concurrent.atomic.AtomicLong;

public class PushProtocol {
    /** The code a connection gets when the server can't be reached. */
    public static final int UNREACHABLE = -1;
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public static long InitConn() {
        return nextHandle.getAndIncrement();
    }

    /** Releases the handle and gives the "no connection" handle back. */
    public static long Close(long handle) {
        return 0;
    }

    public static int Connect(long handle, String host, int port) {
        return UNREACHABLE;
    }

    public static int LogPushWithBack(long handle, byte[] back, long uid, String devInfo, String appKey, int version) {
        return UNREACHABLE;
    }

    public static int RecvPush(long handle, byte[] buffer, int timeoutSeconds) {
        return UNREACHABLE;
    }

    public static String GetEsg(long handle) {
        return "";
    }
}
