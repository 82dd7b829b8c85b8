/*
 * Reaches Settings › Communications the way a first run does. installed() starts a fresh NtDevice
 * with --install plus the test's own flags, accepts the new-installation dialog and presses
 * reinstall, so General then holds the installation. Tests check the results as the comma- and
 * semicolon-joined rows() text, seed zones on the NtDevice after installing, and use program() to
 * put a heating program in place directly. Each test turns wifi on in setUp and stops the NtDevice
 * in tearDown.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import standin.NtDevice;

/**
 * Settings › Communications as a user reaches it on the first run (new-installation
 * dialog), against the NT stand-in: installation on 6653, resync, clock, and the phone-to-phone
 * transfer over 6654.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsCommunicationsTest {

    private NtDevice nt;

    @Before
    public void setUp() {
        setWifi(true);
    }

    @After
    public void tearDown() {
        // nt stays null in a test that never installs.
        if (nt != null) nt.stop();
    }

    /** First run: the dialog's OK opens Communications, and the reinstall button installs the NT. */
    private UserDriver installed(String... ntOptions) throws Exception {
        // For example, installed("--down=199") gives {"--install", "--down=199"}.
        String[] args = new String[ntOptions.length + 1];
        args[0] = "--install";
        System.arraycopy(ntOptions, 0, args, 1, ntOptions.length);
        nt = NtDevice.fromArgs(args).start();
        // ok() dismisses the new-installation dialog. top() fails unless that opened
        // Communications.
        UserDriver user = UserDriver.launch().ok();
        user.top(SettingsCommunications.class);
        return user.click("title_reinstall");
    }

    /**
     * Writes a status-2 heating Program with one ProgramDayDB row. Only the block 1 columns are
     * set, and the rest keep the table defaults.
     */
    private static void program(int zone, int day, int command, int init, int finish) {
        ContentValues v = new ContentValues();
        v.put("programType", 199);
        v.put("status", 2);
        v.put("associatedZone", zone);
        // insert returns the new row id, which links the day row to the program.
        long id = app().getDb().insert("Program", null, v);
        v = new ContentValues();
        v.put("associatedProgram", id);
        v.put("dayOfWeek", day);
        v.put("block1Command", command);
        v.put("block1Init", init);
        v.put("block1Finish", finish);
        app().getDb().insert("ProgramDayDB", null, v);
    }

    @Test
    public void installationFindsTheNtAndResynchronisesAndASecondOneAsksThePassword() throws Exception {
        UserDriver user = installed();

        assertNull(user.dialog());
        assertEquals("1234,5678,127.0.0.1,6653,aeroflow,12345",
                rows("SELECT instalationIdA, instalationIdB, mainUrl, mainPort, instalationPassword, instalationIdU FROM General"));
        assertEquals("127.0.0.1", app().getConnection().getAddressAsString());
        assertEquals(6653, app().getConnection().getPort());

        // On a paired app the menu asks for the unpair password. A wrong one keeps the General
        // row, and the right one deletes it and shows the initial-installation message.
        user.menu("menu_initial_installation");
        assertTrue(user.screen().contains(user.top().getString(R.string.unpair_app)));
        user.typeInDialog("guess").ok();
        assertTrue(user.screen().contains(user.top().getString(R.string.wrong_pwd)));
        assertEquals("1", rows("SELECT COUNT(*) FROM General"));

        user.typeInDialog("aeroflow").ok();
        assertTrue(user.screen().contains(user.top().getString(R.string.initial_installation_msg)));
        assertEquals("0", rows("SELECT COUNT(*) FROM General"));
        // A new NtDevice with idA 4321 is started before OK, so the reinstall reads 4321 while idB
        // stays 5678.
        nt.stop();
        nt = NtDevice.fromArgs("--install", "--idA=4321").start();
        user.ok();
        assertEquals("4321,5678", rows("SELECT instalationIdA, instalationIdB FROM General"));
    }

    @Test
    public void resyncFillsTheTablesFromTheNt() throws Exception {
        UserDriver user = installed();
        // Zones are seeded after installing, so the local tables are stale. Zone 2 and all modules
        // are also deleted and the sync id set to 0, so the resync has to refill them.
        seedZone(nt, 199, 1, "Salon", 2);
        seedZone(nt, 199, 2, "Hall", 1);
        seedZone(nt, 200, 1, "Pump", 1);
        app().getDb().delete("Zone", "identifier = 2", null);
        app().getDb().delete("Module", null, null);
        app().getDb().delete("ModuleLoad", null, null);
        app().getDb().execSQL("UPDATE General SET synchronizationId = 0");

        user.click("b_settings_comm_resync");

        assertNull(user.dialog());
        // Zone 1 keeps its local name Salon, while the recreated zone 2 comes back as Z2 rather
        // than Hall.
        assertEquals("1,Salon;2,Z2", rows("SELECT identifier, name FROM Zone ORDER BY identifier"));
        assertEquals("1,Pump", rows("SELECT identifier, name FROM ZoneLoad"));
        // Salon was seeded with 2 and Hall with 1, giving two zone-1 module rows and one zone-2
        // row.
        assertEquals("199,1;199,1;199,2", rows("SELECT moduleType, associatedZone FROM Module ORDER BY associatedZone"));
        assertEquals("200,1", rows("SELECT moduleType, associatedZone FROM ModuleLoad"));
        assertEquals("1,9,1,1,1,12;1,9,1,2,1,12;2,9,2,1,1,12",
                rows("SELECT associatedZone, IDfab0, IDfab1, IDfab2, IDfab3, version FROM Emitters ORDER BY associatedZone, IDfab2"));
        assertEquals(String.valueOf(nt.sync()), rows("SELECT synchronizationId FROM General"));
        ProgressDialog bar = null;   // the resync's, last shown
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last shown progress dialog whose maximum is 9. A progress of 9 means every
            // step was reported.
            if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 9) bar = (ProgressDialog) d;
        }
        assertEquals(9, bar.getProgress());
    }

    @Test
    public void resyncWithoutAnInstallationSaysNoConnection() {
        // Without an installation, the resync after the first-run dialog cannot connect.
        UserDriver user = UserDriver.launch().ok().click("b_settings_comm_resync");
        assertTrue(user.screen().contains(user.top().getString(R.string.impossible_conn)));
    }

    @Test
    public void sendTimeSetsTheNtClockAndListsModulesThatDidNotAnswer() throws Exception {
        UserDriver user = installed("--down=199");
        seedZone(nt, 199, 1, "Salon", 1);
        Calendar now = Calendar.getInstance();

        user.click("b_settings_comm_send_time");

        // Calendar gives SUNDAY 1 → (1+5)%7 = 6 and MONDAY 2 → 0, so the clock uses 0 for Monday
        // through 6 for Sunday.
        int dow = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Expects six digits, then that day index, then today's date as /dd,mm,yy.
        assertTrue(nt.clock(), nt.clock().matches("\\d{6}" + dow + String.format("/%1$td,%1$tm,%1$ty", now)));
        // With heating modules made not to answer, the error lists the heating type by its temp
        // label.
        assertTrue(user.screen().contains(user.top().getString(R.string.send_time_error_msg, user.top().getString(R.string.temp))));
    }

    @Test
    public void sendConfigurationHandsItToTheOtherPhoneAndAwaitsItsAck() throws Exception {
        UserDriver user = installed();
        seedZone(nt, 199, 1, "Salon", 1);
        seedZone(nt, 200, 1, "Pump", 1);
        // A Monday program is present, so the sent configuration carries a heating program along
        // with the zones and loads.
        program(1, 0, 21, 420, 1440);

        user.click("b_settinsg_comm_send_data");

        // No dialog means the other phone's acknowledgement came back without an error.
        assertNull(user.dialog());
    }

    @Test
    public void receiveConfigurationStoresNamesAndReplacesHeatingPrograms() throws Exception {
        Path xml = Files.createTempFile("config", ".xml");
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><zones>"
                + "<zone><identifier>1</identifier><zonename>Kitchen</zonename></zone>"
                + "<zone><identifier>9</identifier><zonename>Ghost</zonename></zone></zones>"
                + "<zoneloads><zoneload><zoneloadidentifier>1</zoneloadidentifier><zoneloadname>Boiler</zoneloadname></zoneload></zoneloads>"
                + "<heatingprograms><heatingprogram><associatedheatingzoneid>1</associatedheatingzoneid>"
                + "<heatingprogramstatus>2</heatingprogramstatus><dayofweek>4</dayofweek><block1init>06:30:00</block1init>"
                + "<block1finish>00:00:00</block1finish><block1command>22\u00B0C</block1command><block2init></block2init>"
                + "</heatingprogram></heatingprograms></configuration>");
        // The XML path goes to the NtDevice with --xml, and receiving then applies that file's
        // contents.
        UserDriver user = installed("--xml=" + xml);
        seedZone(nt, 199, 1, "Salon", 1);
        seedZone(nt, 200, 1, "Pump", 1);
        program(1, 0, 21, 420, 1440);

        user.click("b_settings_comm_recv_data");
        Files.delete(xml);

        assertNull(user.dialog());
        // Kitchen renames zone 1. Zone 9 (Ghost) has no local zone and is dropped, and Boiler
        // renames load 1.
        assertEquals("1,Kitchen", rows("SELECT identifier, name FROM Zone"));
        assertEquals("1,Boiler", rows("SELECT identifier, name FROM ZoneLoad"));
        assertEquals("199,2,1", rows("SELECT programType, status, associatedZone FROM Program"));
        // The local Monday program is replaced by the received day 4. Here 06:30:00 → 390 minutes,
        // 00:00:00 as a finish → 1440, "22°C" → 22, and the empty block2init → -1.
        assertEquals("4,22,390,1440,-1", rows("SELECT dayOfWeek, block1Command, block1Init, block1Finish, block2Init FROM ProgramDayDB"));
    }

    @Test
    public void aTransferFirstChecksTheInstallationAndTheSync() throws Exception {
        UserDriver user = installed();
        seedZone(nt, 199, 1, "Salon", 1);
        // Bumping the sync id puts the app out of step, so a transfer first asks for a resync. OK
        // then runs it and stores the NtDevice's id.
        app().getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
        user.click("b_settinsg_comm_send_data");
        assertTrue(user.screen().contains(user.top().getString(R.string.resynchronization_msg)));
        user.ok();
        assertEquals(String.valueOf(nt.sync()), rows("SELECT synchronizationId FROM General"));

        // With a different idA, receiving is refused and the app is flagged as the wrong
        // installation. After that, a resync shows the initial-installation message.
        app().getDb().execSQL("UPDATE General SET instalationIdA = 99");
        user.click("b_settings_comm_recv_data");
        assertTrue(user.screen().contains(user.top().getString(R.string.wrong_installation_msg)));
        assertTrue(app().isWrongInstallation());
        assertEquals("Salon", rows("SELECT name FROM Zone"));   // nothing received from the other installation
        user.ok().click("b_settings_comm_resync");
        assertTrue(user.screen().contains(user.top().getString(R.string.initial_installation_msg)));
    }
}
