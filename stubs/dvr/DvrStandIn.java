/*
 * Stand-in for the DVR device: a plain Java SE TCP server that speaks the wire protocol exactly as
 * the client's code implements it (32-byte request header, 16-byte reply header, big-endian ints).
 * It answers login (plain, or with a Base64 challenge first), heartbeat, logout, the channel config
 * request, real play (the reply carries the recording's 40-byte media header, then the rest of the
 * recording streams on the same socket, paced and looping) and reads PTZ/preset requests. Each reply goes out in one write. It prints
 * one line per request.
 *
 * Start (README): java -cp target/test-classes:target/classes dvr.DvrStandIn [key=value ...]
 * [challenge], keys: port user password analog ip type start offline (channel numbers,
 * comma-separated) recording rate (bytes/s) stopafter (seconds of streaming, then silence) config
 * (the status of the config reply). Tests start it with start("port=0", ...) on a free port.
 */
package dvr;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import unnamed.ChecksumKeyDerivation;
import unnamed.KeyedCipher;

public final class DvrStandIn {
    static final int LOGIN = 0x00010000, LOGOUT = 0x00010100, HEARTBEAT = 0x00010200;
    static final int CONFIG = 0x00110150, REALPLAY = 0x00030000, KEEPALIVE = 0x00030006, PTZ = 0x00030200;
    /** Reply statuses: 1 is OK, 100 a login challenge; 3 (wrong user or password) and 7 (no such user id or channel) are failures the client reports by their mapped code. */
    static final int OK = 1, BAD_PASSWORD = 3, NO_USER = 7, CHALLENGE = 100;

    int port = 8000, analog = 4, ip = 2, type = 90, start = 1, rate = 4000, stopAfter = 0, configStatus = OK;
    String user = "admin", password = "12345", recording;
    boolean challenge;
    final Set<Integer> offline = new HashSet<>();

    private byte[] media;
    private ServerSocket server;
    private final Set<Integer> users = new HashSet<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private int nextUserId = 1001;

    public static void main(String[] args) throws IOException {
        DvrStandIn dvr = new DvrStandIn(args);
        dvr.open();
        dvr.acceptLoop();
    }

    /** Starts a stand-in on its own thread; port=0 takes a free port (see port()). */
    public static DvrStandIn start(String... args) throws IOException {
        final DvrStandIn dvr = new DvrStandIn(args);
        dvr.open();
        Thread t = new Thread(dvr::acceptLoop, "dvr-stand-in");
        t.setDaemon(true);
        t.start();
        return dvr;
    }

