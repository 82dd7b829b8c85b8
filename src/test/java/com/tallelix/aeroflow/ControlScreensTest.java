/*
 * Drives the control and favourites screens through UserDriver against an NtDevice that setUp
 * starts and tearDown stops. Each test then checks that three places agree: what the NtDevice
 * recorded through setpoint and level, what the screen shows, and which rows the favourites tables
 * gained. Zones are seeded on the device with seedZone, or only in the app's tables with localZone
 * to provoke ER replies. Screens are opened from the main menu, so the radio button for the module
 * type is clicked before the menu button.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListView;

import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Favorite;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.NtDevice;

/** Heating, loads/lights/blinds, favourites against the NT stand-in, and the control screens' rules. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {

    /**
     * Recreated in each setUp, so no device state carries from one test to the next.
     */
    private NtDevice nt;

    @Before
    public void setUp() throws Exception {
        setWifi(true);
        nt = installedNt();
    }

    @After
    public void tearDown() {
        nt.stop();
    }

    /** Rows of a favourites table: "command/multipleZones/associatedZone" of favourite 1. */
    private static List<String> newestFavourite(String table) {
        // Ordering by zone lets a favourite sent to several zones compare as a fixed list, e.g.
        // "149/1/1" then "149/1/2".
        List<String> rows = new ArrayList<>();
        Cursor c = app().getDb().rawQuery("SELECT command, multipleZones, associatedZone FROM " + table
                + " WHERE favoriteNumber = 1 ORDER BY associatedZone", null);
        while (c.moveToNext()) rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
        c.close();
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static String chosenZones(UserDriver user) {
        StringBuilder names = new StringBuilder();
        // Reads the "zones" extra of the screen now on top, so it only gives an answer once a
        // choice has opened the next screen. Each name ends with ';', so one chosen zone reads
        // "Attic;".
        for (Zone zone : (List<Zone>) user.top().getIntent().getSerializableExtra("zones")) names.append(zone.getName()).append(';');
        return names.toString();
    }

    @Test
    public void heatingReadsAndSendsTheSetpointToTheChosenZones() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        seedZone(nt, 199, 2, "Attic", 2);
        // some_zones, the two row taps and modify choose both zones together, so the order reaches
        // both modules and the favourite is stored with multipleZones 1.
        UserDriver user = UserDriver.launch().click("b_main_control").click("some_zones").item(0).item(1).click("modify");

        user.top(TemperatureMenu.class);
        assertEquals("21.5 ºC", user.text("tv_room_temp"));
        assertEquals("21.0 ºC", user.text("tv_module_temp"));
        // One plus press raises the 21.0 ºC read from the module by half a degree to 21.5 ºC,
        // which goes out as 149.
        user.press("plus_button_temp").click("modify_temp");

        assertEquals(149, nt.setpoint(1));
        assertEquals(149, nt.setpoint(2));
        assertEquals("21.5 ºC", user.text("tv_module_temp"));
        assertEquals(List.of("149/1/1", "149/1/2"), newestFavourite("Favorites"));
    }

    @Test
    public void lightsAndLoadsReadTheStateAndSendTheOrderToTheChosenZones() throws Exception {
        seedZone(nt, 201, 1, "Hall", 1);
        seedZone(nt, 201, 2, "Attic", 2);
        seedZone(nt, 200, 1, "Pump", 1);
        // all_zones chooses every light zone at once and opens LoadMenu directly. The type-200
        // zone takes no part because the lights radio button is set.
        UserDriver user = UserDriver.launch().click("rb_lights").click("b_main_control").click("all_zones");

        user.top(LoadMenu.class);
        assertTrue(user.screen().startsWith("Lights\nOff\n"));
        // Five plus presses from Off give 50 %, and the favourite row stores the percentage 50
        // itself.
        for (int i = 0; i < 5; i++) user.press("b_plus_percentage");
        user.click("b_send_percentage");
        assertEquals(50, nt.level(201, 1));
        assertEquals(50, nt.level(201, 2));
        assertEquals(List.of("50/1/1", "50/1/2"), newestFavourite("Favorites"));
        // Tapping the second zone reads its state back from the device, showing that the order
        // arrived.
        user.item(1);
        assertEquals("50 %", user.text("tv_load_state"));

        // Two back presses return to the main menu so the other-loads type can be picked. Tapping
        // one zone instead of all_zones stores the favourite with multipleZones 0, and type 200
        // keeps it in FavoritesLoad.
        user.back().back().click("rb_others").click("b_main_control").item(0);
        assertTrue(user.screen().startsWith("Other loads\nOff\n"));
        user.click("b_load_on");
        assertEquals(1, nt.level(200, 1));
        assertEquals("ON", user.text("tv_load_state"));
        assertEquals(List.of("1/0/1"), newestFavourite("FavoritesLoad"));
    }

    @Test
    public void favouritesListTheLastFiveAndResendOne() throws Exception {
        seedZone(nt, 201, 1, "Hall", 1);
        seedZone(nt, 201, 2, "Attic", 1);
        // Adds six single-zone favourites of 10 to 60 % and then a seventh sent to both zones. The
        // list shows only the newest five, so row 0 is the 70 % pair and row 4 is 30 %.
        for (int percentage = 10; percentage <= 60; percentage += 10) {
            Favorite.increaseFavID(app().getDb(), 201);
            Favorite.saveFavorite(app().getDb(), 201, percentage, false, 1);
        }
        // Both 70 rows follow one increaseFavID, so they share a number and form one favourite
        // naming Hall and Attic.
        Favorite.increaseFavID(app().getDb(), 201);
        Favorite.saveFavorite(app().getDb(), 201, 70, true, 1);
        Favorite.saveFavorite(app().getDb(), 201, 70, true, 2);

        UserDriver user = UserDriver.launch().click("rb_lights").click("b_main_favorites");
        ListView list = user.top(FavoritesMenu.class).getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Light: 70 %\nHall, Attic\n", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Light: 30 %\nHall\n", texts(list.getAdapter().getView(4, null, list)));

        // Tapping a favourite resends its level to every zone it names.
        user.item(0);
        assertEquals(70, nt.level(201, 1));
        assertEquals(70, nt.level(201, 2));
    }

    /** A zone with modules in the app's tables that the NT does not know: it answers ER. */
    private static void localZone(int type, int id, String name, int modules) {
        ContentValues v = new ContentValues();
        v.put("identifier", id);
        v.put("name", name);
        app().getDb().insert("Zone", null, v);
        for (int m = 0; m < modules; m++) {
            v = new ContentValues();
            v.put("moduleType", type);
            v.put("associatedZone", id);
            app().getDb().insert("Module", null, v);
        }
    }

    @Test
    public void aFavouriteShowsTheErrorOfEachZoneThatAnswersEr() throws Exception {
        // Both zones exist only in the app's tables, so resending the favourite draws an error for
        // each. The dialogs come one at a time, Attic's first, and ok() brings up Hall's.
        localZone(201, 7, "Hall", 1);
        localZone(201, 8, "Attic", 1);
        Favorite.increaseFavID(app().getDb(), 201);
        Favorite.saveFavorite(app().getDb(), 201, 70, true, 7);
        Favorite.saveFavorite(app().getDb(), 201, 70, true, 8);

        UserDriver user = UserDriver.launch().click("rb_lights").click("b_main_favorites").item(0);
        assertTrue(user.screen(), user.screen().contains("modules of zone Attic"));
        user.ok();
        assertTrue(user.screen(), user.screen().contains("modules of zone Hall"));
    }

    @Test
    public void aHeatingFavouriteThatSwitchedTheZoneOffReadsOff() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        Favorite.increaseFavID(app().getDb(), 199);
        Favorite.saveFavorite(app().getDb(), 199, 0, false, 1);   // as Control saves "Off"

        UserDriver user = UserDriver.launch().click("b_main_favorites");
        ListView list = user.top(FavoritesMenu.class).getListView();
        // The heating list renders command 0 as Off rather than as a temperature.
        assertEquals("Temperature: Off\nHall\n", texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void heatingErrorsCountTheChosenZonesModulesAndAZoneLeftWithoutModulesIsReported() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        // Hall answers from the device, while Attic's two modules exist only locally.
        localZone(199, 2, "Attic", 2);
        UserDriver user = UserDriver.launch().click("b_main_control").click("some_zones").item(0).item(1).click("modify");

        // Tapping Attic reads its modules and reports that none of its two answered.
        user.item(1);
        assertTrue(user.screen(), user.screen().contains("0 of 2 modules of zone Attic"));
        user.ok();
        app().getDb().delete("Module", "associatedZone = 2", null);   // Attic's modules gone since the list was made
        // The order still reaches Hall, and the zone now left without modules makes the screen
        // report op_err.
        user.press("plus_button_temp").click("modify_temp");
        assertEquals(149, nt.setpoint(1));
        assertTrue(user.screen(), user.screen().contains(user.top().getString(R.string.op_err)));
    }

    @Test
    public void temperatureButtonsStopAtTheirBoundsInCelsiusAndFahrenheit() throws Exception {
        seedZone(nt, 199, 1, "Hall", 1);
        UserDriver user = UserDriver.launch().click("b_main_control").item(0);
        // Twenty presses from 21.0 ºC would pass 30.0 ºC, so the upper bound holds there. Going
        // down, 59 half-degree steps reach 0.5 ºC and the sixtieth press changes nothing, so ºC
        // never reaches Off by this button.
        for (int i = 0; i < 20; i++) user.press("plus_button_temp");
        assertEquals("30.0 ºC", user.text("tv_module_temp"));
        for (int i = 0; i < 60; i++) user.press("less_button_temp");
        assertEquals("0.5 ºC", user.text("tv_module_temp"));

        // The screen is left and reopened after the units setting changes; with 36 it then shows
        // 32.0 ºF.
        Prefs.get(app()).edit().putInt("heating_units", 36).commit();
        user.back().item(0);
        assertEquals("32.0 ºF", user.text("tv_module_temp"));
        // Two presses down from 32.0 ºF reach Off, and one press up from Off lands on 33.0 ºF.
        user.press("less_button_temp").press("less_button_temp");
        assertEquals("Off", user.text("tv_module_temp"));
        user.press("plus_button_temp");
        assertEquals("33.0 ºF", user.text("tv_module_temp"));
        // Sixty presses cover the 53 one-degree steps to 86.0 ºF, the upper bound, and the order
        // carries 86 as is.
        for (int i = 0; i < 60; i++) user.press("plus_button_temp");
        assertEquals("86.0 ºF", user.text("tv_module_temp"));
        user.click("modify_temp");
        assertEquals(86, nt.setpoint(1));
    }

    @Test
    public void zonesAreChosenOneByATapOrWithModifyWhereAllTicksAndUnticksEveryRow() throws Exception {
        seedZone(nt, 202, 1, "Hall", 1);
        seedZone(nt, 202, 2, "Attic", 1);
        UserDriver user = UserDriver.launch().click("rb_blinds").click("b_main_control").item(1);
        assertEquals("Attic;", chosenZones(user));

        // Pressing all_zones twice ticks and then unticks every row, so modify with nothing chosen
        // leaves MenuSelectZone on top.
        user.back().click("some_zones").click("all_zones").click("all_zones").click("modify");
        user.top(MenuSelectZone.class);
        // Ticking all and then tapping Hall unticks only Hall, so the chosen list is Attic alone.
        user.click("all_zones").item(0).click("modify");
        assertEquals("Attic;", chosenZones(user));
    }
}
