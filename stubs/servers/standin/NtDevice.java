/*
 * Stand-in for the NT device, the home heating/automation central unit the app talks to over
 * UDP. It is not the device and does not rebuild it: it is a plain UDP server on loopback that
 * keeps the small state the app's requests read and write (memory map, sync counters, zones,
 * modules, programs, holidays, parameters, load levels) and computes every reply from that state,
 * so the app can run against this machine. JDK 17 only, no dependencies.
 *
 * In-process: NtDevice.fromArgs("--port=0").start(); ... getPort(); ... stop();
 * Alone:      java stubs/servers/standin/NtDevice.java --port=6653 --idA=1234 --idB=5678
 *             [--idU=12345] [--fw=190520] [--xml=config.xml] [--install] [--down=199,201]
 *             (or -Dnt.port=..., -Dnt.idA=..., and so on); runs until killed, logs to stderr.
 */
package standin;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class NtDevice {
    /** Port of the "other phone" in the phone-to-phone transfer; the app binds it itself. */
    static final int PEER_PORT = 6654;
    /** The app drops the last byte of every reply, so each one gets exactly this one extra byte. */
    static final char END = '\0';
    static final InetAddress LOOP;
    static {
        try { LOOP = InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); }
        catch (UnknownHostException e) { throw new ExceptionInInitializerError(e); }
    }

    private final int cfgPort, idA, idB, idU, fw;
    private final String xmlPath;
    /** Install mode from the start: wait for the app to listen on the port, announce, then serve. */
    private boolean install;
    /** Module types reported as not answering by OPH (when the installation has such modules). */
    private final Set<Integer> down = new TreeSet<>();

    // ---- state ----
    private final int[] mem = new int[4500];
    private int sync;
    private final int[] progSync = new int[4];                 // index type-199: 199, 200, 201, 202
    private final Map<String, Zone> zones = new HashMap<>();    // "type:id"
    private final Map<String, Module> modules = new HashMap<>(); // "type:zone:module"
    private final Map<String, String> associations = new HashMap<>(); // "type:zone" -> OPZA step 2 fields
    private String lastOpzi = "OPER", clock;

    static final class Zone {
        int setpoint = 21, room = 215, level;    // room in tenths of a degree
        boolean active;                          // program running
        int[] holiday;                           // days, hour, minute, temperature; null = none
        final Map<String, Integer> params = new HashMap<>(Map.of("1#20", 5));
        final List<List<int[]>> days = new ArrayList<>();   // per day: blocks {T, hs, ms, he, me}
        Zone(int type) {
            level = type == 200 ? 2 : 0;
            for (int d = 0; d < 7; d++) days.add(new ArrayList<>());
        }
    }

    static final class Module {
        int offset;
        final int[] idFab;
        final int version = 12;
        Module(int[] idFab) { this.idFab = idFab; }
    }

    // ---- sockets and threads ----
    private volatile boolean running;
    private volatile DatagramSocket socket;
    private volatile int transferGen;
    private final List<Thread> threads = new ArrayList<>();

    public NtDevice(int port, int idA, int idB, int idU, int fw, String xmlPath) {
        this.cfgPort = port;
        this.idA = idA;
        this.idB = idB;
        this.idU = idU;
        this.fw = fw;
        this.xmlPath = xmlPath;
        mem[3849] = 127; mem[3852] = 1;                            // LAN IP 127.0.0.1 (OPS38)
        int[] node = {203, 0, 113, 10}, es43 = {203, 0, 113, 20};  // keeps resync off "change IP"
        for (int i = 0; i < 4; i++) { mem[3877 + i] = node[i]; mem[4417 + i] = es43[i]; }
    }

    /** Options --port= --idA= --idB= --idU= --fw= --xml= --install --down=, or -Dnt.&lt;name&gt;. */
    public static NtDevice fromArgs(String... args) {
        List<String> names = List.of("port", "idA", "idB", "idU", "fw", "xml", "install", "down");
        Map<String, String> o = new HashMap<>();
        for (String n : names) if (System.getProperty("nt." + n) != null) o.put(n, System.getProperty("nt." + n));
        for (String a : args) {
            int eq = a.indexOf('=');
            String n = a.substring(2, eq < 0 ? a.length() : eq);
            if (!a.startsWith("--") || !names.contains(n)) throw new IllegalArgumentException("unknown option " + a);
            o.put(n, eq < 0 ? "true" : a.substring(eq + 1));
        }
        NtDevice d = new NtDevice(Integer.parseInt(o.getOrDefault("port", "6653")),
                Integer.parseInt(o.getOrDefault("idA", "1234")), Integer.parseInt(o.getOrDefault("idB", "5678")),
                Integer.parseInt(o.getOrDefault("idU", "12345")), Integer.parseInt(o.getOrDefault("fw", "190520")),
                o.get("xml"));
        d.install = Boolean.parseBoolean(o.get("install"));
        if (o.containsKey("down")) for (String t : o.get("down").split(",")) d.down.add(Integer.parseInt(t.trim()));
        return d;
    }

    public static void main(String[] args) throws Exception {
        NtDevice d = fromArgs(args).start();
        log("NT stand-in, 127.0.0.1:" + d.getPort() + ", ids " + d.idA + "/" + d.idB + "/" + d.idU + ", fw " + d.fw);
        Thread.currentThread().join();
    }

    // ---- lifecycle ----

    /** Binds 127.0.0.1:port and serves. If the port is busy (the app installing) or --install is
     *  set, it goes into install mode instead and never fails. */
    public NtDevice start() throws IOException {
        running = true;
        DatagramSocket s = cfgPort == 0 || !install ? tryBind(cfgPort) : null;
        if (s != null) {
            socket = s;
            spawn(() -> serve(s));
        } else {
            spawn(this::installMode);
        }
        return this;
    }

    /** Closes every socket and ends every thread, so it can be started again on the same port. */
    public void stop() {
        running = false;
        transferGen++;
        DatagramSocket s = socket;
        if (s != null) s.close();
        List<Thread> all;
        synchronized (threads) {
            all = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread t : all) t.interrupt();
        for (Thread t : all) {
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        socket = null;
    }

    /** The bound port (the configured one while install mode still waits for it). */
    public int getPort() {
        DatagramSocket s = socket;
        return s != null ? s.getLocalPort() : cfgPort;
    }

    // ---- read accessors for tests ----

    /** Zone ids as OPS2 lists them (type 199/201/202) or as OPS6 does (type 200). */
    public synchronized List<Integer> zoneIds(int type) { return listed(type); }
    public synchronized int moduleCount(int type, int zoneId) {
        int k = slot(type, zoneId);
        return k < 0 ? 0 : mem[countBase(type) + k];
    }
    public synchronized int setpoint(int zoneId) { return zone(199, zoneId).setpoint; }
    /** {days, hour, minute, temperature}, or null when no holiday is set. */
    public synchronized int[] holiday(int zoneId) { return zone(199, zoneId).holiday; }
    /** Blocks {T, startH, startM, endH, endM} of a day (0 = Monday). */
    public synchronized List<int[]> programDay(int type, int zoneId, int day) { return List.copyOf(zone(type, zoneId).days.get(day)); }
    public synchronized boolean programActive(int type, int zoneId) { return zone(type, zoneId).active; }
    /** The value ?N reports: 200 → 1 on / 2 off; 201/202 → percentage. */
    public synchronized int level(int type, int zoneId) { return zone(type, zoneId).level; }
    public synchronized int param(int zoneId, int bank, int param) { return zone(199, zoneId).params.getOrDefault(bank + "#" + param, 0); }
    public synchronized int offset(int zoneId, int module) { return module(199, zoneId, module).offset; }
    /** The fields of the last accepted OPZA step 2 for a zone ("type,zone,n,2,assoc,letter,alerts,..."), or null. */
    public synchronized String association(int type, int zoneId) { return associations.get(type + ":" + zoneId); }
    public synchronized int sync() { return sync; }
    /** Program counter of a type (199 heating = OPS1 r3; 200/201/202 = r4..r6). */
    public synchronized int progSync(int type) { return progSync[type - 199]; }
    /** The clock last set by OPH, as sent ("HHmmssD/dd,MM,yy"), or null. */
    public synchronized String clock() { return clock; }

    // ---- serving ----

    private static DatagramSocket tryBind(int port) throws SocketException {
        DatagramSocket s = new DatagramSocket(null);
        try {
            s.bind(new InetSocketAddress(LOOP, port));
            return s;
        } catch (BindException e) {
            s.close();
            return null;
        }
    }

    /** Install mode: while somebody (the app) holds the port, announce "NT,idA,idB" to it every
     *  ~200 ms; once the port is free (after an announcement when --install is set), serve. Before
     *  the first announcement a probe that binds is let go at once (nobody listening yet). */
    private void installMode() {
        boolean announced = false;
        long lastAnnounce = 0;
        while (running) {
            try {
                DatagramSocket s = tryBind(cfgPort);
                if (s != null && (announced || !install)) {
                    socket = s;
                    if (!running) s.close();
                    serve(s);
                    return;
                }
                if (s != null) {
                    s.close();
                } else if (System.currentTimeMillis() - lastAnnounce >= 200) {
                    try (DatagramSocket a = new DatagramSocket()) {
                        send(a, "NT," + idA + "," + idB + END, new InetSocketAddress(LOOP, cfgPort));
                    }
                    if (!announced) log("announced NT," + idA + "," + idB + " to 127.0.0.1:" + cfgPort);
                    announced = true;
                    lastAnnounce = System.currentTimeMillis();
                }
                Thread.sleep(announced ? 20 : 200);   // once announced, take the port as soon as it is let go
            } catch (IOException e) {
                log("install mode: " + e);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (running && !s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                String rep = handle(req);
                log("< " + req.strip() + "   > " + rep);
                send(s, rep + END, p.getSocketAddress());
            } catch (IOException e) {
                if (running && !s.isClosed()) log("serve: " + e);
            }
        }
    }

    /** Computes the reply to one request (without the extra byte). */
    synchronized String handle(String req) {
        String r = req.strip();
        if (r.endsWith("/")) r = r.substring(0, r.length() - 1);
        boolean moduleLevel = r.startsWith("D#") || r.startsWith("R#");
        String rep = null, why = "unknown request";
        try {
            rep = r.startsWith("OP") ? op(r) : moduleLevel ? module(r) : null;
        } catch (RuntimeException e) {   // malformed numbers or addresses, unreadable --xml file
            why = "bad request (" + e + ")";
        }
        if (rep == null) {
            log(why + ": " + req.strip());
            rep = moduleLevel ? "ER" : "OPER";
        }
        return rep;
    }

    private String op(String r) {
        String name = r.substring(2).replaceFirst("[^A-Z].*$", ""), a = r.substring(2 + name.length());
        String[] f = a.split(",");
        switch (name) {
            case "S": return status(Integer.parseInt(a));
            case "MW": {
                int addr = i(f[0]), old = mem[addr];
                mem[addr] = i(f[1]) & 0xFF;
                if (addr >= 9 && addr <= 728) sync++;
                if (addr >= 129 && addr < 489 || addr >= 609 && addr < 729) freeIfEmpty(addr, old);
                return "OPOK";
            }
            case "MR": return "OPOK," + mem[i(f[0])];
            case "W": {
                int s = i(f[0]), e = i(f[1]);
                if (f.length != 2 + e - s) return null;
                for (int k = s; k < e; k++) mem[k] = i(f[2 + k - s]) & 0xFF;
                return "OPOK";
            }
            case "ZI": {
                int t = i(f[0]), z = i(f[1]), n = i(f[2]), k = slot(t, z);
                if (k < 0 || n < 1) return lastOpzi = "OPER";
                mem[countBase(t) + k] = n;
                module(t, z, n);
                sync++;
                return lastOpzi = "OPOK";
            }
            case "RR": case "RS": return "OPRS" + lastOpzi;
            case "ZA": {   // step 1: a presence detector with 2 alerts; step 2: the alerts, kept
                if (slot(i(f[0]), i(f[1])) < 0) return "OPER";
                if (f[3].equals("1")) return String.join(",", "OPOK", "211", f[0], f[1], f[2], "A", "2");
                associations.put(f[0] + ":" + f[1], a);
                return "OPOK";
            }
            case "F": return "OPOK," + fw + "," + idA + "-" + idB + "," + idU;
            case "NE": case "NZ": return "OPOK";
            case "IP": return "127.0.0.1";
            case "H": {
                clock = a;
                List<Integer> silent = down.stream()
                        .filter(t -> listed(t).stream().anyMatch(z -> moduleCount(t, z) > 0)).toList();
                return silent.isEmpty() ? "OPOK" : "OPER," + join(silent);
            }
            case "BS": transfer(true); return "OPOK";
            case "BR": transfer(false); return "OPOK";
            case "BI": transferGen++; return "OPOK";
            default: return null;
        }
    }

    private String status(int n) {
        switch (n) {
            case 1: return String.join(",", "OPOK", "OPS1", "" + sync, join(List.of(progSync[0], progSync[1], progSync[2], progSync[3])),
                    "" + idA, "" + idB, "" + (idU & 0xFF), "" + (idU >> 8 & 0xFF), "" + (idU >> 16 & 0xFF));
            case 2: case 6: return prefixed("OPOK,OPS" + n, listed(n == 2 ? 199 : 200));
            case 3: case 4: case 5: case 7: {
                int type = n == 3 ? 199 : n == 4 ? 201 : n == 5 ? 202 : 200, base = countBase(type);
                return prefixed("OPOK,OPS" + n, slots(type).stream().map(k -> mem[base + k]).toList());
            }
            case 38: return prefixed("OPOK,OPS38", IntStream.range(3849, 3883).mapToObj(k -> mem[k]).toList());
            case 43: return prefixed("OPOK,OPS43", IntStream.range(4412, 4421).mapToObj(k -> mem[k]).toList());
            default: return null;
        }
    }

    /** D#<zone>#<n>#0#0*cmd (heating), D#<type>#<zone>#<n>#0#0*cmd, R#<zone>#<module>#0#0*cmd. */
    private String module(String r) {
        int star = r.indexOf('*');
        if (star < 0) return null;
        String[] h = r.substring(0, star).split("#");
        String cmd = r.substring(star + 1);
        boolean isR = h[0].equals("R");
        int type = 199, zid, m = 0;
        if (!isR && h.length == 6) {
            type = i(h[1]);
            zid = i(h[2]);
        } else if (h.length == 5) {
            zid = i(h[1]);
        } else {
            return null;
        }
        if (countBase(type) < 0) return null;
        int k = slot(type, zid);
        if (isR) {   // a single module: find its type; resync addresses zones by position (1-based)
            m = i(h[2]);
            k = -1;
            for (int t : new int[] {199, 201, 202, 200}) {
                List<Integer> ks = slots(t);
                int kt = slot(t, zid);
                if (kt < 0 && zid >= 1 && zid <= ks.size()) kt = ks.get(zid - 1);
                if (kt >= 0 && m >= 1 && m <= mem[countBase(t) + kt]) { type = t; k = kt; break; }
            }
        }
        if (k < 0) return "ER";
        int id = mem[base(type) + k];
        Zone z = zone(type, id);
        Module mod = isR ? module(type, id, m) : null;

        if (cmd.equals("?T")) return "OK," + z.room / 10 + "," + z.room % 10 + "," + z.setpoint;
        if (cmd.matches("T\\d+") && type == 199) { z.setpoint = i(cmd.substring(1)); return "OK"; }
        if (cmd.equals("ON") || cmd.equals("OFF")) {
            z.active = cmd.equals("ON");
            bump(type);
            return "OK";
        }
        if (cmd.equals("?F") && mod != null) {
            int[] d = mod.idFab;
            return "OK,0,0,0,0,0,0,0," + (z.active ? 0 : 255) + ",0,0,0,0,0,0,0," + d[0] + "," + d[1] + "," + d[2] + "," + d[3] + ",V" + mod.version;
        }
        if (cmd.matches("\\?P[0-6]")) {
            List<int[]> blocks = z.days.get(i(cmd.substring(2)));
            StringBuilder sb = new StringBuilder("OK," + id + "," + cmd.substring(2));
            for (int[] b : blocks) for (int v : b) sb.append(',').append(v);
            return sb + (blocks.size() < 6 ? ",255,255" : "");
        }
        if (cmd.matches("P[0-6](#\\d+)*#?")) {   // day write: P<day>[#T#hs#ms#he#me]{0..6}
            String[] p = cmd.substring(1).split("#");
            if ((p.length - 1) % 5 != 0 || p.length > 31) return null;
            List<int[]> blocks = new ArrayList<>();
            for (int b = 1; b < p.length; b += 5) blocks.add(new int[] {i(p[b]), i(p[b + 1]), i(p[b + 2]), i(p[b + 3]), i(p[b + 4])});
            z.days.set(i(p[0]), blocks);
            bump(type);
            return "OK";
        }
        if (cmd.equals("?RH")) {
            int[] hol = z.holiday != null ? z.holiday : new int[] {253, 0, 0, 251};
            return "OK,0,0,0,0,0,0,0,0,0," + hol[0] + "," + hol[1] + "," + hol[2] + "," + hol[3];
        }
        if (cmd.matches("RH(#\\d+){4}")) {
            int[] hol = Arrays.stream(cmd.substring(3).split("#")).mapToInt(NtDevice::i).toArray();
            boolean clear = hol[0] > 240 || (hol[0] == 0 && hol[1] == 0 && hol[2] == 0 && hol[3] == 251);
            z.holiday = clear ? null : hol;
            return "OK";
        }
        if (cmd.matches("\\?E#\\d+#\\d+")) {
            String key = cmd.substring(3);
            return "OK," + (isR && key.equals("0#9") ? mod.offset : z.params.getOrDefault(key, 0));
        }
        if (cmd.matches("SEP#\\d+#\\d+#\\d+")) {
            String[] p = cmd.substring(4).split("#");
            String key = p[0] + "#" + p[1];
            if (isR && key.equals("0#9")) mod.offset = i(p[2]) & 0xFF;
            else z.params.put(key, i(p[2]));
            return "OK";
        }
        if (cmd.startsWith("-TU")) return "OK,0";
        if (cmd.equals("?N")) return "OK," + z.level;
        if (cmd.matches("[QLM]#\\d+") && "QLM".indexOf(cmd.charAt(0)) == type - 200) {
            int level = decodeLevel(type, i(cmd.substring(2)), z.level);
            if (level < 0) return null;
            z.level = level;
            return "OK";
        }
        return null;
    }

    /** Q#/L#/M# codes to the value ?N reports: 200 keeps 1 on / 2 off; 201/202 give a percentage. */
    static int decodeLevel(int type, int c, int current) {
        if (type == 200) return c == 1 || c == 2 ? c : -1;
        if (c >= 6 && c <= 14) return (c - 5) * 10;
        if (type == 201) {
            return c == 1 ? 100 : c == 2 ? 0 : c == 3 ? Math.min(100, current + 10) : c == 4 ? Math.max(0, current - 10) : -1;
        }
        return c == 5 ? 0 : c == 15 ? 100 : -1;
    }

    // ---- state helpers ----

    private static int base(int type) { return type == 200 ? 489 : 9; }

    private static int countBase(int type) {
        switch (type) {
            case 199: return 129;
            case 201: return 249;
            case 202: return 369;
            case 200: return 609;
            default: return -1;
        }
    }

    /** Zone ids in position order: the non-zero ids from address 9 (or 489 for 200). */
    private List<Integer> listed(int type) { return slots(type).stream().map(k -> mem[base(type) + k]).toList(); }

    /** Positions k (0..119) holding a zone id; they stay packed from 0 (see freeIfEmpty). */
    private List<Integer> slots(int type) { return IntStream.range(0, 120).filter(k -> mem[base(type) + k] != 0).boxed().toList(); }

    private int slot(int type, int id) { return id == 0 ? -1 : slots(type).stream().filter(k -> mem[base(type) + k] == id).findFirst().orElse(-1); }

    /** A count write that takes a zone's last modules away frees its position ("delete all
     *  modules" and the deletion of a zone both end that way): the zones after it move down one
     *  position with every per-position row the app writes for their kind, and the last reads 0. */
    private void freeIfEmpty(int countAddr, int old) {
        boolean load = countAddr >= 609;
        int k = load ? countAddr - 609 : (countAddr - 129) % 120;
        boolean empty = load ? mem[609 + k] == 0 : mem[129 + k] + mem[249 + k] + mem[369 + k] == 0;
        if (old == 0 || !empty) return;
        int[] rows = load ? new int[] {489, 609}
                : IntStream.concat(IntStream.of(9, 129, 249, 369), IntStream.range(0, 10).map(j -> 729 + j * 120)).toArray();
        for (int row : rows) {
            System.arraycopy(mem, row + k + 1, mem, row + k, 119 - k);
            mem[row + 119] = 0;
        }
    }

    private Zone zone(int type, int id) { return zones.computeIfAbsent(type + ":" + id, key -> new Zone(type)); }

    private Module module(int type, int zone, int m) {
        return modules.computeIfAbsent(type + ":" + zone + ":" + m, key -> new Module(new int[] {type - 190, zone, m, 1}));
    }

    private void bump(int type) { progSync[type - 199] = progSync[type - 199] >= 253 ? 0 : progSync[type - 199] + 1; }

    // ---- phone-to-phone transfer (port 6654; the stand-in never binds it) ----

    /** OPBS (the app sends): RCVR_READY, then ACK every 250 ms until OPBI or 40 s. The app's
     *  fragments are not observed: its last one always goes to its own wildcard bind of 6654.
     *  OPBR (the app receives): the fragments of the --xml file, or of an XML built from state. */
    private void transfer(boolean appSends) {
        int gen = ++transferGen;
        String xml = appSends ? null : xml();
        spawn(() -> {
            SocketAddress peer = new InetSocketAddress(LOOP, PEER_PORT);
            try (DatagramSocket s = new DatagramSocket()) {
                if (appSends) {
                    for (int t = 0; t < 2; t++) { Thread.sleep(500); send(s, "RCVR_READY", peer); }
                    Thread.sleep(2000);
                    for (long end = System.currentTimeMillis() + 37000; gen == transferGen && System.currentTimeMillis() < end; Thread.sleep(250)) {
                        send(s, "ACK", peer);
                    }
                } else {
                    int size = 450, n = (xml.length() + size - 1) / size;
                    for (int round = 0; round < 3 && gen == transferGen; round++) {
                        Thread.sleep(1000);
                        for (int k = 0; k < n; k++) {
                            send(s, ",," + k + "," + (n - 1) + ",," + xml.substring(k * size, Math.min(xml.length(), (k + 1) * size)), peer);
                        }
                    }
                }
            } catch (IOException e) {
                log("transfer: " + e);
            } catch (InterruptedException e) {
                // stopped
            }
        });
    }

    /** The configuration XML, with commas written as character references (fragments carry none). */
    private String xml() {
        String xml;
        if (xmlPath != null) {
            try {
                xml = Files.readString(Path.of(xmlPath), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + xmlPath, e);
            }
        } else {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><zones>");
            for (int id : listed(199)) sb.append("<zone><identifier>").append(id).append("</identifier><zonename>Z").append(id).append("</zonename></zone>");
            sb.append("</zones><zoneloads>");
            for (int id : listed(200)) sb.append("<zoneload><zoneloadidentifier>").append(id).append("</zoneloadidentifier><zoneloadname>C").append(id).append("</zoneloadname></zoneload>");
            sb.append("</zoneloads><heatingprograms>");
            for (int id : listed(199)) {
                Zone z = zone(199, id);
                for (int d = 0; d < 7; d++) {
                    if (z.days.get(d).isEmpty()) continue;
                    sb.append("<heatingprogram><associatedheatingzoneid>").append(id).append("</associatedheatingzoneid><heatingprogramstatus>")
                            .append(z.active ? 2 : 1).append("</heatingprogramstatus><dayofweek>").append(d).append("</dayofweek>");
                    for (int b = 0; b < 6; b++) {
                        int[] v = b < z.days.get(d).size() ? z.days.get(d).get(b) : null;
                        String tag = "block" + (b + 1);
                        sb.append('<').append(tag).append("init>").append(v == null ? "" : String.format("%02d:%02d:00", v[1], v[2])).append("</").append(tag).append("init>")
                          .append('<').append(tag).append("finish>").append(v == null ? "" : String.format("%02d:%02d:00", v[3], v[4])).append("</").append(tag).append("finish>")
                          .append('<').append(tag).append("command>").append(v == null ? "" : v[0] + "\u00B0C").append("</").append(tag).append("command>");
                    }
                    sb.append("</heatingprogram>");
                }
            }
            xml = sb.append("</heatingprograms></configuration>").toString();
        }
        return xml.replace(",", "&#44;");
    }

    // ---- small helpers ----

    private void spawn(Runnable r) {
        Thread t = new Thread(r, "nt-standin");
        t.setDaemon(true);
        synchronized (threads) { threads.add(t); }
        t.start();
    }

    private static void send(DatagramSocket s, String msg, SocketAddress to) throws IOException {
        byte[] b = msg.getBytes(msg.startsWith(",,") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        s.send(new DatagramPacket(b, b.length, to));
    }

    private static String prefixed(String head, List<Integer> values) { return values.isEmpty() ? head : head + "," + join(values); }

    private static String join(List<Integer> values) { return values.stream().map(String::valueOf).collect(Collectors.joining(",")); }

    private static int i(String s) { return Integer.parseInt(s.trim()); }

    private static void log(String s) { System.err.println("[NT] " + s); }
}
