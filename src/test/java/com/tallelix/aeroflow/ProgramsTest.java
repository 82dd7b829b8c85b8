/*
 * Drives the programs screens through UserDriver against an NtDevice that setUp seeds with one
 * heating zone, Lounge. Each test checks that three places agree: the screen, the Program and
 * ProgramDayDB rows in the app database, and the day data the NtDevice holds. The General sync ids
 * are compared with the NtDevice's progSync counter, and that comparison decides whether opening
 * the overview should prompt a resync. Heating uses type 199 and loads use type 200, each with its
 * own tables and its own sync id.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.widget.CheckedTextView;

import com.tallelix.aeroflow.programs.ProgAdvancedMenu;
import com.tallelix.aeroflow.programs.ProgDaySelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.NtDevice;

/** The programs overview and its sync, activate/deactivate, editing a day. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * Created in setUp and stopped in tearDown; tests use it both to send raw requests behind the
     * app's back and to read back what the app sent.
     */
    private NtDevice nt;

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
        // Zone 1 of type 199 is the zone every heating test edits. The load test seeds its own
        // type 200 zones.
        seedZone(nt, 199, 1, "Lounge", 2);
    }

    @After
    public void tearDown() {
        nt.stop();
    }

    /**
     * Resolves a string resource, so the assertions follow the app's own text rather than
     * hard-coded words.
     */
    private static String s(int id) {
        return app().getString(id);
    }

    private static UserDriver programs() {
        return UserDriver.launch().click("rb_heating").click("b_main_programs");
    }

    @Test
    public void outOfStepProgramsAreReadFromTheNtAndListedWithTheirStatus() throws Exception {
        // Stores a day on the NtDevice without the app, so the app's sync id no longer matches.
        // The "OK" check makes sure the NtDevice accepted the request before the UI is driven.
        assertEquals("OK", ntRequest(nt, "D#1#2#0#0*P0#21#7#0#9#0#149#18#0#0#0/"));

        seedZone(nt, 200, 1, "Pump", 1);
        // Other loads are opened first to show that the resync prompt belongs to heating only:
        // Pump is listed as not programmed and no dialog appears.
        UserDriver user = UserDriver.launch().click("rb_others").click("b_main_programs");
        assertNull("the heating programs' sync is not asked for other loads", user.dialog());
        assertTrue(user.screen().contains("Pump\n" + s(R.string.not_progrmmed)));

        user.back().click("rb_heating").click("b_main_programs");
        assertTrue(user.screen().contains(s(R.string.resynchronization_programs_msg)));
        // Accepting the prompt runs the resync, which brings in the program stored above.
        user.ok();

        assertTrue(user.screen().contains("Lounge\n" + s(R.string.prog_inactive)));
        // row joins the columns with commas. Index 0 is the program id, used to find its day row;
        // index 1 is the status, where 1 is what the screen shows as inactive (the next test shows
        // activation writes 2).
        String program = row("SELECT id, status FROM Program WHERE programType = 199 AND associatedZone = 1");
        assertEquals("1", program.split(",")[1]);
        // Times are minutes since midnight: block 1 runs from 420 (07:00) to 540 (09:00), and
        // block 2 from 1080 (18:00) to 1440, the 24:00 end. A block3Command of -1 marks an unused
        // third block, and dayOfWeek 0 is Monday.
        assertEquals("21,420,540,149,1080,1440,-1,0", row("SELECT block1Command, block1Init, block1Finish, block2Command,"
                + " block2Init, block2Finish, block3Command, dayOfWeek FROM ProgramDayDB WHERE associatedProgram = ?", program.split(",")[0]));
        // After the resync, General holds the NtDevice's counter, so reopening the overview would
        // not prompt again.
        assertEquals(String.valueOf(nt.progSync(199)), row("SELECT programsClimaSyncId FROM General"));
    }

    @Test
    public void activateAndDeactivateReachTheNtAndKeepTheProgramsInStep() throws Exception {
        // Puts the same program on the NtDevice and in the local tables, and copies its sync id,
        // so the app starts in step and shows no dialog.
        assertEquals("OK", ntRequest(nt, "D#1#2#0#0*P1#20#6#0#8#0/"));
        app().getDb().execSQL("INSERT INTO Program (programType, status, associatedZone) VALUES (199, 1, 1)");
        app().getDb().execSQL("UPDATE General SET programsClimaSyncId = ?", new Object[]{nt.progSync(199)});

        UserDriver user = programs().item(0);
        assertEquals(s(R.string.prog_inactive), user.text("tv_zone_is_prog"));

        // Activation must reach the NtDevice, relabel the zone and store status 2, all in one
        // click.
        user.click("b_prog_activate");
        assertTrue(nt.programActive(199, 1));
        assertEquals(s(R.string.prog_active), user.text("tv_zone_is_prog"));
        assertEquals("2", row("SELECT status FROM Program WHERE associatedZone = 1"));

        // Returning re-reads the overview. No dialog here means activation kept the local sync id
        // equal to the NtDevice's.
        user.back();
        assertNull("in step: no resync asked", user.dialog());
        assertTrue(user.screen().contains("Lounge\n" + s(R.string.prog_active)));

        user.item(0).click("b_prog_deactivate");
        assertFalse(nt.programActive(199, 1));
        assertEquals("1", row("SELECT status FROM Program WHERE associatedZone = 1"));
        assertEquals(String.valueOf(nt.progSync(199)), row("SELECT programsClimaSyncId FROM General"));
        // leftOpenFrom counts cursors that the named inner task opened and did not close.
        assertEquals("the orders leave no cursor open", 0, leftOpenFrom("ProgOptionsMenu$OrderAsyncTask"));
    }

    /**
     * Opens the time field's TimePickerDialog, sets the time directly and confirms with OK. The
     * cast fails if the click opened any other dialog.
     */
    private static void pickTime(UserDriver user, String field, int hour, int minute) {
        user.click(field);
        ((TimePickerDialog) user.dialog()).updateTime(hour, minute);
        user.ok();
    }

    @Test
    public void anEditedDayIsStoredSentAndReadBackByAResync() throws Exception {
        UserDriver user = programs().item(0).click("b_prog_edit");
        user.top(ProgDaySelection.class);
        // Day rows pair the zone-type label with a day name, starting with Monday.
        assertTrue(user.screen().contains(s(R.string.temp) + "\n" + s(R.string.monday)));
        // The third row is Wednesday, which is dayOfWeek 2 both in programDay below and in the
        // query.
        user.item(2);
        user.top(ProgAdvancedMenu.class);
        assertEquals(s(R.string.wednesday), user.text("tv_prog_adv_menu_day_name"));

        // One plus press in the instruction dialog gives 5.5 ºC. Whatever code it is sent as, 133
        // appears both on the NtDevice and in the stored block1Command.
        user.click("tv_prog_adv_instruction").press("b_plus_temp").press("b_accept");
        assertEquals("5.5 ºC", user.text("tv_prog_adv_instruction"));
        pickTime(user, "tv_prog_adv_end_time", 9, 30);
        pickTime(user, "tv_prog_adv_start_time", 7, 0);
        // Plus adds a second block that starts where block 1 ends (09:30). Its command is left
        // untouched and comes out as 5. Ending it at 0:00 displays as 24:00.
        user.click("b_prog_adv_menu_plus");
        pickTime(user, "tv_prog_adv_end_time", 0, 0);
        assertEquals("24:00", user.text("tv_prog_adv_end_time"));
        user.click("b_prog_adv_save");

        user.top(ProgDaySelection.class);
        // Each block comes back as command, start hour, start minute, end hour, end minute. An end
        // of 0, 0 is the 24:00 end.
        List<int[]> day = nt.programDay(199, 1, 2);
        assertEquals("[[133, 7, 0, 9, 30], [5, 9, 30, 0, 0]]", Arrays.deepToString(day.toArray()));
        // Stored in minutes: 7:00 → 420, 9:30 → 570, 24:00 → 1440. The unused third block is -1.
        String stored = "133,420,570,5,570,1440,-1";
        String query = "SELECT block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish,"
                + " block3Command FROM ProgramDayDB JOIN Program ON Program.id = associatedProgram"
                + " WHERE associatedZone = 1 AND programType = 199 AND status = 1 AND dayOfWeek = 2";
        assertEquals(stored, row(query));
        // One save moves the NtDevice's progSync to 1, and the app stores the same 1, so it stays
        // in step.
        assertEquals("1", row("SELECT programsClimaSyncId FROM General"));
        assertEquals(1, nt.progSync(199));
        // Opens Monday, which has no blocks, and leaves without saving; Wednesday's stored day
        // must survive this.
        user.item(0).back();
        assertEquals("viewing a day with no blocks keeps the program", stored, row(query));

        // Wipes the local copy and sets the sync id to -1, which differs from the NtDevice's 1.
        // Going back must therefore prompt a resync, and the unchanged row after OK shows the day
        // was read back from the NtDevice.
        app().getDb().execSQL("DELETE FROM ProgramDayDB");
        app().getDb().execSQL("DELETE FROM Program");
        app().getDb().execSQL("UPDATE General SET programsClimaSyncId = -1");
        user.back().back();
        user.top(ProgramsMain.class);
        user.ok();
        assertEquals(stored, row(query));
    }

    @Test
    public void sixBlocksReadBackOrLoadedAfterRemovingAllKeepTheirSelectionWhenPlusIsPressed() {
        // Opens Monday; five plus presses on top of the one starting block make six blocks.
        UserDriver user = programs().item(0).click("b_prog_edit").item(0);
        for (int n = 0; n < 5; n++) user.click("b_prog_adv_menu_plus");
        // click returns the driver, so chktv1 (the first block) is selected before its start is
        // set to 00:30.
        pickTime(user.click("chktv1"), "tv_prog_adv_start_time", 0, 30);
        user.click("b_prog_adv_save");

        user.item(0).click("b_prog_adv_menu_plus");
        // Reopens Monday as read back. With six blocks there is no free slot, and plus must leave
        // the first block selected.
        assertTrue("the saved day's six blocks fill every slot", ((CheckedTextView) user.top().findViewById(R.id.chktv1)).isChecked());
        // On Tuesday, less removes its single block and load-last-program brings back the
        // six-block day just saved. Plus then keeps the 00:30 start and the first block's
        // selection.
        user.back().item(1).click("b_prog_adv_menu_less").click("b_load_last_program").click("b_prog_adv_menu_plus");
        assertEquals("00:30", user.text("tv_prog_adv_start_time"));
        assertTrue(((CheckedTextView) user.top().findViewById(R.id.chktv1)).isChecked());
    }

    @Test
    public void aLoadDayEditedForSeveralZonesGoesToEachOfThemAndToTheLoadTables() throws Exception {
        seedZone(nt, 200, 1, "Boiler", 1);
        seedZone(nt, 200, 2, "Pump", 1);
        // In multi-zone mode, items 0 and 1 tick Boiler and Pump. Item 6 after edit is Sunday,
        // dayOfWeek 6.
        UserDriver user = UserDriver.launch().click("rb_others").click("b_main_programs")
                .click("prog_some_zones").item(0).item(1).click("b_prog_proceed").click("b_prog_edit").item(6);
        user.click("tv_prog_adv_instruction").click("tb_prog_load").click("b_prog_load_made");
        assertEquals("ON", user.text("tv_prog_adv_instruction"));
        user.click("b_prog_adv_save");

        // Each zone must get the same day on the NtDevice: command 1 from 0:00 to 1:00. Locally
        // that is status 1, command 1, from 0 to 60 minutes, with no second block.
        for (int zone = 1; zone <= 2; zone++) {
            assertEquals("[[1, 0, 0, 1, 0]]", Arrays.deepToString(nt.programDay(200, zone, 6).toArray()));
            assertEquals("1,1,0,60,-1", row("SELECT status, block1Command, block1Init, block1Finish, block2Command"
                    + " FROM ProgramLoad JOIN ProgramLoadDayDB ON ProgramLoad.id = associatedProgramLoad"
                    + " WHERE programType = 200 AND associatedZoneLoad = ? AND dayOfWeek = 6", zone));
        }
        // One save for two zones makes two changes, so the load counter reaches 2. It is stored in
        // programsCargasSyncId, apart from the heating sync id.
        assertEquals(2, nt.progSync(200));
        assertEquals("2", row("SELECT programsCargasSyncId FROM General"));
    }
}
