/*
 * Sends one UDP datagram holding the host string followed by the payload, prefixed with their
 * combined length as two bytes. The host string also picks the endpoint: one table value selects
 * the secondary host and port from ServiceInterface, and anything else selects the primary. If
 * creating the socket, resolving the address or sending fails, the payload is saved as a pending
 * message under the same host string. The socket is closed in the finally block whenever it was
 * created.
 */
package cn.jpush.android.service;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.PendingMessages;
import cn.jpush.android.util.ByteUtils;
import cn.jpush.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

final class UdpSendTask implements Runnable {
    private static final String[] stringTable;
    /**
     * Used twice: as bytes at the front of the datagram and as the key that selects the endpoint.
     */
    final String host;
    final byte[] payload;

    UdpSendTask(String host, byte[] payload) {
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        DatagramSocket socket = null;
        try {
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(20000);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(host.getBytes());
                baos.write(payload);

                // Prefix the packet with its length as two bytes
                byte[] packetdata = baos.toByteArray();
                baos = new ByteArrayOutputStream();
                // Only the host and payload bytes are counted: a 3-byte host and a 10-byte payload
                // give a prefix encoding 13.
                baos.write(ByteUtils.toBytes(packetdata.length, 2));
                baos.write(packetdata);

                // An exact match selects the secondary endpoint; any other host, including an
                // empty one, goes to the primary.
                boolean isEs = stringTable[1].equals(host);
                packetdata = baos.toByteArray();

                String ip = isEs ? ServiceInterface.secondaryHost : ServiceInterface.primaryHost;
                int port = isEs ? ServiceInterface.secondaryPort : ServiceInterface.primaryPort;
                // Resolving the name can fail with UnknownHostException, an IOException, which the
                // second handler catches.
                DatagramPacket packet = new DatagramPacket(packetdata, packetdata.length, InetAddress.getByName(ip), port);
                socket.send(packet);
            } catch (SocketException e) {
                Logger.error();
                String str = new String(payload);
                Logger.verbose();
                PendingMessages.save(PushConfig.appContext, host, str);
            } catch (IOException e) {
                Logger.error();
                String str = new String(payload);
                Logger.verbose();
                PendingMessages.save(PushConfig.appContext, host, str);
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // The last two key positions share the same value, so the key repeats every five
        // characters with positions 3 and 4 equal.
        String[] encoded = new String[] { "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 61;
                        break;
                }
                chars[j] = (char) (key ^ chars[j]);
            }
            decoded[i] = new String(chars).intern();
        }
        stringTable = decoded;
    }

}
