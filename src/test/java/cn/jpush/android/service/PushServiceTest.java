/*
 * Exercises the push service under Robolectric. Launching Coglua starts the service. A failed
 * connection, or a connection the service closes without writing anything, leaves a reconnect
 * runnable on its handler. Reports go out as length-prefixed UDP datagrams, or are kept as pending
 * messages when sending fails. The wakeup task starts other installed apps' push services once per
 * interval. The tests share static fields on PushService and ServiceInterface (ports, host, uid,
 * login key), so each test sets those it needs before building the service or sending.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.PendingMessages;

import com.prilarel.coglua.Coglua;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gameStartStartsPushServiceWhichReconnectsAfterFailing() throws Exception {
        // Setting up Coglua is what queues the service start. The test builds PushService from
        // that exact Intent rather than its own.
        Coglua coglua = Robolectric.buildActivity(Coglua.class).setup().get();
        Intent started = shadowOf(coglua).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // The activity must store the application context in PushConfig, not itself.
        assertEquals(app, PushConfig.appContext);

        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        PushService service = controller.get();
        // The connect thread and the initialized flag are set off the test thread. This polls
        // every 20 ms for up to 250 rounds, about 5 seconds, until both are visible.
        for (int i = 0; i < 250 && (service.connectThread == null || !service.initialized); i++) {
            Thread.sleep(20);
        }
        PushConnectThread first = service.connectThread;
        // The first attempt is expected to fail. Joining waits up to 5 s for the thread to end, so
        // the reconnect it posts is in place before the check.
        first.join(5000);
        assertTrue(service.handler.hasCallbacks(service.reconnect));

        // Advancing the main looper by exactly the reconnect delay runs the posted reconnect,
        // which must create a new connect thread object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushService.RECONNECT_DELAY_MS));
        assertNotSame(first, service.connectThread);
        // After destroy, ServiceInterface.isPushStopped must read the service back as stopped from
        // the application context.
        controller.destroy();
        assertTrue(ServiceInterface.isPushStopped(app));
    }

    @Test
    public void failedLoginReportClosesTheConnectionAndReconnects() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 1 is enough for the single
        // connection. The 5 s timeouts make a silent service fail the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            server.setSoTimeout(5000);
            PushService.serverPort = server.getLocalPort();
            PushService.uid = 1L;
            PushService.loginKey = "key";
            PushService service = Robolectric.buildService(PushService.class).create().get();
            // The connection is started by hand here, not through onStartCommand.
            service.startConnection();
            try (Socket connection = server.accept()) {
                connection.setSoTimeout(5000);
                // The server never writes. Reading end of stream with no bytes before it shows the
                // service closed the socket without sending anything.
                assertEquals(-1, connection.getInputStream().read());
            }
            service.connectThread.join(5000);
            // Closing after the failed login must still leave a reconnect scheduled.
            assertTrue(service.handler.hasCallbacks(service.reconnect));
        }
    }

    @Test
    public void reportReachesUdpListenerOrIsKeptAsPending() throws Exception {
        // The listener binds to an OS-chosen localhost port, and ServiceInterface's primary host
        // and port are pointed at it so the report is sent there.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            listener.setSoTimeout(5000);
            ServiceInterface.primaryHost = "localhost";
            ServiceInterface.primaryPort = listener.getLocalPort();
            ServiceInterface.reportActionData("msg-1", 1022, "data", app);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            listener.receive(packet);
            byte[] bytes = packet.getData();
            // The first two bytes are a big-endian length of the rest of the datagram. For
            // example, bytes 0x01 0x2C mean 300 body bytes in a 302-byte packet.
            assertEquals(packet.getLength() - 2, ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
            // The body is UTF-8 text: the REPORT_CHANNEL prefix followed directly by a JSON
            // object.
            String body = new String(bytes, 2, packet.getLength() - 2, StandardCharsets.UTF_8);
            assertTrue(body.startsWith(ServiceInterface.REPORT_CHANNEL));
            JSONObject report = new JSONObject(body.substring(ServiceInterface.REPORT_CHANNEL.length()));
            assertEquals("msg-1", report.getString("msg_id"));
            assertEquals(1022, report.getInt("result"));
        }

        // With port 0 the send is expected to fail, so the report must be kept in shared
        // preferences instead.
        ServiceInterface.primaryPort = 0;
        ServiceInterface.reportAction("msg-2", 1000, app);
        String pending = null;
        // The report is stored off the test thread, so the pending preference is polled for up to
        // about 5 seconds.
        for (int i = 0; i < 250 && pending == null; i++) {
            Thread.sleep(20);
            pending = app.getSharedPreferences(PendingMessages.PREFS_NAME, 0).getString(PendingMessages.KEY_MESSAGES, null);
        }
        // Pending entries form a JSON array of objects. Each holds the channel name in host and
        // the report JSON, as a string, in message.
        JSONObject kept = new JSONArray(pending).getJSONObject(0);
        assertEquals(ServiceInterface.REPORT_CHANNEL, kept.getString("host"));
        assertEquals("msg-2", new JSONObject(kept.getString("message")).getString("msg_id"));
    }

    @Test
    public void wakeupStartsOtherAppsPushServicesOncePerInterval() {
        // A fake package declares a service with PushService's class name, giving the wakeup task
        // another app's push service to start.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        ServiceInfo pushService = new ServiceInfo();
        pushService.name = PushService.class.getName();
        pushService.packageName = other.packageName;
        other.services = new ServiceInfo[] { pushService };
        shadowOf(app.getPackageManager()).installPackage(other);
        PushService service = Robolectric.buildService(PushService.class).create().get();

        // The first run starts exactly that one service. A second run with the same interval
        // starts nothing, since the interval has not passed.
        new ServiceWakeupTask(service, PushService.WAKEUP_INTERVAL_SECONDS).run();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.example.other", started.getComponent().getPackageName());
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        new ServiceWakeupTask(service, PushService.WAKEUP_INTERVAL_SECONDS).run();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
