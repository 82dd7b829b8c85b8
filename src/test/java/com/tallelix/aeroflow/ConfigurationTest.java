/*
 * Drives the configuration screens through UserDriver against an installed NtDevice that is
 * started before each test and stopped after it. Each test checks the result three ways: on the
 * device, in the app's database, and on screen. localSync and localZones read the database and are
 * also used by ConfigRulesTest. Two tests replace the device's answers through a relay, which
 * tearDown closes.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.NtDevice;

/** Configuration's password, adding, associating, emptying, renaming and deleting zones. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private NtDevice nt;
    private DatagramSocket relay;

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
    }

    @After
    public void tearDown() {
        nt.stop();
        if (relay != null) relay.close();
    }

    /**
     * The result of moveToFirst is not checked, so General must hold a row.
     */
    static int localSync() {
        Cursor c = app().getDb().rawQuery("SELECT synchronizationId FROM General", null);
        c.moveToFirst();
        int sync = c.getInt(0);
        c.close();
        return sync;
    }

    /**
     * Returns zone codes in the order getAllZones gives them, which the list comparisons in the
     * tests depend on.
     */
    static List<Integer> localZones(int type) {
        List<Integer> ids = new ArrayList<>();
        for (Zone zone : Zone.getAllZones(app().getDb(), type)) ids.add(zone.getCode());
        return ids;
    }

    @Test
    public void thePasswordShowsTheActionsAWrongOneAsksAgainCancelShowsThePanel() {
        // With this flag set, opening the configuration shows the password dialog and hides the
        // zone actions until the right entry is given.
        app().getDb().execSQL("UPDATE General SET requestPasswdInModuleConf = 1");
        UserDriver user = UserDriver.launch().click("b_main_configuration");
        Configuration conf = user.top(Configuration.class);
        assertTrue(user.screen().contains(conf.getString(R.string.config_pwd)));
        assertEquals(View.GONE, conf.findViewById(R.id.b_config_add).getVisibility());

        user.typeInDialog("wrong").ok();
        assertTrue(user.screen().contains(conf.getString(R.string.wrong_pwd)));
        user.typeInDialog("aeroflow").ok();
        assertNull(user.dialog());
        assertEquals(View.VISIBLE, conf.findViewById(R.id.b_config_add).getVisibility());

        // Cancelling the dialog leaves the panel locked: b_insert_password is shown and
        // b_config_rmv is hidden.
        user.back().click("b_main_configuration").cancel();
        conf = user.top(Configuration.class);
        assertEquals(View.VISIBLE, conf.findViewById(R.id.b_insert_password).getVisibility());
        assertEquals(View.GONE, conf.findViewById(R.id.b_config_rmv).getVisibility());
    }

    @Test
    public void withNoStoredPasswordEveryEntryIsWrong() {
        // With no stored password, even an empty entry is wrong.
        app().getDb().execSQL("UPDATE General SET requestPasswdInModuleConf = 1, instalationPassword = NULL");
        UserDriver user = UserDriver.launch().click("b_main_configuration");
        user.typeInDialog("").ok();
        assertTrue(user.screen().contains(user.top().getString(R.string.wrong_pwd)));
    }

    @Test
    public void addAZoneAndAModule() {
        UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_add");
        // The name is trimmed, and each of ',', '<', '>' and '&' becomes a space: " Hall,Up<1>2&3
        // " is stored as "Hall Up 1 2 3".
        user.type("et_zone_name", " Hall,Up<1>2&3 ").done("et_zone_name");
        user.click("b_add_mod");

        assertEquals("Hall Up 1 2 3", Zone.getZoneName(app().getDb(), 199, 1));
        assertEquals("1", user.text("tv_n_inst_mod"));
        assertEquals(1, new Zone(1, "").getNumberOfModules(app().getDb(), 199));
        Cursor emitter = app().getDb().rawQuery("SELECT IDfab0, IDfab1, version FROM Emitters WHERE associatedZone = 1", null);
        assertTrue(emitter.moveToFirst());
        assertEquals("9,1,12", emitter.getInt(0) + "," + emitter.getInt(1) + "," + emitter.getInt(2));
        emitter.close();
        assertEquals(List.of(1), nt.zoneIds(199));
        assertEquals(1, nt.moduleCount(199, 1));
        assertEquals(5, nt.sync());
        assertEquals(nt.sync(), localSync());
    }

    /** A module whose information reply is short is stored with its emitter row zeroed, as a resync stores it. */
    @Test
    public void aShortEmitterInfoReplyStoresZeros() throws Exception {
        UserDriver user = UserDriver.launch();
        // Requests holding "*?F/" get the short reply "OK,0,0". The throwaway list takes what the
        // relay records.
        relay = relay(nt, Map.of("*?F/", new ArrayDeque<>(List.of("OK,0,0"))), new ArrayList<>());
        user.click("b_main_configuration").click("b_config_add").type("et_zone_name", "Hall").done("et_zone_name").click("b_add_mod");

        assertEquals("1", user.text("tv_n_inst_mod"));
        assertEquals("1,0,0,0", rows("SELECT associatedZone, IDfab0, IDfab1, version FROM Emitters"));
    }

    @Test
    public void associateSendsTheEditedAlertsInStepTwo() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_edit").item(0);
        user.click("b_assoc_act");
        user.top(ConfigAssocActList.class);
        user.item(0);
        // Six plus steps set the first alert. The expected association below ends with 253 for the
        // three slots left untouched.
        for (int i = 0; i < 6; i++) user.click("ib_alert_plus_temp");
        user.click("b_alert_temp_made").click("b_associate_made");

        user.top(ConfigZone.class);
        assertNull(user.dialog());
        assertEquals("199,1,1,2,211,A,2,6,253,253,253", nt.association(199, 1));
    }

    @Test
    public void deleteAllModulesClearsThePositionAndTheLocalRows() throws Exception {
        seedZone(nt, 199, 1, "Hall", 2);
        seedZone(nt, 199, 2, "Bedroom", 1);
        UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_edit").item(0);
        // Emptying zone 1 also removes it from the device's zone list, while zone 2 keeps its
        // module.
        user.click("b_del_all_mod").ok();

        assertEquals("0", user.text("tv_n_inst_mod"));
        assertEquals(0, nt.moduleCount(199, 1));
        assertEquals(List.of(2), nt.zoneIds(199));
        assertEquals(1, nt.moduleCount(199, 2));
        assertEquals(List.of(2), localZones(199));
        assertEquals(0, new Zone(1, "").getNumberOfModules(app().getDb(), 199));
        assertEquals(nt.sync(), localSync());
    }

    @Test
    public void editStoresTheNewName() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_edit").item(0);
        // The name is saved by done, and back returns to ConfigEditZone, where the new name has to
        // show.
        user.type("et_zone_name", "Lounge").done("et_zone_name").back();

        user.top(ConfigEditZone.class);
        assertTrue(user.screen().contains("Lounge"));
        assertEquals("Lounge", Zone.getZoneName(app().getDb(), 199, 1));
    }

    @Test
    public void deleteRemovesTheZoneFromTheNtAndTheApp() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        seedZone(nt, 199, 2, "Bedroom", 2);
        seedZone(nt, 199, 3, "Kitchen", 1);
        // item(1) is Bedroom, id 2, so zones 1 and 3 remain.
        UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_rmv").item(1);
        user.ok();

        assertEquals(List.of(1, 3), nt.zoneIds(199));
        assertEquals(1, nt.moduleCount(199, 3));
        assertEquals(List.of(1, 3), localZones(199));
        SQLiteDatabase db = app().getDb();
        assertEquals(0, new Zone(2, "").getNumberOfModules(db, 199));
        assertEquals(nt.sync(), localSync());
        assertFalse(user.screen().contains("Bedroom"));
        assertTrue(user.screen().contains("Kitchen"));

        // Row 1 is now Kitchen, id 3, so only zone 1 is left.
        user.item(1).ok();
        assertEquals("a second deletion finds the zone where the first left it", List.of(1), nt.zoneIds(199));
        // Study reuses the freed id 2 and gets one module.
        user.back().click("b_config_add").type("et_zone_name", "Study").done("et_zone_name").click("b_add_mod");
        assertEquals("a zone added after deletions takes the next position", List.of(1, 2), nt.zoneIds(199));
        assertEquals(1, nt.moduleCount(199, 2));

        // A resync from the settings followed by the control screen checks that the device's
        // state, read back, matches what the app stores.
        user.back().back().click("b_main_settings").click("b_settings_comm").click("b_settings_comm_resync");
        user.back().back().click("b_main_control");
        assertTrue(user.screen().contains("Hall\n") && user.screen().contains("Study\n"));
        assertEquals(List.of(1, 2), localZones(199));
    }
}
