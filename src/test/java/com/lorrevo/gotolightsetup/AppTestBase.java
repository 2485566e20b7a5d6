package com.lorrevo.gotolightsetup;

import android.app.Application;
import android.os.Looper;

import com.lorrevo.gotolightsetup.settings.Settings;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against its own GotoLight stand-in, with the app's settings pointing at it as
 * admin/admin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected Application app;

    /** state: the stand-in's --data JSON, or null for its empty state; args go to the stand-in too. */
    protected void startServer(String state, String... args) throws Exception {
        app = RuntimeEnvironment.getApplication();
        List<String> all = new ArrayList<>(Arrays.asList(args));
        if (state != null) {
            all.add("--data");
            all.add(StandInServer.dataFile(state));
        }
        server = new StandInServer(all.toArray(new String[0]));
        Settings settings = new Settings(app);
        settings.SetAPIURL(server.url);
        settings.SetAPIUser("admin");
        settings.SetAPIPassword("admin");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks go on. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
