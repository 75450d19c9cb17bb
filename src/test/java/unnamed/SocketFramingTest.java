/*
 * Checks SocketClient's framing against a loopback ServerSocket and against an in-memory input
 * stream. The private helpers rebuild the frame coding on the test side: key turns a frame counter
 * into a byte key, scramble and unscramble are inverse per-byte maps under it, and frame builds a
 * server-to-client frame with an optional checksum error. Each direction counts its frames from
 * SEED on its own, the first frame using SEED + 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import main.MainCanvas;
import main.NetFixture;

import org.junit.Test;

/**
 * The game socket (protocol.md 1.3) against a loopback server: SocketClient connects straight to
 * socket://127.0.0.1:port, frames what it sends (length, scrambled checksum, per-frame key) and
 * unframes what it gets (checksum, gzip flag).
 */
public class SocketFramingTest {

    /**
     * key(SEED) is 0xEC because 6387475 % 256 is 19 (0x13), whose complement is 0xEC; the first
     * frame, at SEED + 1, gets 0xEB.
     */
    private static final int SEED = 6387475;

    private static int key(int seq) {
        return ~(seq % 256) & 0xFF;
    }

    private static int scramble(int v, int k) {
        // Worked: byte 0x01 under key 0xEB gives 0x01 + 0xEB = 0xEC, inverted 0x13, XOR 0xD6 (the
        // shifted key) = 0xC5, the fourth byte of the expected first frame.
        return (~((v + k) & 0xFF) ^ ((k << 1) & 0xFF)) & 0xFF;
    }

    private static int unscramble(int s, int k) {
        // Undoes scramble in reverse: XOR with the shifted key, invert, subtract the key, keep the
        // low byte.
        return (~(s ^ ((k << 1) & 0xFF)) - k) & 0xFF;
    }

