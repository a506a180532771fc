// Plain stand-in for the push SDK's native bridge to the push server, which can't be had here. It
// hands out connection handles and opens a TCP connection to the push server's host and port, but
// speaks no protocol: login and receive fail as an unreachable server's do.
package cn.jpush.android.service;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PushProtocol {
    /** The code a connection gets when the server can't be reached. */
    public static final int UNREACHABLE = -1;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Socket> sockets = new ConcurrentHashMap<>();

    public static long InitConn() {
        return nextHandle.getAndIncrement();
    }

    /** Closes the handle's connection and gives the "no connection" handle back. */
    public static long Close(long handle) {
        Socket socket = sockets.remove(handle);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    public static int Connect(long handle, String host, int port) {
        try {
            sockets.put(handle, new Socket(host, port));
            return 0;
        } catch (IOException e) {
            return UNREACHABLE;
        }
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
