package com.tallelix.aeroflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.tallelix.aeroflow.comms.UDPConnection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import standin.NtDevice;

/**
 * What the tests share: the application, background work run in line, the installation row a
 * finished initial installation leaves, the texts a user sees, a relay in front of the NT stand-in
 * and the objects left open.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static NexhoApplication app() {
        return (NexhoApplication) RuntimeEnvironment.getApplication();
    }

    /** AsyncTasks run their background part at once, on the calling thread. */
    public static void inlineTasks() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Runs what the main looper has queued (results of tasks, dialogs, handlers). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the phone on a connected Wi-Fi network, or takes it off. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (connected) shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The General row an initial installation writes, pointing at host:port. */
    public static void storeInstallation(String host, int port, int idA, int idB, int sync) {
        SQLiteDatabase db = app().getDb();
        ContentValues v = new ContentValues();
        v.put("instalationIdA", idA);
        v.put("instalationIdB", idB);
        v.put("instalationPassword", "aeroflow");
        v.put("mainUrl", host);
        v.put("mainPort", port);
        v.put("nodeServerToUse", 0);
        v.put("synchronizationId", sync);
        v.put("programsClimaSyncId", 0);
        db.insert("General", null, v);
    }

    /** An NT stand-in on a free loopback port, and the installation pointing at it. Stop it in @After. */
    public static NtDevice installedNt() throws Exception {
        NtDevice nt = NtDevice.fromArgs("--port=0").start();
        storeInstallation("127.0.0.1", nt.getPort(), 1234, 5678, nt.sync());
        return nt;
    }

    /**
     * A zone with its modules on both sides, as Configuration › Add leaves it: on the NT through
     * the requests ConfigZone sends (OPMW position and id, OPZI per module), in the app's tables,
     * and the app's sync counter in step with the NT's. Zones are added in id order from 1.
     */
    public static void seedZone(NtDevice nt, int type, int id, String name, int modules) throws Exception {
        UDPConnection udp = new UDPConnection("12345", 0, nt.getPort(), "127.0.0.1", UDPConnection.ConnType.LAN);
        SQLiteDatabase db = app().getDb();
        String zoneTable = type == 200 ? "ZoneLoad" : "Zone";
        int position = nt.zoneIds(type).indexOf(id);
        if (position < 0) {
            position = nt.zoneIds(type).size();
            udp.sendDataAndRcvResp("OPMW" + ((type == 200 ? 489 : 9) + position) + "," + id, 3, 2000);
            ContentValues zone = new ContentValues();
            zone.put("identifier", id);
            zone.put("name", name);
            db.insert(zoneTable, null, zone);
        }
        for (int m = 1; m <= modules; m++) {
            int n = nt.moduleCount(type, id) + 1;
            udp.sendDataAndWaitResp("OPZI" + type + "," + id + "," + n + "/", 3, 2000);
            ContentValues module = new ContentValues();
            module.put("moduleType", type);
            module.put("associatedZone", id);
            db.insert(type == 200 ? "ModuleLoad" : "Module", null, module);
        }
        db.execSQL("UPDATE General SET synchronizationId = ?", new Object[]{nt.sync()});
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts of every visible TextView (buttons included) under a view. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The rows a query returns, columns joined by ',' and rows by ';' (for checks). */
    public static String rows(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        Cursor c = app().getDb().rawQuery(sql, a);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            if (out.length() > 0) out.append(';');
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "," : "").append(c.getString(i));
        }
        c.close();
        return out.toString();
    }

    /** The first row of a query; null when it has none. */
    public static String row(String sql, Object... args) {
        String all = rows(sql, args);
        return all.isEmpty() ? null : all.split(";")[0];
    }

    /** Sends one request to the NT stand-in as another phone would; its reply, or null. */
    public static String ntRequest(NtDevice nt, String request) throws Exception {
        return new UDPConnection("12345", 0, nt.getPort(), "127.0.0.1", UDPConnection.ConnType.LAN)
                .sendDataAndRcvResp(request, 3, 2000);
    }

    /**
     * Points the app at a relay to the NT that notes every request (in seen) and hands it on, but
     * answers a request containing a key of script with that key's replies in turn (the last one
     * repeats). Each reply gets the byte the app drops.
     */
    public static DatagramSocket relay(NtDevice nt, Map<String, Deque<String>> script, List<String> seen) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                    seen.add(req);
                    String rep = null;
                    for (Map.Entry<String, Deque<String>> e : script.entrySet()) {
                        if (req.contains(e.getKey())) rep = e.getValue().size() > 1 ? e.getValue().poll() : e.getValue().peek();
                    }
                    byte[] out = ((rep != null ? rep : ntRequest(nt, req)) + "\0").getBytes(StandardCharsets.ISO_8859_1);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        serve.setDaemon(true);
        serve.start();
        app().setConnectionAddress("127.0.0.1", socket.getLocalPort(), UDPConnection.ConnType.LAN);
        return socket;
    }

    /** How many objects left open without close (cursors among them) were opened from code named by where. */
    public static long leftOpenFrom(String where) {
        return ShadowCloseGuard.getErrors().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains(where)).count();
    }
}
