/*
 * Keeps one socket connection that carries framed, byte-scrambled packets. send queues outgoing
 * arrays and, from the idle state, starts run on a new thread, which opens the socket and starts a
 * ReaderThread and a WriterThread. The writer drains the pending queue through writePending. The
 * reader decodes each incoming frame in readPacket and appends its payload to the public received
 * vector. Each direction keeps its own sequence counter, reset on connect, from which every
 * packet's key is derived, so frames must be handled strictly in order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {

    private String url;
    private SocketConnection connection;
    private ReaderThread reader;
    /**
     * Decoded incoming payloads, oldest first; the reader thread appends them and other code
     * consumes them.
     */
    public Vector received = new Vector();
    private WriterThread writer;
    /**
     * Each array is scrambled in place when sent, so the caller's array is changed.
     */
    private Vector pending = new Vector();
    private DataInputStream input;
    private DataOutputStream output;

    private static final byte STATE_IDLE = 0;
    private static final byte STATE_OPENING = 1;
    private static final byte STATE_CONNECTED = 2;
    private static final byte STATE_CLOSED = 3;

    /**
     * send moves it from IDLE to OPENING, a successful run moves it to CONNECTED, and close moves
     * it to CLOSED; only setUrl returns it to IDLE.
     */
    private byte state = STATE_IDLE;
    private static final int SCRAMBLE_SEED = 6387475;
    private main.GzipDecoder decoder = new main.GzipDecoder();
    private boolean handshakeSent = false;

    private int sendSeq = SCRAMBLE_SEED;
    private int recvSeq = SCRAMBLE_SEED;

    private static int sentCount;

    public final void setUrl(String url) {
        this.url = url;
        state = STATE_IDLE;
    }

    public final void run() {
        try {
            state = STATE_OPENING;
            // Restarted per connection, so the first packet each way after a reconnect again uses
            // the key for seed + 1.
            sendSeq = SCRAMBLE_SEED;
            recvSeq = SCRAMBLE_SEED;
            handshakeSent = false;
            connection = (SocketConnection) Connector.open(url);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            reader = new ReaderThread(this);
            writer = new WriterThread(this);
            state = STATE_CONNECTED;
        } catch (IOException e) {
            close();
            e.printStackTrace();
            // A failed open queues one PassportRequest and clears autoLogin, so this repeats only
            // once the flag is set again.
            if (main.MainCanvas.autoLogin) {
                main.MessageQueue.enqueue(new main.PassportRequest((byte) 1));
                main.MainCanvas.autoLogin = false;
            }
        }
    }

    public final boolean isClosed() {
        if (state == STATE_CLOSED) {
            return true;
        }
        return false;
    }

    public final boolean isConnected() {
        if (state == STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Clearing the worker threads' fields ends their loops after the current pass; close errors
     * are ignored, so the state always ends as CLOSED.
     */
    public final void close() {
        if (writer != null) {
            writer.stop();
            writer = null;
        }
        if (reader != null) {
            reader.stop();
            reader = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
            output = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
            connection = null;
        }
        state = STATE_CLOSED;
    }

    /**
     * Only an IDLE client connects, and clearing both queues first keeps data from an earlier
     * session out. In any other state, CLOSED included, the data is only queued.
     */
    public final synchronized void send(byte[] data) {
        if (state == STATE_IDLE) {
            state = STATE_OPENING;
            pending.removeAllElements();
            received.removeAllElements();
            new Thread(this).start();
        }
        pending.addElement(data);
    }

    private static byte scramble(byte value, byte key) {
        // Adds the key to the unsigned byte modulo 256, inverts the result and XORs it with key <<
        // 1, since the shift binds before ^. With key -21, value 0 becomes 20 after inversion, and
        // 20 ^ -42 = -62.
        return (byte) (~(((value & 0xff) + key) % 256) ^ key << 1);
    }

    private static byte unscramble(byte value, byte key) {
        // Undoes the XOR and the inversion, masks to 0..255, then subtracts the key modulo 256.
        // For -62 with key -21 this gives 235 + 256 + 21 = 512, which is 0.
        return (byte) ((((~(value ^ key << 1)) & 0xff) + 256 - key) % 256);
    }

    static void writePending(SocketClient client) throws IOException {
        if (client.state == STATE_CONNECTED) {
            while (client.pending.size() > 0) {
                // On channel 6 a handshake is written once per connection, before the first
                // packet: byte 1, currentCity as an int and two zero ints. If currentCity fails to
                // parse, the writer thread closes the client.
                if (main.MainCanvas.channel == 6) {
                    sentCount++;
                    if (!client.handshakeSent) {
                        client.output.writeByte(1);
                        client.output.writeInt(Integer.parseInt(main.MainCanvas.currentCity));
                        client.output.writeInt(0);
                        client.output.writeInt(0);
                        client.handshakeSent = true;
                    }
                }
                // While the special screen is shown, the head packet is removed below without
                // being written.
                if (!main.MainCanvas.isSpecialScreen()) {
                    byte[] data = (byte[]) client.pending.elementAt(0);

                    if (data != null) {
                        client.sendSeq++;
                        if (client.sendSeq == Integer.MAX_VALUE) {
                            client.sendSeq = SCRAMBLE_SEED;
                        }
                        // Scramble each byte and prepend the scrambled checksum of the plain bytes
                        int sum = 0;
                        // The key is the inverted low byte of the counter: the first packet uses
                        // 6387476, whose remainder 20 gives key -21.
                        byte key = (byte) ~(client.sendSeq % 256);
                        int len = data.length;
                        for (int i = 0; i < len; i++) {
                            // The checksum sums the signed plain bytes before they are scrambled.
                            sum += data[i];
                            data[i] = scramble(data[i], key);
                        }
                        byte checksum = (byte) (sum % 256);
                        byte[] out = new byte[data.length + 1];
                        System.arraycopy(data, 0, out, 1, data.length);
                        out[0] = scramble(checksum, key);
                        data = out;
                    } else {
                        data = null;
                    }
                    // The frame is a two-byte big-endian length covering checksum plus payload,
                    // followed by those bytes.
                    client.output.writeShort(data.length);
                    client.output.write(data);
                }
                client.pending.removeElementAt(0);
                client.output.flush();
            }
        }
    }

    static void readPacket(SocketClient client) throws IOException {
        if (client.state == STATE_CONNECTED) {
            // The length is a signed short; zero or a negative value reads nothing more.
            short len = client.input.readShort();
            if (len > 0) {
                byte[] data = new byte[len];
                int bytesRead = 0;
                // read may return fewer bytes than asked, so it repeats until the buffer is full.
                while (data.length - bytesRead != 0) {
                    int n = client.input.read(data, bytesRead, data.length - bytesRead);
                    bytesRead += n;
                }
                byte[] decrypted = data;
                if (decrypted != null) {
                    client.recvSeq++;
                    if (client.recvSeq == Integer.MAX_VALUE) {
                        client.recvSeq = SCRAMBLE_SEED;
                    }
                    // First byte carries the checksum of the remaining unscrambled bytes
                    int sum = 0;
                    byte key = (byte) ~(client.recvSeq % 256);
                    int count = decrypted.length;
                    for (int i = 1; i < count; i++) {
                        decrypted[i] = unscramble(decrypted[i], key);
                        sum += decrypted[i];
                    }
                    decrypted[0] = unscramble(decrypted[0], key);
                    byte checksum = (byte) (sum % 256);
                    // On a mismatch the connection closes and the frame is discarded.
                    if (decrypted[0] != checksum) {
                        client.close();
                        return;
                    }
                    byte[] out = new byte[decrypted.length - 1];
                    System.arraycopy(decrypted, 1, out, 0, decrypted.length - 1);
                    decrypted = out;
                } else {
                    decrypted = null;
                }
                // After the checksum, the first byte flags compression: 1 sends the rest through
                // decoder.inflate, and any other value keeps it as is.
                boolean compressed = decrypted[0] == 1;
                byte[] payload = new byte[decrypted.length - 1];
                System.arraycopy(decrypted, 1, payload, 0, payload.length);
                if (compressed) {
                    payload = client.decoder.inflate(payload);
                }
                // Payloads that arrive while the special screen is shown are dropped.
                if (!main.MainCanvas.isSpecialScreen()) {
                    client.received.addElement(payload);
                }
            }
        }
    }
}
