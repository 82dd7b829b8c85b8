/*
 * Exercises the database rules directly on app().getDb() with tasks run inline. It covers how
 * Favorite numbers and trims favourites, how Zone counts modules in the table that matches a
 * module type, and how the installation row maps to General. It also covers how Alert formats
 * delays and how MyLifecycleHandler tracks whether any screen is started. Each test seeds its own
 * rows and reads them back through entity methods or the count helper.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallelix.aeroflow.utils.dbentities.Alert;
import com.tallelix.aeroflow.utils.dbentities.Favorite;
import com.tallelix.aeroflow.utils.dbentities.General;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules under the jobs: favourites' numbering, zones' module counts, alerts, the background flag. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Before
    public void setUp() {
        inlineTasks();
    }

    private static void module(SQLiteDatabase db, String table, int type, int zone) {
        ContentValues v = new ContentValues();
        v.put("moduleType", type);
        v.put("associatedZone", zone);
        db.insert(table, null, v);
    }

    /**
     * Returns the first column of the first row, so it serves both COUNT(*) and single-value
     * queries.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aSixthFavouriteDropsTheOldestAndLoadsKeepTheirOwnTable() {
        SQLiteDatabase db = app().getDb();
        // Saves six favourites with commands 21 to 26 on one type. Only five are kept, the oldest
        // (21) goes, and number 1 names the newest, 26.
        for (int command = 1; command <= 6; command++) {
            Favorite.increaseFavID(db, 199);
            Favorite.saveFavorite(db, 199, 20 + command, false, 1);
        }
        // Type 200 keeps a separate table, so its two-zone favourite is number 1 there and leaves
        // the five heating rows untouched.
        Favorite.increaseFavID(db, 200);
        Favorite.saveFavorite(db, 200, 1, true, 3);
        Favorite.saveFavorite(db, 200, 1, true, 4);

        assertEquals(5, count(db, "SELECT COUNT(*) FROM Favorites"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM Favorites WHERE command = 21"));
        assertEquals(26, count(db, "SELECT command FROM Favorites WHERE favoriteNumber = 1"));
        assertEquals(2, count(db, "SELECT COUNT(*) FROM FavoritesLoad WHERE favoriteNumber = 1"));
    }

    @Test
    public void zonesCountTheirModulesPerTypeAndTable() {
        SQLiteDatabase db = app().getDb();
        db.execSQL("INSERT INTO Zone (identifier, name) VALUES (1, 'Hall'), (2, 'Attic')");
        db.execSQL("INSERT INTO ZoneLoad (identifier, name) VALUES (1, 'Pump')");
        // Hall has two heating modules and a light in Module, plus a type-200 module in
        // ModuleLoad; getNumberOfModules picks the table from the type.
        module(db, "Module", 199, 1);
        module(db, "Module", 199, 1);
        module(db, "Module", 201, 1);
        module(db, "ModuleLoad", 200, 1);

        Zone hall = new Zone(1, "Hall");
        assertEquals(2, hall.getNumberOfModules(db, 199));
        assertEquals(1, hall.getNumberOfModules(db, 201));
        assertEquals(1, hall.getNumberOfModules(db, 200));
        assertEquals(2, app().getDbHelper().getNumberOfModules(199, 1));
        assertEquals(0, app().getDbHelper().getNumberOfModules(202, 1));
        // getNumberOfZones counts every zone row in the type's table, Attic included although it
        // has no modules. getZonesWithMod lists only zones holding that type and gives null, not
        // an empty list, when none do.
        assertEquals(2, Zone.getNumberOfZones(199, db));
        assertEquals(1, Zone.getNumberOfZones(200, db));
        assertEquals(1, Zone.getZonesWithMod(db, 199).size());
        assertNull(Zone.getZonesWithMod(db, 202));

        // Deleting Hall for heating removes its heating modules and its Zone row but keeps its
        // light module.
        assertTrue(hall.deleteZoneInDB(db, 199));
        assertEquals(0, hall.getNumberOfModules(db, 199));
        assertEquals(1, hall.getNumberOfModules(db, 201));
        assertEquals(1, Zone.getNumberOfZones(199, db));
    }

    @Test
    public void generalMapsTheInstallationRow() {
        // With no installation row yet, getGeneral gives null.
        assertNull(app().getDbHelper().getGeneral());
        storeInstallation("127.0.0.1", 6653, 1, 2, 7);
        General general = app().getDbHelper().getGeneral();
        assertEquals("127.0.0.1", general.getMainUrl());
        assertEquals(6653, general.getMainPort());
    }

    @Test
    public void alertDelaysShowAsMinutesAndSecondsAndStepsAsPlusMinusOne() {
        int delay = 7; // 7 steps of 15 s
        // Delays count 15-second steps: 7 splits into 7 / 4 = 1 minute and 7 % 4 = 3 quarter
        // minutes, shown as "01:45".
        assertEquals("01:45", Alert.getDelayToDisplay(delay / 4, Alert.getSecondToDisplay(delay % 4)));
        // Commands 3 and 4 come back as +1 and -1 steps, while a plain temperature such as 21
        // passes unchanged.
        assertEquals(1, Alert.getTempToDisplayFromCommand(3, 39));
        assertEquals(-1, Alert.getTempToDisplayFromCommand(4, 39));
        assertEquals(21, Alert.getTempToDisplayFromCommand(21, 39));
    }

    @Test
    public void theApplicationIsInTheBackgroundOnceNoScreenIsStarted() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // With two screens started, stopping one leaves the app in the foreground. Stopping both
        // puts it in the background, and restarting one brings it back.
        first.pause().stop();
        assertFalse(MyLifecycleHandler.isApplicationInBackground());
        second.pause().stop();
        assertTrue(MyLifecycleHandler.isApplicationInBackground());
        second.start().resume();
        assertFalse(MyLifecycleHandler.isApplicationInBackground());
    }
}
