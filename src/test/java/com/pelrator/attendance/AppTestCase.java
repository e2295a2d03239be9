package com.pelrator.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.pelrator.attendance.stubs.AndroidKeyStoreProvider;
import com.pelrator.attendance.stubs.AttendanceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the attendance server stand-in, points server_url at it and starts MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected AttendanceServer server;
    /** The seeded tenant "acme": the server reads it at each request, so a test may change it at any time. */
    protected JSONObject acme;
    protected String serverUrl;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        acme = seed.getJSONObject("tenants").getJSONObject("acme");
        server = new AttendanceServer(0, seed);
        serverUrl = "http://127.0.0.1:" + server.listen();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pelrator_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server_url", serverUrl).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts with a saved sign-in, as a staff member who signed in before. */
    protected void startSignedIn(String email, String password) {
        prefs.edit().putString("tenant_slug", "acme").putString("staff_email", email)
                .putString("staff_password", SecurityHelper.encrypt(password)).commit();
        start();
    }

    protected void signInOnFrontCard(String email, String password) {
        type(R.id.etFrontTenantSlug, "acme");
        type(R.id.etFrontStaffEmail, email);
        type(R.id.etFrontStaffPassword, password);
        click(R.id.btnFrontLogin);
    }

    /** Taps a scan button, checks that the scanner screen starts, and hands back what it read. */
    protected void scan(int buttonId, String contents) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(buttonId);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
    }

    /** The title and message of the dialog on screen. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return "";
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every request that the app sent from its own threads (named "Thread-N") has been answered and applied. */
    protected static void settle() throws InterruptedException {
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Thread-\\d+")));
        idle();
    }

    /** Lets the app's network threads answer: idles the main looper until the condition holds, for 10 s at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