    public DvrStandIn(String... args) throws IOException {
        for (String a : args) {
            if (a.equals("challenge")) { challenge = true; continue; }
            int eq = a.indexOf('=');
            String k = eq < 0 ? a : a.substring(0, eq), v = eq < 0 ? "" : a.substring(eq + 1);
            switch (k) {
                case "port": port = Integer.parseInt(v); break;
                case "user": user = v; break;
                case "password": password = v; break;
                case "analog": analog = Integer.parseInt(v); break;
                case "ip": ip = Integer.parseInt(v); break;
                case "type": type = Integer.parseInt(v); break;
                case "start": start = Integer.parseInt(v); break;
                case "rate": rate = Integer.parseInt(v); break;
                case "stopafter": stopAfter = Integer.parseInt(v); break;
                case "config": configStatus = Integer.parseInt(v); break;
                case "recording": recording = v; break;
                case "challenge": challenge = !v.equals("false"); break;
                case "offline":
                    for (String n : v.split(",")) if (!n.isEmpty()) offline.add(Integer.parseInt(n.trim()));
                    break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        if (analog < 0 || analog > 32 || ip < 0 || ip > 32) throw new IllegalArgumentException("analog and ip take 0..32");
        if (recording != null) media = Files.readAllBytes(Paths.get(recording));
    }

    void open() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        print("listening on 127.0.0.1:" + port + ", user " + user + ", device type " + type + ", " + analog
                + " analog channels from " + start + ", " + ip + " IP channels from " + (start + 32)
                + (challenge ? ", challenge login" : "") + (recording != null ? ", streaming " + recording + " at " + rate + " B/s" : ""));
    }

    public int port() { return port; }

    /** Closes the server socket and every open connection. */
    public void close() throws IOException {
        server.close();
        synchronized (sockets) { for (Socket s : sockets) s.close(); }
    }

    /** The lines printed so far. */
    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Waits up to ms for a printed line containing text; returns it, or null. */
    public String waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (lines) {
            for (int seen = 0; ; ) {
                for (; seen < lines.size(); seen++) if (lines.get(seen).contains(text)) return lines.get(seen);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    void print(String line) {
        System.out.println("DVR stand-in: " + line);
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (sockets) { sockets.add(s); }
                Thread t = new Thread(() -> serve(s), "dvr-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            if (!server.isClosed()) e.printStackTrace();
        }
    }

    /** Reads requests on one connection until the client closes it; real play keeps the socket. */
    private void serve(Socket s) {
        byte[] key = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] req = readRequest(in);
                if (req == null) return;
                int cmd = getInt(req, 12), id = getInt(req, 20), t = req[4];
                if (req.length == 84 && cmd == LOGIN) {
                    if (challenge && key == null) {
                        key = new byte[16];
                        new Random().nextBytes(key);
                        print("login [" + t + "]: challenge, status 100 with a " + key.length + "-byte key");
                        out.write(reply(CHALLENGE, Base64.getEncoder().encode(key)));
                    } else if (loginMatches(req, key)) {
                        int uid;
                        synchronized (users) { uid = nextUserId++; users.add(uid); }
                        print("login [" + t + "] " + user + ": ok, user id " + uid);
                        out.write(loginReply(uid));
                    } else {
                        print("login [" + t + "]: wrong user name or password, status " + BAD_PASSWORD);
                        out.write(reply(BAD_PASSWORD, new byte[0]));
                    }
                } else if (cmd == HEARTBEAT || cmd == LOGOUT) {
                    boolean known;
                    synchronized (users) { known = cmd == LOGOUT ? users.remove(id) : users.contains(id); }
                    print((cmd == LOGOUT ? "logout" : "heartbeat") + " [" + t + "] user " + id + (known ? ": ok" : ": unknown user id, status " + NO_USER));
                    out.write(reply(known ? OK : NO_USER, new byte[0]));
                } else if (cmd == CONFIG) {
                    if (!loggedIn(id)) {
                        print("channel config [" + t + "] user " + id + ": unknown user id, status " + NO_USER);
                        out.write(reply(NO_USER, new byte[0]));
                    } else if (configStatus != OK) {
                        print("channel config [" + t + "] user " + id + ": failing with status " + configStatus);
                        out.write(reply(configStatus, new byte[0]));
                    } else {
                        print("channel config [" + t + "] user " + id + ": " + analog + " analog, " + ip + " IP channels, offline " + offline);
                        out.write(configReply());
                    }
                } else if (req.length == 40 && cmd == REALPLAY) {
                    realPlay(s, in, out, id, getInt(req, 32), t);
                    return;
                } else if (req.length == 44 && cmd == PTZ) {
                    int c = getInt(req, 36);
                    print("PTZ [" + t + "] user " + id + " channel " + getInt(req, 32) + ": command " + c + " (" + ptzName(c)
                            + "), argument " + getInt(req, 40));
                } else {
                    print("unknown request: " + req.length + " bytes, command 0x" + Integer.toHexString(cmd));
                }
                out.flush();
            }
        } catch (IOException e) {
            if (!server.isClosed()) print("connection ended: " + e.getMessage());
        } finally {
            try { s.close(); } catch (IOException e) { }
            synchronized (sockets) { sockets.remove(s); }
        }
    }

    /** One request: an int length (32..5120) and the rest; null at the end of the stream. */
    private static byte[] readRequest(DataInputStream in) throws IOException {
        int len;
        try { len = in.readInt(); } catch (EOFException e) { return null; }
        if (len < 32 || len > 5120) throw new IOException("bad request length " + len);
        byte[] req = new byte[len];
        putInt(req, 0, len);
        in.readFully(req, 4, len - 4);
        return req;
    }

    /** User @36 (32 bytes) and password @68 (16 bytes) as the client encodes them. */
    private boolean loginMatches(byte[] req, byte[] key) {
        return Arrays.equals(Arrays.copyOfRange(req, 36, 68), encode(user, 32, key))
                && Arrays.equals(Arrays.copyOfRange(req, 68, 84), encode(password, 16, key));
    }

    /** Without a key ChecksumKeyDerivation's rule; with one KeyedCipher's (byte i XOR key[i % key length]); cut or zero-padded to size. */
    private static byte[] encode(String s, int size, byte[] key) {
        byte[] b = s.getBytes();
        byte[] e;
        if (key == null) {
            e = ChecksumKeyDerivation.deriveKeyBytes(b, b.length);
            if (e == null) e = new byte[0];
        } else {
            e = new KeyedCipher().encrypt(b, b.length, key, key.length);
        }
        return Arrays.copyOf(e, size);
    }

    private boolean loggedIn(int id) {
        synchronized (users) { return users.contains(id); }
    }

    /** 80 bytes: user id @16, a serial text @20 (48 bytes), device type @68, analog count @69, start channel @70, IP count @76. */
    private byte[] loginReply(int uid) {
        byte[] r = reply(OK, new byte[64]);
        putInt(r, 16, uid);
        byte[] serial = "STANDIN-DVR-0001".getBytes();
        System.arraycopy(serial, 0, r, 20, serial.length);
        r[68] = (byte) type;
        r[69] = (byte) analog;
        r[70] = (byte) start;
        r[76] = (byte) ip;
        return r;
    }

