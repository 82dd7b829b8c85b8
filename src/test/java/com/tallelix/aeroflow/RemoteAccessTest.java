/*
 * Exercises the paths that do not reach the NT directly: UDPConnection through a GatewayServer
 * that forwards to an NtDevice, and NMSConnection against an NmsServer. The servers are fields
 * because each test starts a different subset, and tearDown stops whichever are non-null. The help
 * screen and the gateway's servedAddresses show which route and which gateway server a request
 * took.
 */
package com.tallelix.aeroflow;

import static org.junit.Assert.*;

import com.tallelix.aeroflow.comms.NMSConnection;
import com.tallelix.aeroflow.comms.UDPConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.GatewayServer;
import standin.NmsServer;
import standin.NtDevice;

/** Remote access through the gateway, and NMS requests. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {

    private NtDevice nt;
    private GatewayServer gateway;
    private NmsServer nms;

    @After
    public void tearDown() {
        if (gateway != null) gateway.stop();
        if (nms != null) nms.stop();
        if (nt != null) nt.stop();
    }

    @Test
    public void offWifiTheAppTalksToTheNtThroughTheGateway() throws Exception {
        nt = TestSupport.installedNt();
        TestSupport.seedZone(nt, 199, 1, "Hall", 1);
        // The gateway forwards to the NtDevice's port on 127.0.0.1.
        gateway = new GatewayServer("127.0.0.1", nt.getPort());
        gateway.start();

        UserDriver user = UserDriver.launch().click("b_main_control");
        // Wifi goes off after the first screen. Backgrounding and returning makes the app choose
        // its connection again, and this time it picks the gateway.
        TestSupport.setWifi(false);
        user.background().top(MainActivity.class);
        user.click("b_main_control").item(0);
        assertEquals("21.0 ºC", user.text("tv_module_temp"));
        user.press("plus_button_temp").click("modify_temp");
        // The NtDevice receiving setpoint 149 shows that the change travelled through the gateway.
        assertEquals(149, nt.setpoint(1));

        user.back().back().click("b_main_help");

        assertEquals(UDPConnection.ConnType.GATEWAY_NODE_JS, TestSupport.app().getConnection().getConnectionType());
        assertEquals("190520", user.text("tv_help_firmware"));
        assertEquals("127.0.0.1 [S1]", user.text("tv_help_ip"));
        assertEquals("6653", user.text("tv_help_port"));
        // A set is used because repeats do not matter: every request from the app arrived on
        // 127.0.0.2.
        assertEquals(Set.of("127.0.0.2"), new HashSet<>(gateway.servedAddresses()));
    }

    @Test
    public void gatewayServerNumbersAboveOneFallBackToServerZero() throws Exception {
        nt = NtDevice.fromArgs("--port=0").start();
        gateway = new GatewayServer("127.0.0.1", nt.getPort());
        gateway.start();

        UDPConnection alternate = new UDPConnection("12345", 0);
        alternate.setServerUrlGw(1);
        // Server 1 answers the OPS1 request with OPOK,OPS1 followed by more data.
        assertTrue(alternate.sendDataAndRcvResp("OPS1/").startsWith("OPOK,OPS1,"));
        UDPConnection fallback = new UDPConnection("12345", 2);
        fallback.setServerUrlGw(2);
        assertTrue(fallback.sendDataAndRcvResp("OPF/").startsWith("OPOK,190520"));

        assertEquals(List.of("127.0.0.1", "127.0.0.2"), gateway.servedAddresses());
    }

    @Test
    public void nmsKeepsTheValueAndAnswersWithTheMessageOrTheValue() throws Exception {
        nms = new NmsServer();
        nms.start();
        NMSConnection connection = new NMSConnection("12345");

        // GSA answers GSAEMPTY until AAT stores a value, and from then on returns that value. IP
        // returns the caller's address.
        assertEquals("GSAEMPTY", connection.sendtoNMSandRcvResp("GSA", ""));
        assertEquals("AAT_OK", connection.sendtoNMSandRcvResp("AAT", "token-1"));
        assertEquals("token-1", connection.sendtoNMSandRcvResp("GSA", ""));
        assertEquals("127.0.0.1", connection.sendtoNMSandRcvResp("IP", ""));
        // A 1800-character token (6 × 300) must survive both the store and the read back
        // unchanged.
        String longToken = "token-".repeat(300);
        assertEquals("AAT_OK", connection.sendtoNMSandRcvResp("AAT", longToken));
        assertEquals(longToken, connection.sendtoNMSandRcvResp("GSA", ""));
    }

    @Test
    public void aPublicAddressQueryThatGetsNoReplyIsAskedAgain() throws Exception {
        // remotePublicAddress is a static cache. It is reset through reflection so that an earlier
        // test's answer cannot satisfy this one.
        Field cache = UDPConnection.class.getDeclaredField("remotePublicAddress");
        cache.setAccessible(true);
        cache.set(null, null);
        UDPConnection connection = new UDPConnection("12345", 0);
        connection.setServerUrlGw(0);
        // With no gateway running, the query gets no reply and returns null. The later assert
        // shows the null was not kept, because the same connection asks again once a gateway
        // answers.
        assertNull(connection.getRemotePublicAddress());

        nt = NtDevice.fromArgs("--port=0").start();
        gateway = new GatewayServer("127.0.0.1", nt.getPort());
        gateway.start();
        assertEquals("127.0.0.1", connection.getRemotePublicAddress());
    }
}
