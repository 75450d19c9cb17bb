package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;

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

        PassportRequest login = new PassportRequest(PassportRequest.REQ_QUERY_BALANCE);
        Method handle = PassportRequest.class.getDeclaredMethod("handleResponse", new Class[] {byte[].class});
        handle.setAccessible(true);
        handle.invoke(login, new Object[] {bytes.toByteArray()});

        assertEquals("token-1", MainCanvas.chatText);
        String[] saved = GameHelper.loadStrings("user", 2);
        assertEquals("bob", saved[0]);
        assertEquals("pw", saved[1]);
        assertEquals("selectServer", game.getCurrentForm().getName());
    }
}