    /** A server frame: u16 length, scrambled checksum of the plain bytes, scrambled plain bytes. */
    private static byte[] frame(byte[] plain, int seq, int checksumError) {
        int k = key(seq);
        int sum = 0;
        byte[] out = new byte[plain.length + 3];
        out[0] = (byte) ((plain.length + 1) >> 8);
        out[1] = (byte) (plain.length + 1);
        for (int i = 0; i < plain.length; i++) {
            sum += plain[i] & 0xFF;
            out[i + 3] = (byte) scramble(plain[i] & 0xFF, k);
        }
        // The checksum is the low byte of the sum of the plain bytes; checksumError shifts it so a
        // test can force a mismatch.
        out[2] = (byte) scramble((sum + checksumError) & 0xFF, k);
        return out;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void waitFor(SocketClient client, int received) throws InterruptedException {
        // Polls every 10 ms for up to about 5 s, stopping early once enough packets came or the
        // client closed; the caller's asserts report a timeout.
        for (int i = 0; i < 500 && client.received.size() < received && !client.isClosed(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesBothWaysOverLoopback() throws Exception {
        NetFixture.device();
        // A free loopback port with a backlog of one, so the client's connection can wait until
        // accept below.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        SocketClient client = new SocketClient();
        try {
            client.setUrl("socket://127.0.0.1:" + server.getLocalPort());
            // 0x01000011 + UTF "1", the first frame (key 0xEB): the worked example of protocol.md.
            client.send(bytes(0x01, 0x00, 0x00, 0x11, 0x00, 0x01, '1'));
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] first = new byte[10];
            in.readFully(first);
            // Checksum worked: the seven bytes sum to 0x44; 0x44 + 0xEB keeps 0x2F, inverted 0xD0,
            // XOR 0xD6 gives 0x06. The length 8 is seven bytes plus the checksum.
            assertArrayEquals(bytes(0x00, 0x08, 0x06, 0xc5, 0xc2, 0xc2, 0xd5, 0xc2, 0xc5, 0x35), first);

            // The second frame uses the next key (0xEA); its first byte is the checksum.
            byte[] plain = bytes(0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 'h', 'i');
            client.send((byte[]) plain.clone());
            assertEquals(plain.length + 1, in.readShort());
            int k = key(SEED + 2);
            int sum = 0;
            for (int i = 0; i < plain.length; i++) {
                // Signed addition leaves the same low byte as unsigned, since each term differs by
                // a multiple of 256.
                sum += plain[i];
            }
            assertEquals(sum & 0xFF, unscramble(in.read(), k));
            for (int i = 0; i < plain.length; i++) {
                assertEquals(plain[i] & 0xFF, unscramble(in.read(), k));
            }

            // Inbound: flag 0 keeps the body as is (worked example), flag 1 inflates a gzip member.
            OutputStream out = socket.getOutputStream();
            // Inbound frames follow the client's receive counter, so this one uses SEED + 1
            // although the client has already sent two frames.
            out.write(bytes(0x00, 0x0b, 0x7b, 0xc2, 0xc5, 0xc2, 0xd2, 0x22, 0xc2, 0xc7, 0x64, 0x73, 0x64));
            byte[] body = bytes(0x06, 0x00, 0x10, 0x04, 0x00, 0x00);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // The gzip flag is one of the plain bytes, so it is scrambled and summed into the
            // checksum with the compressed data.
            zipped.write(1);
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(body);
            gz.close();
            out.write(frame(zipped.toByteArray(), SEED + 2, 0));
            out.flush();
            waitFor(client, 2);
            assertEquals(2, client.received.size());
            assertArrayEquals(bytes(0x01, 0x00, 0x10, 0x20, 0x00, 0x03, 'b', 'o', 'b'), (byte[]) client.received.elementAt(0));
            assertArrayEquals(body, (byte[]) client.received.elementAt(1));
            assertTrue(client.isConnected());

            // A wrong checksum closes the connection for good.
            out.write(frame(bytes(0, 1, 2, 3, 4), SEED + 3, 1));
            out.flush();
            for (int i = 0; i < 500 && !client.isClosed(); i++) {
                Thread.sleep(10);
            }
            assertTrue(client.isClosed());
            socket.close();
        } finally {
            client.close();
            server.close();
        }
    }

    /** A frame whose checksum does not match closes the connection, and its body is not received. */
    @Test
    public void aFrameWithAWrongChecksumIsDropped() throws Exception {
        NetFixture.device();
        SocketClient client = new SocketClient();
        // Puts the client into state 2 with no socket, so readPacket can run on a canned stream.
        Field state = SocketClient.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(client, (byte) 2);
        Field input = SocketClient.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(client, new DataInputStream(new ByteArrayInputStream(frame(bytes(0, 1, 2, 3, 4), SEED + 1, 1))));
        SocketClient.readPacket(client);
        assertTrue(client.isClosed());
        assertEquals(0, client.received.size());
    }

    /** On channel 6 every connection, a reopened one too, starts with the zone handshake (byte 1). */
    @Test
    public void eachConnectionOnChannel6StartsWithTheHandshake() throws Exception {
        NetFixture.device();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        SocketClient client = new SocketClient();
        byte channel = MainCanvas.channel;
        // The channel is a shared static; finally restores it so later tests see the old value.
        MainCanvas.channel = 6;
        try {
            for (int i = 0; i < 2; i++) {
                client.setUrl("socket://127.0.0.1:" + server.getLocalPort());
                client.send(bytes(0x01, 0x00, 0x00, 0x00));
                Socket socket = server.accept();
                socket.setSoTimeout(5000);
                assertEquals(1, socket.getInputStream().read());
                // the closed connection's reader and writer end before the client is opened again
                Thread[] threads = {thread(client, "reader", ReaderThread.class), thread(client, "writer", WriterThread.class)};
                client.close();
                socket.close();
                // Joining the threads of this connection keeps the next round from overlapping
                // them.
                threads[0].join();
                threads[1].join();
            }
        } finally {
            MainCanvas.channel = channel;
            client.close();
            server.close();
        }
    }

    private static Thread thread(SocketClient client, String name, Class type) throws Exception {
        Field part = SocketClient.class.getDeclaredField(name);
        part.setAccessible(true);
        Field thread = type.getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(part.get(client));
    }
}
