/*
 * Robolectric tests that start DownloadService on a task and check how it ends. Each test points
 * the service's report host and port at a local UDP socket, runs the download until the task says
 * it has finished, checks that the service cleaned up after itself, and then reads two reports and
 * checks their result codes. Local HTTP servers on a free port give the tasks a real address to
 * fetch.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.FileDownloadTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** Runs the download of the task and returns the report codes that reached the report listener. */
    private List<Integer> download(DownloadInfo task, DatagramSocket reports) throws Exception {
        // Reports go to this socket's port, so each test receives them without any other server.
        ServiceInterface.primaryHost = "localhost";
        ServiceInterface.primaryPort = reports.getLocalPort();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra(DownloadService.EXTRA_TASK, task);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        DownloadService service = controller.get();
        // Up to 500 rounds of 20 ms, about ten seconds, running what the service posted to the
        // main looper in each round.
        for (int i = 0; i < 500 && !service.task.finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(service.task.finished);
        // After finishing, the task must be stopped, the service stopped by itself, no download
        // left registered and no notification still shown.
        assertTrue(service.task.stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(DownloadService.downloads.isEmpty());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // Blocks for a packet; with the five-second timeout set by the caller, a missing
            // report throws and fails the test.
            reports.receive(packet);
            // The first two bytes of each packet are skipped, and the body must start with the
            // report channel name, which is cut off before the JSON is parsed.
            String body = new String(packet.getData(), 2, packet.getLength() - 2, StandardCharsets.UTF_8);
            JSONObject report = new JSONObject(body.substring(ServiceInterface.REPORT_CHANNEL.length()));
            assertEquals(task.messageId, report.getString("msg_id"));
            codes.add(report.getInt("result"));
        }
        return codes;
    }

    @Test
    public void downloadRefusedForItsHiddenHeadersEndsFailed() throws Exception {
        AtomicInteger served = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        files.start();
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        try (DatagramSocket reports = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            reports.setSoTimeout(5000);
            String url = "http://localhost:" + files.getAddress().getPort() + "/file.bin";
            List<Integer> codes = download(new FileDownloadTask("msg-1", url, "", "file", DownloadInfo.DIR_CACHE), reports);
            assertTrue(codes.contains(1011));
            assertTrue(codes.contains(1022));
            // The server answers every request, yet it must never be asked: the task ends with
            // codes 1011 and 1022 before any request is made.
            assertEquals(0, served.get());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void existingFileWhoseLengthIsNotKnownEndsFailed() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This server has no context, so any request it gets is answered with 404.
        files.start();
        // A file named like the task already lies in the cache folder before the download starts.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "old").toPath(), "data".getBytes());
        try (DatagramSocket reports = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            reports.setSoTimeout(5000);
            String url = "http://localhost:" + files.getAddress().getPort() + "/old.bin";
            List<Integer> codes = download(new FileDownloadTask("msg-3", url, "", "old", DownloadInfo.DIR_CACHE), reports);
            assertTrue(codes.contains(1022));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void taskWithoutUrlEndsFailedAtOnce() throws Exception {
        try (DatagramSocket reports = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            reports.setSoTimeout(5000);
            // An empty URL; no server is started, and both codes are still expected.
            List<Integer> codes = download(new DownloadInfo("msg-2", "", "", "file", DownloadInfo.DIR_DATA), reports);
            assertTrue(codes.contains(1011));
            assertTrue(codes.contains(1022));
        }
    }
}
