package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.HttpFetcher;
import unnamed.PacketDispatcher;

/**
 * The passport login reply (protocol.md 2, request type 1): status 0 carries the account, the
 * session token and the server list the player picks from (form selectServer); the login is
 * then saved.
 */
public class PassportLoginTest {

    @Test
    public void loginReplyKeepsTokenAndSavesTheUser() throws Exception {
        NetFixture.device();
        GameMidlet midlet = new GameMidlet();
        midlet.display = Display.getDisplay(midlet);
        MainCanvas game = new MainCanvas(midlet);
        PacketDispatcher.setService(game, (byte) 0);
        MainCanvas.userName = "bob";
        MainCanvas.password = "pw";
        MainCanvas.chatText = null;
        // The loading screen reads the store at startup, which creates it; a save needs it.
        GameHelper.loadStrings("user", 2);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        reply.writeByte(0);
        if (!MainCanvas.defaultDomain.equals("@partner.example")) {
            reply.writeUTF("bob" + MainCanvas.defaultDomain);
        }
        reply.writeUTF("token-1");
        reply.writeUTF("S1,127.0.0.1,9000,7,S2,127.0.0.1,9001,8");

        PassportRequest login = new PassportRequest(PassportRequest.REQ_LOGIN);
        Method handle = PassportRequest.class.getDeclaredMethod("handleResponse", new Class[] {byte[].class});
        handle.setAccessible(true);
        handle.invoke(login, new Object[] {bytes.toByteArray()});

        assertEquals("token-1", MainCanvas.chatText);
        String[] saved = GameHelper.loadStrings("user", 2);
        assertEquals("bob", saved[0]);
        assertEquals("pw", saved[1]);
        assertEquals("selectServer", game.getCurrentForm().getName());
    }

    /** A reply that ends before its declared length is no result: each try fails and so does the fetch. */
    @Test
    public void shortReplyFailsTheFetch() throws Exception {
        NetFixture.device();
        final ServerSocket server = new ServerSocket(0, 3, InetAddress.getByName("127.0.0.1"));
        Thread replies = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 3; i++) {
                        Socket s = server.accept();
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\n12345".getBytes("ISO-8859-1"));
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        replies.start();
        try {
            HttpFetcher fetch = new HttpFetcher("http://127.0.0.1:" + server.getLocalPort() + "/x", null, (byte) 1);
            fetch.startFetch();
            fetch.join(JobHarness.LIMIT);
            assertEquals(2, fetch.getStatus());
        } finally {
            server.close();
        }
    }
}
