/*
 * Drives the advanced settings of zone 1 of type 199, "Hall", which has two modules, through
 * UserDriver, and checks each value twice: on the NtDevice and again when the screen is reopened.
 * setUp seeds the zone and walks to AdvancedConfiguration before every test. Tests that need
 * scripted replies start a relay that shares script and seen with this class. tearDown closes that
 * relay along with the NtDevice. Some tests swap in a UDPConnection to port 0 to check the
 * no-connection message.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ToggleButton;

import com.tallelix.aeroflow.comms.UDPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.net.DatagramSocket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NtDevice;

/** ConfigZone › Advanced settings of a heating zone with two modules; each value set is read back. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedConfigurationTest {

    private NtDevice nt;
    private UserDriver user;
    private DatagramSocket relay;
    /**
     * Replies handed to relay, keyed by a part of a request. Each key holds an ArrayDeque of
     * replies, which is consumed, so a test puts a fresh queue before each run that needs one.
     */
    private final Map<String, Deque<String>> script = new ConcurrentHashMap<>();
    /**
     * Filled by relay and read by sent(). It is never cleared within a test, so counts taken from
     * it add up across the steps of one test.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
        // The last argument is the module count, so the offset screen below has rows 0 and 1, one
        // per module.
        seedZone(nt, 199, 1, "Hall", 2);
        // item(0) picks the only zone in the edit list, which is Hall.
        user = UserDriver.launch().click("b_main_configuration").click("b_config_edit").item(0).click("b_advanced_settings");
        user.top(AdvancedConfiguration.class);
    }

    @After
    public void tearDown() {
        nt.stop();
        // Only the tests that call relay() set this field, so it is null in the others.
        if (relay != null) relay.close();
    }

    /**
     * Matches by substring and counts entries, not occurrences: an entry that holds the part twice
     * still adds one.
     */
    private long sent(String part) {
        return seen.stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Builds the adapter's view for that row afresh, with no convertView, so it reads what the
     * list would show at the given position even when that row is not laid out.
     */
    private String offsetRow(int position) {
        AdvConfigOffset offset = user.top(AdvConfigOffset.class);
        View row = offset.getListAdapter().getView(position, null, offset.getListView());
        return texts(row);
    }

    @Test
    public void frostTemperatureIsReadAndSet() {
        user.click("b_config_frost");
        assertEquals("5 ºC", user.text("tv_module_temp"));
        // Two presses move the shown 5 to 7, so each press is one degree. The accepted value lands
        // on the NtDevice as param(1, 1, 20).
        user.press("b_plus_temp").press("b_plus_temp").press("b_accept");
        assertEquals(7, nt.param(1, 1, 20));

        // Reopening the frost screen checks that 7 is what the screen reads back, not only what
        // was sent.
        user.top(AdvancedConfiguration.class);
        user.click("b_config_frost");
        assertEquals("7 ºC", user.text("tv_module_temp"));
    }

    @Test
    public void holidayOfTheZoneIsSetAndReadBack() {
        user.click("b_config_holiday");
        ToggleButton state = user.top(AdvConfigHoliday.class).findViewById(R.id.tb_conf_holiday_date_state);
        assertFalse(state.isChecked());
        user.click("tb_conf_holiday_date_state");
        // Keeps the start time the screen proposes so that it can be compared with what the
        // NtDevice stored.
        String time = user.text("tv_conf_holiday_start_time");
        user.click("b_conf_holiday_ok");

        user.top(AdvancedConfiguration.class);
        int[] holiday = nt.holiday(1);
        // holiday[1] and holiday[2] must rebuild the shown time, with the minutes padded to two
        // digits: 9 and 5 must match "9:05".
        assertEquals(time, holiday[1] + ":" + String.format("%02d", holiday[2]));
        assertEquals(18, holiday[3]);
        assertTrue(holiday[0] <= 1);

        user.click("b_config_holiday");
        state = user.top(AdvConfigHoliday.class).findViewById(R.id.tb_conf_holiday_date_state);
        assertTrue(state.isChecked());
        assertEquals(time, user.text("tv_conf_holiday_start_time"));
    }

    @Test
    public void frostWithoutAReplySaysNoConnection() {
        // A connection to port 0 never gets a reply, so opening frost must end in the
        // impossible_conn message.
        app().setConnection(new UDPConnection("12345", 0));
        user.click("b_config_frost");
        assertTrue(user.screen().contains(user.top().getString(R.string.impossible_conn)));
    }

    /** The holiday screen reads the zones of its type and the programs; it leaves no cursor open. */
    @Test
    public void holidayLeavesNoCursorOpen() throws Exception {
        // Two more zones of the same type make the holiday screen's queries return several rows,
        // not just one.
        seedZone(nt, 199, 2, "Bedroom", 1);
        seedZone(nt, 199, 3, "Kitchen", 1);
        // Resetting first means leftOpenFrom counts only what was opened after the click, on the
        // holiday screen.
        ShadowCloseGuard.reset();
        user.click("b_config_holiday");
        user.top(AdvConfigHoliday.class);
        assertEquals(0, leftOpenFrom(AdvConfigHoliday.class.getName()));
    }

    /** Also the signed encoding: −1.5 °C travels as the byte 241 and reads back as −1.5. */
    @Test
    public void offsetOfEachModuleIsSetInSignedTenths() {
        user.click("b_config_offset");
        assertTrue(user.screen().contains("21.5ºC"));
        // Row 1 is the second module. Row 0 must stay untouched, as the check on offset(1, 1)
        // shows.
        user.item(1);
        // Fifteen presses from 0 give −1.5, so each press is a tenth of a degree. Minus 15 tenths,
        // as an unsigned byte, is 256 − 15 = 241.
        for (int i = 0; i < 15; i++) user.press("b_less_temp");
        assertEquals("-1.5 ºC", user.text("tv_module_temp"));
        user.press("b_accept");
        assertEquals(241, nt.offset(1, 2));
        assertEquals(0, nt.offset(1, 1));

        // Going back and reopening checks that −1.5 is read back from the module, not kept from
        // the previous screen.
        user.back().click("b_config_offset");
        assertTrue(user.screen().contains("-1.5 ºC"));
    }

    /** An offset the module does not accept, with a parameter reply or none, leaves the shown offset as it was. */
    @Test
    public void anOffsetNotAcceptedIsNotShown() throws Exception {
        relay = relay(nt, script, seen);
        // Requests holding "SEP#0#9#" get "OK,0". The row checked afterwards must still show the
        // off text.
        script.put("SEP#0#9#", new ArrayDeque<>(List.of("OK,0")));
        user.click("b_config_offset").item(1).press("b_less_temp").press("b_accept");
        user.top(AdvConfigOffset.class);
        assertTrue(offsetRow(1).contains(user.top().getString(R.string.off)));

        // The second refusal is the no-reply case: a port-0 connection, which gives the
        // impossible_conn message and again leaves row 1 unchanged.
        app().setConnection(new UDPConnection("12345", 0));
        user.item(1).press("b_less_temp").press("b_accept");
        assertTrue(user.screen().contains(user.top().getString(R.string.impossible_conn)));
        assertTrue(offsetRow(1).contains(user.top().getString(R.string.off)));
    }

    /** A module answering the reboot order (after a plain OK to SEP) with a plain OK gets that order once. */
    @Test
    public void aRebootOrderAnsweredWithOkIsSentOnce() throws Exception {
        relay = relay(nt, script, seen);
        // Each save consumes this queue, so it is put again before each of the three saves.
        // Because seen is never cleared, the expected counts are 1, 2 and 3.
        script.put("-TU#", new ArrayDeque<>(List.of("OK", "OK,0")));   // OK,0 ends a run of orders
        user.click("b_config_offset").item(0).press("b_plus_temp").press("b_accept");
        assertEquals(1, sent("-TU#"));
        // One plus press from 0 shows 0.1 ºC on row 0, so the offset was stored even though the
        // order took the scripted path.
        assertTrue(offsetRow(0).contains("0.1 ºC"));

        script.put("-TU#", new ArrayDeque<>(List.of("OK", "OK,0")));
        // The SAS and window-sensor screens reuse the holiday screen's toggle id,
        // tb_conf_holiday_date_state.
        user.back().click("b_config_sas").click("tb_conf_holiday_date_state").click("b_accept");
        user.top(AdvancedConfiguration.class);
        assertEquals(2, sent("-TU#"));

        script.put("-TU#", new ArrayDeque<>(List.of("OK", "OK,0")));
        user.click("b_config_windows").click("tb_conf_holiday_date_state").click("b_accept");
        user.top(AdvancedConfiguration.class);
        assertEquals(3, sent("-TU#"));
        // Param 6 is the one windowSensorIsReadAndSet checks, so the window sensor was set through
        // the scripted replies too.
        assertEquals(1, nt.param(1, 0, 6));
    }

    /**
     * Opens a setting, expects it off, turns it on and accepts, then expects nt.param(1, 0, param)
     * to be 1. It reopens the setting to see the toggle read back as on, and leaves that screen on
     * top so the caller can check its class.
     */
    private void toggleSetting(String button, int param) {
        user.click(button);
        ToggleButton state = user.top().findViewById(R.id.tb_conf_holiday_date_state);
        assertFalse(state.isChecked());
        user.click("tb_conf_holiday_date_state").click("b_accept");
        user.top(AdvancedConfiguration.class);
        assertEquals(1, nt.param(1, 0, param));

        user.click(button);
        assertTrue(((ToggleButton) user.top().findViewById(R.id.tb_conf_holiday_date_state)).isChecked());
    }

    @Test
    public void sasIsReadAndSet() {
        toggleSetting("b_config_sas", 7);
        user.top(AdvConfigSas.class);
    }

    @Test
    public void windowSensorIsReadAndSet() {
        toggleSetting("b_config_windows", 6);
        user.top(AdvConfigWindowSensor.class);
    }
}
