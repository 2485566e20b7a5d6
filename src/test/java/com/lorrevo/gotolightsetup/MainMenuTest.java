/*
 * Robolectric tests of the main menu, each run against a test server that startServer loads with a
 * JSON state or, given null, with no state from this file. Each test launches MainActivity and
 * waits for its background loading. It then checks enabled buttons, labels, dialogs, toasts,
 * stored settings and the intents the activity starts. launch keeps the ActivityController so a
 * test can drive pause and resume on the same activity later, and launchReady adds a wait until
 * the position buttons are enabled. Settings written through the Settings class before a launch
 * are what that launch reads, which is how a test switches users.
 */
package com.lorrevo.gotolightsetup;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lorrevo.gotolightsetup.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTestBase {
    /**
     * Server state with an admin user, a user with no roles, and two stockrooms. North is listed
     * first and is the one the menu shows when none has been chosen.
     */
    private static final String TWO_ROOMS = """
            {"Users": {"admin": {"Password": "admin", "Roles": ["admin"]}, "bob": {"Password": "bob", "Roles": []}},
             "Stockrooms": [{"StockroomID": 1, "Name": "North", "BC": []}, {"StockroomID": 2, "Name": "South", "BC": []}]}""";
    /**
     * Any accepted login enables these. The admin-only group below stays disabled for a user
     * without roles.
     */
    private static final int[] POSITION_BUTTONS = {R.id.buttonShowPosition, R.id.buttonSetPosition, R.id.buttonFixPosition};
    private static final int[] ADMIN_BUTTONS = {R.id.buttonDefineEntities, R.id.buttonSystemStatus,
            R.id.buttonDefineStockrooms, R.id.buttonMaintenance};

    /**
     * Replaced on every launch. Tests use it for lifecycle steps such as pause().resume() on the
     * activity launched last.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // Uses the package's launcher intent rather than naming the class, so the launch also
        // checks that MainActivity is the launcher entry. setup() runs create, start and resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /** Launches and waits for GetRoles, the last of the main menu's serial AsyncTasks (after CheckUpdateTask). */
    private MainActivity launchReady() throws InterruptedException {
        MainActivity main = launch();
        // The position buttons signal readiness because both admin and plain users get them. After
        // a refused login they stay disabled, so only launch, not launchReady, suits that case.
        waitFor("roles", () -> main.findViewById(R.id.buttonShowPosition).isEnabled());
        return main;
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private static String text(Activity a, int id) {
        // The cast requires id to name a TextView or a subclass.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the given type, counting root itself, or
     * null when there is none. It reaches the ListView inside a dialog's decor view, which the
     * test cannot look up by id.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private String downloads(String... names) throws Exception {
        // A fresh temp folder for each call, so one test's setup files never mix with another's.
        // Only the names matter, since each file holds a single byte.
        File dir = Files.createTempDirectory("gotolight-downloads").toFile();
        for (String name : names) Files.write(new File(dir, name).toPath(), new byte[]{1});
        return dir.getPath();
    }

    @Test
    public void launcherStartsAppAndAdminGetsAllButtons() throws Exception {
        startServer(TWO_ROOMS);
        MainActivity main = launchReady();

        // app comes from the test base. This checks it is the app's own application class.
        assertTrue(app instanceof CoreApplication);
        for (int id : POSITION_BUTTONS) assertTrue(enabled(main, id));
        for (int id : ADMIN_BUTTONS) assertTrue(enabled(main, id));
        assertEquals(View.VISIBLE, main.findViewById(R.id.stockroomLabel).getVisibility());
        // Upper-cased stockroom name after a prefix. North is the first in TWO_ROOMS and nothing
        // was chosen before.
        assertEquals("STOCKROOM: NORTH", text(main, R.id.stockroomLabel));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtVisitWebsite).getVisibility());
    }

    @Test
    public void menuBranchesOnRolesStockroomCountAndMissingUser() throws Exception {
        startServer("""
                {"Users": {"bob": {"Password": "bob", "Roles": []}},
                 "Stockrooms": [{"StockroomID": 1, "Name": "North", "BC": []}]}""");
        // bob exists on the server but has no roles. Writing the login before the launch makes
        // MainActivity use it.
        Settings settings = new Settings(app);
        settings.SetAPIUser("bob");
        settings.SetAPIPassword("bob");
        MainActivity user = launchReady();
        for (int id : POSITION_BUTTONS) assertTrue(enabled(user, id));
        for (int id : ADMIN_BUTTONS) assertFalse(enabled(user, id));
        // Hidden here, where the server lists only one stockroom.
        assertEquals(View.INVISIBLE, user.findViewById(R.id.stockroomLabel).getVisibility());

        // With an empty user name, the website link shows at once. The server refuses the data
        // call, a toast reports it, and the menu stays disabled, which is why plain launch is
        // used.
        settings.SetAPIUser("");
        MainActivity nobody = launch();
        assertEquals(View.VISIBLE, nobody.findViewById(R.id.txtVisitWebsite).getVisibility());
        waitFor("refused call", () -> "Failed to retrieve data".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(enabled(nobody, R.id.buttonShowPosition));
    }

    @Test
    public void tappedStockroomIsShownSavedAndPassedOn() throws Exception {
        startServer(TWO_ROOMS);
        MainActivity main = launchReady();
        // A reload on resume that fails leaves the list loaded before.
        server.stop();
        // Pausing then resuming starts a reload. The server is stopped, so the reload fails.
        controller.pause().resume();
        // Waiting for the failure toast ensures the reload is over before the dialog opens, so the
        // list cannot change under the clicks below.
        waitFor("failed reload", () -> "Failed to retrieve data".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.stockroomLabel).performClick();
        // Clicking the label opens an AlertDialog of stockroom names in server order. find locates
        // its ListView.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals("South", list.getItemAtPosition(1));
        // Selects row 1 (South). Idling the main looper runs the click handler and the dismissal
        // posted to it.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("STOCKROOM: SOUTH", text(main, R.id.stockroomLabel));
        // The choice persists in Settings and is passed on as the StockroomName extra below.
        assertEquals("South", new Settings(app).GetCurrentStockroom());
        main.findViewById(R.id.buttonSetPosition).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("South", next.getStringExtra("StockroomName"));
    }

    @Test
    public void newerSetupIsOfferedAndDownloaded() throws Exception {
        // Three numbered setups, listed out of order. setup-3 is the one expected to be offered.
        startServer(null, "--downloads", downloads("setup-1.apk", "setup-3.apk", "setup-2.apk"));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Storage permission refused first, then granted.
        for (int requests = 0; requests < 2; requests++) {
            // Cleared so the wait sees only the dialog from this pass's launch.
            ShadowDialog.reset();
            launch();
            waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first pass has no storage permission, so accepting queues no download (count 0).
            // After the grant, the second pass queues one (count 1).
            assertEquals(requests, shadowOf(manager).getRequestCount());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The single request points at the server's Download path with the highest-numbered setup
        // name.
        assertEquals(server.url + "/Download/setup-3.apk", shadowOf(request).getUri().toString());
    }

    @Test
    public void noUpdateForOlderOrUnnumberedSetups() throws Exception {
        // Neither setup-0 nor setup-1 counts as newer than the installed app, so no dialog
        // appears.
        startServer(null, "--downloads", downloads("setup-0.apk", "setup-1.apk"));
        launchReady();
        assertNull(ShadowDialog.getLatestDialog());
        // Stopped so startServer can start again with another downloads folder.
        server.stop();

        // setup-5 is numbered higher, yet no update dialog appears when an unnumbered setup-new
        // sits beside it.
        startServer(null, "--downloads", downloads("setup-5.apk", "setup-new.apk"));
        launchReady();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scannedQrConfigSetsSettingsAndRestarts() throws Exception {
        startServer(null);
        MainActivity main = launchReady();

        ShadowActivity shadow = shadowOf(main);
        // The QR menu item starts a scan intent for a result, using IntentIntegrator's request
        // code.
        shadow.clickMenuItem(R.id.action_qr_code_config);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // Feeds the scan back as the scanner's answer. The URL path is a JSON object whose
        // ApplicationId must match and whose Settings map holds string values.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "http://lorrevo.app/{\"ApplicationId\":\"LorrevoSetup\",\"Settings\":{\"api_user\":\"bob\",\"scan_sound\":\"false\"}}"));

        Settings settings = new Settings(app);
        assertEquals("bob", settings.GetAPIUser());
        // scan_sound arrives as the string false and reads back as a boolean.
        assertFalse(settings.GetScanSound());
        // After applying the settings, the menu finishes itself and starts a new MainActivity.
        assertTrue(main.isFinishing());
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void qrConfigKeepsTypesIgnoresUnknownKeysAndRefusesOtherApps() throws Exception {
        startServer(null);
        MainActivity main = launchReady();
        // Same format but a different ApplicationId. It is delivered through the SCANACTION
        // broadcast used for hardware scans rather than through the camera result.
        String foreign = "http://lorrevo.app/{\"ApplicationId\":\"OtherApp\",\"Settings\":{\"api_user\":\"eve\"}}";
        app.sendBroadcast(new Intent("SCANACTION").putExtra("com.motorolasolutions.emdk.datawedge.data_string", foreign));
        shadowOf(Looper.getMainLooper()).idle();
        // The refused code is echoed in a toast, and the menu does not restart.
        assertEquals(foreign, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        Settings settings = new Settings(app);
        // Still the default user, so the foreign code changed nothing.
        assertEquals("admin", settings.GetAPIUser());
        settings.SetSettingsFromQrCode("http://lorrevo.app/{\"ApplicationId\":\"LorrevoSetup\",\"Settings\":"
                + "{\"scan_sound\":\"1\",\"barcodeprefixremoval\":\" 3 \",\"colour\":\"red\",\"api_url\":\"host:8080\"}}");
        // Raw preferences are read so the stored Java types can be checked, not just the getters.
        Map<String, ?> stored = app.getSharedPreferences(Settings.SETTING_FILENAME, Context.MODE_PRIVATE).getAll();
        assertEquals(Boolean.TRUE, stored.get("scan_sound"));
        assertEquals("3", stored.get("barcodeprefixremoval"));
        assertFalse(stored.containsKey("colour"));
        assertEquals("http://host:8080", settings.GetAPIURL());
    }

    @Test
    public void settingsShowVersionAndTestTheConnection() throws Exception {
        startServer(null);
        MainActivity main = launchReady();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent started by the menu item is built into an activity here, because Robolectric
        // does not run started activities by itself.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();

        // The preferences live in a PreferenceFragment placed in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Version 1.0", fragment.findPreference("versionInfo").getSummary().toString());
        // api_url shows the test server's URL, the one the app has been calling.
        assertEquals(server.url, ((EditTextPreference) fragment.findPreference("api_url")).getText());

        View testButton = screen.findViewById(R.id.btnTestConnection);
        // The connection test runs in the background and reports by toast, so each click is
        // followed by a wait.
        testButton.performClick();
        waitFor("connection OK", () -> "Connection OK".equals(ShadowToast.getTextOfLatestToast()));
        // The password is changed after the screen opened, and the next click fails. This shows
        // the button reads the stored settings at click time.
        new Settings(app).SetAPIPassword("wrong");
        testButton.performClick();
        waitFor("connection failed", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connection failed."));
    }
}
