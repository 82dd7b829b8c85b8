package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NtDevice;

/** Jobs 19–23: ConfigZone › Advanced settings of a heating zone with two modules; each value set is read back. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedConfigurationJobsTest {

    private NtDevice nt;
    private UserDriver user;

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
        seedZone(nt, 199, 1, "Hall", 2);
        user = UserDriver.launch().click("b_main_configuration").click("b_config_edit").item(0).click("b_advanced_settings");
        user.top(AdvancedConfiguration.class);
    }

    @After
    public void tearDown() {
        nt.stop();
    }

    @Test
    public void job19_frostTemperatureIsReadAndSet() {
        user.click("b_config_frost");
        assertEquals("5 ºC", user.text("tv_module_temp"));
        user.press("b_plus_temp").press("b_plus_temp").press("b_accept");
        assertEquals(7, nt.param(1, 1, 20));

        user.top(AdvancedConfiguration.class);
        user.click("b_config_frost");
        assertEquals("7 ºC", user.text("tv_module_temp"));
    }

    @Test
    public void job20_holidayOfTheZoneIsSetAndReadBack() {
        user.click("b_config_holiday");
        ToggleButton state = user.top(AdvConfigHoliday.class).findViewById(R.id.tb_conf_holiday_date_state);
        assertFalse(state.isChecked());
        user.click("tb_conf_holiday_date_state");
        String time = user.text("tv_conf_holiday_start_time");
        user.click("b_conf_holiday_ok");

        user.top(AdvancedConfiguration.class);
        int[] holiday = nt.holiday(1);
        assertEquals(time, holiday[1] + ":" + String.format("%02d", holiday[2]));
        assertEquals(18, holiday[3]);
        assertTrue(holiday[0] <= 1);

        user.click("b_config_holiday");
        state = user.top(AdvConfigHoliday.class).findViewById(R.id.tb_conf_holiday_date_state);
        assertTrue(state.isChecked());
        assertEquals(time, user.text("tv_conf_holiday_start_time"));
    }

    /** Also the signed encoding: −1.5 °C travels as the byte 241 and reads back as −1.5. */
    @Test
    public void job21_offsetOfEachModuleIsSetInSignedTenths() {
        user.click("b_config_offset");
        assertTrue(user.screen().contains("21.5ºC"));
        user.item(1);
        for (int i = 0; i < 15; i++) user.press("b_less_temp");
        assertEquals("-1.5 ºC", user.text("tv_module_temp"));
        user.press("b_accept");
        assertEquals(241, nt.offset(1, 2));
        assertEquals(0, nt.offset(1, 1));

        user.back().click("b_config_offset");
        assertTrue(user.screen().contains("-1.5 ºC"));
    }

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
    public void job22_sasIsReadAndSet() {
        toggleSetting("b_config_sas", 7);
        user.top(AdvConfigSas.class);
    }

    @Test
    public void job23_windowSensorIsReadAndSet() {
        toggleSetting("b_config_windows", 6);
        user.top(AdvConfigWindowSensor.class);
    }
}
