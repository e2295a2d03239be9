/*
 * Checks the app's first screen. With no saved login it opens on the front sign-in card, showing a
 * live clock and the date, and each of the three tabs shows only its own layout. With a saved
 * staff email and session cookie it opens on the attendance dashboard instead.
 */
package com.pelrator.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void opensOnFrontSignInWithoutSavedLoginAndSwitchesTabs() {
        start();
        assertTrue(shown(R.id.cardFrontLogin));
        assertFalse(shown(R.id.layoutAttendanceDashboard));
        // The clock must show hh:mm:ss followed by a space and some suffix, so a bare 24-hour time
        // fails this check.
        assertTrue(text(R.id.tvLiveClock).matches("\\d\\d:\\d\\d:\\d\\d .+"));
        assertFalse(text(R.id.tvCurrentDate).isEmpty());

        click(R.id.btnTabAuthenticator);
        assertTrue(shown(R.id.layoutAuthenticator));
        assertFalse(shown(R.id.layoutAttendance));
        click(R.id.btnTabSettings);
        assertTrue(shown(R.id.layoutSettings));
        assertFalse(shown(R.id.layoutAuthenticator));
        assertEquals(serverUrl, text(R.id.etServerUrl));
        click(R.id.btnTabAttendance);
        assertTrue(shown(R.id.layoutAttendance));
        assertFalse(shown(R.id.layoutSettings));
    }

    @Test
    public void opensOnDashboardWithSavedSessionCookie() {
        prefs.edit().putString("staff_email", "asha@acme.example").putString("session_cookie", "PSESSION=old").commit();
        start();
        assertTrue(shown(R.id.layoutAttendanceDashboard));
        assertFalse(shown(R.id.cardFrontLogin));
        assertEquals("ASHA", text(R.id.tvStaffName));
    }
}
