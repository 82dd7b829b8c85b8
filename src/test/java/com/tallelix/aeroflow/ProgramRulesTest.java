/*
 * Checks program handling at three levels. The first is syncing heating programs from the NtDevice
 * when the programs screen opens. The second is reading ProgramDay rows back from the database,
 * and the third is ScheduleBlock's texts and time arithmetic. It ends with the block editor, where
 * moving one block's time shrinks or pushes its neighbours. setUp starts an installed NtDevice
 * with heating zone 1, Lounge, of two modules, which is the first zone in the lists.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.ContentValues;

import com.tallelix.aeroflow.programs.ProgramDay;
import com.tallelix.aeroflow.programs.ScheduleBlock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.NtDevice;

/** The rules under the program jobs: reading days from the NT, days from the database, blocks and their times. */
@RunWith(RobolectricTestRunner.class)
public class ProgramRulesTest {

    private NtDevice nt;

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
        seedZone(nt, 199, 1, "Lounge", 2);
    }

    @After
    public void tearDown() {
        nt.stop();
    }

    @Test
    public void heatingSyncStopsADayAtItsFirstInvalidBlockAndAnErKeepsTheSyncId() throws Exception {
        // Zone 2 is on the device, and zone 3 exists only locally, so the device answers ER for
        // it. Zone 1 gets a program written straight to the device before the app reads it.
        seedZone(nt, 199, 2, "Hall", 1);
        app().getDb().execSQL("INSERT INTO Zone (identifier, name) VALUES (3, 'Attic')");
        app().getDb().execSQL("INSERT INTO Module (moduleType, associatedZone) VALUES (199, 3)");
        assertEquals("OK", ntRequest(nt, "D#1#2#0#0*P0#21#7#0#0#0#250#10#0#11#0#22#12#0#13#0/"));

        // Opening programs runs the sync, and the error then shown names Attic, the zone the
        // device doesn't know.
        UserDriver user = UserDriver.launch().click("b_main_programs").ok();

        assertTrue(user.screen().contains(String.format(app().getString(R.string.error_sync_programs), "Attic",
                app().getString(R.string.temp))));
        // Zone 1 keeps only its first block, command 21 from 420 to 1440 minutes. The invalid
        // block after it ends the day, so blocks 2 and 3 read -1.
        assertEquals("1,21,420,1440,-1,-1", row("SELECT status, block1Command, block1Init, block1Finish, block2Command,"
                + " block3Command FROM Program JOIN ProgramDayDB ON Program.id = associatedProgram WHERE associatedZone = 1"));
        // Zone 2 gets a Program row with status 0 and Attic none. Because one zone failed, the
        // heating sync id in General stays 0.
        assertEquals("0", row("SELECT status FROM Program WHERE associatedZone = 2"));
        assertNull(row("SELECT status FROM Program WHERE associatedZone = 3"));
        assertEquals("0", row("SELECT programsClimaSyncId FROM General"));
    }

    /**
     * Takes blocks as triples of command, start and finish in minutes, and fills block1, block2
     * and so on in order; columns of blocks not given are not set.
     */
    private static void day(int program, int day, int... blocks) {
        ContentValues v = new ContentValues();
        v.put("associatedProgram", program);
        v.put("dayOfWeek", day);
        for (int i = 0; i < blocks.length / 3; i++) {
            v.put("block" + (i + 1) + "Command", blocks[3 * i]);
            v.put("block" + (i + 1) + "Init", blocks[3 * i + 1]);
            v.put("block" + (i + 1) + "Finish", blocks[3 * i + 2]);
        }
        app().getDb().insert("ProgramDayDB", null, v);
    }

    @Test
    public void programDaysEndAtTheFirstNegativeCommandAndSkipDaysWithoutBlocks() {
        // Day 0 stops at the -1 of its third block, so the block of 30 after it is never read. Day
        // 1 starts with -1 and has no blocks. Neither day 1, day -1 nor program 8's day is
        // returned.
        day(7, 0, 20, 420, 540, 21, 540, 600, -1, 0, 0, 30, 700, 800);
        day(7, 1, -1, 0, 0, 20, 0, 60);
        day(7, -1, 20, 0, 60);
        day(7, 2, 10, 0, 60, 11, 60, 120, 12, 120, 180, 13, 180, 240, 14, 240, 300, 15, 300, 1440);
        day(8, 3, 20, 0, 60);

        // The returned list puts day 2 before day 0.
        List<ProgramDay> days = ProgramDay.getProgramDays(app().getDb(), 7);

        assertEquals(2, days.size());
        ProgramDay full = days.get(0), shortDay = days.get(1);
        assertEquals(2, full.day);
        // Day 2 fills all six blocks, the last running from 300 to 1440.
        assertEquals(14, full.block5Command);
        assertEquals(15, full.block6Command);
        assertEquals(300, full.block6Init);
        assertEquals(1440, full.block6Finish);
        assertEquals(0, shortDay.day);
        assertEquals(7, shortDay.associatedProgram);
        assertEquals(600, shortDay.block2Finish);
        assertEquals(-1, shortDay.block3Command);
        assertEquals(-1, shortDay.block4Command);
    }

    @Test
    public void blocksReadTheirInstructionByTypeAndKeepAQuarterHourOfLength() {
        // A heating command under units -1 or 39 reads in ºC and under 136 in ºF. Command 0, or 32
        // under 36, reads as the off text.
        assertEquals("21.5 ºC", new ScheduleBlock(0, 199, 149).getTextualInstruction(app(), -1));
        assertEquals("21.0 ºC", new ScheduleBlock(0, 199, 21).getTextualInstruction(app(), 39));
        assertEquals("72 ºF", new ScheduleBlock(0, 199, 72).getTextualInstruction(app(), 136));
        assertEquals(app().getString(R.string.off), new ScheduleBlock(0, 199, 32).getTextualInstruction(app(), 36));
        assertEquals(app().getString(R.string.off), new ScheduleBlock(0, 199, 0).getTextualInstruction(app(), 39));
        assertEquals("ON", new ScheduleBlock(0, 200, 1).getTextualInstruction(app(), -1));
        assertEquals(app().getString(R.string.off), new ScheduleBlock(0, 200, 2).getTextualInstruction(app(), -1));
        // Light code 8 reads 30 % and blind code 15 reads 100 %, while a code with no meaning such
        // as 99 gives an empty string.
        assertEquals("30 %", new ScheduleBlock(0, 201, 8).getTextualInstruction(app(), -1));
        assertEquals("100 %", new ScheduleBlock(0, 202, 15).getTextualInstruction(app(), -1));
        assertEquals("", new ScheduleBlock(0, 201, 99).getTextualInstruction(app(), -1));

        ScheduleBlock b = new ScheduleBlock(0, 199, 21);
        // A finish of 0 from the database means the end of the day, kept as hour 24 and 1440
        // minutes.
        b.setValuesFromDB(21, 450, 0);
        assertEquals(450, b.getInitTime());
        assertEquals(24, b.finishHour);
        assertEquals(1440, b.getFinishTime());
        // For a block from 9:50 to 10:10, setMinimumInitTime moves the start to a quarter hour
        // before the finish (10:10 − 15 = 9:55). setMinimumFinishTime then sets the finish a
        // quarter hour after the start (9:55 + 15 = 10:10).
        b.setValues(9, 50, 10, 10, true);
        b.setMinimumInitTime();
        assertEquals(9 * 60 + 55, b.getInitTime());
        b.setMinimumFinishTime();
        assertEquals(10 * 60 + 10, b.getFinishTime());
        // From 23:45 the quarter hour lands exactly on 24:00, or 1440, the end of the day.
        b.setInitTime(23, 45);
        b.setMinimumFinishTime();
        assertEquals(1440, b.getFinishTime());
        // timeDiff(10, 15, 9, 45) is 10:15 minus 9:45, which is 30 minutes.
        assertEquals(30, ScheduleBlock.timeDiff(10, 15, 9, 45));
        assertTrue(ScheduleBlock.compareTime(9, 45, 9, 45));
        assertFalse(ScheduleBlock.compareTime(9, 44, 9, 45));
    }

    /**
     * Opens the time picker of the given field for the selected block, sets the time and confirms
     * it.
     */
    private static void pickTime(UserDriver user, String field, int hour, int minute) {
        user.click(field);
        ((TimePickerDialog) user.dialog()).updateTime(hour, minute);
        user.ok();
    }

    /**
     * Selects each of the three blocks in turn and joins its start and end, leaving block 3
     * selected afterwards.
     */
    private static String blocks(UserDriver user) {
        StringBuilder out = new StringBuilder();
        for (int n = 1; n <= 3; n++) {
            user.click("chktv" + n);
            out.append(user.text("tv_prog_adv_start_time")).append('-').append(user.text("tv_prog_adv_end_time")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void movingABlocksTimeShrinksOrPushesItsNeighbours() {
        // Edits the first day of the first zone's program and adds two blocks, giving three
        // one-hour blocks from 00:00.
        UserDriver user = UserDriver.launch().click("b_main_programs").item(0).click("b_prog_edit").item(0)
                .click("b_prog_adv_menu_plus").click("b_prog_adv_menu_plus");
        assertEquals("00:00-01:00 01:00-02:00 02:00-03:00", blocks(user));

        // Moving block 3's start to 00:30 shrinks the two blocks before it to a quarter hour each,
        // 00:00-00:15 and 00:15-00:30.
        pickTime(user, "tv_prog_adv_start_time", 0, 30);
        assertEquals("00:00-00:15 00:15-00:30 00:30-03:00", blocks(user));

        user.click("chktv1");
        // Stretching block 1 to 02:45 pushes both later blocks forward and leaves each a quarter
        // hour, 02:45-03:00 and 03:00-03:15.
        pickTime(user, "tv_prog_adv_end_time", 2, 45);
        assertEquals("00:00-02:45 02:45-03:00 03:00-03:15", blocks(user));

        // blocks() has selected block 3 again. A start of 00:15 leaves no room for two
        // quarter-hour blocks before it, so it is refused and the blocks stay as they were.
        pickTime(user, "tv_prog_adv_start_time", 0, 15);
        assertTrue("two blocks need a quarter hour each before it", user.screen().contains(app().getString(R.string.time_not_valid)));
        user.ok();
        assertEquals("00:00-02:45 02:45-03:00 03:00-03:15", blocks(user));
    }
}
