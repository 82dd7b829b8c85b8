/*
 * Drives Settings › Alexa after setUp seeds two heating zones, Salon and Hall, stores idU 12345
 * and signs in. Each test starts AlexaServer itself, or a raw socket in its place, so it can first
 * act with nothing listening. The devices helper turns the server's stored devices into one
 * comparable string. tearDown signs out through AuthorizationManager and ignores the outcome, so a
 * session does not carry into the next test.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.google.gson.JsonObject;
import com.tallelix.aeroflow.comms.AES256Cipher;
import com.tallelix.aeroflow.comms.AlexaConnection;
import com.tallelix.aeroflow.comms.Alexa_Json;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.AlexaServer;
import standin.NtDevice;

/**
 * Main › Settings › Alexa against the sign-in and Alexa server stand-ins, and the check
 * of the delete replies.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlexaTest {

    private NtDevice nt;
    private AlexaServer alexa;
    private UserDriver user;

    @Before
    public void setUp() throws Exception {
        nt = installedNt();
        seedZone(nt, 199, 1, "Salon", 2);
        seedZone(nt, 199, 2, "Hall", 1);
        // 12345 is the ntidu that this installation's synced devices carry.
        Prefs.get(app()).edit().putString("idU", "12345").commit();   // as the resync leaves it
        user = UserDriver.launch().click("b_main_settings").click("b_settings_alexa_setup").click("B_login");
    }

    @After
    public void tearDown() {
        AuthorizationManager.signOut(app(), new Listener<Void, AuthError>() {
            public void onSuccess(Void result) {
            }

            public void onError(AuthError error) {
            }
        });
        if (alexa != null) alexa.stop();
        nt.stop();
    }

    /**
     * Reads the visibility of a view on the current top activity.
     */
    private boolean shown(int id) {
        return user.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Flattens each device to ntidu,devtipo,devzone,devname,devitems,idm. devname uses getAsString
     * so it has no JSON quotes, while the others print as JSON text. Each device ends with ';', so
     * an empty list gives "".
     */
    private static String devices(List<JsonObject> list) {
        StringBuilder out = new StringBuilder();
        for (JsonObject d : list) {
            out.append(d.get("ntidu")).append(',').append(d.get("devtipo")).append(',').append(d.get("devzone")).append(',')
                    .append(d.get("devname").getAsString()).append(',').append(d.get("devitems")).append(',').append(d.get("idm")).append(';');
        }
        return out.toString();
    }

    @Test
    public void signInSyncsTheHeatingZonesDeletesThemAndSignsOut() throws Exception {
        alexa = new AlexaServer();
        alexa.start();
        assertEquals("Stand-in User", user.text("TV_amazonUser"));
        assertTrue(shown(R.id.SV_logout));
        assertFalse(shown(R.id.SV_login));
        // Adds a device for installation 999 of the same user straight to the server, so the
        // deletes can show what they spare and what they remove.
        new AlexaConnection().sendtoAlexaandRcvResp(   // the same user's other installation
                Alexa_Json.addDevice("standin-user", 999, 199, new Zone(7, "Cabin"), 1, "m", "d", 0, 0));

        // Sync uploads both local zones under 12345. The fourth seedZone argument shows up as
        // devitems (2 for Salon, 1 for Hall), and idm counts 0 and 1.
        user.click("B_sync_devices");
        assertNull(user.dialog());
        assertEquals("999,199,7,Cabin,1,0;12345,199,1,Salon,2,0;12345,199,2,Hall,1,1;", devices(alexa.devices("standin-user")));

        // Delete-this removes only 12345's devices. Delete-all then also removes installation
        // 999's Cabin.
        user.click("B_del_this").ok();
        assertEquals("999,199,7,Cabin,1,0;", devices(alexa.devices("standin-user")));
        user.click("B_del_all").ok();
        assertEquals("", devices(alexa.devices("standin-user")));
        // Stays 0 because every delete reply confirmed the user's delete.
        assertEquals(0, user.top(SettingsAlexaLogin.class).erroredDevices);

        user.click("B_logout").ok();
        assertTrue(shown(R.id.SV_login));
        assertTrue(shown(R.id.B_login));
        assertFalse(shown(R.id.SV_logout));
    }

    /**
     * Uses the screen text as the failure message, then dismisses with OK so that later clicks
     * reach the activity.
     */
    private void assertAlert(String text) {
        assertTrue(user.screen(), user.dialog() != null && user.screen().contains(text));
        user.ok();
    }

    /** A delete counts as failed unless the reply names the user, echoes idm 1 and says DEL/DELALL. */
    @Test
    public void deleteRepliesNotConfirmingTheUsersDeleteCountAsErrors() throws Exception {
        // A raw socket on port 4015 stands in the server's place so that each reply can be chosen.
        // It decrypts and records every request line, and answers with reply[0] after 64 spaces,
        // encrypted with the same cipher and Base64-encoded.
        byte[] key = "KEY_PLACEHOLDER_KEY_PLACEHOLDER_".getBytes(StandardCharsets.UTF_8);
        AES256Cipher cipher = new AES256Cipher(new byte[16], key);
        List<String> requests = new ArrayList<>();
        // A one-element array lets the serving lambda see each new reply set between steps.
        String[] reply = new String[1];
        ServerSocket server = new ServerSocket();
        // Address reuse lets the fixed port bind again right after earlier tests closed sockets on
        // it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 4015));
        Thread serving = new Thread(() -> {
            try {
                // Serves one request per connection. The loop ends when server.close makes accept
                // throw.
                while (true) {
                    try (Socket s = server.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        requests.add(new String(cipher.decrypt(Base64.getDecoder().decode(line))).trim());
                        byte[] answer = cipher.encrypt((" ".repeat(64) + reply[0]).getBytes());
                        s.getOutputStream().write((Base64.getEncoder().encodeToString(answer) + "\n").getBytes());
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        serving.start();
        try {
            // Each reply breaks one rule from the javadoc: another user, idm 2, then cmd ADD.
            reply[0] = "{\"rst\":\"someone-else\",\"cmd\":\"DEL\",\"idm\":1}";
            user.click("B_del_this").ok();
            assertAlert("Operation not done");
            reply[0] = "{\"rst\":\"standin-user\",\"cmd\":\"DELALL\",\"idm\":2}";
            user.click("B_del_all").ok();
            assertAlert("Operation not done");
            reply[0] = "{\"rst\":\"standin-user\",\"cmd\":\"ADD\",\"idm\":1}";
            user.click("B_del_all").ok();
            assertAlert("Operation not done");
        } finally {
            server.close();
        }
        // Join makes sure the serving thread has stopped adding to requests before they are read.
        serving.join();
        // With nothing listening on 4015, a delete also ends in the alert.
        user.click("B_del_all").ok();   // no server
        assertAlert("Operation not done");
        // Delete-this sends ntidu 12345, and delete-all sends no ntidu. Both go as DEL with
        // delUser and idm 1.
        assertEquals("[{\"CMD\":\"DEL\",\"ntidu\":12345,\"delUser\":\"standin-user\",\"idm\":1}, "
                + "{\"CMD\":\"DEL\",\"delUser\":\"standin-user\",\"idm\":1}]", requests.subList(0, 2).toString());
        alexa = new AlexaServer();
        alexa.start();
        // A sync after these failed deletes must still succeed without a dialog.
        user.click("B_sync_devices");   // the failed deletes leave nothing to count against it
        assertNull(user.dialog());
    }

    @Test
    public void aSyncWithoutRepliesOrWithAZoneLeftWithoutModulesShowsTheSyncError() throws Exception {
        user.click("B_sync_devices");   // no server
        assertAlert("could not be synchronised");
        alexa = new AlexaServer();
        alexa.start();
        // Removing Hall's module after the screen loaded leaves Hall with no modules. The sync
        // still sends Salon but reports the error for Hall.
        app().getDb().delete("Module", "associatedZone = 2", null);   // Hall's module gone since the screen opened
        user.click("B_sync_devices");
        assertAlert("could not be synchronised");
        assertEquals("12345,199,1,Salon,2,0;", devices(alexa.devices("standin-user")));
    }
}
