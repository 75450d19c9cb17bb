/*
 * Stand-in for the passport (sign-in and billing) server the client calls over HTTP
 * (main.PassportRequest). Not part of the game. It is meant to be used as the client's HTTP proxy:
 * the request line then carries the absolute URL (GET http://passport.example:8080/passport/login?...)
 * and only the path is looked at, so every host the client names ends up here.
 * Bodies are in the byte layouts PassportRequest.handleResponse reads (DataInput encodings).
 * Billing calls answer "unpaid".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

final class PassportServer {

    private final World world;
    private final int port;
    private final int gamePort;

    PassportServer(World world, int port, int gamePort) {
        this.world = world;
        this.port = port;
        this.gamePort = gamePort;
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "name,ip,port,id" - the one stand-in game server. */
    private String servers() {
        return world.get("server.name", "S1") + ",127.0.0.1," + gamePort + "," + world.get("server.id", "1");
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        synchronized (Stubs.class) {
            reply(path, q, out);
        }
        System.out.println("[passport] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + buf.size() + " bytes");
        byte[] body = buf.toByteArray();
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void reply(String path, Map<String, String> q, DataOutputStream out) throws IOException {
        String user = q.getOrDefault("user", "");
        String pwd = q.getOrDefault("password", "");
        if (path.endsWith("/login") || path.endsWith("/activatePassport")) {
            login(Stubs.find(user), user, pwd, out);
        } else if (path.endsWith("/qqlogin")) {
            String name = "qq" + q.getOrDefault("uid", "");
            Stubs.Account a = Stubs.find(name);
            if (a == null) a = Stubs.register(name, "");
            login(a, name, "", out);
        } else if (path.endsWith("/register")) {
            if (Stubs.key(user).length() == 0 || pwd.length() == 0) {
                fail(out, "账号和密码不能为空");
            } else if (Stubs.register(user, pwd) == null) {
                fail(out, "该账号已被注册");
            } else {
                out.writeByte(0);
            }
        } else if (path.endsWith("/registerPrompt")) {
            String name;
            do {
                name = "u" + (1000000 + Stubs.random.nextInt(9000000));
            } while (Stubs.find(name) != null);
            String p = Integer.toString(100000 + Stubs.random.nextInt(900000));
            Stubs.Account a = Stubs.register(name, p);
            out.writeByte(0);
            out.writeUTF(name);
            out.writeUTF(p);
            out.writeUTF(Stubs.newToken(a));
            out.writeUTF(servers());
        } else if (path.endsWith("/listServer")) {
            out.writeByte(0);
            out.writeUTF(servers());
        } else if (path.endsWith("/password")) {
            Stubs.Account a = Stubs.find(user);
            if (a == null) {
                fail(out, "账号不存在");
            } else if (!a.password.equals(q.getOrDefault("oldpassword", ""))) {
                fail(out, "原密码错误");
            } else if (pwd.length() == 0) {
                fail(out, "新密码不能为空");
            } else {
                a.password = pwd;
                out.writeByte(0);
            }
        } else if (path.endsWith("/sl.php")) {
            out.write(world.get("phone", "").getBytes("ISO-8859-1"));
        } else if (path.endsWith("/clientQueryBalance")) {
            out.writeByte(0);
            out.writeInt(0);
        } else if (path.endsWith("/clientQueryRecord")) {
            out.writeByte(0);
            out.writeInt(0);
        } else if (path.endsWith("/clientCharge")) {
            fail(out, "充值未开通，本次未扣费");
        } else if (path.endsWith("/ui")) {
            // ui=charge.xml / bind.xml go to MainCanvas.loadDataStream; the stand-in has no page to offer
            out.writeUTF("充值未开通");
        } else if (path.endsWith("/getYDLoginUrlService") || path.endsWith("/redirectUrl")) {
            // empty token / empty URL: no operator sign-in, and exit without opening a page
        } else if (path.endsWith("/LoginOnlineGame")) {
            out.write("null".getBytes("ISO-8859-1"));
        } else {
            fail(out, "未知请求");
        }
    }

    private void login(Stubs.Account a, String user, String pwd, DataOutputStream out) throws IOException {
        if (a == null) {
            fail(out, "账号不存在，请先注册");
        } else if (!a.password.equals(pwd)) {
            fail(out, "密码错误，请重新输入");
        } else {
            out.writeByte(0);
            if (!user.endsWith("@partner.example")) out.writeUTF(user);
            out.writeUTF(Stubs.newToken(a));
            out.writeUTF(servers());
        }
    }

    private static void fail(DataOutputStream out, String msg) throws IOException {
        out.writeByte(1);
        out.writeUTF(msg);
    }
}
