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
        // the host the client named (through the CMWAP gateway it comes in X-Online-Host): pages post back to it
        String gateway = ex.getRequestHeaders().getFirst("X-Online-Host");
        String host = gateway != null ? gateway : ex.getRequestHeaders().getFirst("Host");
        synchronized (Stubs.class) {
            reply(path, q, host, gateway != null, out);
        }
        System.out.println("[passport] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + buf.size() + " bytes");
        byte[] body = buf.toByteArray();
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void reply(String path, Map<String, String> q, String host, boolean wap, DataOutputStream out) throws IOException {
        String user = q.getOrDefault("user", "");
        String pwd = q.getOrDefault("password", "");
        if (path.endsWith("/login")) {
            login(Stubs.find(user), user, pwd, out);
        } else if (path.endsWith("/activatePassport")) {
            // the invite code activates the account once, then it signs in as after a login
            Stubs.Account a = Stubs.find(user);
            String code = q.getOrDefault("invite_code", "");
            if (a != null && a.password.equals(pwd) && !a.active) {
                if (!Stubs.invites.remove(code)) {
                    fail(out, "邀请码无效，请确认后重新输入");
                    return;
                }
                a.active = true;
            }
            login(a, user, pwd, out);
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
            Stubs.Account a = Stubs.find(user);
            if (a == null || !a.password.equals(pwd)) {
                fail(out, "账号或密码错误");
            } else {
                out.writeByte(0);
                out.writeInt(0); // nothing was ever paid
            }
        } else if (path.endsWith("/clientQueryRecord")) {
            // searchType 1 asks for one month; no charge was ever paid, so there is no record to list
            String month = q.getOrDefault("month", "");
            if ("1".equals(q.get("searchType")) && !(q.getOrDefault("year", "").matches("\\d{4}")
                    && month.matches("\\d{1,2}") && Integer.parseInt(month) >= 1 && Integer.parseInt(month) <= 12)) {
                fail(out, "查询日期有误");
            } else {
                out.writeByte(0);
                out.writeInt(0);
            }
        } else if (path.endsWith("/bind")) {
            // g:compa of the bind page (PassportRequest type 4): the answer is one UTF message
            Stubs.Account a = Stubs.find(user);
            String mobile = q.get("mobile"), mail = q.get("mail");
            if (a == null) {
                out.writeUTF("账号不存在");
            } else if (mobile != null && !mobile.matches("1\\d{10}")) {
                out.writeUTF("手机号码有误");
            } else if (mail != null && !mail.matches("[^@]+@[^@]+\\.[^@]+")) {
                out.writeUTF("邮箱地址有误");
            } else if (mobile != null && taken(a, mobile)) {
                out.writeUTF("该手机号已绑定其他账号");
            } else {
                if (mobile != null) a.mobile = mobile; else a.mail = mail;
                out.writeUTF("账号" + a.name + "已绑定" + (mobile != null ? "手机" + mobile : "邮箱" + mail));
            }
        } else if (path.endsWith("/clientCharge")) {
            fail(out, "充值未开通，本次未扣费");
        } else if (path.endsWith("/ui")) {
            // ui=bind.xml / charge.xml: a form (plain XML) the client shows (PassportRequest type 7)
            String ui = q.getOrDefault("ui", "");
            String back = host.indexOf(':') < 0 ? host + ":80" : host;
            java.util.Calendar now = java.util.Calendar.getInstance();
            String page = ui.equals("bind.xml") ? BIND_PAGE.replace("$host", back)
                    : CHARGE_PAGE.replace("$balance", Stubs.find(q.getOrDefault("passport", "")) != null ? "0点" : "未知")
                    .replace("$year", "" + now.get(java.util.Calendar.YEAR)).replace("$month", "" + (now.get(java.util.Calendar.MONTH) + 1));
            out.write(page.getBytes("UTF-8"));
        } else if (path.endsWith("/getYDLoginUrlService") || path.endsWith("/redirectUrl")) {
            // empty token / empty URL: no operator sign-in, and exit without opening a page
        } else if (path.endsWith("/LoginOnlineGame")) {
            // the operator knows the phone only behind its WAP gateway; a direct (CMNET) request gets no user code
            String id = wap ? "userId=cm" + world.get("phone", "") + "\nkey=" + Long.toHexString(Stubs.random.nextLong() & Long.MAX_VALUE) + "\nhRet=0" : "null";
            out.write(id.getBytes("ISO-8859-1"));
        } else {
            fail(out, "未知请求");
        }
    }

    /** a phone number already bound to another account */
    private static boolean taken(Stubs.Account a, String mobile) {
        for (Stubs.Account o : Stubs.accounts.values()) if (o != a && mobile.equals(o.mobile)) return true;
        return false;
    }

    /**
     * Account page: the client fills 'account' of bind, bi1f3i and bi1f4i; mps changes the password;
     * bi1f3i / bi1f4i post to this server ($host, the host the page was asked from) with g:compa, which answers a message.
     */
    static final String BIND_PAGE = "<form nm='bind' tl='帐号'><a>帐号</a><i nm='account' t='a'/><br/>"
            + "<a cmd='m:mps' type='but'>修改密码</a><a cmd='m:bi1f3i' type='but'>绑定手机</a><a cmd='m:bi1f4i' type='but'>绑定邮箱</a>"
            + "<form nm='mps' tl='修改密码'><a>帐号</a><i nm='user' t='a'/><br/><a>原密码</a><i nm='old' t='p'/><br/>"
            + "<a>新密码</a><i nm='pwd' t='p'/><br/><a cmd='c:' oc='mp()' type='but'>确定</a>"
            + "<s><![CDATA[mp() { action(\"g:modifypd:\" + user + \":\" + old + \":\" + pwd); }]]></s></form>"
            + "<form nm='bi1f3i' tl='绑定手机'><a>帐号</a><i nm='account' t='a'/><br/><a>手机号</a><i nm='phone' t='n'/><br/>"
            + "<a cmd='c:' oc='bp()' type='but'>绑定</a>"
            + "<s><![CDATA[bp() { action(\"g:compa:$host/passport/bind?user=\" + account + \"&mobile=\" + phone); }]]></s></form>"
            + "<form nm='bi1f4i' tl='绑定邮箱'><a>帐号</a><i nm='account' t='a'/><br/><a>邮箱</a><i nm='mail' t='a'/><br/>"
            + "<a cmd='c:' oc='bm()' type='but'>绑定</a>"
            + "<s><![CDATA[bm() { action(\"g:compa:$host/passport/bind?user=\" + account + \"&mail=\" + mail); }]]></s></form></form>";

    /**
     * Charge page (form 'point') of channel 0; every charge answers unpaid. The title carries the balance of the
     * passport named in the request ($balance: on channel 0 the client shows the g:yecx answer nowhere).
     * 充值记录 asks for the records of a month (g:query, PassportRequest type 8 fills dsczlsjl / dsxflsjl).
     */
    static final String CHARGE_PAGE = "<form nm='point' tl='充值（余额$balance）' type='menu'>"
            + "<a cmd='g:send1:1'>充值1元</a><br/><a cmd='g:tCharge:1'>手机充值</a><br/><a cmd='m:jl'>充值记录</a><br/><a cmd='g:exit:2'>返回</a>"
            + "<form nm='ret' tl='充值结果'><a nm='ccjg'></a></form>"
            + "<form nm='jl' tl='充值记录'><a>年</a><i nm='year' t='n' c='$year'/><br/><a>月</a><i nm='month' t='n' c='$month'/><br/>"
            + "<a cmd='c:' oc='cz()' type='but'>充值记录</a><a cmd='c:' oc='xf()' type='but'>消费记录</a>"
            + "<s><![CDATA[cz() { action(\"g:query:A:1:\" + year + \":\" + month); }"
            + " xf() { action(\"g:query:C:1:\" + year + \":\" + month + \":0\"); }]]></s>"
            + "<form nm='dsczlsjl' tl='充值记录'><a nm='content'></a></form><form nm='dsxflsjl' tl='消费记录'><a nm='content'></a></form></form></form>";

    private void login(Stubs.Account a, String user, String pwd, DataOutputStream out) throws IOException {
        if (a == null) {
            fail(out, "账号不存在，请先注册");
        } else if (!a.password.equals(pwd)) {
            fail(out, "密码错误，请重新输入");
        } else if (!a.active) {
            out.writeByte(12); // not activated yet: the client opens its activation form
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
