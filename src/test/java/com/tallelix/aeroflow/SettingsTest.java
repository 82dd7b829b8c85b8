package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.NtDevice;

/**
 * Main › Settings › Holidays, › Passwords against the NT stand-in, and the rules
 * they rest on: Settings' firmware gate and the holidays' agreement across zones.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private NtDevice nt;

    @After
    public void tearDown() {
        if (nt != null) nt.stop();
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /**
     * top(SettingsHolidays.class) throws when another screen is on top, so this also checks that
     * the holidays screen is showing.
     */
    private static boolean holidayOn(UserDriver user) {
        return ((ToggleButton) user.top(SettingsHolidays.class).findViewById(R.id.tb_conf_holiday_date_state)).isChecked();
    }

    @Test
    public void holidaysAreReadFromEveryHeatingZoneSentToAllAndTurnedOff() throws Exception {
        // Two heating zones (type 199): zone 1 with two modules and zone 2 with one.
        nt = installedNt();
        seedZone(nt, 199, 1, "Salon", 2);
        seedZone(nt, 199, 2, "Hall", 1);
        ContentValues program = new ContentValues();   // zone 2's program active, as a programs sync leaves it
        program.put("programType", 199);
        program.put("status", 2);
        program.put("associatedZone", 2);
        app().getDb().insert("Program", null, program);
        UserDriver user = UserDriver.launch().click("b_main_settings");
        // The button is enabled only when a heating zone exists; the firmware test checks that it
        // is disabled with none.
        assertTrue(user.top().findViewById(R.id.b_settings_holidays).isEnabled());

        user.click("b_settings_holidays");
        // The notice about unprogrammed zones comes first, because only zone 2 has a Program row.
        assertTrue(user.screen().contains(string(R.string.holidays_no_all_programmed_zones)));
        user.ok();
        // The NT holds no holiday yet, so the toggle starts off.
        assertFalse(holidayOn(user));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        user.click("tb_conf_holiday_date_state").click("tv_conf_holiday_date");
        ((DatePickerDialog) user.dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        user.ok().click("tv_conf_holiday_start_time");
        ((TimePickerDialog) user.dialog()).updateTime(17, 30);
        // The temperature buttons act on touch rather than on click, so they are pressed; a single
        // plus brings the shown value to 18.5.
        user.ok().click("tv_conf_holiday_start_temp").press("b_plus_temp").press("b_accept");
        assertEquals("18.5 \u00baC", user.text("tv_conf_holiday_start_temp"));
        // The date's text format is the app's own, so it is kept and compared after reopening
        // instead of being rebuilt here.
        String date = user.text("tv_conf_holiday_date");
        user.click("b_conf_holiday_ok");

        // Saving closes the holidays screen and leaves Settings on top.
        user.top(Settings.class);
        // Both zones get the same time, but zone 1 stores the chosen temperature while zone 2
        // stores the value for following its active program.
        assertArrayEquals(new int[] {3, 17, 30, 146}, nt.holiday(1));
        assertArrayEquals(new int[] {3, 17, 30, 251}, nt.holiday(2));   // follows its program

        // Reopening reads the holiday back from the NT; ok() dismisses the unprogrammed-zones
        // notice again.
        user.click("b_settings_holidays").ok();
        assertTrue(holidayOn(user));
        assertEquals(date, user.text("tv_conf_holiday_date"));
        assertEquals("17:30", user.text("tv_conf_holiday_start_time"));
        assertEquals("18.5 \u00baC", user.text("tv_conf_holiday_start_temp"));
        // Turning the toggle off and saving clears the holiday on both zones.
        user.click("tb_conf_holiday_date_state").click("b_conf_holiday_ok");
        user.top(Settings.class);
        assertNull(nt.holiday(1));
        assertNull(nt.holiday(2));
    }

    @Test
    public void holidayIsShownOnlyWhenEveryZoneAgrees() throws Exception {
        nt = installedNt();
        seedZone(nt, 199, 1, "Salon", 1);
        seedZone(nt, 199, 2, "Hall", 1);
        // No Program rows are seeded here, so the notice appears each time the screen opens.
        UserDriver user = UserDriver.launch().click("b_main_settings");
        String[][] cases = {   // zone 1, zone 2, state and temperature shown
                {"3#10#0#251", "3#10#0#149", "on 21.5 \u00baC"},   // 251 follows the program, 149 is 21.5
                {"3#10#0#149", "253#0#0#251", "off"},               // 253: no holiday in zone 2
                {"3#10#0#149", "3#10#0#150", "off"},                // temperatures differ
                {"3#10#0#251", "3#11#0#251", "off"},                // times differ
        };
        for (String[] c : cases) {
            // Writes each zone's holiday straight to the NT through the app's connection, so the
            // screen reads it fresh on the next open.
            app().getConnection().sendDataAndRcvResp("D#1#1#0#0*RH#" + c[0] + "/");
            app().getConnection().sendDataAndRcvResp("D#2#1#0#0*RH#" + c[1] + "/");
            user.click("b_settings_holidays").ok();   // no zone programmed
            String shown = holidayOn(user) ? "on " + user.text("tv_conf_holiday_start_temp") : "off";
            // The message names both values, so a failing case can be identified.
            assertEquals(c[0] + " / " + c[1], c[2], shown);
            // Back closes the screen without saving, so the NT keeps the values for the next
            // case's overwrite.
            user.back();
        }
    }

    @Test
    public void alexaShowsFromFirmware190118AndAnUpdateNoticeBelow190411() throws Exception {
        // Each case gives a firmware version, whether the Alexa row is visible, and whether an
        // update notice is toasted.
        String[][] cases = {{"190117", "hidden", "notice"}, {"190118", "shown", "notice"}, {"190411", "shown", ""}};
        for (String[] c : cases) {
            nt = NtDevice.fromArgs("--port=0", "--fw=" + c[0]).start();
            app().getDb().delete("General", null, null);
            storeInstallation("127.0.0.1", nt.getPort(), 1234, 5678, 0);
            // Counting toasts before launch means only this launch's toasts decide "notice".
            int toasts = ShadowToast.shownToastCount();
            UserDriver user = UserDriver.launch().click("b_main_settings");
            boolean shown = user.top().findViewById(R.id.ll_alexa).getVisibility() == View.VISIBLE;
            assertEquals(c[0], c[1], shown ? "shown" : "hidden");
            assertEquals(c[0], c[2], ShadowToast.shownToastCount() > toasts ? "notice" : "");
            // No zone is seeded in this test.
            assertFalse(user.top().findViewById(R.id.b_settings_holidays).isEnabled());   // no heating zone
            nt.stop();
        }
    }

    @Test
    public void aNewPasswordIsStoredAndAskedAndAWrongCurrentOneIsRefused() throws Exception {
        nt = installedNt();
        UserDriver user = UserDriver.launch().click("b_main_settings").click("b_settinsg_pwd");
        // "aeroflow" is the password storeInstallation writes. The checkbox sets
        // requestPasswdInModuleConf, which is then read back as 1.
        user.type("et_settings_pwd_current", "aeroflow").type("et_settings_pwd_new", "s3cret")
                .type("et_settings_pwd_repeat", "s3cret").click("cb_settings_pwd_conf").click("b_settings_pwd_save");
        user.top(Settings.class);
        assertEquals("s3cret,1", rows("SELECT instalationPassword, requestPasswdInModuleConf FROM General"));

        // The old password is now wrong, so saving is refused.
        user.click("b_settinsg_pwd").type("et_settings_pwd_current", "aeroflow").type("et_settings_pwd_new", "other")
                .type("et_settings_pwd_repeat", "other").click("b_settings_pwd_save");
        assertTrue(user.screen().contains(string(R.string.wrong_pwd)));
        // The new field still holds "other", so "0ther" does not match it.
        user.ok().type("et_settings_pwd_current", "s3cret").type("et_settings_pwd_repeat", "0ther").click("b_settings_pwd_save");
        assertTrue(user.screen().contains(string(R.string.settings_pwd_mismatch)));
        // Empty new and repeat fields are also refused with the mismatch message, even though they
        // are equal.
        user.ok().type("et_settings_pwd_new", "").type("et_settings_pwd_repeat", "").click("b_settings_pwd_save");
        assertTrue(user.screen().contains(string(R.string.settings_pwd_mismatch)));
        // None of the refused attempts changed the row.
        assertEquals("s3cret,1", rows("SELECT instalationPassword, requestPasswdInModuleConf FROM General"));

        // Configuration now asks for a password because the flag is 1, and the old password is
        // rejected.
        user.ok().back().back().click("b_main_configuration").typeInDialog("aeroflow").ok();
        assertTrue(user.screen().contains(string(R.string.wrong_pwd)));
        user.typeInDialog("s3cret").ok();
        assertEquals(android.view.View.VISIBLE, user.top(Configuration.class).findViewById(R.id.b_config_add).getVisibility());
    }
}
