/*
 * Tests the rules under the configuration screens in two ways. Zone adding and removal run through
 * UserDriver against an installed NtDevice, with finally blocks that stop the device. Association
 * lists and alert editors are built directly from intents with Robolectric, and their outcomes are
 * read from the result intent through shadowOf. localSync and localZones come from
 * ConfigurationTest.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.ConfigurationTest.localSync;
import static com.tallelix.aeroflow.ConfigurationTest.localZones;
import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Alert;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.NtDevice;

/** The rules the configuration jobs rest on: ids, names and positions of zones, association messages, alert editors. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Test
    public void aNewZoneTakesTheFirstFreeIdAndTheNextPositionAndNeedsAName() throws Exception {
        setWifi(true);
        NtDevice nt = installedNt();
        try {
            // Ids 1, 2 and 4 leave 3 as the first free id.
            for (int id : new int[] {1, 2, 4}) seedZone(nt, 199, id, "Z" + id, 1);
            UserDriver user = UserDriver.launch().click("b_main_configuration").click("b_config_add");
            // A name of only spaces is refused with please_first_name, and nothing reaches the
            // NtDevice, as the next check of zoneIds shows.
            user.type("et_zone_name", "  ").done("et_zone_name");
            assertTrue(user.screen().contains(user.top().getString(R.string.please_first_name)));
            user.ok();
            assertEquals(List.of(1, 2, 4), nt.zoneIds(199));

            user.type("et_zone_name", "New").done("et_zone_name");
            // The new zone takes id 3 but is listed last, after 4: a free id is reused, while the
            // position is the next one.
            assertEquals(List.of(1, 2, 4, 3), nt.zoneIds(199));
            assertEquals("New", Zone.getZoneName(app().getDb(), 199, 3));
            assertEquals(nt.sync(), localSync());
        } finally {
            nt.stop();
        }
    }

    @Test
    public void loadZonesUseTheirOwnPositions() throws Exception {
        setWifi(true);
        NtDevice nt = installedNt();
        try {
            seedZone(nt, 200, 1, "Pump", 1);
            seedZone(nt, 200, 2, "Boiler", 1);
            // After rb_others, removal and adding act on type 200, as the checks on zoneIds(200)
            // and the empty zoneIds(199) show.
            UserDriver user = UserDriver.launch().click("rb_others").click("b_main_configuration");
            // item(1) is Boiler, id 2. Removing it leaves Pump and its single module in place.
            user.click("b_config_rmv").item(1).ok();
            assertEquals(List.of(1), nt.zoneIds(200));
            assertEquals(1, nt.moduleCount(200, 1));
            assertEquals(List.of(1), localZones(200));

            // Fan takes id 2, the one just freed.
            user.back().click("b_config_add").type("et_zone_name", "Fan").done("et_zone_name");
            assertEquals(List.of(1, 2), nt.zoneIds(200));
            assertEquals(List.of(), nt.zoneIds(199));
            assertEquals(nt.sync(), localSync());
        } finally {
            nt.stop();
        }
    }

    /**
     * setup() runs the list through create, start and resume, so a reply that makes the list
     * finish has done so by the time this method returns.
     */
    private static Activity assocList(String reply) {
        Intent intent = new Intent(app(), ConfigAssocActList.class).putExtra("AssocResp", reply);
        return Robolectric.buildActivity(ConfigAssocActList.class, intent).setup().get();
    }

    private static String msg(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("Msg");
    }

    @Test
    public void theAssociationMessageFillsUndefinedAlertsAndZeroDelaysWith253() {
        ConfigAssocActList list = (ConfigAssocActList) assocList("OPOK,211,200,3,2,B,3");
        // Pressed before any alert is set, the list stays open.
        list.findViewById(R.id.b_associate_made).performClick();
        assertFalse(list.isFinishing());
        list.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Alert", new Alert(2, 1, 5, true)));
        list.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Alert", new Alert(3, 2, 0, true)));
        list.findViewById(R.id.b_associate_made).performClick();
        // Slot 1 was never set, so its command and delay are both 253. Slot 2 sends 1,5. Slot 3
        // had a delay of 0, which is sent as 253, giving 2,253.
        assertEquals("OPZA200,3,2,2,211,B,3,253,253,1,5,2,253/", msg(list));

        // This reply makes the list finish during setup with its message already in the result.
        Activity remote = assocList("OPOK,215,199,1,1,A,1");
        assertTrue(remote.isFinishing());
        assertEquals("OPZA199,1,1,2,215,A,1,21,253/", msg(remote));

        // A heating alert made at the editor's starting value sends 0, which the list reads as off.
        ConfigAssocActList heating = (ConfigAssocActList) assocList("OPOK,211,199,3,2,B,3");
        heating.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Alert", new Alert(1, 0, 0, true)));
        View row = heating.getListAdapter().getView(0, null, heating.getListView());
        // The heating alert with command 0 is shown as the off text in row 0.
        assertEquals("1 -> Temperature: " + heating.getString(R.string.off) + "\n", texts(row));

        // A reply with too few fields opens an error dialog. idle() runs the posted work so that
        // latestDialog finds it.
        Activity bad = assocList("OPOK,211,199,1");
        idle();
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(bad.getString(R.string.command_error_title)));
    }

    /**
     * idle() after setup runs work posted to the main looper, such as spinner callbacks, before
     * the test reads any view.
     */
    private static Activity editor(Class<? extends Activity> type, Alert alert) {
        Intent intent = new Intent(app(), type).putExtra("ModuleType", 199).putExtra("Alert", alert);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Alert result(Activity activity) {
        return (Alert) shadowOf(activity).getResultIntent().getSerializableExtra("Alert");
    }

    @Test
    public void temperatureAlertsStepWithinTheirRangeAndDelayedStepsSendThreeOrFour() {
        ConfigTemperatureAlert direct = (ConfigTemperatureAlert) editor(ConfigTemperatureAlert.class, new Alert(1, 6, -1, true));
        direct.findViewById(R.id.ib_alert_less_temp).performClick();
        direct.findViewById(R.id.ib_alert_less_temp).performClick();
        assertEquals("5 ºC", text(direct, R.id.tv_alert_temp));
        ((Spinner) direct.findViewById(R.id.spin_command_type)).setSelection(1);
        idle();
        direct.findViewById(R.id.ib_alert_plus_temp).performClick();
        assertEquals("+1 ºC", text(direct, R.id.tv_alert_temp));
        direct.findViewById(R.id.ib_alert_less_temp).performClick();
        assertEquals("-1 ºC", text(direct, R.id.tv_alert_temp));
        direct.findViewById(R.id.b_alert_temp_made).performClick();
        // The −1 step is sent as 4, and getCommandFromCurrentValue turns +1 into 3 while leaving
        // 21 as 21.
        assertEquals(4, result(direct).getCommand());
        assertEquals(3, direct.getCommandFromCurrentValue(1));
        assertEquals(21, direct.getCommandFromCurrentValue(21));
        // Read as created: on screen Robolectric's spinner reports its first selection twice.
        Intent minus = new Intent(app(), ConfigTemperatureAlert.class).putExtra("ModuleType", 199).putExtra("Alert", new Alert(2, 4, -1, true));
        assertEquals("-1 ºC", text(Robolectric.buildActivity(ConfigTemperatureAlert.class, minus).create().get(), R.id.tv_alert_temp));

        // Storing 36 as heating_units makes the editors show ºF.
        Prefs.get(app()).edit().putInt("heating_units", 36).commit();
        Activity fahrenheit = editor(ConfigTemperatureAlert.class, new Alert(3, 86, -1, true));
        fahrenheit.findViewById(R.id.ib_alert_plus_temp).performClick();
        // A plus press at 86 stays at 86, so 86 is the top of the range.
        assertEquals("86 ºF", text(fahrenheit, R.id.tv_alert_temp));
        for (int i = 0; i < 54; i++) fahrenheit.findViewById(R.id.ib_alert_less_temp).performClick();
        assertEquals(fahrenheit.getString(R.string.off), text(fahrenheit, R.id.tv_alert_temp));
        fahrenheit.findViewById(R.id.b_alert_temp_made).performClick();
        // 86 − 54 = 32, the bottom of the range, which is shown as off and sent as 32.
        assertEquals(32, result(fahrenheit).getCommand());
    }

    @Test
    public void loadAlertDelaysMoveInFifteenSecondStepsWithinZeroTo239() {
        Activity alert = editor(ConfigLoadAlert.class, new Alert(1, 1, 7, true));
        // Each delay step is 15 seconds: 7 × 15 = 105 s, which is 01:45.
        assertEquals("01:45", text(alert, R.id.tv_load_delay));
        alert.findViewById(R.id.ib_alert_plus_delay_load).performClick();
        assertEquals("02:00", text(alert, R.id.tv_load_delay));
        alert.findViewById(R.id.ib_alert_less_delay_load).performClick();
        alert.findViewById(R.id.ib_alert_less_delay_load).performClick();
        assertEquals("01:30", text(alert, R.id.tv_load_delay));
        ((CheckBox) alert.findViewById(R.id.chkbox_conf_alert_load)).performClick();
        alert.findViewById(R.id.b_alert_load_made).performClick();
        // Ticking the checkbox turns command 1 into 2. The delay, 8 − 2 = 6, is sent in steps, not
        // in seconds.
        assertEquals(2, result(alert).getCommand());
        assertEquals(6, result(alert).getDelay());

        Activity zero = editor(ConfigLoadAlert.class, new Alert(2, 2, 0, true));
        zero.findViewById(R.id.ib_alert_less_delay_load).performClick();
        // The delay stops at 0, and at the top it stops at 239, which is 239 × 15 = 3585 s, or
        // 59:45.
        assertEquals("00:00", text(zero, R.id.tv_load_delay));
        Activity top = editor(ConfigLoadAlert.class, new Alert(3, 2, 239, true));
        top.findViewById(R.id.ib_alert_plus_delay_load).performClick();
        assertEquals("59:45", text(top, R.id.tv_load_delay));
        top.findViewById(R.id.b_alert_load_made).performClick();
        assertEquals(239, result(top).getDelay());
    }
}
