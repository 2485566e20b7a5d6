/*
 * Reads and writes the app's options in one shared-preferences file, and opens that file again on
 * every call instead of holding it. Getters return a default when a key is absent, and the API URL
 * getter adds a scheme when the stored value has none. The single-key setters and GetInstallID
 * commit, so a value is on disk when they return. SetSettingsFromQrCode first fills in defaults
 * from the settings XML. It then overwrites keys already in the file with values from a QR payload
 * parsed by QrCodeAppSettings, converting each to the type that key already holds.
 */
package com.lorrevo.gotolightsetup.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.QrCodeAppSettings;

import java.util.Map;
import java.util.UUID;

public class Settings {
    /**
     * Name of the single preferences file that every method here reads and writes.
     */
    public static final String SETTING_FILENAME ="picktolightsetup_pref";

    /**
     * Keys used by the getters and setters; the barcode replace and prefix keys are written inline
     * in their getters.
     */
    public static final String API_URL = "api_url";
    public static final String API_USER = "api_user";
    public static final String API_PASSWORD = "api_password";
    public static final String SCAN_SOUND = "scan_sound";
    public static final String SCAN_DEVICE = "scan_device";
    public static final String CURRENT_STOCKROOM = "current_stockroom";
    public static final String INSTALL_ID = "InstallID";
    public static final String SETPOSITION_GESTURE = "setposition_gesture";

    private Context mContext = null;

    public Settings(Context android_context)
    {
        mContext = android_context;
    }

    /**
     * Returns a per-install id, creating a random UUID on the first call and storing it so that
     * later calls return the same value.
     */
    public String GetInstallID()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        String installID=prefs.getString(INSTALL_ID,"");
        if(installID.isEmpty())
        {
            installID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(INSTALL_ID, installID);
            // commit writes synchronously, so the new id is stored before it is returned.
            editor.commit();
        }

        return installID;
    }

    public String GetAPIURL()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        String strURL = prefs.getString(API_URL, "");
        if( !strURL.startsWith("http://") && !strURL.startsWith("https://")){
            strURL = "http://" + strURL;
        }

        return strURL;
    }

    public boolean UsesHTTPS() {
        String strURL = GetAPIURL();
        if(strURL.startsWith("https://")){
            return true;
        }

        return false;
    }

    public String GetAPIUser()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString(API_USER, "");
    }

    public String GetAPIPassword()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString(API_PASSWORD, "");
    }

    public boolean GetScanSound()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        // Defaults to true when the key is unset.
        boolean scansound = prefs.getBoolean(SCAN_SOUND, true);
        return scansound;
    }

    public boolean GetSetPositionGesture()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        // Defaults to false; GestureSensor registers its listener only when this is true.
        boolean gesture = prefs.getBoolean(SETPOSITION_GESTURE, false);
        return gesture;
    }

    public String GetBarecodeReplaceOldChar()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString("barecode_replace_old_value", "");
    }

    public String GetBarecodeReplaceNewChar()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString("barecode_replace_new_value", "");
    }

    public int GetScanDevice() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        // Stored as a string and parsed here, so non-numeric text throws NumberFormatException.
        return Integer.parseInt(prefs.getString(SCAN_DEVICE, "0"));
    }

    public int GetBarcodePrefixRemovalSize()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
        // Same string-to-int parse as GetScanDevice, with a default of 0.
        return Integer.parseInt(prefs.getString("barcodeprefixremoval", "0"));
    }

    public String GetCurrentStockroom()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        // Empty string when no stockroom has been set.
        String currentStickRoom = prefs.getString(CURRENT_STOCKROOM, "");
        return currentStickRoom;
    }

    public void SetScanSound(boolean scansound)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SCAN_SOUND, scansound);
        editor.commit();
    }

    public void SetAPIPassword(String password)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(API_PASSWORD, password);
        editor.commit();
    }

    public void SetAPIUser(String user)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(API_USER, user);
        editor.commit();
    }

    public void SetAPIURL(String apiURL)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(API_URL, apiURL);
        editor.commit();
    }

    public void SetCurrentStockroom(String stockroomName)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SETTING_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_STOCKROOM, stockroomName);
        editor.commit();
    }

    /**
     * Applies a scanned QR configuration, and throws with a localized message when the payload's
     * application id does not match the expected one.
     */
    public void SetSettingsFromQrCode(String qrCodeAppUrl) throws Exception {
        // Writes defaults from the settings XML for keys that have no value yet, so that those
        // keys exist for the loop below.
        PreferenceManager.setDefaultValues(mContext, SETTING_FILENAME, Context.MODE_MULTI_PROCESS, R.xml.settings, true);
        // Writes the current stockroom back, empty if unset, so its key exists in the file and a
        // QR value can replace it.
        SetCurrentStockroom(GetCurrentStockroom());

        // A malformed QR string fails here, and the exception propagates to the caller.
        QrCodeAppSettings settings = QrCodeAppSettings.FromJson(qrCodeAppUrl);
        if (settings != null && settings.Settings != null) {
            if (!settings.ApplicationId.equals("LorrevoSetup")) {
                throw new Exception(mContext.getString(R.string.scanned_qr_config_is_not_compatible_with_app));
            }

            // The editor and the reader open the same file.
            SharedPreferences.Editor editor = mContext.getSharedPreferences(SETTING_FILENAME, Context.MODE_MULTI_PROCESS).edit();
            SharedPreferences prefs = mContext.getSharedPreferences(SETTING_FILENAME, Context.MODE_MULTI_PROCESS);
            // Only keys already present locally are updated; QR keys that have no local value are
            // ignored.
            for (Map.Entry<String, ?> prefEntry : prefs.getAll().entrySet()) {
                String prefKey = prefEntry.getKey();
                if (!settings.Settings.containsKey(prefKey)) continue;

                // Values are trimmed, so " 42 " becomes "42".
                String strValue = settings.Settings.get(prefKey).trim();
                // The type of the stored value picks the parse: an integer key with non-numeric
                // text throws, and types other than int, boolean and string are left unchanged.
                if (prefEntry.getValue().getClass() == Integer.class) {
                    editor.putInt(prefKey, Integer.parseInt(strValue));
                } else if (prefEntry.getValue().getClass() == Boolean.class) {
                    editor.putBoolean(prefKey, parseBoolean(strValue));
                } else if (prefEntry.getValue().getClass() == String.class) {
                    editor.putString(prefKey, strValue);
                }
                // apply queues the edits asynchronously, and each pass applies every change made
                // so far.
                editor.apply();
            }
        }
    }

    /**
     * Case-insensitive "true" or "1" gives true; anything else, such as "yes" or "0", gives false.
     */
    private static boolean parseBoolean(String s) {
        if(s.toUpperCase().equals("TRUE")) {
            return true;
        } else if(s.equals("1")) {
            return true;
        }
        return false;
    }
}
