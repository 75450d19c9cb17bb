/*
 * Stand-in for the game server the client talks to over a socket (unnamed.SocketClient framing,
 * unnamed.PacketDispatcher ids). Not part of the game. Every answer is computed from what the
 * client sends and from the small world in stubs/world.properties (see World.java).
 * Frame, client to server: u16 L, scrambled checksum, L-1 scrambled bytes (s32 id, payload).
 * Frame, server to client: u16 L, scrambled checksum, scrambled (u8 gzip flag, [gzip of] s32 id, payload).
 * Each direction keys its frames from its own counter starting at 6387475 (SocketClient.SCRAMBLE_SEED).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

final class GameServer {

    static final int SEED = 6387475;
    static final Object LOCK = Stubs.class;

    /** A character of an account; kept while the stand-ins run. */
    static final class Role {
        byte id;
        long uid; // unit id in the world, kept so the client's per-id records (shortcuts) stay
        String name, data, map;
        int level = 1, exp, hp, mp, hpMax, mpMax, x, y;
        boolean introSeen, mounted;
        final Map<String, Integer> bag = new LinkedHashMap<>();
        final Set<String> skills = new LinkedHashSet<>();
        final String[] worn = new String[12]; // item key per equipment slot
        String quest; // id of the quest taken, null if none
        int questKills;
    }

    /** Packet builder: s32 id then fields, DataOutput encodings (same as main.ByteStream). */
    static final class P {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(buf);
        P(int id) { i(id); }
        P b(int v) { try { o.writeByte(v); } catch (IOException e) { } return this; }
        P s(int v) { try { o.writeShort(v); } catch (IOException e) { } return this; }
        P i(int v) { try { o.writeInt(v); } catch (IOException e) { } return this; }
        P l(long v) { try { o.writeLong(v); } catch (IOException e) { } return this; }
        P u(String v) { try { o.writeUTF(v); } catch (IOException e) { } return this; }
        P raw(byte[] v) { buf.write(v, 0, v.length); return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }

    final World world;
    final int port;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private long nextId = 100;

    GameServer(World world, int port) {
        this.world = world;
        this.port = port;
    }

    void start() throws IOException {
        ServerSocket ss = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Session s = new Session(ss.accept());
                    sessions.add(s);
                    s.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "game-accept");
        t.start();
    }

    static int key(int seq) { return (~(seq % 256)) & 0xFF; }
    static int scramble(int v, int k) { return (~((v + k) & 0xFF) ^ ((k << 1) & 0xFF)) & 0xFF; }
    static int unscramble(int s, int k) { return (~(s ^ ((k << 1) & 0xFF)) - k) & 0xFF; }

    void toMap(String map, byte[][] ps, Session except) {
        for (byte[] p : ps) toMap(map, p, except);
    }

    void toMap(String map, byte[] p, Session except) {
        for (Session o : sessions) if (o != except && o.inWorld && o.role.map.equals(map)) o.send(p);
    }

    Session online(String roleName) {
        for (Session o : sessions) if (o.inWorld && o.role.name.equals(roleName)) return o;
        return null;
    }

    Session online(long id) {
        for (Session o : sessions) if (o.inWorld && o.id == id) return o;
        return null;
    }

    final class Session extends Thread {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int recvSeq = SEED, sendSeq = SEED;
        Stubs.Account account;
        Role role;
        long id;
        boolean inWorld, pvp;
        List<Session> team; // shared list, leader first

        Session(Socket socket) { this.socket = socket; }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int len = in.readShort();
                    if (len <= 0) continue;
                    byte[] d = new byte[len];
                    in.readFully(d);
                    if (++recvSeq == Integer.MAX_VALUE) recvSeq = SEED;
                    int k = key(recvSeq), sum = 0;
                    for (int i = 1; i < len; i++) { d[i] = (byte) unscramble(d[i] & 0xFF, k); sum += d[i]; }
                    if (unscramble(d[0] & 0xFF, k) != (sum & 0xFF)) throw new IOException("bad checksum");
                    DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(d, 1, len - 1));
                    int cmd = r.readInt();
                    System.out.printf("[game] <- %08X (%d bytes)%n", cmd, len - 5);
                    synchronized (LOCK) {
                        try {
                            handle(cmd, r);
                        } catch (IOException | RuntimeException e) {
                            System.out.println("[game] packet " + Integer.toHexString(cmd) + " not understood: " + e);
                        }
                    }
                }
            } catch (EOFException e) {
                // client closed the socket: logout
            } catch (IOException e) {
                System.out.println("[game] connection ended: " + e);
            } finally {
                synchronized (LOCK) { leaveWorld(); }
                sessions.remove(this);
                try { socket.close(); } catch (IOException e) { }
            }
        }

        synchronized void send(byte[] body) {
            try {
                byte[] plain;
                if (body.length > 4000) {
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    z.write(1);
                    try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(body); }
                    plain = z.toByteArray();
                } else {
                    plain = new byte[body.length + 1];
                    System.arraycopy(body, 0, plain, 1, body.length);
                }
                if (++sendSeq == Integer.MAX_VALUE) sendSeq = SEED;
                int k = key(sendSeq), sum = 0;
                byte[] f = new byte[plain.length + 3];
                f[0] = (byte) ((plain.length + 1) >> 8);
                f[1] = (byte) (plain.length + 1);
                for (int i = 0; i < plain.length; i++) { sum += plain[i]; f[i + 3] = (byte) scramble(plain[i] & 0xFF, k); }
                f[2] = (byte) scramble(sum & 0xFF, k);
                out.write(f);
                out.flush();
                System.out.printf("[game] -> %08X (%d bytes)%n", ((body[0] & 0xFF) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF), body.length - 4);
            } catch (IOException e) {
                try { socket.close(); } catch (IOException e2) { }
            }
        }

        void send(P p) { send(p.bytes()); }

        void send(byte[][] ps) { for (byte[] p : ps) send(p); }

        /**
         * Outside the world (role list, creation) the client shows only its top banner, levels 0 and 1: the
         * message box and the toast of the other levels sit above the chat, which is laid out in the world alone.
         */
        void say(int level, String text) { send(new P(0x01001003).b(inWorld || level < 2 ? level : 0).u(text)); }

        void form(String xml) {
            try { send(new P(0x01001004).raw(xml.getBytes("UTF-8"))); } catch (IOException e) { }
        }

        void handle(int cmd, DataInputStream r) throws IOException {
            if (account == null && cmd != 0x01000000 && cmd != 0x01000011) return;
            switch (cmd) {
                case 0x01000011: r.readUTF(); break; // zone id
                case 0x01000000: login(r); break;
                case 0x01000002: createRole(r.readUTF()); break;
                case 0x01000003: selectRole(r.readByte()); break;
                case 0x01000009: leaveWorld(); roleList(); break;
                case 0x01000001: leaveWorld(); socket.close(); break;
                case 0x02000002: if (role != null) worldContents(); break;
                case 0x02000000: chunk(r.readUTF(), r.readShort()); break;
                case 0x02000001: portal(r); break;
                case 0x02000005: transfer(r.readUTF()); break;
                case 0x02000006: sceneMap(r.readUTF()); break;
                case 0x03000000: move(r.readInt(), r.readInt()); break;
                case 0x05000000: if (r.available() >= 8) attack(r.readLong(), null); break;
                case 0x07000004: { String code = r.readUTF(); if (r.available() >= 8) castStart(code, r.readLong()); break; }
                case 0x07000001: { String code = r.readUTF(); if (r.available() >= 8) attack(r.readLong(), code); break; }
                case 0x0700000A: send(new P(0x0700100A)); break;
                case 0x06000001: case 0x0600002E: useItem(r.readUTF()); break;
                case 0x06000018: pickUp(r.readLong()); break;
                case 0x0C000007: talk(r.readLong()); break;
                case 0x12000000: chat(r.readByte(), r.readUTF()); break;
                case 0x12000001: r.readLong(); whisper(r.readUTF()); break;
                case 0x0A000001: invite(r.readUTF()); break;
                case 0x2A000002: if (team == null) { send(new P(0x0A001003)); say(5, "您还没有组队"); } else leaveTeam(); break;
                case 0x17000000: mount(r.readBoolean()); break;
                case 0x05000001: pvp = r.readBoolean(); toMap(role.map, new P(0x05001007).l(id).b(pvp ? 1 : 0).bytes(), null); break;
                case 0x0100000B: say(5, "您的消息已发送"); break;
                // shortcut requests (the client waits for the answer): server forms (0x01001004) or a notice
                case 0x03000002: form("<form nm='role' tl='人物'><a>" + role.name + "</a><br/><a>等级：" + role.level
                        + "</a><br/><a>生命：" + role.hp + "/" + role.hpMax + "</a><br/><a>法力：" + role.mp + "/" + role.mpMax + "</a></form>"); break;
                case 0x09000004: form("<form nm='friend' tl='好友'><a>您还没有好友</a></form>"); break;
                case 0x0D000000: form("<form nm='mail' tl='信件'><a>没有新信件</a></form>"); break;
                case 0x24000010: form("<form nm='shop' tl='商城'><a>商城暂未开放</a></form>"); break;
                case 0x0C000003: say(5, "没有可以寻径的目标"); break;
                case 0x2C000000: say(5, r.readBoolean() ? "开始挂机" : "停止挂机"); break;
                default: break; // heartbeat 0x01000008, settings 0x12000002/0x03000007, cache report 0x02000030, ...
            }
        }

        // ---- session and roles ----

        void login(DataInputStream r) throws IOException {
            r.readUTF();
            String user = r.readUTF(), pwd = r.readUTF();
            r.readUTF(); r.readUTF(); r.readUTF();
            String token = r.readUTF();
            Stubs.Account a = Stubs.byToken(token);
            if (a == null) {
                a = Stubs.find(user);
                if (a != null && !a.password.equals(pwd)) a = null;
            }
            if (a == null) {
                say(2, "登录验证失败，请重新登录");
                socket.close();
                return;
            }
            account = a;
            send(new P(0x01001020).u(a.name));
            roleList();
        }

        void roleList() {
            P p = new P(0x01001007).b(account.roles.size());
            byte slot = 0;
            for (Role ro : account.roles) {
                // g:enter:<roleId> picks the slot by that number (MainCanvas), so a role's id is its slot
                ro.id = slot++;
                p.b(ro.id).s(world.num("role.icon", 0)).u(ro.name).u(world.get("role.class", "")).u(ro.level + "级")
                        .u(world.get("role.faction", "")).u(world.label(ro.map)).u("").u(ro.data);
            }
            send(p);
        }

        void createRole(String text) {
            String name = text.indexOf(':') >= 0 ? text.substring(0, text.indexOf(':')) : text;
            name = name.trim();
            if (name.length() == 0) { say(2, "角色名不能为空"); return; }
            if (account.roles.size() >= 4) { say(2, "角色已满"); return; }
            for (Stubs.Account a : Stubs.accounts.values())
                for (Role ro : a.roles) if (ro.name.equals(name)) { say(2, "该角色名已存在"); return; }
            Role ro = new Role();
            ro.uid = ++nextId;
            ro.name = name;
            ro.data = world.get("role.data", "0:0::");
            ro.hp = ro.hpMax = world.num("role.hp", 300);
            ro.mp = ro.mpMax = world.num("role.mp", 100);
            ro.introSeen = world.num("intro", 0) == 0;
            world.startAt(ro, world.get("role.map", ""));
            for (String it : world.list("items")) ro.bag.put(it, world.field("item." + it, 5, 0));
            ro.skills.addAll(world.list("role.skills"));
            account.roles.add(ro);
            roleList();
        }

        void selectRole(byte rid) {
            leaveWorld();
            // -1: the role whose intro was just played (0x01001030 sets the client's selected role to -1)
            Role last = role;
            role = null;
            for (Role ro : account.roles) if (ro.id == rid) role = ro;
            if (rid == -1 && last != null && last.introSeen) role = last;
            if (role == null) { say(2, "角色不存在"); return; }
            if (!role.introSeen) {
                // new character: the client plays its intro and then selects the role again
                role.introSeen = true;
                send(new P(0x01001030).u(role.data));
                return;
            }
            id = role.uid;
            send(self());
            send(skillList());
            send(bag());
            send(equipment());
            if (role.quest != null) send(questPacket());
            // one reminder per kind: the client keeps the last of each kind
            byte kind = 0;
            for (String n : world.get("notices", "").split(";")) {
                String[] f = n.split(":", 2);
                if (f.length == 2) send(new P(0x1D001000).b(++kind).s(0).u(f[0]).u(f[1]).u("系统").b(0).u(""));
            }
            enterMap(role.map, role.x, role.y);
        }

        P skillList() {
            byte[] b = world.skillRecords(role.skills, true);
            return new P(0x07001004).b(role.skills.size()).s(b.length).raw(b);
        }

        P self() {
            int need = role.level * 100;
            return new P(0x03001000).u(role.data).i(role.exp).i(need).l(id).b(0).b(0).b(0).b(0).s(role.level)
                    .u(role.name).i(role.hp).i(role.mp).i(role.hpMax).i(role.mpMax).b(0)
                    .b(world.num("role.speed", 6)).b(world.num("role.range", 2)).s(1500).s(0).b(0);
        }

        void enterMap(String map, int x, int y) {
            leaveWorld();
            role.map = map;
            role.x = x;
            role.y = y;
            byte[] attrs = world.mapAttrs(map);
            send(new P(0x02001001).u(map).u(world.label(map)).u("").i(x).i(y).b(world.layer(map)).i(attrs.length).raw(attrs).b(0).b(0));
            byte[] pics = world.pictures(map);
            send(new P(0x02001030).s(pics.length).raw(pics));
        }

        /** After the client's loading bar (0x02000002): what is on the map. */
        void worldContents() {
            inWorld = true;
            String map = role.map;
            send(world.npcList(map));
            for (World.Unit u : world.units) if (u.map.equals(map) && u.alive) send(world.spawn(u));
            for (Session o : sessions) {
                if (o != this && o.inWorld && o.role.map.equals(map)) {
                    o.send(playerSpawn());
                    send(o.playerSpawn());
                }
            }
            questMarkers();
            say(0, "欢迎来到" + world.label(map));
        }

        P playerSpawn() {
            return new P(0x04001000).b(0).l(id).i(role.x).i(role.y).u(role.name).u(role.data).b(0).b(0).b(0).b(0)
                    .s(role.level).b(0).i(role.hp).i(role.mp).i(role.mpMax).i(role.hpMax).b(0)
                    .b(world.num("role.speed", 6)).b(0).u("");
        }

        void leaveWorld() {
            if (!inWorld) return;
            inWorld = false;
            toMap(role.map, new P(0x04001001).l(id).bytes(), this);
            leaveTeam();
        }

        // ---- map ----

        void chunk(String scene, short mapId) {
            byte[] c = world.chunk(scene, mapId);
            if (c == null) return;
            send(new P(0x02001002).u(scene).s(mapId).i(c.length).raw(c));
            if (role == null || !scene.equals(role.map)) return;
            // what stands in that cell, now that the client can place it
            for (World.Unit u : world.units)
                if (u.alive && u.map.equals(scene) && world.cellOf(scene, u.tx, u.ty) == mapId) send(world.spawn(u));
            for (Session o : sessions)
                if (o != this && o.inWorld && o.role.map.equals(scene)
                        && world.cellOf(scene, world.tileX(scene, o.role.x, o.role.y), world.tileY(scene, o.role.x, o.role.y)) == mapId)
                    send(o.playerSpawn());
        }

        void move(int x, int y) {
            if (!inWorld) return;
            if (!world.inside(role.map, x, y)) {
                send(new P(0x03001001).i(role.x).i(role.y));
                return;
            }
            role.x = x;
            role.y = y;
            toMap(role.map, new P(0x04001002).l(id).i(x).i(y).bytes(), this);
        }

        void portal(DataInputStream r) throws IOException {
            String name = r.available() > 2 ? r.readUTF() : "";
            String[] exit = world.exit(role.map, name, role.x, role.y);
            if (exit == null) { say(5, "这里没有传送点"); return; }
            String to = exit[4];
            int[] p = world.entry(to, role.map);
            enterMap(to, p[0], p[1]);
        }

        void transfer(String city) {
            String map = world.mapOfCity(city);
            if (map == null) { say(2, "该地图暂未开放"); return; }
            int[] p = world.start(map);
            enterMap(map, p[0], p[1]);
        }

        void sceneMap(String scene) {
            byte[] b = world.sceneMap(scene);
            send(new P(0x02001005).u(scene).i(b.length).raw(b));
        }

        // ---- combat ----

        void castStart(String code, long target) {
            World.Skill sk = world.skills.get(code);
            if (sk != null && sk.castTime > 0) {
                toMap(role.map, new P(0x07001010).l(id).l(target).b(sk.effect).b(sk.castTime).bytes(), null);
            }
        }

        void attack(long targetId, String skill) {
            if (!inWorld || role.hp <= 0) return;
            World.Unit m = world.unit(targetId);
            if (m == null || !m.alive || !m.map.equals(role.map) || m.attack == 0) {
                if (skill != null) send(new P(0x0700100A));
                return;
            }
            int dmg = world.num("role.attack", 20) + role.level * 2 + Stubs.random.nextInt(6);
            if (skill != null) {
                World.Skill sk = world.skills.get(skill);
                if (sk == null) { send(new P(0x0700100A)); return; }
                if (role.mp < sk.mpCost) { say(5, "法力不足"); send(new P(0x0700100A)); return; }
                role.mp -= sk.mpCost;
                dmg += sk.damage;
                toMap(role.map, new P(0x07001001).l(id).l(targetId).b(sk.effect).bytes(), null);
                send(new P(0x03001003).i(role.hp).i(role.mp));
            } else {
                toMap(role.map, new P(0x05001002).l(id).l(targetId).bytes(), null);
            }
            m.hp = Math.max(0, m.hp - dmg);
            toMap(role.map, new P(0x05001000).l(targetId).b(0).i(dmg).bytes(), null);
            toMap(role.map, new P(0x04001004).l(targetId).i(m.hp).i(0).bytes(), null);
            if (m.hp > 0) {
                timer.schedule(() -> { synchronized (LOCK) { strikeBack(m); } }, 1200, TimeUnit.MILLISECONDS);
                return;
            }
            killed(m);
        }

        void strikeBack(World.Unit m) {
            if (!inWorld || !m.alive || !m.map.equals(role.map) || role.hp <= 0) return;
            int dmg = m.attack + Stubs.random.nextInt(4);
            role.hp = Math.max(0, role.hp - dmg);
            toMap(role.map, new P(0x05001002).l(m.id).l(id).bytes(), null);
            send(new P(0x05001001).b(0).i(dmg));
            send(new P(0x03001003).i(role.hp).i(role.mp));
            if (role.hp == 0) {
                toMap(role.map, new P(0x04001005).l(id).b(1).bytes(), null);
                say(3, "你被" + m.name + "击败了");
                timer.schedule(() -> {
                    synchronized (LOCK) {
                        role.hp = role.hpMax;
                        role.mp = role.mpMax;
                        send(new P(0x03001003).i(role.hp).i(role.mp));
                        toMap(role.map, new P(0x04001005).l(id).b(0).bytes(), null);
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }

        void killed(World.Unit m) {
            m.alive = false;
            toMap(m.map, new P(0x04001001).l(m.id).bytes(), null);
            role.exp += m.exp;
            if (role.exp >= role.level * 100) {
                role.exp -= role.level * 100;
                role.level++;
                role.hpMax += 30;
                role.mpMax += 10;
                role.hp = role.hpMax;
                role.mp = role.mpMax;
                send(new P(0x03001002).s(role.level).i(role.exp).i(role.level * 100));
                send(new P(0x03001007).i(role.hpMax));
                send(new P(0x03001006).i(role.mpMax));
                send(new P(0x03001003).i(role.hp).i(role.mp));
                toMap(role.map, new P(0x04001003).l(id).s(role.level).bytes(), this);
            } else {
                send(new P(0x03001004).i(role.exp));
            }
            if (m.drop != null) {
                World.Unit d = world.dropAt(m);
                toMap(m.map, world.spawn(d), null);
            }
            World.Quest q = role.quest == null ? null : world.quests.get(role.quest);
            if (q != null && q.target.equals(m.name) && role.questKills < q.count) {
                role.questKills++;
                // the quest list keeps entries as added: replace the entry to show the new count
                send(new P(0x0B000009).u(q.title));
                send(questPacket());
                if (role.questKills == q.count) {
                    say(3, "任务完成，回去找" + world.unit(q.npc).name + "吧");
                    questMarkers();
                }
            }
            timer.schedule(() -> {
                synchronized (LOCK) {
                    m.hp = m.hpMax;
                    m.alive = true;
                    toMap(m.map, world.spawn(m), null);
                }
            }, world.num("respawn", 10), TimeUnit.SECONDS);
        }

        // ---- bag ----

        P bag() {
            int size = world.num("bag.size", 16);
            P p = new P(0x06001004).s(size);
            int n = 0;
            for (Map.Entry<String, Integer> e : role.bag.entrySet()) {
                if (e.getValue() <= 0 || n >= size) continue;
                itemRecord(p, e.getKey(), e.getValue());
                n++;
            }
            for (; n < size; n++) p.i(0);
            return p;
        }

        /** 0x0600100B: the 12 equipment slots (class names; nothing worn). */
        P equipment() {
            String[] cls = world.get("equip.classes", "").split(",");
            P p = new P(0x0600100B).b(cls.length);
            for (int i = 0; i < cls.length; i++) {
                p.u(cls[i]);
                if (role.worn[i] == null) p.b(0);
                else worn(p.b(1), role.worn[i]);
            }
            return p;
        }

        /** an equipment slot's item: key, fullname, qualitycolor, "", icon, 0 */
        P worn(P p, String key) {
            String[] f = world.fields("item." + key);
            return p.u(key).u(f[0]).u(f[1]).u("").s(Integer.parseInt(f[2])).b(0);
        }

        void itemRecord(P p, String key, int count) {
            String[] f = world.fields("item." + key);
            p.i(count).u(key).u(f[0]).u(f[1]).s(Integer.parseInt(f[2])).b(1).b(1).b(1).u("").s(0).b(0);
        }

        int slotOf(String key) {
            int n = 0;
            for (Map.Entry<String, Integer> e : role.bag.entrySet()) {
                if (e.getValue() <= 0) continue;
                if (e.getKey().equals(key)) return n;
                n++;
            }
            return -1;
        }

        void useItem(String arg) {
            String key = arg.indexOf(':') >= 0 ? arg.substring(0, arg.indexOf(':')) : arg;
            if (!role.bag.containsKey(key) && key.length() > 1) {
                // g:useItem sends "<c><slot>": find the item in that bag slot
                try {
                    int slot = Integer.parseInt(key.substring(1)), n = 0;
                    for (Map.Entry<String, Integer> e : role.bag.entrySet())
                        if (e.getValue() > 0 && n++ == slot) key = e.getKey();
                } catch (NumberFormatException e) { }
            }
            Integer count = role.bag.get(key);
            if (count == null || count <= 0) { say(5, "没有该物品。"); return; }
            int slot = slotOf(key);
            role.bag.put(key, count - 1);
            int wear = world.field("item." + key, 6, -1);
            if (wear >= 0) {
                // equipment: worn in its slot; what was worn there goes back to the bag
                if (role.worn[wear] != null) role.bag.merge(role.worn[wear], 1, Integer::sum);
                role.worn[wear] = key;
                send(bag());
                send(worn(new P(0x06001009).b(wear).u(world.get("equip.classes", "").split(",")[wear]).b(1), key));
                say(5, "装备了" + world.fields("item." + key)[0]);
                return;
            }
            role.hp = Math.min(role.hpMax, role.hp + world.field("item." + key, 3, 0));
            role.mp = Math.min(role.mpMax, role.mp + world.field("item." + key, 4, 0));
            if (count - 1 > 0) {
                P p = new P(0x06001001).s(slot);
                itemRecord(p, key, count - 1);
                send(p);
            } else {
                send(bag()); // later slots move up
            }
            send(new P(0x03001003).i(role.hp).i(role.mp));
            say(5, "使用了" + world.fields("item." + key)[0]);
        }

        void pickUp(long dropId) {
            World.Unit d = world.unit(dropId);
            if (d == null || !d.alive || d.drop == null || d.hpMax > 0 || !d.map.equals(role.map)) return;
            d.alive = false;
            world.units.remove(d);
            toMap(role.map, new P(0x04001001).l(dropId).bytes(), null);
            role.bag.merge(d.drop, 1, Integer::sum);
            int slot = slotOf(d.drop);
            P p = new P(0x06001001).s(slot);
            itemRecord(p, d.drop, role.bag.get(d.drop));
            send(p);
            say(5, "获得" + world.fields("item." + d.drop)[0]);
        }

        // ---- NPC and quest ----

        void talk(long npcId) {
            World.Unit n = world.unit(npcId);
            if (n == null || !n.map.equals(role.map)) return;
            String lines = n.talk;
            World.Quest q = n.quest == null ? null : world.quests.get(n.quest);
            if (q != null) {
                if (role.quest == null) {
                    role.quest = n.quest;
                    role.questKills = 0;
                    send(questPacket());
                    lines += "`" + q.summary;
                } else if (role.quest.equals(n.quest) && role.questKills >= q.count) {
                    send(new P(0x0B000009).u(q.title));
                    send(new P(0x0B00000E).u(q.title).u("获得" + world.fields("item." + q.reward)[0] + "，经验" + q.exp).b(1));
                    role.quest = null;
                    role.bag.merge(q.reward, 1, Integer::sum);
                    send(bag());
                    role.exp += q.exp;
                    send(new P(0x03001004).i(role.exp));
                    lines = q.done;
                }
            }
            send(new P(0x0C00100A).u(lines));
            if (n.teach != null && role.skills.add(n.teach)) {
                send(new P(0x07001006).raw(world.skillRecords(Collections.singleton(n.teach), false)));
            }
            questMarkers();
        }

        P questPacket() {
            World.Quest q = world.quests.get(role.quest);
            // status: index into BagView.statusTexts, 1 not done, 2 done
            return new P(0x0B000008).u(q.title).u(q.summary).u(world.unit(q.npc).name).u("").b(role.questKills >= q.count ? 2 : 1).b(1)
                    .u("消灭" + q.target).b(role.questKills).b(q.count).u(q.target);
        }

        void questMarkers() {
            for (World.Quest q : world.quests.values()) {
                World.Unit n = world.unit(q.npc);
                if (n == null || !n.map.equals(role.map)) continue;
                int rank = role.quest == null ? 1 : role.quest.equals(q.id) && role.questKills >= q.count ? 2 : 0;
                send(new P(0x0B00000C).l(n.id).b(rank));
            }
        }

        // ---- chat, team, mount ----

        void chat(byte channel, String text) {
            int ch = channel & 0x7F;
            if (text.length() == 0 || ch >= 6) return;
            byte[] p = new P(0x12001000).b(ch).l(id).u(role.name).u(text).bytes();
            for (Session o : sessions) {
                if (!o.inWorld) continue;
                boolean to = ch == 0 || ch == 3 || ch == 5 || ch == 4 && o.role.map.equals(role.map)
                        || ch == 2 && (o == this || team != null && team.contains(o));
                if (ch == 2 && team == null && o == this) say(5, "您还没有组队");
                else if (to) o.send(p);
            }
        }

        void whisper(String text) {
            int c = text.indexOf(':');
            if (c < 0) return;
            Session o = online(text.substring(0, c));
            if (o == null) { say(5, text.substring(0, c) + "不在线"); return; }
            o.send(new P(0x12001000).b(1).l(id).u(role.name).u(text.substring(c + 1)));
        }

        void invite(String who) {
            Session o;
            try { o = online(Long.parseLong(who.trim())); } catch (NumberFormatException e) { o = online(who.trim()); }
            if (o == null || o == this) { say(5, "对方不在线"); return; }
            if (o.team != null && o.team == team) return;
            if (team == null) { team = new ArrayList<>(); team.add(this); }
            o.leaveTeam();
            team.add(o);
            o.team = team;
            for (Session m : team) {
                m.send(new P(0x0A001003));
                for (Session x : team) {
                    P p = new P(0x0A001001).l(x.id);
                    if (x != m) {
                        p.u(x.role.name).b(1).i(x.role.hp).i(x.role.mp).i(x.role.mpMax).i(x.role.hpMax)
                                .s(x.role.level).u(x.role.data).b(0).u(world.label(x.role.map));
                    }
                    m.send(p);
                }
                m.send(new P(0x0A001004).l(team.get(0).id));
            }
            o.say(5, role.name + "邀请你加入了队伍");
        }

        void leaveTeam() {
            if (team == null) return;
            List<Session> t = team;
            t.remove(this);
            team = null;
            send(new P(0x0A001003));
            for (Session m : t) {
                m.send(new P(0x0A001002).l(id));
                if (t.size() > 0) m.send(new P(0x0A001004).l(t.get(0).id));
            }
            if (t.size() == 1) { t.get(0).team = null; t.get(0).send(new P(0x0A001003)); }
        }

        void mount(boolean on) {
            if (on == role.mounted) return;
            role.mounted = on;
            if (on) {
                toMap(role.map, new P(0x0C001006).l(id).u(world.get("mount.data", "")).bytes(), null);
                toMap(role.map, new P(0x0400100E).l(id).b(world.num("mount.speed", 10)).bytes(), null);
            } else {
                toMap(role.map, new P(0x17001000).l(id).bytes(), null);
                toMap(role.map, new P(0x0400100E).l(id).b(world.num("role.speed", 6)).bytes(), null);
            }
            send(new P(0x17001001));
        }
    }
}
