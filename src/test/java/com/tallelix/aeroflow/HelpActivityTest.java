/*
 * Opens the help screen from the main menu against an installed NtDevice and reads what it shows.
 * It checks the app's version and the firmware, installation id and address the device reports. It
 * also checks the message for a wrong-installation or blocked-communications state set on the
 * application. The device is started inside each test and stopped in tearDown.
 */
package com.tallelix.aeroflow;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NtDevice;

/** Help shows the app's version and what the NT reports. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private NtDevice nt;

    @After
    public void tearDown() {
        nt.stop();
    }

    @Test
    public void helpShowsVersionFirmwareInstallationAndAddress() throws Exception {
        nt = TestSupport.installedNt();
        UserDriver user = UserDriver.launch().click("b_main_help");

        user.top(HelpActivity.class);
        // The port is compared with the one the NtDevice listens on, and no dialog may be open
        // when the installation is in order.
        assertEquals("v0.98", user.text("tv_version_name"));
        assertEquals("190520", user.text("tv_help_firmware"));
        assertEquals("1234-5678/12345", user.text("tv_help_inst_id"));
        assertEquals("127.0.0.1", user.text("tv_help_ip"));
        assertEquals(String.valueOf(nt.getPort()), user.text("tv_help_port"));
        assertNull(user.dialog());
    }

    @Test
    public void helpNamesTheProblemOfEachState() throws Exception {
        nt = TestSupport.installedNt();
        UserDriver user = UserDriver.launch();
        // The flag is set after launch but before help opens, so help sees it when it starts.
        TestSupport.app().setWrongInstallation(true);
        user.click("b_main_help");
        assertTrue(user.screen(), user.screen().contains("Wrong installation"));

        // Two back presses leave help before the flags change. Clearing the wrong-installation
        // flag lets the blocked state be the one reported.
        user.back().back();
        TestSupport.app().setWrongInstallation(false);
        TestSupport.app().setCommunicationsBlocked(true);
        user.click("b_main_help");
        assertTrue(user.screen(), user.screen().contains("Resynchronisation"));
    }
}
