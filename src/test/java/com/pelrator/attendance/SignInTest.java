package com.pelrator.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrator.attendance.stubs.AttendanceServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    @Test
    public void passwordSignInChecksInputShowsServerErrorAndSavesTheLogin() throws Exception {
        start();
        type(R.id.etFrontTenantSlug, "");
        click(R.id.btnFrontLogin);
        assertEquals("Please enter Company / Tenant slug", text(R.id.tvFrontLoginError));
        type(R.id.etFrontTenantSlug, "acme");
        type(R.id.etFrontStaffEmail, "asha");
        click(R.id.btnFrontLogin);
        assertEquals("Please enter a valid staff email address", text(R.id.tvFrontLoginError));
        signInOnFrontCard("asha@acme.example", "");
        assertEquals("Please enter staff password", text(R.id.tvFrontLoginError));

        signInOnFrontCard("asha@acme.example", "wrong");
        waitUntil(() -> text(R.id.tvFrontLoginError).equals("Invalid email or password"));
        assertFalse(shown(R.id.layoutAttendanceDashboard));

        // a 200 reply whose JSON says success false is a refusal too
        type(R.id.etFrontTenantSlug, "nowhere");
        type(R.id.etFrontStaffPassword, "asha-pass");
        click(R.id.btnFrontLogin);
        waitUntil(() -> text(R.id.tvFrontLoginError).equals("Unknown company / tenant: nowhere"));
        assertFalse(shown(R.id.layoutAttendanceDashboard));
        assertEquals("", prefs.getString("staff_email", ""));

        signInOnFrontCard("asha@acme.example", "asha-pass");
        waitUntil(() -> text(R.id.tvStaffName).equals("ASHA RAO"));
        assertTrue(shown(R.id.layoutAttendanceDashboard));
        assertFalse(shown(R.id.cardFrontLogin));
        assertEquals("AR", text(R.id.tvAvatarInitials));
        assertEquals("ACME • ACTIVE", text(R.id.tvTenantBadge));
        assertEquals("acme", prefs.getString("tenant_slug", ""));
        assertEquals("asha@acme.example", prefs.getString("staff_email", ""));
        assertTrue(prefs.getString("session_cookie", "").startsWith("PSESSION="));

        controller.pause().stop().destroy();
        start();
        assertTrue(shown(R.id.layoutAttendanceDashboard));
        assertEquals("ASHA RAO", text(R.id.tvStaffName));
    }

    @Test
    public void twoFactorSignInByTypedCode() throws Exception {
        start();
        signInOnFrontCard("vikram@acme.example", "vikram-pass");
        waitUntil(() -> shown(R.id.llFront2faForm));
        assertFalse(shown(R.id.llFrontCredentialsForm));
        assertEquals("Account: vikram@acme.example", text(R.id.tvFront2faEmail));

        type(R.id.etFront2faCode, "123");
        click(R.id.btnFrontVerifyTotp);
        assertEquals("Please enter the 6-digit TOTP code", text(R.id.tvFront2faError));
        type(R.id.etFront2faCode, "000000");
        click(R.id.btnFrontVerifyTotp);
        waitUntil(() -> text(R.id.tvFront2faError).equals("Invalid 2FA code"));

        click(R.id.btnFrontBackToPassword);
        assertTrue(shown(R.id.llFrontCredentialsForm));
        assertFalse(shown(R.id.llFront2faForm));

        click(R.id.btnFrontLogin);
        waitUntil(() -> shown(R.id.llFront2faForm));
        type(R.id.etFront2faCode, AttendanceServer.currentCode("JBSWY3DPEHPK3PXP"));
        click(R.id.btnFrontVerifyTotp);
        waitUntil(() -> text(R.id.tvStaffName).equals("VIKRAM KUMAR"));
        assertFalse(shown(R.id.cardFrontLogin));
        assertEquals("Verify Code & Sign In", text(R.id.btnFrontVerifyTotp));
    }

    @Test
    public void switchUserKeepsTenantAndEmailAndClearsPassword() {
        startSignedIn("asha@acme.example", "asha-pass");
        assertTrue(shown(R.id.layoutAttendanceDashboard));
        click(R.id.btnSwitchUser);
        assertTrue(shown(R.id.cardFrontLogin));
        assertFalse(shown(R.id.layoutAttendanceDashboard));
        assertEquals("acme", text(R.id.etFrontTenantSlug));
        assertEquals("asha@acme.example", text(R.id.etFrontStaffEmail));
        assertEquals("", text(R.id.etFrontStaffPassword));
    }

    @Test
    public void settingsSaveAndTestConnection() throws Exception {
        start();
        click(R.id.btnTabSettings);
        type(R.id.etServerUrl, serverUrl + "/");
        type(R.id.etTenantSlug, "acme");
        type(R.id.etStaffEmail, "asha@acme.example");
        type(R.id.etStaffPassword, "wrong");
        click(R.id.btnSaveSettings);
        waitUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(serverUrl, prefs.getString("server_url", ""));
        assertTrue(shown(R.id.layoutSettings));

        type(R.id.etTenantSlug, "nowhere");
        type(R.id.etStaffPassword, "asha-pass");
        click(R.id.btnSaveSettings);
        waitUntil(() -> "Unknown company / tenant: nowhere".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.layoutSettings));

        type(R.id.etTenantSlug, "acme");
        click(R.id.btnSaveSettings);
        waitUntil(() -> shown(R.id.layoutAttendanceDashboard));
        assertTrue(shown(R.id.layoutAttendance));
        assertEquals("Save & Test Connection", text(R.id.btnSaveSettings));
        assertEquals("asha-pass", SecurityHelper.decrypt(prefs.getString("staff_password", "")));

        click(R.id.btnTabSettings);
        type(R.id.etStaffEmail, "vikram@acme.example");
        type(R.id.etStaffPassword, "vikram-pass");
        click(R.id.btnSaveSettings);
        waitUntil(() -> shown(R.id.llFront2faForm));
        assertTrue(shown(R.id.layoutAttendance));
        assertEquals("Account: vikram@acme.example", text(R.id.tvFront2faEmail));
    }

    @Test
    public void logoutClearsCookieAndPassword() {
        prefs.edit().putString("session_cookie", "PSESSION=abc").commit();
        startSignedIn("asha@acme.example", "asha-pass");
        click(R.id.btnTabSettings);
        click(R.id.btnLogoutSettings);
        assertEquals("", prefs.getString("session_cookie", "x"));
        assertEquals("", prefs.getString("staff_password", "x"));
        assertTrue(shown(R.id.layoutAttendance));
        assertTrue(shown(R.id.cardFrontLogin));
        assertEquals("", text(R.id.etStaffPassword));
    }
}
