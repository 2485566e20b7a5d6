/*
 * Runs the app against a live local server and prints what the main screen ended up showing. The
 * server URL and admin credentials are written to Settings before MainActivity is built, so the
 * requests the activity starts at setup already go to that server. The test then pumps the paused
 * main looper until the screen settles or a toast appears. It prints the stockroom label, each
 * button's enabled state, the website text and the last toast. The server is stopped in any case.
 */
package com.lorrevo.gotolightsetup;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on this machine: the GotoLight stand-in on a free port (-Ddata=FILE seeds it),
 * then CoreApplication and MainActivity from the manifest under Robolectric; prints the main
 * screen once its tasks are done. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String data = System.getProperty("data");
        // An empty -Ddata= counts as unset, so the server starts with no "--data" file.
        StandInServer server = data == null || data.isEmpty() ? new StandInServer() : new StandInServer("--data", data);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Settings settings = new Settings(app);
            // Must come before buildActivity: the activity reads these settings during setup.
            settings.SetAPIURL(server.url);
            settings.SetAPIUser("admin");
            settings.SetAPIPassword("admin");

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // GetStockrooms, then GetRoles: the role list enables the position buttons.
            Button setPosition = (Button) main.findViewById(R.id.buttonSetPosition);
            // At most 500 rounds of 20 ms, about 10 s plus idle time. For example, an error toast
            // after 3 rounds ends the wait at once.
            for (int i = 0; i < 500 && !setPosition.isEnabled() && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(20);
                // Runs the tasks posted to the main looper, so results handed back from background
                // work reach the views; the sleep gives that work time to finish.
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("GotoLight Setup, main screen (server " + server.url + "):");
            TextView stockroom = (TextView) main.findViewById(R.id.stockroomLabel);
            // A hidden label is skipped, so no stockroom line is printed when none was set.
            if (stockroom.getVisibility() == View.VISIBLE) System.out.println("  " + stockroom.getText());
            int[] buttons = {R.id.buttonShowPosition, R.id.buttonSetPosition, R.id.buttonFixPosition, R.id.buttonDefineEntities,
                    R.id.buttonSystemStatus, R.id.buttonDefineStockrooms, R.id.buttonMaintenance};
            for (int id : buttons) {
                Button button = (Button) main.findViewById(id);
                System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
            }
            TextView website = (TextView) main.findViewById(R.id.txtVisitWebsite);
            if (website.getVisibility() == View.VISIBLE) System.out.println("  " + website.getText());
            // Only the latest toast is printed; earlier toasts are not shown.
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally so the Python process ends even when a view lookup or cast throws.
            server.stop();
        }
    }
}
