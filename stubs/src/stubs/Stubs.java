/*
 * Stand-in servers for running the client locally (not part of the game; never shipped, no tests).
 * Starts the passport (sign-in, HTTP) stand-in and the game-server (socket) stand-in in one JVM.
 * Run from the project root:
 *   javac -d target/stubs stubs/src/stubs/*.java && java -cp target/stubs stubs.Stubs stubs/world.properties
 * Ports come from the world file (passport.port, game.port) or -Dpassport.port / -Dgame.port.
 * The client reaches the passport through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<passport.port>) and the game server through the
 * server list the passport returns (127.0.0.1:<game.port>).
 */
package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class Stubs {

    /**
     * One passport account: password, token of the last sign-in, roles created on the game server;
     * whether it is activated (accounts.inactive need an invite code first) and the phone / mail bound to it.
     */
    static final class Account {
        final String name;
        String password;
        String token;
        boolean active = true;
        String mobile, mail;
        final java.util.List<GameServer.Role> roles = new java.util.ArrayList<>();
        Account(String name, String password) { this.name = name; this.password = password; }
    }

    /** Accounts known while the stand-ins run, keyed by the name before '@' (the domain only marks the account family). */
    static final Map<String, Account> accounts = new HashMap<>();
    static final Random random = new Random();
    /** Invite codes not used yet; each activates one account (world key invites). */
    static final java.util.Set<String> invites = new java.util.HashSet<>();

    static String key(String user) {
        int at = user == null ? -1 : user.indexOf('@');
        return at < 0 ? String.valueOf(user) : user.substring(0, at);
    }

    static synchronized Account find(String user) { return accounts.get(key(user)); }

    static synchronized Account register(String user, String password) {
        String k = key(user);
        if (accounts.containsKey(k)) return null;
        Account a = new Account(k, password);
        accounts.put(k, a);
        return a;
    }

    static synchronized Account byToken(String token) {
        for (Account a : accounts.values()) if (token != null && token.equals(a.token)) return a;
        return null;
    }

    static synchronized String newToken(Account a) {
        a.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        return a.token;
    }

    public static void main(String[] args) throws Exception {
        World world = World.load(args.length > 0 ? args[0] : "stubs/world.properties");
        int passportPort = Integer.getInteger("passport.port", world.num("passport.port", 18080));
        int gamePort = Integer.getInteger("game.port", world.num("game.port", 18081));
        for (String s : world.get("accounts", "").split(";")) {
            String[] p = s.split(":");
            if (p.length == 2) register(p[0].trim(), p[1].trim());
        }
        // accounts.inactive = name:password;... signed up but not activated: login answers 12 until an invite code is given
        for (String s : world.get("accounts.inactive", "newbie:newbie").split(";")) {
            String[] p = s.split(":");
            Account a = p.length == 2 ? register(p[0].trim(), p[1].trim()) : null;
            if (a != null) a.active = false;
        }
        for (String s : world.get("invites", "JH2024A,JH2024B").split(",")) {
            if (s.trim().length() > 0) invites.add(s.trim());
        }
        new PassportServer(world, passportPort, gamePort).start();
        new GameServer(world, gamePort).start();
        System.out.println("passport stand-in on 127.0.0.1:" + passportPort + " (use as HTTP proxy), game stand-in on 127.0.0.1:" + gamePort);
    }
}
