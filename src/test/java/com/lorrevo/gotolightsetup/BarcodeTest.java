/*
 * Tests how the position screen takes barcodes from each configured scan source, and how scanner
 * setup behaves for different device settings. open writes the SCAN_DEVICE setting and any extra
 * settings before building ShowPositionActivity. key reads the shown position key after letting
 * the main looper run. The tests feed in a camera scan result, broadcasts, an NFC tag and typed
 * key events, then check the key. For device settings they check the serial error toast and how
 * many broadcast receivers are registered across the activity lifecycle.
 */
package com.lorrevo.gotolightsetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeUtility;
import com.lorrevo.gotolightsetup.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BarcodeTest extends AppTestBase {
    /**
     * Kept so that key and the tests can reach the running activity, deliver new intents to it and
     * drive its lifecycle.
     */
    private ActivityController<ShowPositionActivity> controller;

    private ShowPositionActivity open(String scanDevice, String... settings) throws Exception {
        startServer(null);
        var editor = app.getSharedPreferences(Settings.SETTING_FILENAME, Context.MODE_PRIVATE).edit().putString(Settings.SCAN_DEVICE, scanDevice);
        for (int i = 0; i < settings.length; i += 2) editor.putString(settings[i], settings[i + 1]);
        // commit writes synchronously, so the settings are in place when setup starts the screen.
        editor.commit();
        controller = Robolectric.buildActivity(ShowPositionActivity.class,
                new Intent(app, ShowPositionActivity.class).putExtra("StockroomName", "")).setup();
        return controller.get();
    }

    private String key() {
        // Runs queued main-thread work, such as delivered broadcasts, before the key field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.txtPositionKey)).getText().toString();
    }

    @Test
    public void cameraBroadcastsAndNfcDeliverBarcodes() throws Exception {
        // With device setting "1", the scan text is hidden and the manual scan button is offered
        // instead.
        ShowPositionActivity screen = open("1");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.scanText).getVisibility());
        View manualScan = screen.findViewById(R.id.buttonManualScan);
        assertEquals(View.VISIBLE, manualScan.getVisibility());
        manualScan.performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The camera scan's result comes back as an activity result carrying the SCAN_RESULT
        // extra.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CAM-1"));
        assertEquals("CAM-1", key());

        app.sendBroadcast(new Intent("SCANACTION").putExtra("com.motorolasolutions.emdk.datawedge.data_string", "SYM-2"));
        assertEquals("SYM-2", key());
        app.sendBroadcast(new Intent("com.proglove.api.BARCODE").putExtra("com.proglove.api.extra.BARCODE_DATA", "PG-3"));
        assertEquals("PG-3", key());

        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x0F}, new int[0], new android.os.Bundle[0], 0L);
        // A discovered tag arrives as a new intent, and its ID bytes are expected as uppercase
        // hex, two digits per byte.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("04A10F", key());
    }

    @Test
    public void keyboardWedgeReadingsEndOnEnterOrTabAndFollowTheSettingRules() throws Exception {
        // With these settings, "]CK-7" loses its first two characters to become "K-7", and then
        // "-" is replaced by ".", giving "K.7". The shift key pressed alone adds nothing.
        ShowPositionActivity screen = open("5", "barcodeprefixremoval", "2", "barecode_replace_old_value", "-", "barecode_replace_new_value", ".");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scanText).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonManualScan).getVisibility());
        type(screen, "]CK", KeyEvent.KEYCODE_SHIFT_LEFT, "-7", KeyEvent.KEYCODE_ENTER);
        assertEquals("K.7", key());
        // The arrow key adds nothing either, and Tab ends the reading as Enter does: "XYz-8"
        // becomes "z-8" and then "z.8".
        type(screen, "XYz", KeyEvent.KEYCODE_DPAD_DOWN, "-8", KeyEvent.KEYCODE_TAB);
        assertEquals("z.8", key());
    }

    /** Strings are typed as a keyboard sends them, numbers are key codes pressed alone. */
    private static void type(Activity screen, Object... keys) {
        for (Object key : keys) {
            // The virtual keyboard map turns text into the down and up events a keyboard would
            // send, including shift presses for capitals.
            KeyEvent[] events = key instanceof String text ? KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
                    : new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, (Integer) key), new KeyEvent(KeyEvent.ACTION_UP, (Integer) key)};
            for (KeyEvent event : events) screen.dispatchKeyEvent(event);
        }
    }

    @Test
    public void scanDevicesStartAndWarnWhenNotOpened() throws Exception {
        startServer(null);
        // Devices 2 and 4 are expected to show the serial error toast, while 3, 6 and 8 are not.
        String[] devices = {"2", "3", "4", "6", "8"};
        boolean[] opened = {false, true, false, true, true};
        for (int i = 0; i < devices.length; i++) {
            app.getSharedPreferences(Settings.SETTING_FILENAME, Context.MODE_PRIVATE).edit().putString(Settings.SCAN_DEVICE, devices[i]).commit();
            // As CoreApplication does at start
            BarcodeUtility.getInstance().init(new Settings(app), app);
            ShadowToast.reset();
            controller = Robolectric.buildActivity(ShowPositionActivity.class, new Intent()).setup();
            assertEquals("device " + devices[i], !opened[i], ShadowToast.showedToast(app.getString(R.string.serial_error)));
            // Each run ends with a full teardown before the next device's setting is written.
            controller.pause().stop().destroy();
        }
    }

    private int receivers(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.getIntentFilter().hasAction(action)) count++;
        return count;
    }

    /**
     * For two devices, checks that the scanner's receiver is registered exactly once while the
     * screen runs, is removed after pause, and is registered once again on resume.
     */
    @Test
    public void scanDeviceReceiversAreRegisteredOnceAndGoOnClose() throws Exception {
        startServer(null);
        String[][] devices = {{"3", "scan.rcv.message"}, {"8", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP"}};
        for (String[] device : devices) {
            app.getSharedPreferences(Settings.SETTING_FILENAME, Context.MODE_PRIVATE).edit().putString(Settings.SCAN_DEVICE, device[0]).commit();
            BarcodeUtility.getInstance().init(new Settings(app), app);
            controller = Robolectric.buildActivity(ShowPositionActivity.class, new Intent()).setup();
            assertEquals("device " + device[0], 1, receivers(device[1]));
            controller.pause();
            // Polled rather than checked at once, because the test allows the receiver to be
            // unregistered after pause returns.
            waitFor("device " + device[0] + " closed", () -> receivers(device[1]) == 0);
            controller.resume();
            assertEquals("device " + device[0], 1, receivers(device[1]));
            controller.pause().stop().destroy();
        }
    }
}
