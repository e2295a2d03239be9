/*
 * Runs a single-screen staff attendance client. It logs in with a form POST and handles a server
 * 2FA challenge, either with a typed code or with a code generated on the device after a
 * fingerprint check. It keeps authenticator accounts encrypted in SharedPreferences, approves web
 * sign-ins from scanned QR codes, and records punches gated by a GPS geofence and an optional
 * kiosk token. SharedPreferences holds the server URL, tenant, email, encrypted password, session
 * cookie and cached geofence values, and every network call reads and refreshes them. Requests run
 * on fresh threads and return to the UI through runOnUiThread, and the sessionCookie field is
 * overwritten by whichever response last carried a Set-Cookie header.
 */
package com.pelrator.attendance;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult uses to route results. The location request
     * asks for fine and coarse together. The camera request re-runs whichever scanner is stored in
     * scannerAwaitingCamera.
     */
    private static final int PERMISSION_REQ_LOCATION = 1001;
    private static final int PERMISSION_REQ_CAMERA = 1002;

    // UI Tabs
    private Button btnTabAttendance, btnTabAuthenticator, btnTabSettings;
    private View layoutAttendance, layoutAuthenticator, layoutSettings;

    // Front Login & Dashboard Views
    private CardView cardFrontLogin;
    private LinearLayout llFrontCredentialsForm;
    private EditText etFrontTenantSlug, etFrontStaffEmail, etFrontStaffPassword;
    private Button btnFrontLogin, btnFrontQuickBiometric;
    private TextView tvFrontLoginError;

    // Front 2FA Login Views
    private LinearLayout llFront2faForm;
    private TextView tvFront2faEmail;
    private Button btnFrontBiometricLogin;
    private EditText etFront2faCode;
    private Button btnFrontVerifyTotp, btnFrontBackToPassword;
    private TextView tvFront2faError;

    // Attendance Views
    private View layoutAttendanceDashboard;
    private TextView tvAvatarInitials, tvStaffName, tvTenantBadge;
    private Button btnSwitchUser;
    private TextView tvLiveClock, tvCurrentDate;
    private TextView tvPunchInTime, tvPunchOutTime;
    private CardView cardGpsStatus;
    private TextView tvGpsIcon, tvGpsTitle, tvGpsSubtitle;
    private TextView tvPunchFeedback;
    private EditText etKioskToken;
    private Button btnExecutePunch;
    private View btnRefreshGps;
    private Button btnScanQr;
    private Button btnScanWebLoginQr;

    // Offline Authenticator Views
    private Button btnAddTotpSecret;
    private Button btnScanTotpQr;
    private CardView cardTotpEmptyState;
    private LinearLayout llTotpAccountsContainer;
    /**
     * Main-looper handler that drives the once-per-second clock and authenticator-code refresh.
     * The refresh runnable reposts itself on this handler, so only the
     * removeCallbacksAndMessages(null) in onDestroy ends the loop.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    // Settings Views
    private EditText etServerUrl, etTenantSlug, etStaffEmail, etStaffPassword;
    private Button btnSaveSettings, btnLogoutSettings;
    private SwitchCompat switchBiometricLock;

    // SharedPreferences & Data
    private SharedPreferences prefs;
    private LocationManager locationManager;
    /**
     * Latest fix from the one-shot listener or from a last-known location. It stays null until the
     * first fix, and doPunch refuses to punch while it is null and the geofence is enabled.
     */
    private Location currentLocation = null;
    private LocationListener locationListener;
    /**
     * Credentials held between a requires2fa login response and submit2faLogin. Both the
     * typed-code button and the biometric path read them. resetToPasswordLogin clears only the
     * password.
     */
    private String pending2faTenant = "", pending2faEmail = "", pending2faPassword = "";
    /**
     * Starts true so the first onResume can show the lock prompt, and is set true again by every
     * onStop that was not caused by an in-app scanner. It is cleared by a successful fingerprint
     * or when the device cannot do biometrics.
     */
    private boolean isAppLocked = true;
    /**
     * True while a scanner launched from this activity is in front. The onStop/onResume pair that
     * the scanner causes therefore neither relocks the app nor prompts for a fingerprint. Each
     * launcher callback resets it.
     */
    private boolean isScanningInternal = false;
    /**
     * Scanner to start once camera permission is granted. Each scanner start method stores itself
     * here before requesting the permission, so the grant resumes the scan the user actually
     * chose.
     */
    private Runnable scannerAwaitingCamera = this::startQrScanner;

    /**
     * Holds only the name=value part of the first Set-Cookie header, for example "sid=abc" from
     * "sid=abc; Path=/". It is sent as the Cookie header on punch and config requests and is
     * restored from prefs in onCreate.
     */
    private String sessionCookie = "";

    // Dynamic Geofence cached values
    private double officeLat = 12.933141;
    private double officeLng = 77.486641;
    private double allowedRadiusMeters = 100.0;
    private boolean geofenceEnabled = true;
    /**
     * When true, doPunch refuses to send a punch without a kiosk token. The value comes from
     * server config and is cached in prefs.
     */
    private boolean qrAttendanceEnabled = false;

    /**
     * Local copy of today's punch state, set from punch responses and from config. A completed
     * shift blocks any further punch locally and keeps the punch button disabled.
     */
    private boolean isPunchedIn = false;
    private boolean isShiftCompleted = false;

    // QR Scanner Launchers
    private final ActivityResultLauncher<ScanOptions> qrScannerLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // All three launchers use the same ScanContract and differ only in the handler
                // they call. The flag is cleared before the null check, so a cancelled scan (null
                // contents) also restores normal lock behaviour on the next stop and resume.
                isScanningInternal = false;
                if (result.getContents() != null) {
                    handleScannedQr(result.getContents().trim());
                }
            });

    /**
     * Result of the authenticator-setup scanner started from the Authenticator tab.
     */
    private final ActivityResultLauncher<ScanOptions> totpScannerLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                isScanningInternal = false;
                if (result.getContents() != null) {
                    handleScannedTotpQr(result.getContents().trim());
                }
            });

    /**
     * Result of the web sign-in scanner. Its handler may still hand authenticator-setup codes over
     * to the TOTP path.
     */
    private final ActivityResultLauncher<ScanOptions> webQrScannerLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                isScanningInternal = false;
                if (result.getContents() != null) {
                    handleScannedWebQr(result.getContents().trim());
                }
            });

    /**
     * In-memory source of truth for the Authenticator tab. Every change goes through
     * saveTotpAccounts and then renderTotpAccounts so that prefs and the card list stay in step.
     */
    private final List<TotpAccount> totpAccounts = new ArrayList<>();

    /**
     * One authenticator entry. It is serialized as one element of the encrypted JSON array stored
     * under the "totp_accounts_json" key, and the refresh timer finds it again through each card's
     * view tag.
     */
    public static class TotpAccount {
        public String id;
        public String accountLabel;
        public String issuer;
        public String secret;
        public long addedAt;

        /**
         * Null arguments are replaced with defaults: a random UUID id, a generic label, the
         * default issuer and an empty secret. Callers can therefore read the fields without null
         * checks.
         */
        public TotpAccount(String id, String accountLabel, String issuer, String secret, long addedAt) {
            this.id = id != null ? id : UUID.randomUUID().toString();
            this.accountLabel = accountLabel != null ? accountLabel : "Account";
            this.issuer = issuer != null ? issuer : "Pelrator";
            this.secret = secret != null ? secret : "";
            this.addedAt = addedAt;
        }

        /**
         * Exceptions from put are swallowed, so a partially filled object is returned instead of
         * failing the whole save.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("accountLabel", accountLabel);
                obj.put("issuer", issuer);
                obj.put("secret", secret);
                obj.put("addedAt", addedAt);
            } catch (Exception ignored) {}
            return obj;
        }

        /**
         * Missing keys fall back to the same defaults as the constructor. An entry without
         * "addedAt" gets the current time at load, and that time becomes permanent on the next
         * save.
         */
        public static TotpAccount fromJson(JSONObject obj) {
            if (obj == null) return null;
            String id = obj.optString("id", UUID.randomUUID().toString());
            String accountLabel = obj.optString("accountLabel", "Account");
            String issuer = obj.optString("issuer", "Pelrator");
            String secret = obj.optString("secret", "");
            long addedAt = obj.optLong("addedAt", System.currentTimeMillis());
            return new TotpAccount(id, accountLabel, issuer, secret, addedAt);
        }
    }

    /**
     * The night mode is forced before super.onCreate so the activity is created with the light
     * theme. prefs must exist before initViews, which reads the biometric-lock flag. Accounts are
     * rendered before the timer starts walking the cards. Cached geofence values are loaded before
     * setupLocation can draw the first distance card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the default night mode before super.onCreate avoids recreating the activity
        // after it is built.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same preferences file backs every saved credential, cookie, geofence value and
        // authenticator account in this activity.
        prefs = getSharedPreferences("pelrator_prefs", MODE_PRIVATE);
        sessionCookie = prefs.getString("session_cookie", "");

        initViews();
        loadTotpAccounts();
        renderTotpAccounts();

        setupTabs();
        setupClockAndTotpTimer();
        // Fills the Settings fields and loads the cached geofence values into the fields that
        // updateDistanceCard and doPunch compare against.
        loadSavedSettings();
        setupLocation();

        updateLoginState(); // Automatically load profile or show front login
        fetchAttendanceConfig();
    }

    /**
     * The lock prompt is skipped when returning from an in-app scanner. Config is fetched again on
     * every resume. Location updates restart only if permission is already granted, because the
     * first request is made by setupLocation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isScanningInternal) {
            checkAndPromptAppLock();
        }
        fetchAttendanceConfig();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        }
    }

    /**
     * Stopping for any reason other than an in-app scan re-arms the biometric lock for the next
     * onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isScanningInternal) {
            isAppLocked = true;
        }
    }

    /**
     * Ends the refresh loop and detaches any still-waiting location listener. locationManager is
     * always set in onCreate before this can run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacksAndMessages(null);
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Must run before any other setup step because all later methods use these view fields
     * directly. It also wires every button to its handler.
     */
    private void initViews() {
        tvLiveClock = findViewById(R.id.tvLiveClock);
        btnTabAttendance = findViewById(R.id.btnTabAttendance);
        btnTabAuthenticator = findViewById(R.id.btnTabAuthenticator);
        btnTabSettings = findViewById(R.id.btnTabSettings);
        layoutAttendance = findViewById(R.id.layoutAttendance);
        layoutAuthenticator = findViewById(R.id.layoutAuthenticator);
        layoutSettings = findViewById(R.id.layoutSettings);

        cardFrontLogin = findViewById(R.id.cardFrontLogin);
        llFrontCredentialsForm = findViewById(R.id.llFrontCredentialsForm);
        etFrontTenantSlug = findViewById(R.id.etFrontTenantSlug);
        etFrontStaffEmail = findViewById(R.id.etFrontStaffEmail);
        etFrontStaffPassword = findViewById(R.id.etFrontStaffPassword);
        btnFrontLogin = findViewById(R.id.btnFrontLogin);
        btnFrontQuickBiometric = findViewById(R.id.btnFrontQuickBiometric);
        tvFrontLoginError = findViewById(R.id.tvFrontLoginError);

        llFront2faForm = findViewById(R.id.llFront2faForm);
        tvFront2faEmail = findViewById(R.id.tvFront2faEmail);
        btnFrontBiometricLogin = findViewById(R.id.btnFrontBiometricLogin);
        etFront2faCode = findViewById(R.id.etFront2faCode);
        btnFrontVerifyTotp = findViewById(R.id.btnFrontVerifyTotp);
        btnFrontBackToPassword = findViewById(R.id.btnFrontBackToPassword);
        tvFront2faError = findViewById(R.id.tvFront2faError);

        layoutAttendanceDashboard = findViewById(R.id.layoutAttendanceDashboard);
        tvAvatarInitials = findViewById(R.id.tvAvatarInitials);
        tvStaffName = findViewById(R.id.tvStaffName);
        tvTenantBadge = findViewById(R.id.tvTenantBadge);
        btnSwitchUser = findViewById(R.id.btnSwitchUser);

        tvCurrentDate = findViewById(R.id.tvCurrentDate);
        tvPunchInTime = findViewById(R.id.tvPunchInTime);
        tvPunchOutTime = findViewById(R.id.tvPunchOutTime);
        cardGpsStatus = findViewById(R.id.cardGpsStatus);
        tvGpsIcon = findViewById(R.id.tvGpsIcon);
        tvGpsTitle = findViewById(R.id.tvGpsTitle);
        tvGpsSubtitle = findViewById(R.id.tvGpsSubtitle);
        tvPunchFeedback = findViewById(R.id.tvPunchFeedback);
        etKioskToken = findViewById(R.id.etKioskToken);
        btnExecutePunch = findViewById(R.id.btnExecutePunch);
        btnRefreshGps = findViewById(R.id.btnRefreshGps);
        btnScanQr = findViewById(R.id.btnScanQr);
        btnScanWebLoginQr = findViewById(R.id.btnScanWebLoginQr);

        btnAddTotpSecret = findViewById(R.id.btnAddTotpSecret);
        btnScanTotpQr = findViewById(R.id.btnScanTotpQr);
        cardTotpEmptyState = findViewById(R.id.cardTotpEmptyState);
        llTotpAccountsContainer = findViewById(R.id.llTotpAccountsContainer);

        etServerUrl = findViewById(R.id.etServerUrl);
        etTenantSlug = findViewById(R.id.etTenantSlug);
        etStaffEmail = findViewById(R.id.etStaffEmail);
        etStaffPassword = findViewById(R.id.etStaffPassword);
        btnSaveSettings = findViewById(R.id.btnSaveSettings);
        btnLogoutSettings = findViewById(R.id.btnLogoutSettings);
        switchBiometricLock = findViewById(R.id.switchBiometricLock);

        // Listeners for Front Login
        btnFrontLogin.setOnClickListener(v -> doFrontLogin());

        btnFrontQuickBiometric.setOnClickListener(v -> promptFrontQuickBiometricLogin());

        btnFrontBackToPassword.setOnClickListener(v -> resetToPasswordLogin());

        btnFrontVerifyTotp.setOnClickListener(v -> {
            // Only the length is checked, so six non-digit characters are still submitted. The
            // code is sent with the credentials stored by handle2faChallenge.
            String manualCode = etFront2faCode.getText().toString().trim();
            if (manualCode.length() != 6) {
                tvFront2faError.setText("Please enter the 6-digit TOTP code");
                tvFront2faError.setVisibility(View.VISIBLE);
                return;
            }
            submit2faLogin(pending2faTenant, pending2faEmail, pending2faPassword, manualCode);
        });

        // Keeps the saved tenant and email in prefs and in the form but blanks the password field,
        // so signing in again needs the password or quick biometric sign-in.
        btnSwitchUser.setOnClickListener(v -> {
            // Return to front screen without erasing tenant/email
            showFrontLogin(true);
        });

        btnExecutePunch.setOnClickListener(v -> doPunch());
        // Refreshes both the position and the geofence settings, so the distance card uses current
        // values on both sides.
        btnRefreshGps.setOnClickListener(v -> {
            requestLocationUpdates();
            fetchAttendanceConfig();
        });
        btnScanQr.setOnClickListener(v -> startQrScanner());
        btnScanWebLoginQr.setOnClickListener(v -> startWebQrScanner());

        btnAddTotpSecret.setOnClickListener(v -> showAddTotpDialog());
        btnScanTotpQr.setOnClickListener(v -> startTotpQrScanner());

        btnSaveSettings.setOnClickListener(v -> saveSettingsAndLogin());
        btnLogoutSettings.setOnClickListener(v -> doLogout());

        // The saved state is applied before the listener is attached, so restoring the switch does
        // not start an enable prompt.
        if (switchBiometricLock != null) {
            switchBiometricLock.setChecked(prefs.getBoolean("biometric_lock_enabled", false));
            switchBiometricLock.setOnCheckedChangeListener((buttonView, isChecked) -> {
                toggleBiometricAppLock(isChecked);
            });
        }
    }

    private void setupTabs() {
        btnTabAttendance.setOnClickListener(v -> switchTab(0));
        btnTabAuthenticator.setOnClickListener(v -> switchTab(1));
        btnTabSettings.setOnClickListener(v -> switchTab(2));
    }

    /**
     * Index 0 is Attendance, 1 is Authenticator and 2 is Settings. Any other index hides all three
     * panes and greys all three tabs.
     */
    private void switchTab(int index) {
        layoutAttendance.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        layoutAuthenticator.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        layoutSettings.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        
        // Resources.getColor(int) is the older overload that uses the activity theme implicitly.
        int colorSelected = getResources().getColor(R.color.primary);
        int colorUnselected = getResources().getColor(R.color.text_muted);
        
        btnTabAttendance.setTextColor(index == 0 ? colorSelected : colorUnselected);
        btnTabAuthenticator.setTextColor(index == 1 ? colorSelected : colorUnselected);
        btnTabSettings.setTextColor(index == 2 ? colorSelected : colorUnselected);
    }

    /* ═══════════════ LOGIN & PERSISTENCE ═══════════════ */

    private void updateLoginState() {
        // The dashboard appears when an email is saved and either a decryptable password or a
        // session cookie exists. After doLogout both of those are blank, so the front login shows
        // even though the email remains.
        String email = prefs.getString("staff_email", "");
        String encryptedPass = prefs.getString("staff_password", "");
        String plainPass = SecurityHelper.decrypt(encryptedPass);
        String cookie = prefs.getString("session_cookie", "");

        if (!TextUtils.isEmpty(email) && (!TextUtils.isEmpty(plainPass) || !TextUtils.isEmpty(cookie))) {
            showDashboard();
        } else {
            showFrontLogin(false);
        }
    }

    private void showDashboard() {
        cardFrontLogin.setVisibility(View.GONE);
        layoutAttendanceDashboard.setVisibility(View.VISIBLE);

        String email = prefs.getString("staff_email", "Staff Member");
        // If the saved email has no '@', split returns the whole string, which is then used
        // upper-cased.
        String name = prefs.getString("staff_name", email.split("@")[0].toUpperCase());
        String tenant = prefs.getString("tenant_slug", "demo-tenant").toUpperCase();

        tvStaffName.setText(name);
        tvTenantBadge.setText(tenant + " • ACTIVE");
        
        // Calculate initials
        String initials = getInitials(name);
        tvAvatarInitials.setText(initials);
    }

    /**
     * clearPassword true blanks the password box for a deliberate re-entry. false refills it with
     * the decrypted saved password. The hidden 2FA form and error labels are reset, so this always
     * returns to the credentials step.
     */
    private void showFrontLogin(boolean clearPassword) {
        cardFrontLogin.setVisibility(View.VISIBLE);
        layoutAttendanceDashboard.setVisibility(View.GONE);
        llFrontCredentialsForm.setVisibility(View.VISIBLE);
        llFront2faForm.setVisibility(View.GONE);
        tvFrontLoginError.setVisibility(View.GONE);
        tvFront2faError.setVisibility(View.GONE);

        String savedTenant = prefs.getString("tenant_slug", "demo-tenant");
        String savedEmail = prefs.getString("staff_email", "user@mail.example");
        String savedPass = SecurityHelper.decrypt(prefs.getString("staff_password", ""));

        etFrontTenantSlug.setText(savedTenant);
        etFrontStaffEmail.setText(savedEmail);

        // Focus moves to the blank password box so the user can type at once after switching user
        // or logging out.
        if (clearPassword) {
            etFrontStaffPassword.setText("");
            etFrontStaffPassword.requestFocus();
        } else {
            etFrontStaffPassword.setText(savedPass);
        }

        // Toggle Quick Biometric Sign-In
        try {
            // The quick sign-in button needs an enrolled weak biometric and a saved email and
            // password. savedEmail falls back to a non-empty default, so in practice the saved
            // password decides. Any exception from BiometricManager just hides the button.
            BiometricManager bm = BiometricManager.from(this);
            if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                if (!savedEmail.isEmpty() && !savedPass.isEmpty()) {
                    btnFrontQuickBiometric.setVisibility(View.VISIBLE);
                    btnFrontQuickBiometric.setText("👆 Quick Sign-In (" + savedEmail.split("@")[0] + ")");
                } else {
                    btnFrontQuickBiometric.setVisibility(View.GONE);
                }
            } else {
                btnFrontQuickBiometric.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            btnFrontQuickBiometric.setVisibility(View.GONE);
        }
    }

    /**
     * With two or more words, the first letters of the first and last words are used: "alpha beta
     * gamma" gives "AG". A single word gives up to two leading letters: "sam" gives "SA", "x"
     * gives "X". Null or blank input returns a fixed two-letter fallback.
     */
    private String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "VK";
        String[] parts = name.trim().split("\\s+");
        if (parts.length == 1) {
            return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
        } else {
            return (parts[0].charAt(0) + "" + parts[parts.length - 1].charAt(0)).toUpperCase();
        }
    }

    /**
     * Enabling needs one successful fingerprint, and only that success writes true to prefs. An
     * error or a rejected finger unchecks the switch. That fires the listener again with false,
     * which writes false and shows the disabled toast.
     */
    private void toggleBiometricAppLock(boolean isEnabled) {
        if (isEnabled) {
            // Without an enrolled weak biometric the switch is reset at once, so the stored flag
            // is never set true on such devices.
            BiometricManager biometricManager = BiometricManager.from(this);
            if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                Toast.makeText(this, "Biometric authentication is not enrolled or supported on this device.", Toast.LENGTH_LONG).show();
                if (switchBiometricLock != null) switchBiometricLock.setChecked(false);
                return;
            }
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (switchBiometricLock != null) switchBiometricLock.setChecked(false);
                }
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    vibrateDevice();
                    prefs.edit().putBoolean("biometric_lock_enabled", true).apply();
                    Toast.makeText(MainActivity.this, "🔒 Biometric App Lock Enabled!", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    if (switchBiometricLock != null) switchBiometricLock.setChecked(false);
                }
            });
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Enable Biometric App Lock")
                    .setSubtitle("Confirm your fingerprint to lock Pelrator app")
                    .setNegativeButtonText("Cancel")
                    .build();
            biometricPrompt.authenticate(promptInfo);
        } else {
            prefs.edit().putBoolean("biometric_lock_enabled", false).apply();
            Toast.makeText(this, "Biometric App Lock Disabled.", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAndPromptAppLock() {
        // Returns without prompting when the lock is off, when no email is saved (so there is
        // nothing to protect) or when the app is already unlocked.
        boolean isLockEnabled = prefs.getBoolean("biometric_lock_enabled", false);
        String email = prefs.getString("staff_email", "");
        if (!isLockEnabled || email.isEmpty() || !isAppLocked) return;

        // On a device that can no longer authenticate, the app is treated as unlocked instead of
        // blocking the user.
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            isAppLocked = false;
            return;
        }

        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // ERROR_CANCELED, a system cancel, leaves the screen unchanged. Every other error,
                // including the "Use Password" negative button, shows the front login with the
                // password blank. Rejected fingers do nothing and the prompt stays open.
                if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                    // Enter password fallback
                    showFrontLogin(true);
                }
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                isAppLocked = false;
                vibrateDevice();
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Pelrator App Locked")
                .setSubtitle("Touch fingerprint sensor to unlock")
                .setNegativeButtonText("Use Password")
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Reads the saved credentials before the prompt and captures them in the callback. On success
     * it copies them into the front form and calls doFrontLogin, which validates and posts them
     * like a typed login.
     */
    private void promptFrontQuickBiometricLogin() {
        String email = prefs.getString("staff_email", "");
        String password = SecurityHelper.decrypt(prefs.getString("staff_password", ""));
        String tenant = prefs.getString("tenant_slug", "demo-tenant");

        // Both values must be present, because the success path submits exactly what is stored.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "No saved password found. Please enter password.", Toast.LENGTH_SHORT).show();
            return;
        }

        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Toast.makeText(MainActivity.this, "Biometric: " + errString, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                vibrateDevice();
                // Auto login
                etFrontTenantSlug.setText(tenant);
                etFrontStaffEmail.setText(email);
                etFrontStaffPassword.setText(password);
                doFrontLogin();
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(MainActivity.this, "Fingerprint not recognized.", Toast.LENGTH_SHORT).show();
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Pelrator Quick Sign-In")
                .setSubtitle("Confirm fingerprint to sign in as " + email)
                .setNegativeButtonText("Enter Password")
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /* ═══════════════ WEB LOGIN QR SCANNING & AUTHORIZATION ═══════════════ */

    private void startWebQrScanner() {
        // Without camera permission, this method stores itself as the pending scanner and asks.
        // onRequestPermissionsResult calls it again after a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            scannerAwaitingCamera = this::startWebQrScanner;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ_CAMERA);
            return;
        }
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scan Pelrator Web Login QR code on your computer screen");
        options.setBeepEnabled(true);
        options.setOrientationLocked(false);
        options.setBarcodeImageEnabled(false);
        options.setCaptureActivity(CustomScannerActivity.class);
        // Set immediately before launch, so the onStop that the scanner activity causes does not
        // relock the app.
        isScanningInternal = true;
        webQrScannerLauncher.launch(options);
    }

    /**
     * Web sign-in approval. The QR yields a ticket plus optional tenant, email and server URL. A
     * paired authenticator account is found, a fingerprint is required, and sendWebLoginApproval
     * then posts a code generated from that account's secret.
     */
    private void handleScannedWebQr(String rawValue) {
        if (rawValue == null || rawValue.isEmpty()) return;
        String code = rawValue.trim();

        // Authenticator setup codes can arrive here too. otpauth URIs and any text of at least 16
        // characters using only A–Z, 2–7 and '=' are forwarded to handleScannedTotpQr. For
        // example, "JBSWY3DPEHPK3PXP" matches both the length and the alphabet.
        boolean isTotpQr = code.startsWith("otpauth://");
        if (!isTotpQr && code.length() >= 16 && code.matches("^[A-Z2-7=]+$")) {
            isTotpQr = true;
        }
        
        if (isTotpQr) {
            handleScannedTotpQr(code);
            return;
        }
        
        // Handle Web Login QR Approval
        String ticket = "";
        String tenant = "";
        String email = "";
        String serverUrl = "";
        
        try {
            // Two payload shapes are read: a JSON object with keys ticket, tenant, email and
            // serverUrl, or a URI whose query carries the same names. getQueryParameter returns
            // null for an absent key, which the isEmpty checks below treat like an empty string.
            if (code.startsWith("{") && code.endsWith("}")) {
                JSONObject json = new JSONObject(code);
                ticket = json.optString("ticket", "");
                tenant = json.optString("tenant", "demo-tenant");
                email = json.optString("email", "");
                serverUrl = json.optString("serverUrl", "");
            }
            else if (code.startsWith("pelrator://") || code.contains("ticket=")) {
                Uri uri = Uri.parse(code);
                ticket = uri.getQueryParameter("ticket");
                tenant = uri.getQueryParameter("tenant");
                email = uri.getQueryParameter("email");
                serverUrl = uri.getQueryParameter("serverUrl");
            }
        } catch (Exception ignored) {}
        
        // A missing ticket, including after any parse error, means the code is not a web sign-in
        // QR.
        if (TextUtils.isEmpty(ticket)) {
            new AlertDialog.Builder(this)
                    .setTitle("Unrecognized QR Code")
                    .setMessage("This QR code is not a valid Pelrator Web Login QR.\n\nPlease scan the Web Login QR from the computer screen.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        
        // A missing tenant or email falls back to the saved values. A server URL from the QR is
        // kept only when isKnownServerUrl accepts it.
        if (TextUtils.isEmpty(tenant)) tenant = prefs.getString("tenant_slug", "demo-tenant");
        if (TextUtils.isEmpty(email)) email = prefs.getString("staff_email", "");
        if (!TextUtils.isEmpty(serverUrl) && !isKnownServerUrl(serverUrl)) {
            serverUrl = "";
        }
        // Without a usable URL, tenant "platform" (in any letter case) uses the fixed admin host
        // and every other tenant uses the saved server_url.
        if (TextUtils.isEmpty(serverUrl)) {
            if ("platform".equalsIgnoreCase(tenant)) {
                serverUrl = "https://admin.attendance.example";
            } else {
                serverUrl = prefs.getString("server_url", "https://attendance.example");
            }
        }

        // Check if matching 2FA key is paired on device
        TotpAccount matchedAccount = findMatchingTotpAccount(email, tenant);
        
        // Approval sends a code generated from the account's secret, so a matched account with an
        // empty secret is refused just like no match.
        if (matchedAccount == null || TextUtils.isEmpty(matchedAccount.secret)) {
            String staffDesc = TextUtils.isEmpty(email) ? "tenant " + tenant : email;
            new AlertDialog.Builder(this)
                    .setTitle("2FA Key Required")
                    .setMessage("No paired 2FA key was found for " + staffDesc + ".\n\nPlease scan the 2FA setup QR from your computer security settings using 'Scan 2FA QR' first.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        
        // The anonymous callback can capture only effectively final locals, and these variables
        // were reassigned above.
        final String finalTicket = ticket;
        final String finalTenant = tenant;
        final String finalEmail = email;
        final String finalServerUrl = serverUrl;

        // Prompt Biometric Authorization on phone
        Executor executor = ContextCompat.getMainExecutor(this);
        // Only a success sends the approval. User cancel and the Cancel button close quietly,
        // other errors show a dialog, and rejected fingers only toast while the prompt stays open.
        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Biometric Verification")
                            .setMessage("Biometric error: " + errString)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                vibrateDevice();
                // Send approval POST directly to web server
                sendWebLoginApproval(finalTicket, finalTenant, finalEmail, finalServerUrl, matchedAccount);
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(MainActivity.this, "Fingerprint not recognized. Try again.", Toast.LENGTH_SHORT).show();
            }
        });
        
        // The subtitle names the matched account for platform sign-ins. Otherwise it names the
        // email, falling back to the account label when no email is known.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Approve Web Sign-In")
                .setSubtitle("platform".equalsIgnoreCase(tenant) ? "Confirm Platform Superadmin sign-in (" + matchedAccount.accountLabel + ")" : "Confirm login on computer for " + (TextUtils.isEmpty(email) ? matchedAccount.accountLabel : email))
                .setNegativeButtonText("Cancel")
                .build();
                
        biometricPrompt.authenticate(promptInfo);
    }

    private boolean isKnownServerUrl(String serverUrl) {
        try {
            Uri uri = Uri.parse(serverUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) return false;
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
            host = host.toLowerCase(Locale.ROOT);
            // The host is lower-cased with Locale.ROOT so that locale rules such as the Turkish
            // dotless i cannot change the comparison.
            if (host.equals("attendance.example") || host.endsWith(".attendance.example")) return true;
            // A saved server_url with no host yields null here, so only the built-in domain
            // remains accepted.
            String configuredHost = Uri.parse(prefs.getString("server_url", "https://attendance.example")).getHost();
            return configuredHost != null && configuredHost.equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Generates the current code from the account's secret after stripping whitespace and
     * upper-casing it. The URL is normalised, then a background thread posts the ticket, email and
     * code and reports the server's verdict on the UI thread.
     */
    private void sendWebLoginApproval(String ticket, String tenant, String email, String serverUrl, TotpAccount account) {
        // For example, a stored secret "jbsw y3dp" is sent to the generator as "JBSWY3DP".
        String secret = account.secret != null ? account.secret.replaceAll("\\s+", "").toUpperCase() : "";
        String token = TotpHelper.generateTOTP(secret);
        if (TextUtils.isEmpty(serverUrl)) {
            if ("platform".equalsIgnoreCase(tenant)) {
                serverUrl = "https://admin.attendance.example";
            } else {
                serverUrl = prefs.getString("server_url", "https://attendance.example");
            }
        }
        
        if (serverUrl.startsWith("http://admin.attendance.example") || 
            serverUrl.startsWith("http://attendance.example") || 
            (serverUrl.startsWith("http://") && serverUrl.contains(".attendance.example"))) {
            serverUrl = "https://" + serverUrl.substring(7);
        }
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        final String finalServerUrl = serverUrl;

        Toast.makeText(this, "Authorizing web sign-in…", Toast.LENGTH_SHORT).show();

        // Body is JSON {ticket, email, totpCode} with the tenant sent as X-Tenant-Slug and
        // 8-second connect and read timeouts. Any exception before the response is read shows the
        // connection-error dialog.
        new Thread(() -> {
            HttpURLConnection conn = null;
            String responseString = "";
            Exception err = null;
            try {
                URL url = new URL(finalServerUrl + "/api/auth/qr-approve");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "Pelrator-Attendance-App");
                conn.setRequestProperty("X-Tenant-Slug", tenant);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                JSONObject postData = new JSONObject();
                postData.put("ticket", ticket);
                postData.put("email", email);
                postData.put("totpCode", token);

                OutputStream os = conn.getOutputStream();
                os.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // For 2xx–3xx responses the body comes from the input stream, otherwise from the
                // error stream. getErrorStream may return null, which the null check below handles
                // by leaving the response empty.
                InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    responseString = sb.toString().trim();
                }
            } catch (Exception e) {
                err = e;
            }
            
            final String finalResponseString = responseString;
            final Exception finalErr = err;
            // Success requires a JSON body with success true. Anything else shows the server's
            // "error" text when present, or a generic rejection message.
            runOnUiThread(() -> {
                try {
                    if (finalErr != null) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Connection Error")
                                .setMessage("Could not connect to server. Please verify your internet connection.")
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        JSONObject json = null;
                        // A non-JSON body, such as an HTML page, leaves json null and falls to the
                        // failure dialog. Exceptions thrown while building dialogs are swallowed.
                        if (finalResponseString.startsWith("{")) {
                            json = new JSONObject(finalResponseString);
                        }
                        if (json != null && json.optBoolean("success", false)) {
                            vibrateDevice();
                            Toast.makeText(MainActivity.this, "✅ Web Sign-In Approved!", Toast.LENGTH_LONG).show();
                        } else {
                            String errMsg = json != null && json.has("error") ? json.getString("error") : "Verification rejected by server. Please try again.";
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Web Sign-In Failed")
                                    .setMessage(errMsg)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                } catch (Exception ignored) {}
            });
        }).start();
    }

    /* ═══════════════ LOGIN & VERIFICATION ═══════════════ */

    private void doFrontLogin() {
        // Checks run in a fixed order — tenant, an email containing '@', then password — and each
        // failing check shows its message and stops before any request.
        String tenant = etFrontTenantSlug.getText().toString().trim();
        String email = etFrontStaffEmail.getText().toString().trim();
        String password = etFrontStaffPassword.getText().toString().trim();

        if (tenant.isEmpty()) {
            tvFrontLoginError.setText("Please enter Company / Tenant slug");
            tvFrontLoginError.setVisibility(View.VISIBLE);
            return;
        }
        if (email.isEmpty() || !email.contains("@")) {
            tvFrontLoginError.setText("Please enter a valid staff email address");
            tvFrontLoginError.setVisibility(View.VISIBLE);
            return;
        }
        if (password.isEmpty()) {
            tvFrontLoginError.setText("Please enter staff password");
            tvFrontLoginError.setVisibility(View.VISIBLE);
            return;
        }

        tvFrontLoginError.setVisibility(View.GONE);
        // The button stays disabled until the background request reports back, which prevents
        // double submission.
        btnFrontLogin.setEnabled(false);
        btnFrontLogin.setText("Signing In…");

        String serverUrl = prefs.getString("server_url", "https://attendance.example");
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        final String finalServerUrl = serverUrl;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(finalServerUrl + "/login?portal=staff");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Tenant-Slug", tenant);
                // Redirects are not followed, so a 302 is reported as its own status and its
                // Set-Cookie header is read from this response.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                // Both fields are URL-encoded, so characters such as '&' or '+' in the password
                // reach the server intact.
                String payload = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(payload.getBytes(StandardCharsets.UTF_8));
                os.close();

                int code = conn.getResponseCode();
                BufferedReader reader = (code >= 200 && code < 400) ? new BufferedReader(new InputStreamReader(conn.getInputStream())) : new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                // Only the first Set-Cookie header is used, cut at its first ';'. This assignment
                // happens on the background thread.
                List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                if (setCookies != null && !setCookies.isEmpty()) {
                    sessionCookie = setCookies.get(0).split(";")[0];
                }

                String resBody = sb.toString().trim();
                // A body that does not start with '{' leaves resJson null, so the status code
                // alone decides the outcome below.
                JSONObject resJson = resBody.startsWith("{") ? new JSONObject(resBody) : null;

                runOnUiThread(() -> {
                    btnFrontLogin.setEnabled(true);
                    btnFrontLogin.setText(R.string.front_login_btn);

                    // requires2fa opens the code step. Otherwise the JSON success flag decides,
                    // and a non-JSON reply counts as success only for status 200 or 302. On
                    // success the password is stored encrypted along with the cookie, and the
                    // Settings fields are synced.
                    if (resJson != null && resJson.optBoolean("requires2fa", false)) {
                        handle2faChallenge(tenant, email, password);
                    } else if (resJson != null ? resJson.optBoolean("success", false) : (code == 200 || code == 302)) {
                        // Login success
                        prefs.edit()
                                .putString("tenant_slug", tenant)
                                .putString("staff_email", email)
                                .putString("staff_password", SecurityHelper.encrypt(password))
                                .putString("session_cookie", sessionCookie)
                                .apply();

                        // Also update settings tab fields
                        etTenantSlug.setText(tenant);
                        // Keeps the Settings tab consistent with the account that just signed in.
                        etStaffEmail.setText(email);
                        etStaffPassword.setText(password);

                        Toast.makeText(MainActivity.this, "Welcome! Logged in as " + email, Toast.LENGTH_SHORT).show();
                        showDashboard();
                        fetchAttendanceConfig();
                    } else {
                        // The message shows the server's "error" field when the reply is JSON,
                        // otherwise the status code.
                        String errMsg = resJson != null ? resJson.optString("error", "Authentication failed. Check credentials.") : "Authentication failed (Status " + code + ").";
                        tvFrontLoginError.setText(errMsg);
                        tvFrontLoginError.setVisibility(View.VISIBLE);
                    }
                });

            } catch (Exception e) {
                // Network and parse failures restore the button and show the exception message.
                runOnUiThread(() -> {
                    btnFrontLogin.setEnabled(true);
                    btnFrontLogin.setText(R.string.front_login_btn);
                    tvFrontLoginError.setText("Network error: " + e.getMessage());
                    tvFrontLoginError.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * Stores the credentials for submit2faLogin and switches to the code form. If an authenticator
     * account matches the email (or is the only one) and biometrics are available, the fingerprint
     * prompt opens immediately. Otherwise the code field gets focus.
     */
    private void handle2faChallenge(String tenant, String email, String password) {
        pending2faTenant = tenant;
        pending2faEmail = email;
        pending2faPassword = password;

        llFrontCredentialsForm.setVisibility(View.GONE);
        llFront2faForm.setVisibility(View.VISIBLE);
        tvFront2faEmail.setText("Account: " + email);
        tvFront2faError.setVisibility(View.GONE);
        etFront2faCode.setText("");

        // Check if matching key is paired on-device for Fingerprint Sign-In
        TotpAccount matched = findMatchingTotpAccount(email);
        BiometricManager bm = BiometricManager.from(this);
        boolean canBio = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;

        // The same matched account is bound to the button, so dismissing the automatic prompt
        // still leaves a way to retry it.
        if (matched != null && canBio) {
            btnFrontBiometricLogin.setVisibility(View.VISIBLE);
            btnFrontBiometricLogin.setText("👆 Sign in with Fingerprint (" + matched.accountLabel + ")");
            btnFrontBiometricLogin.setOnClickListener(v -> promptBiometricAuthentication(matched));

            // Automatically invoke fingerprint scanner on OTP page load
            promptBiometricAuthentication(matched);
        } else {
            btnFrontBiometricLogin.setVisibility(View.GONE);
            etFront2faCode.requestFocus();
        }
    }

    /**
     * Tenant and email remain pending, but the password is blanked, so the code step cannot be
     * reused without signing in again.
     */
    private void resetToPasswordLogin() {
        llFront2faForm.setVisibility(View.GONE);
        llFrontCredentialsForm.setVisibility(View.VISIBLE);
        pending2faPassword = "";
        tvFrontLoginError.setVisibility(View.GONE);
    }

    /**
     * On a fingerprint match, a code is generated offline from the matched secret and submitted
     * with the pending credentials. The "Use 6-Digit Code" button closes the prompt without a
     * message, leaving the manual field available.
     */
    private void promptBiometricAuthentication(TotpAccount matched) {
        if (matched == null || TextUtils.isEmpty(matched.secret)) {
            Toast.makeText(this, "No paired 2FA key found. Please enter 6-digit code.", Toast.LENGTH_SHORT).show();
            return;
        }

        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Toast.makeText(MainActivity.this, "Biometric: " + errString, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // The code is generated at the moment of success, so it belongs to the current
                // time window.
                super.onAuthenticationSucceeded(result);
                vibrateDevice();
                
                // Generate dynamic TOTP code offline
                String dynamicTotpCode = TotpHelper.generateTOTP(matched.secret);
                
                // Submit automatically
                submit2faLogin(pending2faTenant, pending2faEmail, pending2faPassword, dynamicTotpCode);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(MainActivity.this, "Fingerprint not recognized. Try again or enter 6-digit code.", Toast.LENGTH_SHORT).show();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric 2FA Sign-In")
                .setSubtitle("Confirm fingerprint to sign in as " + pending2faEmail)
                .setNegativeButtonText("Use 6-Digit Code")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Posts the same login form as doFrontLogin with totpCode added. Both the manual and the
     * biometric button stay disabled until the reply arrives.
     */
    private void submit2faLogin(String tenant, String email, String password, String totpCode) {
        tvFront2faError.setVisibility(View.GONE);
        btnFrontVerifyTotp.setEnabled(false);
        btnFrontVerifyTotp.setText("Verifying 2FA…");
        btnFrontBiometricLogin.setEnabled(false);

        String serverUrl = prefs.getString("server_url", "https://attendance.example");
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        final String finalServerUrl = serverUrl;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(finalServerUrl + "/login?portal=staff");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Tenant-Slug", tenant);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                // All three fields are URL-encoded into one form body.
                String payload = "email=" + URLEncoder.encode(email, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") +
                        "&totpCode=" + URLEncoder.encode(totpCode, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(payload.getBytes(StandardCharsets.UTF_8));
                os.close();

                int code = conn.getResponseCode();
                BufferedReader reader = (code >= 200 && code < 400) ? new BufferedReader(new InputStreamReader(conn.getInputStream())) : new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                if (setCookies != null && !setCookies.isEmpty()) {
                    sessionCookie = setCookies.get(0).split(";")[0];
                }

                String resBody = sb.toString().trim();
                JSONObject resJson = resBody.startsWith("{") ? new JSONObject(resBody) : null;

                runOnUiThread(() -> {
                    btnFrontVerifyTotp.setEnabled(true);
                    btnFrontVerifyTotp.setText("Verify Code & Sign In");
                    btnFrontBiometricLogin.setEnabled(true);

                    // Unlike the first login step, only a JSON body with success true is accepted
                    // here, whatever the status code.
                    if (resJson != null && resJson.optBoolean("success", false)) {
                        prefs.edit()
                                .putString("tenant_slug", tenant)
                                .putString("staff_email", email)
                                .putString("staff_password", SecurityHelper.encrypt(password))
                                .putString("session_cookie", sessionCookie)
                                .apply();

                        etTenantSlug.setText(tenant);
                        etStaffEmail.setText(email);
                        etStaffPassword.setText(password);

                        // The credentials form is shown again behind the scenes, so the next visit
                        // to the front card starts at the password step.
                        llFrontCredentialsForm.setVisibility(View.VISIBLE);
                        llFront2faForm.setVisibility(View.GONE);
                        etFront2faCode.setText("");

                        Toast.makeText(MainActivity.this, "Welcome! Logged in as " + email, Toast.LENGTH_SHORT).show();
                        showDashboard();
                        fetchAttendanceConfig();
                    } else {
                        String errMsg = resJson != null ? resJson.optString("error", "2FA Verification failed. Check code.") : "Server error " + code;
                        tvFront2faError.setText(errMsg);
                        tvFront2faError.setVisibility(View.VISIBLE);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnFrontVerifyTotp.setEnabled(true);
                    btnFrontVerifyTotp.setText("Verify Code & Sign In");
                    btnFrontBiometricLogin.setEnabled(true);
                    tvFront2faError.setText("Network error: " + e.getMessage());
                    tvFront2faError.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * Email-only lookup used by the 2FA challenge. It skips the tenant passes.
     */
    private TotpAccount findMatchingTotpAccount(String email) {
        return findMatchingTotpAccount(email, null);
    }

    private TotpAccount findMatchingTotpAccount(String email, String tenantSlug) {
        if (totpAccounts.isEmpty()) return null;
        String emailQuery = email != null ? email.trim().toLowerCase() : "";
        String tenantQuery = tenantSlug != null ? tenantSlug.trim().toLowerCase() : "";

        if (!emailQuery.isEmpty()) {
            for (TotpAccount acc : totpAccounts) {
                if (acc.accountLabel != null && acc.accountLabel.toLowerCase().contains(emailQuery)) {
                    return acc;
                }
            }
        }
        
        // Only the literal tenant "platform" reaches this pass, in any letter case.
        if ("platform".equalsIgnoreCase(tenantQuery)) {
            for (TotpAccount acc : totpAccounts) {
                String issuerLower = acc.issuer != null ? acc.issuer.toLowerCase() : "";
                String labelLower = acc.accountLabel != null ? acc.accountLabel.toLowerCase() : "";
                if (issuerLower.contains("platform") || labelLower.contains("platform") || labelLower.contains("admin.attendance")) {
                    return acc;
                }
            }
        }
        
        if (!tenantQuery.isEmpty() && !"platform".equalsIgnoreCase(tenantQuery)) {
            for (TotpAccount acc : totpAccounts) {
                String issuerLower = acc.issuer != null ? acc.issuer.toLowerCase() : "";
                String labelLower = acc.accountLabel != null ? acc.accountLabel.toLowerCase() : "";
                if (issuerLower.contains(tenantQuery) || labelLower.contains(tenantQuery)) {
                    return acc;
                }
            }
        }
        
        // With exactly one stored account, that account is used even when nothing above matched.
        if (totpAccounts.size() == 1) return totpAccounts.get(0);
        return null;
    }

    /**
     * Clears only the cookie and password, both in prefs and in memory. Tenant, email and
     * authenticator accounts stay, and updateLoginState will show the front login on the next
     * launch.
     */
    private void doLogout() {
        prefs.edit()
                .putString("session_cookie", "")
                .putString("staff_password", "")
                .apply();
        sessionCookie = "";
        etStaffPassword.setText("");
        etFrontStaffPassword.setText("");

        llFrontCredentialsForm.setVisibility(View.VISIBLE);
        llFront2faForm.setVisibility(View.GONE);

        Toast.makeText(MainActivity.this, "Logged out successfully", Toast.LENGTH_SHORT).show();
        showFrontLogin(true);
        switchTab(0);
    }

    /* ═══════════════ CAMERA PERMISSIONS & QR ACTIONS ═══════════════ */

    private void startQrScanner() {
        // Stores this scanner as the pending one and requests camera permission when it is
        // missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            scannerAwaitingCamera = this::startQrScanner;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ_CAMERA);
            return;
        }
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scan Pelrator Office Kiosk QR Code");
        options.setBeepEnabled(true);
        options.setOrientationLocked(false);
        options.setBarcodeImageEnabled(false);
        options.setCaptureActivity(CustomScannerActivity.class);
        isScanningInternal = true;
        qrScannerLauncher.launch(options);
    }

    /**
     * Turns an office kiosk QR into the token that doPunch sends as "totpToken". Web sign-in and
     * otpauth content is forwarded to handleScannedTotpQr, which passes web sign-in codes on to
     * handleScannedWebQr.
     */
    private void handleScannedQr(String rawValue) {
        if (rawValue == null || rawValue.isEmpty()) return;
        // Trimmed again even though the launcher already trims, because other callers may pass raw
        // text.
        String code = rawValue.trim();
        
        // If it's a Web Login QR or an otpauth:// QR, delegate immediately
        if (code.contains("pelrator-web-login") || (code.contains("\"ticket\"") && code.contains("\"type\"")) || code.contains("ticket=") || code.startsWith("otpauth://")) {
            handleScannedTotpQr(code);
            return;
        }

        try {
            // A JSON object's "token" value is used. A JSON object without "token" keeps its whole
            // text.
            if (code.startsWith("{") && code.endsWith("}")) {
                JSONObject json = new JSONObject(code);
                if (json.has("token")) code = json.getString("token");
            } else if (code.contains(":")) {
                String[] parts = code.split(":");
                code = parts[parts.length - 1];
            }
        } catch (Exception ignored) {}

        // Filling the field is all that verification means here. doPunch reads the field later.
        etKioskToken.setText(code);
        Toast.makeText(MainActivity.this, "Office QR Verified: " + code, Toast.LENGTH_SHORT).show();
        vibrateDevice();
    }

    /**
     * A 150 ms one-shot buzz, using VibrationEffect on API 26 and later and the long overload
     * before that. Any failure is ignored.
     */
    private void vibrateDevice() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(150);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only the first grant result is checked. For the location request that entry is fine
     * location, the first permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location grant starts updates, and a denial shows a permission hint on the GPS card.
        if (requestCode == PERMISSION_REQ_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                tvGpsTitle.setText("Location Permission Required");
                tvGpsSubtitle.setText("Enable Location to verify campus geofence");
            }
        } else if (requestCode == PERMISSION_REQ_CAMERA) {
            // Runs the scanner that asked for the permission, not always the office scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scannerAwaitingCamera.run();
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR code", Toast.LENGTH_LONG).show();
            }
        }
    }

    /* ═══════════════ TOTP / 2FA & DATE/TIME UPDATING ═══════════════ */

    private void setupClockAndTotpTimer() {
        // The date line is set once here and is not part of the per-second loop.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
        tvCurrentDate.setText(sdfDate.format(new Date()));

        // Each tick updates the clock and every card's code, progress bar and seconds label. It
        // then reposts itself one second later.
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                tvLiveClock.setText(sdfTime.format(new Date()));

                // Update TOTP codes on every account card
                int count = llTotpAccountsContainer.getChildCount();
                // Computed once per tick for a 30-second period and shared by every card.
                int timeRemainder = TotpHelper.getSecondsRemaining(30);
                for (int i = 0; i < count; i++) {
                    View card = llTotpAccountsContainer.getChildAt(i);
                    // The tag holds the TotpAccount set by renderTotpAccounts. Cards without a tag
                    // or without a secret are skipped.
                    TotpAccount acc = (TotpAccount) card.getTag();
                    if (acc != null && !TextUtils.isEmpty(acc.secret)) {
                        TextView tvCode = card.findViewById(R.id.tvAccountTotpCode);
                        ProgressBar pb = card.findViewById(R.id.pbAccountTimer);
                        TextView tvSec = card.findViewById(R.id.tvAccountSeconds);

                        if (tvCode != null) {
                            String code = TotpHelper.generateTOTP(acc.secret);
                            // A six-character code is shown as two groups, so "123456" becomes
                            // "123 456". Any other length leaves the previous text.
                            if (code.length() == 6) {
                                tvCode.setText(code.substring(0, 3) + " " + code.substring(3));
                            }
                        }
                        if (pb != null) pb.setProgress(timeRemainder);
                        if (tvSec != null) tvSec.setText(timeRemainder + "s remaining");
                    }
                }

                // postDelayed counts from the end of this run, so small drift accumulates over
                // time.
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(updater);
    }

    /**
     * Loads the encrypted account array, drops entries with empty secrets and then folds any
     * single-key entry from the older "totp_secret" keys into the list. Invalid JSON is ignored,
     * leaving the accounts that parsed before the error.
     */
    private void loadTotpAccounts() {
        totpAccounts.clear();
        String stored = prefs.getString("totp_accounts_json", "");
        String decrypted = SecurityHelper.decrypt(stored);
        // True when a stored value exists but is not in SecurityHelper's encrypted form. Once its
        // accounts have loaded, they are rewritten encrypted below.
        boolean needsMigration = !TextUtils.isEmpty(stored) && !SecurityHelper.isEncrypted(stored);

        // A stored value that decrypts to nothing is moved to a side key instead of being deleted,
        // and the user is told to pair the keys again.
        if (!TextUtils.isEmpty(stored) && TextUtils.isEmpty(decrypted)) {
            prefs.edit().putString("totp_accounts_json_unreadable", stored).remove("totp_accounts_json").apply();
            Toast.makeText(this, "Saved 2FA keys could not be unlocked on this device. Please add them again.", Toast.LENGTH_LONG).show();
        }
        
        if (!TextUtils.isEmpty(decrypted)) {
            try {
                JSONArray arr = new JSONArray(decrypted);
                for (int i = 0; i < arr.length(); i++) {
                    TotpAccount acc = TotpAccount.fromJson(arr.getJSONObject(i));
                    if (acc != null && !TextUtils.isEmpty(acc.secret)) {
                        totpAccounts.add(acc);
                    }
                }
            } catch (Exception ignored) {}
        }

        // Rewrites the store only when at least one account was recovered.
        if (needsMigration && !totpAccounts.isEmpty()) {
            saveTotpAccounts();
        }

        // Migration for single key
        String oldSecret = prefs.getString("totp_secret", "");
        // A fixed sentinel value is skipped, so it never becomes an account.
        if (!oldSecret.isEmpty() && !"LEGACY_DEFAULT_TOTP_SECRET".equals(oldSecret)) {
            boolean isDuplicate = false;
            for (TotpAccount acc : totpAccounts) {
                // The duplicate check ignores letter case, so "jbsw..." and "JBSW..." count as the
                // same secret.
                if (oldSecret.equalsIgnoreCase(acc.secret)) {
                    isDuplicate = true;
                    break;
                }
            }

            if (!isDuplicate) {
                String oldLabel = prefs.getString("totp_account_label", prefs.getString("staff_email", "My Account"));
                String oldIssuer = prefs.getString("totp_source", "Pelrator");
                totpAccounts.add(new TotpAccount(UUID.randomUUID().toString(), oldLabel, oldIssuer, oldSecret, System.currentTimeMillis()));
                saveTotpAccounts();
            }

            // The single-key entries are removed whether or not a new account was added, so this
            // fold runs at most once per stored key.
            prefs.edit()
                .remove("totp_secret")
                .remove("totp_account_label")
                .remove("totp_source")
                .apply();
        }
    }

    /**
     * Serializes every account and stores the encrypted text. If encryption returns empty, nothing
     * is written, the previously stored value is kept and only memory holds the change.
     */
    private void saveTotpAccounts() {
        JSONArray arr = new JSONArray();
        for (TotpAccount acc : totpAccounts) {
            arr.put(acc.toJson());
        }
        String encrypted = SecurityHelper.encrypt(arr.toString());
        // Writing an empty value would make loadTotpAccounts find nothing on the next start, so
        // the save is abandoned instead.
        if (TextUtils.isEmpty(encrypted)) {
            Toast.makeText(this, "Secure storage is unavailable, so the 2FA keys were not saved.", Toast.LENGTH_LONG).show();
            return;
        }
        prefs.edit().putString("totp_accounts_json", encrypted).apply();
    }

    /**
     * Called by manual entry, by QR pairing and by server config. It saves and re-renders after
     * every call.
     */
    private void addOrUpdateTotpAccount(String label, String issuer, String secret) {
        if (secret == null || secret.trim().isEmpty()) return;
        // For example, " jbsw y3dp " becomes "JBSWY3DP". An empty or null secret was rejected just
        // above.
        secret = secret.trim().replaceAll("\\s+", "").toUpperCase();

        TotpAccount found = null;
        for (TotpAccount acc : totpAccounts) {
            // The first account with the same secret or the same label (both case-insensitive) is
            // updated in place. Re-pairing the same email therefore replaces that account's secret
            // instead of adding a second card.
            if (secret.equalsIgnoreCase(acc.secret) || (label != null && label.equalsIgnoreCase(acc.accountLabel))) {
                found = acc;
                break;
            }
        }

        // The secret is always replaced, but the label and issuer only when the new values are
        // non-empty.
        if (found != null) {
            found.secret = secret;
            if (label != null && !label.isEmpty()) found.accountLabel = label;
            if (issuer != null && !issuer.isEmpty()) found.issuer = issuer;
        } else {
            found = new TotpAccount(UUID.randomUUID().toString(), label != null && !label.isEmpty() ? label : "Account", issuer != null && !issuer.isEmpty() ? issuer : "Pelrator", secret, System.currentTimeMillis());
            totpAccounts.add(found);
        }

        saveTotpAccounts();
        renderTotpAccounts();
    }

    private void removeTotpAccount(TotpAccount acc) {
        // TotpAccount does not override equals, so this removes the exact object whose card was
        // tapped.
        totpAccounts.remove(acc);
        saveTotpAccounts();
        renderTotpAccounts();
    }

    /**
     * Rebuilds every card from scratch. An empty list shows only the empty-state card and hides
     * the container.
     */
    private void renderTotpAccounts() {
        llTotpAccountsContainer.removeAllViews();
        if (totpAccounts.isEmpty()) {
            cardTotpEmptyState.setVisibility(View.VISIBLE);
            llTotpAccountsContainer.setVisibility(View.GONE);
            return;
        }

        cardTotpEmptyState.setVisibility(View.GONE);
        llTotpAccountsContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (TotpAccount acc : totpAccounts) {
            View card = inflater.inflate(R.layout.item_totp_account, llTotpAccountsContainer, false);
            // The tag links the card to its account for the refresh loop in
            // setupClockAndTotpTimer.
            card.setTag(acc);

            TextView tvIssuerBadge = card.findViewById(R.id.tvAccountIssuerBadge);
            TextView tvAcctLabel = card.findViewById(R.id.tvAccountLabel);
            TextView tvTotpCode = card.findViewById(R.id.tvAccountTotpCode);
            Button btnCopy = card.findViewById(R.id.btnCopyCode);
            ImageButton btnDelete = card.findViewById(R.id.btnDeleteAccount);
            ProgressBar pbTimer = card.findViewById(R.id.pbAccountTimer);
            TextView tvSec = card.findViewById(R.id.tvAccountSeconds);

            tvIssuerBadge.setText(acc.issuer != null && !acc.issuer.isEmpty() ? acc.issuer.toUpperCase() : "PELRATOR");
            tvAcctLabel.setText(acc.accountLabel);

            // A code of any length other than six shows a placeholder until the next tick.
            String code = TotpHelper.generateTOTP(acc.secret);
            if (code.length() == 6) {
                tvTotpCode.setText(code.substring(0, 3) + " " + code.substring(3));
            } else {
                tvTotpCode.setText("--- ---");
            }

            int timeRemainder = TotpHelper.getSecondsRemaining(30);
            pbTimer.setProgress(timeRemainder);
            tvSec.setText(timeRemainder + "s remaining");

            // The code is generated again at tap time, so the copied value belongs to the current
            // window even if the card text is about to change.
            btnCopy.setOnClickListener(v -> {
                String currentTotp = TotpHelper.generateTOTP(acc.secret);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("TOTP Code", currentTotp);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Code " + currentTotp + " copied for " + acc.accountLabel, Toast.LENGTH_SHORT).show();
                vibrateDevice();
            });

            // Removal happens only after confirmation and then persists and re-renders through
            // removeTotpAccount.
            btnDelete.setOnClickListener(v -> {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Remove 2FA Account?")
                        .setMessage("Are you sure you want to remove " + acc.accountLabel + " from Authenticator?")
                        .setPositiveButton("Remove", (dialog, which) -> {
                            removeTotpAccount(acc);
                            Toast.makeText(MainActivity.this, "Account removed", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });

            llTotpAccountsContainer.addView(card);
        }
    }

    /**
     * The label is prefilled with the saved email and the issuer with the upper-cased tenant slug.
     * The secret must have at least eight characters after removing whitespace. Only the length is
     * checked.
     */
    private void showAddTotpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add 2FA Account");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 10);

        final EditText etLabel = new EditText(this);
        etLabel.setHint("Account / Email (e.g. staff@attendance.example)");
        // An empty saved email leaves only the hint, so an untouched field saves as "Account".
        String defEmail = prefs.getString("staff_email", "");
        if (!defEmail.isEmpty()) etLabel.setText(defEmail);
        layout.addView(etLabel);

        final EditText etIssuer = new EditText(this);
        etIssuer.setHint("Issuer (e.g. Pelrator)");
        etIssuer.setText(prefs.getString("tenant_slug", "Pelrator").toUpperCase());
        layout.addView(etIssuer);

        final EditText etSecret = new EditText(this);
        etSecret.setHint("Secret Key (Base32 e.g. JBSWY3DPEHPK3PXP)");
        layout.addView(etSecret);

        builder.setView(layout);

        builder.setPositiveButton("Save Account", (dialog, which) -> {
            // Upper-casing and removing whitespace here makes "jbsw y3dp" and "JBSWY3DP" the same
            // key.
            String sec = etSecret.getText().toString().trim().toUpperCase().replaceAll("\\s+", "");
            String lab = etLabel.getText().toString().trim();
            String iss = etIssuer.getText().toString().trim();

            // The dialog has already closed when this runs, so a rejected key requires reopening
            // it.
            if (sec.length() < 8) {
                Toast.makeText(this, "Invalid key. Secret must be at least 8 Base32 characters.", Toast.LENGTH_LONG).show();
                return;
            }

            addOrUpdateTotpAccount(lab.isEmpty() ? "Account" : lab, iss.isEmpty() ? "Pelrator" : iss, sec);
            Toast.makeText(MainActivity.this, "✓ 2FA Account Paired!", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /* ═══════════════ AUTHENTICATOR QR SCANNING ═══════════════ */

    private void startTotpQrScanner() {
        // Stores this scanner as the pending one and requests camera permission when it is
        // missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            scannerAwaitingCamera = this::startTotpQrScanner;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ_CAMERA);
            return;
        }

        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scan computer screen 2FA QR code");
        options.setBeepEnabled(true);
        options.setOrientationLocked(false);
        options.setBarcodeImageEnabled(false);
        options.setCaptureActivity(CustomScannerActivity.class);
        isScanningInternal = true;
        totpScannerLauncher.launch(options);
    }

    /**
     * Pairs an authenticator account from an otpauth URI or from raw secret text, then opens the
     * Authenticator tab. Web sign-in codes are forwarded to handleScannedWebQr first.
     */
    private void handleScannedTotpQr(String rawValue) {
        if (rawValue == null || rawValue.isEmpty()) return;
        String code = rawValue.trim();

        // These markers match the ones in handleScannedQr, so web sign-in codes reach the approval
        // flow from either scanner.
        if (code.contains("pelrator-web-login") || (code.contains("\"ticket\"") && code.contains("\"type\"")) || code.contains("ticket=")) {
            handleScannedWebQr(code);
            return;
        }

        String secret = "";
        String label = "";
        String issuer = "Pelrator";

        if (code.startsWith("otpauth://")) {
            try {
                Uri uri = Uri.parse(code);
                secret = uri.getQueryParameter("secret");
                String uriIssuer = uri.getQueryParameter("issuer");
                if (uriIssuer != null && !uriIssuer.isEmpty()) {
                    issuer = uriIssuer;
                }
                // The path prefix before the first colon becomes the issuer only when no issuer
                // query parameter was given. The rest of the path becomes the label.
                String path = uri.getPath();
                if (path != null) {
                    if (path.startsWith("/")) path = path.substring(1);
                    if (!path.isEmpty()) {
                        // The split is limited to two parts, so a label containing further colons
                        // stays whole.
                        if (path.contains(":")) {
                            String[] pathParts = path.split(":", 2);
                            if (issuer.equals("Pelrator") && !pathParts[0].isEmpty()) {
                                issuer = pathParts[0];
                            }
                            label = pathParts[1];
                        } else {
                            label = path;
                        }
                    }
                }
            } catch (Exception e) {
                // If Uri parsing throws, the secret is cut from the text after "secret=" up to the
                // next '&', or to the end of the text.
                if (code.contains("secret=")) {
                    int startIndex = code.indexOf("secret=") + 7;
                    int endIndex = code.indexOf("&", startIndex);
                    if (endIndex != -1) {
                        secret = code.substring(startIndex, endIndex);
                    } else {
                        secret = code.substring(startIndex);
                    }
                }
            }
        } else {
            // Standard raw secret key fallback
            secret = code.replaceAll("\\s+", "").toUpperCase();
        }

        // getQueryParameter returns null when "secret" is absent, so both null and empty are
        // rejected here.
        if (secret == null || secret.isEmpty()) {
            Toast.makeText(this, "Could not find a valid 2FA secret in QR code.", Toast.LENGTH_LONG).show();
            return;
        }

        secret = secret.trim().toUpperCase();
        
        // Without a label in the URI, the saved email is used, which lets findMatchingTotpAccount
        // pair it with logins for that email.
        if (label.isEmpty()) {
            label = prefs.getString("staff_email", "Scanned Account");
        }

        addOrUpdateTotpAccount(label, issuer, secret);
        Toast.makeText(this, "✓ 2FA Account Paired: " + label, Toast.LENGTH_LONG).show();
        vibrateDevice();
        // Shows the newly paired card right away.
        switchTab(1); // Switch to Authenticator tab automatically
    }

    /* ═══════════════ GPS LOCATION, GEOFENCE & PUNCH ═══════════════ */

    private void setupLocation() {
        // On first run this only asks for permission. The grant in onRequestPermissionsResult then
        // starts the updates.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQ_LOCATION);
        } else {
            requestLocationUpdates();
        }
    }

    private void requestLocationUpdates() {
        // Fine permission is required. Coarse alone counts as denied here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            tvGpsTitle.setText("GPS Permission Denied");
            tvGpsSubtitle.setText("Please grant location permission in device settings");
            return;
        }
        tvGpsTitle.setText("Acquiring GPS location…");

        // Any earlier listener is detached first, so repeated refresh taps never leave several
        // listeners running.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        // One-shot listener: the first fix updates the card and then unregisters itself.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                updateDistanceCard(location);
                locationManager.removeUpdates(this);
            }
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // GPS is preferred and the network provider is used only when GPS is off. With both off,
        // no updates are requested, but a last-known location may still be shown.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, locationListener);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1f, locationListener);
        }

        // Check last known location
        Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The last known fix, GPS first and then network, fills the card immediately. It can be
        // older than a fresh fix and is replaced when the listener reports.
        if (lastLoc == null) lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLoc != null) {
            currentLocation = lastLoc;
            updateDistanceCard(lastLoc);
        }
    }

    /**
     * API 31 and later use isMock. Earlier versions use isFromMockProvider. Null counts as not
     * mocked.
     */
    private boolean isLocationMock(Location location) {
        if (location == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        } else {
            return location.isFromMockProvider();
        }
    }

    private void updateDistanceCard(Location loc) {
        // A mock location disables the punch button and shows a warning. Nothing in this method
        // enables the button again.
        if (loc != null && isLocationMock(loc)) {
            tvGpsIcon.setText("⚠️");
            tvGpsTitle.setText("Simulated / Mock GPS Detected");
            tvGpsSubtitle.setText("Mock location applications are prohibited.");
            tvGpsTitle.setTextColor(getResources().getColor(R.color.accent_red));
            btnExecutePunch.setEnabled(false);
            return;
        }

        // With the geofence disabled by server policy, the card shows green regardless of
        // distance.
        if (!geofenceEnabled) {
            tvGpsIcon.setText("🟢");
            tvGpsTitle.setText("Within Permitted Boundary");
            tvGpsSubtitle.setText("Geofence check bypassed by server policy. Ready to punch!");
            tvGpsTitle.setTextColor(getResources().getColor(R.color.accent_green));
            return;
        }

        // Callers always pass a non-null location. distanceBetween writes the distance in metres
        // into results[0].
        float[] results = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), officeLat, officeLng, results);
        float distance = results[0];

        // The radius is inclusive: 100 m away with a 100 m radius counts as inside, and 101 m is
        // outside.
        if (distance <= allowedRadiusMeters) {
            tvGpsIcon.setText("🟢");
            tvGpsTitle.setText("Within Office Campus (" + Math.round(distance) + "m)");
            tvGpsSubtitle.setText("Campus radius: " + Math.round(allowedRadiusMeters) + "m • GPS ±" + Math.round(loc.getAccuracy()) + "m");
            tvGpsTitle.setTextColor(getResources().getColor(R.color.accent_green));
        } else {
            tvGpsIcon.setText("🔴");
            tvGpsTitle.setText("Outside Permitted Campus (" + Math.round(distance) + "m)");
            tvGpsSubtitle.setText("Allowed radius: " + Math.round(allowedRadiusMeters) + "m • Walk closer to office to punch");
            tvGpsTitle.setTextColor(getResources().getColor(R.color.accent_red));
        }
    }

    /**
     * Local checks run in a fixed order before any request: a completed shift, a missing fix while
     * the geofence is on, a mock location, the distance limit, then the kiosk token requirement.
     * Only after all pass is the punch posted on a background thread.
     */
    private void doPunch() {
        if (isShiftCompleted) {
            Toast.makeText(this, "Daily shift already completed (Punched In and Out).", Toast.LENGTH_LONG).show();
            return;
        }

        // A missing fix triggers a fresh location request. The user must tap again once the fix
        // arrives.
        if (currentLocation == null && geofenceEnabled) {
            Toast.makeText(this, "Acquiring GPS location... Please wait.", Toast.LENGTH_SHORT).show();
            requestLocationUpdates();
            return;
        }

        // This is checked even with the geofence off, so a mock fix blocks punching in every mode.
        if (currentLocation != null && isLocationMock(currentLocation)) {
            Toast.makeText(this, "⚠️ Simulated / Mock location detected. Punch blocked.", Toast.LENGTH_LONG).show();
            return;
        }

        // Uses the same inclusive radius as the distance card, so a card showing inside also
        // allows the punch.
        if (geofenceEnabled && currentLocation != null) {
            float[] results = new float[1];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), officeLat, officeLng, results);
            if (results[0] > allowedRadiusMeters) {
                Toast.makeText(this, "Cannot punch: You are " + Math.round(results[0]) + "m away (Allowed: " + Math.round(allowedRadiusMeters) + "m)", Toast.LENGTH_LONG).show();
                return;
            }
        }

        final String token = etKioskToken.getText().toString().trim();
        // The token is required only when qrAttendanceEnabled is set, but any non-empty token is
        // sent in either case.
        if (qrAttendanceEnabled && token.isEmpty()) {
            Toast.makeText(this, "Office kiosk QR code or token is required.", Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled until the reply is handled, which prevents double punches.
        btnExecutePunch.setEnabled(false);
        btnExecutePunch.setText("Recording Punch…");

        // Server, tenant and credentials are read from prefs now, before the thread starts.
        String serverUrl = prefs.getString("server_url", "https://attendance.example");
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        final String finalUrl = serverUrl;
        final String tenantSlug = prefs.getString("tenant_slug", "demo-tenant");
        final String email = prefs.getString("staff_email", "");
        final String plainPass = SecurityHelper.decrypt(prefs.getString("staff_password", ""));

        // Sends the tenant, email and password as headers and the cookie when one is known.
        // Redirects are not followed and both timeouts are 8 seconds.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(finalUrl + "/api/attendance/punch");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Tenant-Slug", tenantSlug);
                conn.setRequestProperty("X-Staff-Email", email);
                conn.setRequestProperty("X-Staff-Password", plainPass);

                if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                // Coordinates, accuracy and the mock flag are added only when a fix exists, which
                // can happen with the geofence off.
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", plainPass);
                if (currentLocation != null) {
                    body.put("latitude", currentLocation.getLatitude());
                    body.put("longitude", currentLocation.getLongitude());
                    body.put("accuracy", currentLocation.getAccuracy());
                    body.put("isMock", isLocationMock(currentLocation));
                }
                if (!token.isEmpty()) {
                    body.put("totpToken", token);
                }

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // A new cookie is stored in memory and in prefs before the body is read.
                int code = conn.getResponseCode();
                List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                if (setCookies != null && !setCookies.isEmpty()) {
                    sessionCookie = setCookies.get(0).split(";")[0];
                    prefs.edit().putString("session_cookie", sessionCookie).apply();
                }

                // Status 400 and above reads the error stream. Everything else, including a 302,
                // reads the input stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(code >= 400 ? conn.getErrorStream() : conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String responseString = sb.toString().trim();
                // A body that is not JSON, such as an empty 302 reply or an HTML page, is treated
                // as an expired session. The button is restored and the front login is shown with
                // the password blank.
                if (!responseString.startsWith("{")) {
                    runOnUiThread(() -> {
                        btnExecutePunch.setEnabled(true);
                        btnExecutePunch.setText(isPunchedIn ? R.string.punch_out : R.string.punch_in);
                        tvPunchFeedback.setVisibility(View.VISIBLE);
                        tvPunchFeedback.setBackgroundResource(R.drawable.bg_badge_red);
                        tvPunchFeedback.setTextColor(getResources().getColor(R.color.accent_red));
                        tvPunchFeedback.setText("Session expired. Please log in again.");
                        showFrontLogin(true);
                    });
                    return;
                }

                // Parsed on the background thread, then handled on the UI thread.
                JSONObject res = new JSONObject(responseString);
                runOnUiThread(() -> {
                    // Success with punchType "PUNCH IN" (any case) moves to the punched-in state.
                    // Any other punchType completes the shift and disables the button.
                    if (res.optBoolean("success", false)) {
                        vibrateDevice();
                        String type = res.optString("punchType", "PUNCH IN");
                        String time = res.optString("punchTime", "");
                        String msg = res.optString("message", "Punch recorded successfully!");

                        tvPunchFeedback.setVisibility(View.VISIBLE);
                        tvPunchFeedback.setBackgroundResource(R.drawable.bg_badge_green);
                        tvPunchFeedback.setTextColor(getResources().getColor(R.color.accent_green));
                        tvPunchFeedback.setText(msg);

                        // An absent punchType defaults to "PUNCH IN".
                        if ("PUNCH IN".equalsIgnoreCase(type)) {
                            isPunchedIn = true;
                            isShiftCompleted = false;
                            tvPunchInTime.setText(time);
                            btnExecutePunch.setText(R.string.punch_out);
                            btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.accent_gold));
                            btnExecutePunch.setEnabled(true);
                        } else {
                            isPunchedIn = false;
                            isShiftCompleted = true;
                            tvPunchOutTime.setText(time);
                            btnExecutePunch.setText("✓ Shift Completed");
                            btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.text_muted));
                            btnExecutePunch.setEnabled(false);
                        }
                        // The kiosk token is cleared after every successful punch, so the next
                        // punch needs a new scan. Config is fetched again to sync the times.
                        etKioskToken.setText("");
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        fetchAttendanceConfig();
                    } else {
                        // The failure message shows the server's "error" text with a warning
                        // prefix.
                        String err = res.optString("error", "Punch failed");
                        tvPunchFeedback.setVisibility(View.VISIBLE);
                        tvPunchFeedback.setBackgroundResource(R.drawable.bg_badge_red);
                        tvPunchFeedback.setTextColor(getResources().getColor(R.color.accent_red));
                        tvPunchFeedback.setText("⚠️ " + err);

                        // An error containing "already completed", or a shift already marked
                        // complete, locks the button in the completed state. Other errors restore
                        // the matching punch label.
                        if (err.toLowerCase().contains("already completed") || isShiftCompleted) {
                            isShiftCompleted = true;
                            isPunchedIn = false;
                            btnExecutePunch.setText("✓ Shift Completed");
                            btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.text_muted));
                            btnExecutePunch.setEnabled(false);
                        } else {
                            btnExecutePunch.setEnabled(true);
                            btnExecutePunch.setText(isPunchedIn ? R.string.punch_out : R.string.punch_in);
                        }
                    }
                });

            } catch (Exception e) {
                // Network failures keep the completed state if it was set. Otherwise the button is
                // restored.
                runOnUiThread(() -> {
                    if (isShiftCompleted) {
                        btnExecutePunch.setText("✓ Shift Completed");
                        btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.text_muted));
                        btnExecutePunch.setEnabled(false);
                    } else {
                        btnExecutePunch.setEnabled(true);
                        btnExecutePunch.setText(isPunchedIn ? R.string.punch_out : R.string.punch_in);
                    }
                    tvPunchFeedback.setVisibility(View.VISIBLE);
                    tvPunchFeedback.setBackgroundResource(R.drawable.bg_badge_red);
                    tvPunchFeedback.setTextColor(getResources().getColor(R.color.accent_red));
                    tvPunchFeedback.setText("Network error: " + e.getMessage());
                });
            }
        }).start();
    }

    /* ═══════════════ SETTINGS & CONFIG SAVE ═══════════════ */

    private void loadSavedSettings() {
        // Missing keys fall back to built-in defaults, and the password is decrypted into the
        // Settings field.
        etServerUrl.setText(prefs.getString("server_url", "https://attendance.example"));
        etTenantSlug.setText(prefs.getString("tenant_slug", "demo-tenant"));
        etStaffEmail.setText(prefs.getString("staff_email", "user@mail.example"));
        String plainPass = SecurityHelper.decrypt(prefs.getString("staff_password", ""));
        etStaffPassword.setText(plainPass);

        // All five geofence values share one try block. If "office_lat" fails to parse, the
        // longitude, radius and both flags also keep their current values.
        try {
            officeLat = Double.parseDouble(prefs.getString("office_lat", "12.933141"));
            officeLng = Double.parseDouble(prefs.getString("office_lng", "77.486641"));
            allowedRadiusMeters = Double.parseDouble(prefs.getString("geofence_radius", "100.0"));
            geofenceEnabled = prefs.getBoolean("geofence_enabled", true);
            qrAttendanceEnabled = prefs.getBoolean("qr_attendance_enabled", false);
        } catch (Exception ignored) {}
    }

    private void saveSettingsAndLogin() {
        // One trailing slash is removed, and all four values are saved before the connection test,
        // so they persist even if the login fails.
        String sUrl = etServerUrl.getText().toString().trim();
        if (sUrl.endsWith("/")) sUrl = sUrl.substring(0, sUrl.length() - 1);
        final String serverUrl = sUrl;
        final String tenantSlug = etTenantSlug.getText().toString().trim();
        final String staffEmail = etStaffEmail.getText().toString().trim();
        final String staffPassword = etStaffPassword.getText().toString().trim();

        // The password is stored encrypted. The front login fields are synced below so both forms
        // show the same account.
        prefs.edit()
                .putString("server_url", serverUrl)
                .putString("tenant_slug", tenantSlug)
                .putString("staff_email", staffEmail)
                .putString("staff_password", SecurityHelper.encrypt(staffPassword))
                .apply();

        // Synchronize with front login fields
        etFrontTenantSlug.setText(tenantSlug);
        etFrontStaffEmail.setText(staffEmail);
        etFrontStaffPassword.setText(staffPassword);

        // The button stays disabled until the test login reports back.
        btnSaveSettings.setEnabled(false);
        btnSaveSettings.setText("Connecting & Authenticating…");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Posts the same login form as doFrontLogin, with a 6-second connect timeout and
                // no explicit read timeout.
                URL url = new URL(serverUrl + "/login?portal=staff");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Tenant-Slug", tenantSlug);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(6000);
                conn.setDoOutput(true);

                String payload = "email=" + URLEncoder.encode(staffEmail, "UTF-8") + "&password=" + URLEncoder.encode(staffPassword, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(payload.getBytes(StandardCharsets.UTF_8));
                os.close();

                int code = conn.getResponseCode();
                BufferedReader reader = (code >= 200 && code < 400) ? new BufferedReader(new InputStreamReader(conn.getInputStream())) : new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                // Unlike doFrontLogin, a received cookie is saved to prefs here on the background
                // thread.
                List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                if (setCookies != null && !setCookies.isEmpty()) {
                    sessionCookie = setCookies.get(0).split(";")[0];
                    prefs.edit().putString("session_cookie", sessionCookie).apply();
                }

                String resStr = sb.toString().trim();
                JSONObject resJson = resStr.startsWith("{") ? new JSONObject(resStr) : null;

                runOnUiThread(() -> {
                    btnSaveSettings.setEnabled(true);
                    btnSaveSettings.setText("Save & Test Connection");
                    // requires2fa switches to the Attendance tab and opens the front login already
                    // at the code step.
                    if (resJson != null && resJson.optBoolean("requires2fa", false)) {
                        // If credentials correct but 2FA enabled, switch tab to attendance and display 2FA input
                        switchTab(0);
                        showFrontLogin(false);
                        handle2faChallenge(tenantSlug, staffEmail, staffPassword);
                    } else if (resJson != null ? resJson.optBoolean("success", false) : (code == 302 || code == 200)) {
                        // Success means the JSON success flag, or status 302 or 200 when the body
                        // is not JSON, as in doFrontLogin.
                        Toast.makeText(MainActivity.this, "Connected & Logged in as " + staffEmail, Toast.LENGTH_LONG).show();
                        showDashboard();
                        fetchAttendanceConfig();
                        switchTab(0);
                    } else {
                        // Failures show a toast here instead of the front card's error label.
                        String errMsg = resJson != null ? resJson.optString("error", "Login failed") : "Login failed: Status " + code;
                        Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSaveSettings.setEnabled(true);
                    btnSaveSettings.setText("Save & Test Connection");
                    Toast.makeText(MainActivity.this, "Connection Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void fetchAttendanceConfig() {
        // Reads server, tenant and credentials from prefs on each call, so a call made right after
        // saving settings uses the new values.
        String sUrl = prefs.getString("server_url", "https://attendance.example");
        if (sUrl.endsWith("/")) sUrl = sUrl.substring(0, sUrl.length() - 1);
        final String serverUrl = sUrl;
        final String tenantSlug = prefs.getString("tenant_slug", "demo-tenant");
        final String email = prefs.getString("staff_email", "");
        final String plainPass = SecurityHelper.decrypt(prefs.getString("staff_password", ""));

        // Tries "/api/attendance/config" first. A non-200 status, a non-JSON body, success false
        // or any exception falls through to "/api/attendance/office-location", whose result
        // updates only the geofence values.
        new Thread(() -> {
            try {
                URL url = new URL(serverUrl + "/api/attendance/config");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Tenant-Slug", tenantSlug);
                conn.setRequestProperty("X-Staff-Email", email);
                conn.setRequestProperty("X-Staff-Password", plainPass);

                // Both requests send the same headers and cookie and do not follow redirects, with
                // 5-second timeouts.
                if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int code = conn.getResponseCode();
                // A cookie from the config response is saved before the status is checked.
                List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                if (setCookies != null && !setCookies.isEmpty()) {
                    sessionCookie = setCookies.get(0).split(";")[0];
                    prefs.edit().putString("session_cookie", sessionCookie).apply();
                }

                // The body is read only for status 200. Any other status goes straight to the
                // fallback request.
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    String responseString = sb.toString().trim();
                    // Only a JSON body with success true is applied, together with the punch state
                    // and staff details.
                    if (responseString.startsWith("{")) {
                        JSONObject json = new JSONObject(responseString);
                        if (json.optBoolean("success", false)) {
                            applyConfigJson(json, true);
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {}

            // If fetching config failed, fall back to the office location endpoint
            try {
                // This request runs only when the config request did not succeed.
                URL offUrl = new URL(serverUrl + "/api/attendance/office-location");
                HttpURLConnection offConn = (HttpURLConnection) offUrl.openConnection();
                offConn.setRequestMethod("GET");
                offConn.setRequestProperty("Accept", "application/json");
                offConn.setRequestProperty("X-Tenant-Slug", tenantSlug);
                offConn.setRequestProperty("X-Staff-Email", email);
                offConn.setRequestProperty("X-Staff-Password", plainPass);
                if (!sessionCookie.isEmpty()) offConn.setRequestProperty("Cookie", sessionCookie);
                offConn.setInstanceFollowRedirects(false);
                offConn.setConnectTimeout(5000);
                offConn.setReadTimeout(5000);

                // The fallback response is read only for status 200.
                if (offConn.getResponseCode() == 200) {
                    BufferedReader offReader = new BufferedReader(new InputStreamReader(offConn.getInputStream()));
                    StringBuilder sbOff = new StringBuilder();
                    String offLine;
                    while ((offLine = offReader.readLine()) != null) sbOff.append(offLine);
                    offReader.close();

                    String offResponseString = sbOff.toString().trim();
                    // A body that is not JSON ends the thread without any change.
                    if (!offResponseString.startsWith("{")) return;
                    JSONObject offJson = new JSONObject(offResponseString);
                    if (offJson.optBoolean("success", false)) {
                        applyConfigJson(offJson, false);
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The field assignments and the prefs write run on the calling background thread. The view
     * updates and any authenticator pairing are posted to the UI thread.
     */
    private void applyConfigJson(JSONObject json, boolean updatePunchUi) {
        // The office coordinates change only when present and not JSON null. Otherwise the
        // previous values remain.
        if (json.has("officeLat") && !json.isNull("officeLat")) officeLat = json.optDouble("officeLat", 12.933141);
        if (json.has("officeLng") && !json.isNull("officeLng")) officeLng = json.optDouble("officeLng", 77.486641);
        // The radius and both flags are always overwritten. A response without
        // "geofenceRadiusMeters" resets the radius to 100, and a missing "geofenceEnabled" turns
        // the geofence on.
        allowedRadiusMeters = json.optDouble("geofenceRadiusMeters", 100.0);
        geofenceEnabled = json.optBoolean("geofenceEnabled", true);
        qrAttendanceEnabled = json.optBoolean("qrAttendanceEnabled", false);

        // Stored as strings and booleans, matching the way loadSavedSettings reads them back.
        prefs.edit()
                .putString("office_lat", String.valueOf(officeLat))
                .putString("office_lng", String.valueOf(officeLng))
                .putString("geofence_radius", String.valueOf(allowedRadiusMeters))
                .putBoolean("geofence_enabled", geofenceEnabled)
                .putBoolean("qr_attendance_enabled", qrAttendanceEnabled)
                .apply();

        // The distance card is redrawn afterwards in both modes, so new geofence values take
        // effect on screen at once.
        runOnUiThread(() -> {
            if (updatePunchUi) {
                // A non-empty name is stored upper-cased and also updates the initials.
                String staffName = json.optString("staffName", "");
                if (!staffName.isEmpty()) {
                    prefs.edit().putString("staff_name", staffName.toUpperCase()).apply();
                    tvStaffName.setText(staffName.toUpperCase());
                    tvAvatarInitials.setText(getInitials(staffName));
                }

                // Missing flags count as false, which resets the local punch state to not punched
                // in.
                boolean remoteIsPunchedIn = json.optBoolean("isPunchedIn", false);
                boolean remoteIsShiftCompleted = json.optBoolean("isShiftCompleted", false);
                String punchInTime = json.optString("punchInTime", "");
                String punchOutTime = json.optString("punchOutTime", "");

                // The literal text "null" is skipped so that a JSON null time does not overwrite
                // the labels.
                isPunchedIn = remoteIsPunchedIn;
                if (!punchInTime.isEmpty() && !"null".equals(punchInTime)) tvPunchInTime.setText(punchInTime);
                if (!punchOutTime.isEmpty() && !"null".equals(punchOutTime)) tvPunchOutTime.setText(punchOutTime);

                // Completion has priority over punched-in. For example, isPunchedIn true with
                // punchOutTime "18:05" still completes the shift and forces isPunchedIn false.
                if (remoteIsShiftCompleted || (!punchOutTime.isEmpty() && !"null".equals(punchOutTime))) {
                    isShiftCompleted = true;
                    isPunchedIn = false;
                    btnExecutePunch.setText("✓ Shift Completed");
                    btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.text_muted));
                    btnExecutePunch.setEnabled(false);
                } else if (remoteIsPunchedIn) {
                    isShiftCompleted = false;
                    btnExecutePunch.setText(R.string.punch_out);
                    btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.accent_gold));
                    btnExecutePunch.setEnabled(true);
                } else {
                    isShiftCompleted = false;
                    btnExecutePunch.setText(R.string.punch_in);
                    btnExecutePunch.setBackgroundTintList(getResources().getColorStateList(R.color.accent_green));
                    btnExecutePunch.setEnabled(true);
                }

                // Load TOTP from server config automatically if enabled
                if (json.has("totpEnabled") && json.optBoolean("totpEnabled", false)) {
                    String serverTotpSecret = json.optString("totpSecret", "");
                    String serverTotpAcc = json.optString("totpAccount", "");
                    if (!serverTotpSecret.isEmpty()) {
                        String email = prefs.getString("staff_email", "Staff Account");
                        addOrUpdateTotpAccount(serverTotpAcc.isEmpty() ? email : serverTotpAcc, prefs.getString("tenant_slug", "Pelrator").toUpperCase(), serverTotpSecret);
                    }
                }
            }

            // Refresh GPS distance card
            if (currentLocation != null) updateDistanceCard(currentLocation);
        });
    }
}