    /**
     * 4760 bytes: slot z (z &lt; 32) at 20 + 112z: 4 bytes, name[32], code[16], value[24], 2 bytes,
     * extra[34]; the analog online mask @3604 (bit i%8 of byte i/8); IP channel k at 3608 + 36k:
     * enabled, online, 1 byte, payload[33].
     */
    private byte[] configReply() {
        byte[] r = reply(OK, new byte[4760 - 16]);
        for (int z = 0; z < analog; z++) {
            byte[] name = ("Camera " + (start + z)).getBytes();
            System.arraycopy(name, 0, r, 24 + 112 * z, name.length);
            if (!offline.contains(start + z)) r[3604 + z / 8] |= 1 << (z % 8);
        }
        for (int k = 0; k < ip; k++) {
            r[3608 + 36 * k] = 1;
            r[3609 + 36 * k] = (byte) (offline.contains(start + 32 + k) ? 0 : 1);
        }
        return r;
    }

    /**
     * Answers status 1 with N and the recording's 40-byte media header in one write, then sends the
     * rest of the recording at rate bytes/s (every 200 ms), from byte 40 again at its end, while a
     * reader swallows the client's 32-byte keep-alives. Ends when the client closes the socket.
     */
    private void realPlay(final Socket s, final DataInputStream in, OutputStream out, int id, final int channel, int t) throws IOException {
        boolean known = channel >= start && channel < start + analog || channel >= start + 32 && channel < start + 32 + ip;
        if (!loggedIn(id) || !known) {
            print("real play [" + t + "] user " + id + " channel " + channel + ": " + (known ? "unknown user id" : "no such channel") + ", status " + NO_USER);
            out.write(reply(NO_USER, new byte[0]));
            return;
        }
        byte[] head = media == null ? new byte[0] : Arrays.copyOf(media, Math.min(40, media.length));
        byte[] body = new byte[4 + head.length];
        putInt(body, 0, head.length);
        System.arraycopy(head, 0, body, 4, head.length);
        out.write(reply(OK, body));
        out.flush();
        print("real play [" + t + "] user " + id + " channel " + channel + ": ok, " + head.length + "-byte media header"
                + (media != null && media.length > 40 ? ", streaming at " + rate + " B/s" : ", nothing to stream"));
        final boolean[] ended = {false};
        Thread reader = new Thread(() -> {
            try {
                for (byte[] req; (req = readRequest(in)) != null; ) {
                    int cmd = getInt(req, 12);
                    print((cmd == KEEPALIVE ? "real play keep-alive" : "real play: unexpected command 0x" + Integer.toHexString(cmd)) + " channel " + channel);
                }
            } catch (IOException e) {
            }
            synchronized (ended) { ended[0] = true; ended.notifyAll(); }
        }, "dvr-keepalive");
        reader.setDaemon(true);
        reader.start();
        long sent = 0, begin = System.currentTimeMillis();
        int pos = 40, chunk = Math.max(1, rate / 5);
        boolean silent = media == null || media.length <= 40;
        try {
            while (true) {
                synchronized (ended) {
                    if (ended[0]) break;
                    ended.wait(200);
                    if (ended[0]) break;
                }
                if (silent) continue;
                if (stopAfter > 0 && System.currentTimeMillis() - begin >= stopAfter * 1000L) {
                    print("real play channel " + channel + ": stopped sending after " + stopAfter + " s (" + sent + " bytes), socket kept open");
                    silent = true;
                    continue;
                }
                byte[] c = new byte[chunk];
                for (int i = 0; i < chunk; i++) {
                    if (pos >= media.length) pos = 40;
                    c[i] = media[pos++];
                }
                out.write(c);
                out.flush();
                sent += chunk;
            }
        } catch (IOException | InterruptedException e) {
        }
        print("real play channel " + channel + ": client closed the socket (" + sent + " bytes streamed)");
    }

    private static String ptzName(int c) {
        int p = c < 0 ? -1 - c : c;
        String n = p == 21 ? "up" : p == 22 ? "down" : p == 23 ? "left" : p == 24 ? "right" : p == 11 ? "zoom in"
                : p == 12 ? "zoom out" : p == 39 ? "go to preset" : "command " + p;
        return c < 0 ? "stop " + n : n;
    }

    /** A reply: total length @0, status @8, body from 16. */
    private static byte[] reply(int status, byte[] body) {
        byte[] r = new byte[16 + body.length];
        putInt(r, 0, r.length);
        putInt(r, 8, status);
        System.arraycopy(body, 0, r, 16, body.length);
        return r;
    }

    static int getInt(byte[] b, int pos) { return ByteBuffer.wrap(b).getInt(pos); }

    static void putInt(byte[] b, int pos, int v) { ByteBuffer.wrap(b).putInt(pos, v); }
}
