/*
 * Checks the resync against a loopback socket that answers each request from the replies map. Each
 * test first runs scriptedNt, which starts that socket and points the stored installation and the
 * app's connection at it. Results are read back from the database tables with rows(). The XML test
 * skips the network and calls ParseXMLHandler's SAX methods directly, splitting text over several
 * calls.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.programs.ProgramDay;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.ParseXMLHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The rules under the resync and the configuration received from another phone: the resync's table filling and the received XML's parsing. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationsRulesTest {

    /** An NT giving the replies a test sets (unknown requests get OPER), each with the byte the app drops. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Closed in tearDown, which also ends the serving loop: receive throws once the socket is
     * closed and isClosed stops the loop.
     */
    private DatagramSocket nt;

    @After
    public void tearDown() {
        if (nt != null) nt.close();
    }

    private void scriptedNt() throws Exception {
        nt = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            // One buffer is reused for every packet. Only the received length is decoded, so bytes
            // left over from a longer earlier request are ignored.
            byte[] buf = new byte[1024];
            while (!nt.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    nt.receive(p);
                    // ISO-8859-1 maps each byte to one char, so a request matches a key only if
                    // its text is exactly equal. Any unmatched request gets OPER.
                    byte[] rep = (replies.getOrDefault(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1), "OPER") + "\0").getBytes();
                    nt.send(new DatagramPacket(rep, rep.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive if tearDown never runs.
        serve.setDaemon(true);
        serve.start();
        storeInstallation("127.0.0.1", nt.getLocalPort(), 1234, 5678, 0);
        app().setConnectionAddress("127.0.0.1", nt.getLocalPort(), UDPConnection.ConnType.LAN);
    }

    /**
     * cloneInfo returns the response code directly, so each test can check the outcome and the
     * tables right after the call.
     */
    private static Constants.ServerRespCode resync() {
        return new CloningManager(app(), app()).cloneInfo(new Handler(Looper.getMainLooper()));
    }

    @Test
    public void resyncNamesNewZonesByPositionTakesEmitterInfoFromFAndRefusesShortCountLists() throws Exception {
        scriptedNt();
        // Map.of takes at most ten key-value pairs, and this call holds exactly ten, so OPS43 is
        // added with a separate put.
        replies.putAll(Map.of("OPS1/", "OPOK,OPS1,7,0,0,0,0,1234,5678,57,48,0", "OPS2/", "OPOK,OPS2,3,5",
                "OPS3/", "OPOK,OPS3,2,0", "R#1#1#0#0*?F/", "OK,0,0,0,0,0,0,0,255,0,0,0,0,0,0,0,11,22,33,44,V5",
                "R#1#2#0#0*?F/", "OK,0,0", "OPS4/", "OPOK,OPS4,0,1", "OPS5/", "OPOK,OPS5,0,0", "OPS6/", "OPOK,OPS6",
                "OPS7/", "OPOK,OPS7", "OPS38/", "OPOK,OPS38"));
        replies.put("OPS43/", "OPOK,OPS43,0,0,0,0,0,203,0,113,20");

        assertEquals(Constants.ServerRespCode.OK, resync());
        // Zones 3 and 5 from OPS2 are stored with names taken from their positions, Z1 and Z2.
        assertEquals("3,Z1;5,Z2", rows("SELECT identifier, name FROM Zone ORDER BY identifier"));
        // The first emitter reply yields 11, 22, 33, 44 and version 5 from V5. The second reply,
        // "OK,0,0", is short, so its row is stored as zeros.
        assertEquals("3,11,22,33,44,5;3,0,0,0,0,0", rows("SELECT associatedZone, IDfab0, IDfab1, IDfab2, IDfab3, version FROM Emitters"));
        assertEquals("199,3;199,3;201,5", rows("SELECT moduleType, associatedZone FROM Module ORDER BY moduleType"));
        // synchronizationId 7 is the first field of the OPS1 reply.
        assertEquals("7,12345", rows("SELECT synchronizationId, instalationIdU FROM General"));

        // The second run raises the sync field to 8 but gives OPS4 a short list. The run must fail
        // with APP_ERROR and leave Module and the stored sync of 7 as they were.
        replies.put("OPS1/", "OPOK,OPS1,8,0,0,0,0,1234,5678,57,48,0");
        replies.put("OPS4/", "OPOK,OPS4,1");
        assertEquals(Constants.ServerRespCode.APP_ERROR, resync());
        assertEquals("199,3;199,3;201,5", rows("SELECT moduleType, associatedZone FROM Module ORDER BY moduleType"));
        assertEquals("7", rows("SELECT synchronizationId FROM General"));
    }

    /** Zones already stored keep their rows when the NT lists a new one before them; an old Wi-Fi module is asked OPMR4417/. */
    @Test
    public void resyncAddsOnlyTheNewZonesAndAsksAnOldModuleForItsNodeServer() throws Exception {
        scriptedNt();
        app().getDb().execSQL("INSERT INTO Zone (identifier, name) VALUES (5, 'Hall')");
        replies.putAll(Map.of("OPS1/", "OPOK,OPS1,7,0,0,0,0,1234,5678,57,48,0", "OPS2/", "OPOK,OPS2,3,5",
                "OPS3/", "OPOK,OPS3,0,0", "OPS4/", "OPOK,OPS4,0,0", "OPS5/", "OPOK,OPS5,0,0", "OPS6/", "OPOK,OPS6",
                "OPS7/", "OPOK,OPS7", "OPS38/", "OPOK,OPS38", "OPS43/", "OPER", "OPMR4417/", "OPOK,78"));

        assertEquals(Constants.ServerRespCode.OK, resync());
        // Zone 5 keeps its stored name Hall, and only zone 3, which is new, gets a generated name.
        assertEquals("3,Z3;5,Hall", rows("SELECT identifier, name FROM Zone ORDER BY identifier, name"));
    }

    /**
     * Sends the text in the given chunks between the start and end calls, so the handler has to
     * join the pieces across its characters calls.
     */
    private static void element(ParseXMLHandler h, String name, String... chunks) throws Exception {
        h.startElement("", name, name, null);
        for (String chunk : chunks) h.characters(chunk.toCharArray(), 0, chunk.length());
        h.endElement("", name, name);
    }

    @Test
    public void xmlTextSplitOverSeveralCallsIsJoinedAMidnightFinishIs1440AndEachListStartsAtIndexZero() throws Exception {
        ParseXMLHandler h = new ParseXMLHandler();
        h.startElement("", "zones", "zones", null);
        h.startElement("", "zone", "zone", null);
        element(h, "identifier", "1", "2");
        element(h, "zonename", "Sal", "\u00F3n");
        h.endElement("", "zone", "zone");
        h.endElement("", "zones", "zones");
        h.startElement("", "zoneloads", "zoneloads", null);
        h.startElement("", "zoneload", "zoneload", null);
        element(h, "zoneloadidentifier", "4");
        element(h, "zoneloadname", "Pump");
        // zoneload is never closed and heatingprogram never ends, yet the lists below must already
        // hold their entries.
        h.endElement("", "zoneloads", "zoneloads");
        h.startElement("", "heatingprogram", "heatingprogram", null);
        element(h, "associatedheatingzoneid", "12");
        element(h, "dayofweek", "3");
        element(h, "block1init", "07:3", "0:00");
        element(h, "block1finish", "00:00:00");
        element(h, "block1command", "2", "1\u00B0C");
        element(h, "block2finish", "00:0", "0:00");

        assertEquals(12, h.getZonesArray().get(0).getCode());
        assertEquals("Sal\u00F3n", h.getZonesArray().get(0).getName());
        assertEquals(4, h.getZoneLoadsArray().get(0).getCode());
        assertEquals("Pump", h.getZoneLoadsArray().get(0).getName());
        assertEquals(12, h.getHeatingProgramsArray().get(0).getAssociatedZone());
        ProgramDay day = h.getHeatingProgramsArray().get(0).programDay;
        assertEquals(3, day.day);
        // "07:3" and "0:00" join to "07:30:00", which is 7 × 60 + 30 = 450 minutes.
        assertEquals(450, day.block1Init);
        // A finish of 00:00:00 is taken as midnight at the end of the day, 1440, not 0. The same
        // holds for block2finish, which is also split over two calls.
        assertEquals(1440, day.block1Finish);
        // "2" and "1°C" join to "21°C", which is read as the command 21.
        assertEquals(21, day.block1Command);
        assertEquals(1440, day.block2Finish);
    }
}
