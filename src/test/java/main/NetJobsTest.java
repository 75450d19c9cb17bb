/*
 * Runs bag, quest and chat packets through a real socket. connect registers MainCanvas and a
 * Player as services 0 and 1, then points PacketDispatcher at a loopback ServerSocket whose one
 * client connection serverReads accepts on its first call. serverSends and serverReads play the
 * server's side of the framing, and each keeps its own sequence counter from SEED, so frames must
 * be sent and read in the order the client counts them. Server packets wait in the connection's
 * received queue until a test calls dispatchQueue, so they are handled just before the asserts.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.FormItem;
import unnamed.PacketDispatcher;
import unnamed.Painter;
import unnamed.Player;
import unnamed.Widget;

/**
 * Bag, quest and chat jobs over a loopback game server: packets the server
 * sends are dispatched into BagView, and chat lines the player confirms go out as frames.
 */
public class NetJobsTest {

    /**
     * Both counters start here and are incremented before use, so the first frame in each
     * direction uses key(SEED + 1).
     */
    private static final int SEED = 6387475;
    private ServerSocket server;
    private Socket socket;
    private int sendSeq = SEED;
    private int recvSeq = SEED;
    private MainCanvas game;

    @Before
    public void connect() throws Exception {
        NetFixture.device();
        GameMidlet midlet = new GameMidlet();
        midlet.display = Display.getDisplay(midlet);
        game = new MainCanvas(midlet);
        PacketDispatcher.setService(game, (byte) 0);
        PacketDispatcher.setService(new Player(), (byte) 1);
        // Port 0 takes any free port; a backlog of 1 is enough, since the client opens a single
        // connection.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PacketDispatcher.connect("socket://127.0.0.1:" + server.getLocalPort());
    }

    @After
    public void close() throws Exception {
        PacketDispatcher.connection.close();
        // socket stays null in a test that never read a client frame.
        if (socket != null) {
            socket.close();
        }
        server.close();
    }

    /**
     * Per-frame key: the low byte of seq, bit-inverted. SEED % 256 is 19, so the first frame uses
     * seq 6387476, remainder 20, and key ~20 & 0xFF = 235.
     */
    private static int key(int seq) {
        return ~(seq % 256) & 0xFF;
    }

    /** Frames one packet from the server side: flag 0, then the packet (protocol.md 1.3). */
    private void serverSends(ByteStream packet) throws Exception {
        byte[] body = packet.toByteArray();
        int k = key(++sendSeq);
        byte[] out = new byte[body.length + 4];
        // Big-endian count of what follows the length: checksum byte, flag byte and body, hence
        // body.length + 2. A 5-byte body gives the bytes 0 and 7.
        out[0] = (byte) ((body.length + 2) >> 8);
        out[1] = (byte) (body.length + 2);
        int sum = 0;
        // i runs one past the body: i == 0 encodes the flag byte 0 into out[3], and body[i - 1]
        // goes to out[i + 3]. Each byte gets the key added, is masked and inverted, then XORed
        // with the low byte of twice the key.
        for (int i = 0; i <= body.length; i++) {
            int v = i == 0 ? 0 : body[i - 1] & 0xFF;
            sum += v;
            out[i + 3] = (byte) ((~((v + k) & 0xFF) ^ ((k << 1) & 0xFF)) & 0xFF);
        }
        // The checksum is the plain sum of the flag and body bytes, encoded like one byte with the
        // same key.
        out[2] = (byte) ((~((sum + k) & 0xFF) ^ ((k << 1) & 0xFF)) & 0xFF);
        OutputStream o = socket.getOutputStream();
        o.write(out);
        o.flush();
    }

    /** Reads the next frame the client sent and returns its plain bytes. */
    private byte[] serverReads() throws Exception {
        if (socket == null) {
            // The connection is accepted only on the first read, and serverSends writes to this
            // socket, so each test reads a client frame before it sends.
            socket = server.accept();
            // A frame that never comes fails the read after five seconds instead of blocking the
            // test.
            socket.setSoTimeout(5000);
        }
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The length is followed by that many bytes; the first of them, where serverSends puts its
        // checksum, is skipped below.
        byte[] frame = new byte[in.readShort()];
        in.readFully(frame);
        int k = key(++recvSeq);
        byte[] plain = new byte[frame.length - 1];
        for (int i = 0; i < plain.length; i++) {
            // Reverses serverSends' encoding: undo the XOR and the inversion, then subtract the
            // key.
            plain[i] = (byte) ((~(frame[i + 1] ^ ((k << 1) & 0xFF)) - k) & 0xFF);
        }
        return plain;
    }

