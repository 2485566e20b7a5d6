package com.lorrevo.gotolightsetup;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

    /** The records of that list of the stand-in's state whose fields have these values (name, value, ...). */
    protected List<JsonObject> records(String list, Object... fieldsAndValues) {
        List<JsonObject> found = new ArrayList<>();
        try {
            next:
            for (JsonElement e : server.state().getAsJsonArray(list)) {
                for (int i = 0; i < fieldsAndValues.length; i += 2) {
                    JsonElement v = e.getAsJsonObject().get((String) fieldsAndValues[i]);
                    if (v == null || v.isJsonNull() || !v.getAsString().equals("" + fieldsAndValues[i + 1])) continue next;
                }
                found.add(e.getAsJsonObject());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return found;
    }

    /** The views of that type in the tree under view, in layout order. */
    protected static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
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
