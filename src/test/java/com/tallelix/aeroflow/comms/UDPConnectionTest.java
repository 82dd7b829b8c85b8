/*
 * Checks UDPConnection against a loopback peer socket that this test controls. connectTo starts a
 * daemon thread on the peer, which records every datagram in received and answers with whatever
 * the test's function returns, or stays silent. The tests cover how a reply's trailing byte is
 * dropped, how a silent peer is retried before null is returned, and how a pairing request is
 * followed through the OPRR/ and OPRS/ queries.
 */
package com.tallelix.aeroflow.comms;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The UDP framing and retries every job rests on, against a socket the test controls. */
public class UDPConnectionTest {

    /**
     * Replaced on each connectTo, so a test can talk to several peers in turn.
     */
    private DatagramSocket peer;
    /**
     * The peer thread appends to this list under its lock, in arrival order.
     */
    private final List<String> received = new ArrayList<>();

    /** A peer that answers each datagram with reply.apply(request), or stays silent on null. */
    private UDPConnection connectTo(Function<String, String> reply) throws Exception {
        // Closing the earlier peer makes its blocked receive throw, which ends that thread through
        // the catch.
        if (peer != null) peer.close();
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    peer.receive(packet);
                    String request = new String(packet.getData(), 0, packet.getLength());
                    synchronized (received) {
                        received.add(request);
                    }
                    String answer = reply.apply(request);
                    if (answer != null) {
                        byte[] out = answer.getBytes();
                        peer.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so a thread still blocked in receive never keeps the JVM running.
        thread.setDaemon(true);
        thread.start();
        return new UDPConnection("12345", 0, peer.getLocalPort(), "127.0.0.1", UDPConnection.ConnType.LAN);
    }

    @After
    public void tearDown() {
        // Every test calls connectTo, so peer is set here, and closing it stops the serving
        // thread.
        peer.close();
    }

    @Test
    public void theReplyLosesItsLastByte() throws Exception {
        // The peer sends "OPEN-style" replies with a trailing NUL, and the result is that reply
        // minus its last byte.
        UDPConnection udp = connectTo(request -> "OK,21,5,21\0");
        assertEquals("OK,21,5,21", udp.sendDataAndRcvResp("D#1#1#0#0*?T/", 2, 1000));
    }

    @Test
    public void silenceIsRetriedThenNull() throws Exception {
        UDPConnection udp = connectTo(request -> null);
        // With 2 here the request is sent exactly twice before null is returned, as the received
        // list shows.
        assertNull(udp.sendDataAndRcvResp("OPF/", 2, 200));
        assertEquals(List.of("OPF/", "OPF/"), received);
    }

    @Test
    public void aModuleStillPairingIsFollowedThroughOprrAndOprs() throws Exception {
        // The first OPZI goes unanswered; OPRR/ gets the request echoed (state 2), OPRS/ the result.
        UDPConnection udp = connectTo(request -> request.startsWith("OPZI") ? null
                : request.equals("OPRR/") ? "OPZI199,1,1/\0" : "OPRSOPOK\0");
        // OPRS/'s reply "OPRSOPOK\0" comes back as "OPOK", so both the prefix and the NUL are
        // stripped.
        assertEquals("OPOK", udp.sendDataAndWaitResp("OPZI199,1,1/", 44, 300));
        assertEquals(List.of("OPZI199,1,1/", "OPRR/", "OPRS/"), received);

        UDPConnection refused = connectTo(request -> "ER\0");
        // A peer answering "ER" to everything yields "OPER".
        assertEquals("OPER", refused.sendDataAndWaitResp("OPZI199,1,2/", 44, 300));
    }

    /**
     * The timeout fails the test if the exchange loops instead of ending.
     */
    @Test(timeout = 15000)
    public void aSilentOprsAfterTheEchoDoesNotStartThePairingOver() throws Exception {
        // Only OPRR/ is answered, with the request echoed: the second echo comes in state 2.
        UDPConnection udp = connectTo(request -> request.equals("OPRR/") ? "OPZI199,1,1/\0" : null);
        // After the silent OPRS/, a second echo to OPRR/ ends the exchange with "OPER", and no
        // second OPZI is sent.
        assertEquals("OPER", udp.sendDataAndWaitResp("OPZI199,1,1/", 44, 300));
        assertEquals(List.of("OPZI199,1,1/", "OPRR/", "OPRS/", "OPRR/"), received);
        // Only OPRR/ is answered, so the echoed request returned here can only come from that
        // answer and not from the expected "OPOK".
        assertEquals("OPZI199,1,1/", udp.sendDataAndWaitExpected("OPZI199,1,1/", 8, 300, "OPOK"));
    }
}