    private static Object privateField(Object owner, String name) throws Exception {
        // The field is looked up on MainCanvas, whatever the class of owner.
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void bagAndQuestPacketsFillTheBagAndTheQuestLog() throws Exception {
        ByteStream hello = new ByteStream();
        hello.writeInt(0x01000011);
        hello.writeUTF("1");
        // The hello is fed in as if it had come from the server; the client then sends a frame,
        // and reading it opens the server side of the socket.
        PacketDispatcher.receive(hello.toByteArray());
        serverReads();

        // Whole bag of 3 slots: a potion, an empty slot, a sword; then slot 2 is cleared.
        ByteStream bag = new ByteStream();
        bag.writeInt(0x06001004);
        bag.writeShort((short) 3);
        String[] names = {"\u5c0f\u8fd8\u4e39", null, "\u94c1\u5251"};
        for (int i = 0; i < 3; i++) {
            // A slot's int is 0 for an empty slot, which has no further fields, and 2 for an item
            // whose fields follow.
            bag.writeInt(names[i] == null ? 0 : 2);
            if (names[i] != null) {
                bag.writeUTF("i" + i);
                bag.writeUTF(names[i]);
                bag.writeUTF("ffffff");
                bag.writeShort((short) 5);
                bag.writeByte((byte) 1);
                bag.writeByte((byte) 0);
                bag.writeByte((byte) 0);
                bag.writeUTF("");
                bag.writeShort((short) 0);
                bag.writeByte((byte) 0);
            }
        }
        serverSends(bag);
        ByteStream clear = new ByteStream();
        clear.writeInt(0x06001002);
        // Slots count from 0, so slot 2 is the third one, the sword, which is why its lookup gives
        // -1 below.
        clear.writeShort((short) 2);
        serverSends(clear);

        // A quest "kill wolves: pelts 1/3", whose step counts grey and wild wolves.
        ByteStream quest = new ByteStream();
        quest.writeInt(0x0B000008);
        quest.writeUTF("q1");
        quest.writeUTF("\u730e\u72fc");
        quest.writeUTF("\u730e\u4eba");
        quest.writeUTF("");
        quest.writeByte((byte) 1);
        quest.writeByte((byte) 1);
        quest.writeUTF("\u72fc\u76ae");
        quest.writeByte((byte) 1);
        quest.writeByte((byte) 3);
        quest.writeUTF("\u7070\u72fc;\u91ce\u72fc");
        serverSends(quest);

        // Waits until all three frames are queued or LIMIT passes; none is handled until
        // dispatchQueue runs on this thread.
        for (long end = System.currentTimeMillis() + JobHarness.LIMIT; PacketDispatcher.connection.received.size() < 3 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        PacketDispatcher.dispatchQueue();
        assertEquals(3, BagView.bagSlots.length);
        assertEquals(0, BagView.indexOfFullName("\u5c0f\u8fd8\u4e39"));
        assertNull(BagView.bagSlots[1]);
        assertEquals(-1, BagView.indexOfFullName("\u94c1\u5251"));
        // The step's target names are separated by ';'; matching the second one gives the step's
        // item with done/total.
        assertEquals("\u72fc\u76ae:1/3", BagView.findMismatch("\u91ce\u72fc"));
        assertNull(BagView.findMismatch("\u718a"));

        // The step's count reaches its total: the wolves no longer show progress.
        ByteStream result = new ByteStream();
        result.writeInt(0x0B00000E);
        result.writeUTF("q1");
        result.writeUTF("\u72fc\u76ae");
        result.writeByte((byte) 3);
        serverSends(result);
        for (long end = System.currentTimeMillis() + JobHarness.LIMIT; PacketDispatcher.connection.received.size() < 1 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        PacketDispatcher.dispatchQueue();
        assertNull(BagView.findMismatch("\u7070\u72fc"));
        // BagView keeps its entries in static fields, so they are cleared for the tests that
        // follow.
        BagView.clearEntries();
    }

    /**
     * A world line with a '<' that nothing closes ("1<2"): the ticker shows it up to the '<', its
     * chat row whole; the line after it follows.
     */
    @Test
    public void aChatLineWithAnOpenAngleBracketIsTaken() throws Exception {
        ChatManager.init();
        ByteStream hello = new ByteStream();
        hello.writeInt(0x01000011);
        hello.writeUTF("1");
        PacketDispatcher.receive(hello.toByteArray());
        serverReads();
        String[] lines = {"1<2", "\u597d"};
        for (int i = 0; i < lines.length; i++) {
            ByteStream line = new ByteStream();
            line.writeInt(0x12001000);
            line.writeByte((byte) 0);
            line.writeLong(7L);
            line.writeUTF("\u8def\u4eba");
            line.writeUTF(lines[i]);
            serverSends(line);
        }
        for (long end = System.currentTimeMillis() + JobHarness.LIMIT; PacketDispatcher.connection.received.size() < 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        PacketDispatcher.dispatchQueue();
        Vector ticker = (Vector) WorldJobsTest.get(ChatManager.class, null, "msgLines");
        // The ticker entry for "1<2" is the second newest and stops before the '<'.
        assertEquals("\u3010\u4e16\u3011\u8def\u4eba\u8bf4\uff1a1", ticker.elementAt(ticker.size() - 2));
        String[] rows = (String[]) WorldJobsTest.get(ChatManager.class, null, "recentLines");
        // recentLines holds the newest line first, so rows[1] below is the "1<2" line.
        assertTrue(rows[0], rows[0].indexOf("\u8bf4\uff1a\u597d") >= 0);
        // the chat tab's row of the line shows it whole
        Widget row = (Widget) FormItem.parse(Painter.toStream(rows[1]), game, game);
        assertTrue(WorldJobsTest.text(row), WorldJobsTest.text(row).indexOf("\u8bf4\uff1a1<2") >= 0);
    }

    @Test
    public void aBlankChatLineIsNotSentAndATypedOneIs() throws Exception {
        ChatManager.init();
        // The frame sent below carries this channel as its byte after the type.
        ChatManager.currentChannel = 0;
        ChatManager.animTickA = 101;
        // The OK command and the input field are the canvas's own objects, so commandAction sees
        // this command and the text set on this field.
        Command ok = (Command) privateField(game, "okCommand");
        TextField input = (TextField) privateField(game, "chatInput");
        Form form = new Form("chat");

        input.setString("   ");
        game.commandAction(ok, form);
        input.setString("hi");
        game.commandAction(ok, form);

        // The connection opens on the first frame, so the blank line would have come first.
        ByteStream sent = new ByteStream(serverReads());
        // Only one frame is read: the blank line sent nothing ahead of the typed one.
        assertEquals(0x12000000, sent.readInt());
        assertEquals(0, sent.readByte());
        assertEquals("hi", sent.readUTF2());
    }
}
