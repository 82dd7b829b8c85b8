/*
 * Starts MainActivity with Wi-Fi on and tasks inline, and checks both kinds of start. With no
 * stored installation it asks for one in a dialog. With one stored, it points the application's
 * connection at that address and port, and the menu opens the chosen screen for the type set by
 * the radio buttons.
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        inlineTasks();
        setWifi(true);
    }

    @Test
    public void firstRunAsksForTheInitialInstallation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending work before the dialog is looked up.
        idle();

        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.initial_installation_msg)));
    }

    @Test
    public void installationPointsTheConnectionAtTheNtAndTheMenuOpensScreensForTheChosenType() {
        // A stored installation replaces the first-run dialog.
        storeInstallation("127.0.0.1", 6653, 1234, 5678, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertNull(latestDialog());
        assertEquals("127.0.0.1", app().getConnection().getAddressAsString());
        assertEquals(6653, app().getConnection().getPort());

        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.main_favorites)));
        // The lights radio button sets the type passed on, so the favourites screen receives
        // ModuleType 201.
        main.findViewById(R.id.rb_lights).performClick();
        main.findViewById(R.id.b_main_favorites).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoritesMenu.class.getName(), started.getComponent().getClassName());
        assertEquals(201, started.getIntExtra("ModuleType", -1));
    }
}
