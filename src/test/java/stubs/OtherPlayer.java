package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second player for the job tests (test helper, not part of the game): a bare socket client of
 * the game-server stand-in, framed as GameServer reads and writes frames, that signs in with a new
 * account, creates a character named after it, enters the world and keeps the packets it receives.
 */
public final class OtherPlayer extends Thread {
    private final Socket socket;
    private final DataOutputStream out;
    private int sendSeq = GameServer.SEED;
    /** the packets received, uncompressed ones only: s32 id then the payload */
    public final List<DataInputStream> received = new CopyOnWriteArrayList<>();

    public OtherPlayer(int port, String name) throws IOException {
        Stubs.register(name, name);
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        setDaemon(true);
        start();
        send(new GameServer.P(0x01000011).u("1"));
        send(new GameServer.P(0x01000000).u("1").u(name).u(name).u("").u("").u("").u(""));
        send(new GameServer.P(0x01000002).u(name));
        send(new GameServer.P(0x01000003).b(0));
        // a new character plays the intro first, then selects its role again as -1
        send(new GameServer.P(0x01000003).b(-1));
        send(new GameServer.P(0x02000002));
    }

    synchronized void send(GameServer.P p) throws IOException {
        byte[] plain = p.bytes();
        int k = GameServer.key(++sendSeq), sum = 0;
        out.writeShort(plain.length + 1);
        for (byte b : plain) sum += b;
        out.write(GameServer.scramble(sum & 0xFF, k));
        for (byte b : plain) out.write(GameServer.scramble(b & 0xFF, k));
        out.flush();
    }

    /** Walks to the map position x, y (pixels), as the client reports it (0x03000000). */
    public void moveTo(int x, int y) throws IOException {
        send(new GameServer.P(0x03000000).i(x).i(y));
    }

    /** The payload of the last packet received with this id, or null. */
    public DataInputStream last(int id) throws IOException {
        for (int i = received.size() - 1; i >= 0; i--) {
            DataInputStream r = received.get(i);
            r.reset();
            if (r.readInt() == id) return r;
        }
        return null;
    }

    public void run() {
        int recvSeq = GameServer.SEED;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] d = new byte[in.readShort()];
                in.readFully(d);
                int k = GameServer.key(++recvSeq);
                for (int i = 1; i < d.length; i++) d[i] = (byte) GameServer.unscramble(d[i] & 0xFF, k);
                if (d.length > 2 && d[1] == 0) received.add(new DataInputStream(new ByteArrayInputStream(d, 2, d.length - 2)));
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
