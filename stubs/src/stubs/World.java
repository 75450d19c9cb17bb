/*
 * The game-server stand-in's small world, read from stubs/world.properties (UTF-8): maps with
 * exits, NPCs, monsters, items, skills and one quest. Not part of the game. Also builds the map
 * bytes the client's scene reader decodes (see buildAttrs/buildChunk and the layout in unnamed.MapState).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class World {

    /** NPC, monster or item lying on the ground. */
    static final class Unit {
        long id;
        String map, name, data, talk = "", quest, teach, drop;
        int x, y, tx, ty, level, hp, hpMax, attack, exp;
        boolean alive = true, npc;
    }

    static final class Skill {
        String code;
        int mpCost, damage, castTime, effect;
    }

    static final class Quest {
        String id, title, summary, target, reward, done;
        long npc;
        int count, exp;
    }

    final Properties p = new Properties();
    final List<Unit> units = new ArrayList<>();
    final Map<String, Skill> skills = new LinkedHashMap<>();
    final Map<String, Quest> quests = new LinkedHashMap<>();
    private long dropId = 90000;

    static World load(String file) throws IOException {
        World w = new World();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            w.p.load(r);
        }
        w.build();
        return w;
    }

    String get(String k, String def) { return p.getProperty(k, def).trim(); }
    int num(String k, int def) { return Integer.parseInt(get(k, String.valueOf(def))); }
    List<String> list(String k) {
        List<String> l = new ArrayList<>();
        for (String s : get(k, "").split(",")) if (s.trim().length() > 0) l.add(s.trim());
        return l;
    }
    String[] fields(String k) { return get(k, "").split(",", -1); }
    int field(String k, int i, int def) {
        String[] f = fields(k);
        return i < f.length && f[i].trim().length() > 0 ? Integer.parseInt(f[i].trim()) : def;
    }

    private void build() {
        long id = 50000;
        // npc.N = map,name,tileX,tileY,data,level,quest|-,skill taught|-,talk lines separated by `
        for (String n : list("npcs")) {
            String[] f = get("npc." + n, "").split(",", 9);
            Unit u = unit(++id, f);
            u.npc = true;
            u.quest = f[6].equals("-") ? null : f[6];
            u.teach = f[7].equals("-") ? null : f[7];
            u.talk = f[8];
        }
        // monster.N = map,name,tileX,tileY,data,level,hp,attack,exp,drop item
        for (String n : list("monsters")) {
            String[] f = fields("monster." + n);
            Unit u = unit(++id, f);
            u.hp = u.hpMax = Integer.parseInt(f[6]);
            u.attack = Integer.parseInt(f[7]);
            u.exp = Integer.parseInt(f[8]);
            u.drop = f[9];
        }
        // skill.CODE = name,mpCost,damage,castTime s,effect byte (the rest of the record: skillrec.CODE)
        for (String c : list("skills")) {
            String[] f = fields("skill." + c);
            Skill s = new Skill();
            s.code = c;
            s.mpCost = Integer.parseInt(f[1]);
            s.damage = Integer.parseInt(f[2]);
            s.castTime = Integer.parseInt(f[3]);
            s.effect = Integer.parseInt(f[4]);
            skills.put(c, s);
        }
        // quest.ID = title,npc number,monster name,count,reward item,exp,summary,reply when done
        for (String q : list("quests")) {
            String[] f = get("quest." + q, "").split(",", 8);
            Quest o = new Quest();
            o.id = q;
            o.title = f[0];
            o.npc = 50000 + list("npcs").indexOf(f[1]) + 1;
            o.target = f[2];
            o.count = Integer.parseInt(f[3]);
            o.reward = f[4];
            o.exp = Integer.parseInt(f[5]);
            o.summary = f[6];
            o.done = f[7];
            quests.put(q, o);
        }
    }

    private Unit unit(long id, String[] f) {
        Unit u = new Unit();
        u.id = id;
        u.map = f[0];
        u.name = f[1];
        u.tx = Integer.parseInt(f[2]);
        u.ty = Integer.parseInt(f[3]);
        u.x = pixelX(u.map, u.tx, u.ty);
        u.y = pixelY(u.map, u.tx, u.ty);
        u.data = f[4];
        u.level = Integer.parseInt(f[5]);
        units.add(u);
        return u;
    }

    Unit unit(long id) {
        for (Unit u : units) if (u.id == id) return u;
        return null;
    }

    Unit dropAt(Unit m) {
        Unit d = new Unit();
        d.id = ++dropId;
        d.map = m.map;
        d.name = fields("item." + m.drop)[0];
        d.data = get("drop.data", "-1:0::");
        d.drop = m.drop;
        d.x = m.x;
        d.y = m.y;
        d.tx = m.tx;
        d.ty = m.ty;
        units.add(d);
        return d;
    }

    /** 0x04001000 type 1 (NPC or monster; a monster then gets category 1 = attackable and its HP by 0x04001012) or type 3 (item on the ground). */
    byte[][] spawn(Unit u) {
        if (u.drop != null && u.hpMax == 0) {
            return new byte[][] {new GameServer.P(0x04001000).b(3).l(u.id).i(u.x).i(u.y).u(u.name).u(u.data).u("ffff00").bytes()};
        }
        byte[] s = new GameServer.P(0x04001000).b(1).l(u.id).i(u.x).i(u.y).u(u.name).u(u.data).s(u.level)
                .b(u.npc ? 0 : num("monster.speed", 4)).b(0).bytes();
        if (u.npc) return new byte[][] {s};
        return new byte[][] {s, new GameServer.P(0x04001012).l(u.id).b(1).i(u.hp).i(0).i(0).i(u.hpMax).b(0).b(0).bytes()};
    }

    // ---- maps: map.NAME = label,startTileX,startTileY,world-map city key; map.NAME.exits = name:tileX:tileY:target[:rank];... ----

    String label(String map) { return fields("map." + map)[0]; }
    byte layer(String map) { return (byte) num("map." + map + ".layer", 0); }

    int[] start(String map) {
        String[] f = fields("map." + map);
        int tx = Integer.parseInt(f[1].trim()), ty = Integer.parseInt(f[2].trim());
        return new int[] {pixelX(map, tx, ty), pixelY(map, tx, ty)};
    }

    void startAt(GameServer.Role r, String map) {
        if (map.length() == 0) map = list("maps").get(0);
        int[] s = start(map);
        r.map = map;
        r.x = s[0];
        r.y = s[1];
    }

    /** The map of a world-map city key. */
    String mapOfCity(String city) {
        for (String m : list("maps"))
            if (fields("map." + m)[3].trim().equals(city)) return m;
        return null;
    }

    /** name, tileX, tileY, rank (0x02001008; 2 when not given), target map */
    List<String[]> exits(String map) {
        List<String[]> l = new ArrayList<>();
        for (String e : get("map." + map + ".exits", "").split(";")) {
            String[] f = e.split(":");
            if (f.length >= 4) l.add(new String[] {f[0], f[1], f[2], f.length > 4 ? f[4] : "2", f[3]});
        }
        return l;
    }

    /** The exit with that name, else the one nearest to the player. */
    String[] exit(String map, String name, int x, int y) {
        String[] best = null;
        long bestD = Long.MAX_VALUE;
        for (String[] e : exits(map)) {
            if (e[0].equals(name)) return e;
            int tx = Integer.parseInt(e[1]), ty = Integer.parseInt(e[2]);
            long dx = pixelX(map, tx, ty) - x, dy = pixelY(map, tx, ty) - y, d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Where one arrives on map coming from map 'from': next to the exit leading back, else the start. */
    int[] entry(String map, String from) {
        for (String[] e : exits(map)) {
            if (e[4].equals(from)) {
                int tx = Integer.parseInt(e[1]) + 2, ty = Integer.parseInt(e[2]) + 2;
                return new int[] {pixelX(map, tx, ty), pixelY(map, tx, ty)};
            }
        }
        return start(map);
    }

    /** 0x02001008: exits (type 0), quest NPCs (type 1), other NPCs (type 2), in tiles. */
    GameServer.P npcList(String map) {
        List<String[]> ex = exits(map);
        List<Unit> npcs = new ArrayList<>();
        for (Unit u : units) if (u.npc && u.map.equals(map)) npcs.add(u);
        GameServer.P p = new GameServer.P(0x02001008).u(map).i(ex.size() + npcs.size());
        for (String[] e : ex) p.u(e[0]).s(Integer.parseInt(e[1])).s(Integer.parseInt(e[2])).b(0).b(Integer.parseInt(e[3]));
        for (Unit u : npcs) p.u(u.name).s(u.tx).s(u.ty).b(u.quest != null ? 1 : 2).b(0);
        return p;
    }

    // ---- map bytes ----

    // Scene layout of unnamed.MapState: 60x60-tile cells, gridRows cells along x,
    // gridCols along y, tiles 32x16 pixels (the size of the tile art, p0.png), 4 pixels per height step.
    int rows(String map) { return num("map." + map + ".rows", 2); }
    int cols(String map) { return num("map." + map + ".cols", 2); }
    int pixelX(String map, int tx, int ty) { return (32 * (tx - ty) >> 1) + (32 * cols(map) * 60 >> 1); }
    int pixelY(String map, int tx, int ty) { return (16 * (tx + ty) >> 1) + 8; }

    int tileX(String map, int px, int py) { int ox = 32 * cols(map) * 60 >> 1; return (py + (px - ox) * 16 / 32) / 16; }
    int tileY(String map, int px, int py) { int ox = 32 * cols(map) * 60 >> 1; return (py - (px - ox) * 16 / 32) / 16; }
    int cellOf(String map, int tx, int ty) { return tx / 60 * cols(map) + ty / 60; }
    boolean inside(String map, int px, int py) {
        int tx = tileX(map, px, py), ty = tileY(map, px, py);
        return tx > 0 && ty > 0 && tx < rows(map) * 60 - 1 && ty < cols(map) * 60 - 1;
    }

    /** Scene attributes (14 bytes) inside 0x02001001. */
    byte[] mapAttrs(String map) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.writeByte(rows(map));
            o.writeByte(cols(map));
            o.writeShort(60);
            o.writeShort(60);
            o.writeShort(32);
            o.writeShort(16);
            o.writeShort(4);
            o.writeInt(Integer.parseInt(get("map." + map + ".background", "203020"), 16));
            o.writeByte(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    /** One 60x60 cell (scene id = row * gridCols + col): walkable ground, the map's outer edge blocked, no layers. */
    byte[] chunk(String map, int mapId) {
        if (!list("maps").contains(map) || mapId < 0 || mapId >= rows(map) * cols(map)) return null;
        int tile = num("map." + map + ".tile", 1), x0 = mapId / cols(map) * 60, y0 = mapId % cols(map) * 60;
        int maxX = rows(map) * 60 - 1, maxY = cols(map) * 60 - 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream(10806);
        for (int x = x0; x < x0 + 60; x++) {
            for (int y = y0; y < y0 + 60; y++) {
                int t = (x == 0 || y == 0 || x == maxX || y == maxY ? 0x8000 : 0xC000) | tile;
                b.write(t >> 8);
                b.write(t);
            }
        }
        for (int i = 0; i < 3600 + 6; i++) b.write(0); // flags (height 0), then three empty layers
        return b.toByteArray();
    }

    /** 0x02001030 body: the picture list, s2 n, n x s2 tile id. */
    byte[] pictures(String map) {
        int tile = num("map." + map + ".tile", 1);
        return new byte[] {0, 1, (byte) (tile >> 8), (byte) tile};
    }

    /** 0x02001005 scene overview (SceneMap.loadScene): s16 cols, s16 rows, cols*rows colour indexes. */
    byte[] sceneMap(String map) {
        int cols = cols(map) * 6, rows = rows(map) * 6;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(cols >> 8);
        b.write(cols);
        b.write(rows >> 8);
        b.write(rows);
        for (int i = 0; i < cols * rows; i++) b.write(0);
        return b.toByteArray();
    }

    /**
     * The Skill.readFrom records of the skills codes; with cooldowns, then as many remaining
     * cooldowns (the 0x07001004 body), else the records alone (0x07001006 has one).
     */
    byte[] skillRecords(java.util.Collection<String> codes, boolean cooldowns) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            for (String c : codes) {
                // skillrec.CODE = category,name,cooldown,range,slot,tier,passive,duration,element,damage,hits,interval,delay,priority,description
                String[] f = fields("skillrec." + c);
                o.writeByte(Integer.parseInt(f[0]));
                o.writeUTF(c);
                o.writeUTF(f[1]);
                o.writeByte(Integer.parseInt(f[2]));
                o.writeByte(Integer.parseInt(f[3]));
                o.writeByte(Integer.parseInt(f[4]));
                o.writeByte(Integer.parseInt(f[5]));
                o.writeBoolean(f[6].equals("1"));
                o.writeShort(Integer.parseInt(f[7]));
                o.writeByte(Integer.parseInt(f[8]));
                o.writeShort(Integer.parseInt(f[9]));
                o.writeByte(Integer.parseInt(f[10]));
                o.writeShort(Integer.parseInt(f[11]));
                o.writeShort(Integer.parseInt(f[12]));
                o.writeByte(Integer.parseInt(f[13]));
                o.writeUTF(f[14]);
            }
            for (int i = 0; cooldowns && i < codes.size(); i++) o.writeLong(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }
}
