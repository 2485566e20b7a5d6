/*
 * Robolectric tests of the maintenance screen and the list and polling screens it opens, run
 * against a test server whose JSON state also records the commands sent and the items lit.
 * openMaintenance starts the server, marks Main as the current stockroom and opens
 * MaintenanceActivity through the main menu's button, so the stockroom travels the same way it
 * does for a user. openList then starts one of the list screens from there and waits for its rows.
 * run clicks a command button, answers its address prompts and returns the resulting toast text.
 * lit, rows and strip read back what the server and the lists hold.
 */
package com.lorrevo.gotolightsetup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lorrevo.gotolightsetup.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MaintenanceTest extends AppTestBase {
    /**
     * Annex is listed first, so results from Main show that the chosen stockroom was used rather
     * than the first. A-1 has one segment on controller 000007; B-1 has two segments, on 000008
     * and 000009. K2 and K3 lie on B-1.
     */
    private static final String STATE = """
            {"Stockrooms": [{"StockroomID": 2, "Name": "Annex", "BC": []}, {"StockroomID": 1, "Name": "Main", "BC": []}],
             "Areas": [
              {"AreaID": 1, "StockroomName": "Main", "Label": "A-1", "NumberOfPixels": 10,
               "Content": [{"ID": 1, "AreaID": 1, "Pos": 0, "Reverse": false, "LCAddress": "000007", "PixelStart": 1, "PixelStop": 10}]},
              {"AreaID": 2, "StockroomName": "Main", "Label": "B-1", "NumberOfPixels": 25,
               "Content": [{"ID": 2, "AreaID": 2, "Pos": 0, "Reverse": false, "LCAddress": "000008", "PixelStart": 3, "PixelStop": 17},
                           {"ID": 3, "AreaID": 2, "Pos": 1, "Reverse": false, "LCAddress": "000009", "PixelStart": 0, "PixelStop": 9}]}],
             "Positions": [
              {"ID": 1, "Key": "K1", "Label": "K1", "Pixel": 2, "Width": 1, "AreaID": 1, "StockroomName": "Main"},
              {"ID": 2, "Key": "K2", "Label": "K2", "Pixel": 4, "Width": 2, "AreaID": 2, "StockroomName": "Main"},
              {"ID": 3, "Key": "K3", "Label": "K3", "Pixel": 9, "Width": 1, "AreaID": 2, "StockroomName": "Main"}],
             "LidarsTouched": ["L1", "L2"]}""";

    /**
     * The activity now under test. openList replaces the maintenance screen with the list screen
     * it opened, and run clicks in whatever screen holds.
     */
    private Activity screen;

    /** Opens Maintenance from the main menu with "Main", the second stockroom, chosen there. */
    private void openMaintenance() throws Exception {
        startServer(STATE);
        // Set before the menu launches, so the menu shows Main and passes it on to the next
        // screen.
        new Settings(app).SetCurrentStockroom("Main");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View maintenance = main.findViewById(R.id.buttonMaintenance);
        // The maintenance button is admin-only. The default user is admin, so it becomes enabled
        // once the roles arrive.
        waitFor("admin buttons", maintenance::isEnabled);
        maintenance.performClick();
        screen = Robolectric.buildActivity(MaintenanceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void maintenanceOpensScreensAndRunsControllerCommands() throws Exception {
        openMaintenance();

        // Parallel arrays: button i must start screens[i].
        int[] buttons = {R.id.btnShowAllAreas, R.id.btnShowAllPositions, R.id.btnShowAllPositionsOnArea, R.id.btnShowLidarPositions};
        Class<?>[] screens = {ShowAllAreasActivity.class, ShowAllPositionsActivity.class, ShowAllPositionsOnAreaActivity.class, ShowLidarPositionsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        String ok = app.getString(R.string.ok);
        // With no address, the all-controllers test is sent as TestLC without an LCAddress, as the
        // expected command list below shows.
        assertEquals(ok, run(R.id.btnTestAllLC));
        // The typed 42 is sent as the six-digit address 000042.
        assertEquals(ok, run(R.id.btnTestLC, "42"));
        assertEquals(ok, run(R.id.btnTestLCOutputs));
        assertEquals(ok, run(R.id.btnVersionLC));
        // ReplaceLC prompts twice, for the old address and then the new one. 7 and 10 become
        // 000007 and 000010, and the area content on 000007 is rewritten (checked below).
        assertEquals(ok, run(R.id.btnReplaceLC, "7", "10"));
        // No segment uses 000099, so the server refuses. The toast reports the failure, and no
        // second ReplaceLC appears among the commands.
        assertEquals(app.getString(R.string.failed_to_save_data), run(R.id.btnReplaceLC, "99", "11"));
        assertEquals(ok, run(R.id.btnAllOff));

        // Commands in the order the server received them.
        assertEquals(JsonParser.parseString("""
                [{"Event": "TestLC"}, {"Event": "TestLC", "LCAddress": "000042"}, {"Event": "TestLCOutputs"},
                 {"Event": "VersionLC"}, {"Event": "ReplaceLC", "OldLCAddress": "000007", "NewLCAddress": "000010"},
                 {"Event": "AllOff"}]"""), server.state().get("Commands"));
        // A-1's only segment now carries the new controller address.
        assertEquals("000010", server.state().getAsJsonArray("Areas").get(0).getAsJsonObject()
                .getAsJsonArray("Content").get(0).getAsJsonObject().get("LCAddress").getAsString());
    }

    @Test
    public void showAllAreasListsThemAndMarksTheFirstSegmentEnds() throws Exception {
        ListView list = openList(R.id.btnShowAllAreas, 2);
        assertEquals(List.of("A-1 (10)", "B-1 (25)"), rows(list));
        // Tapping B-1 marks only its first segment: controller 000008 at PixelStart 3 and
        // PixelStop 17, one pixel each, in two colours. The second segment on 000009 is not used.
        shadowOf(list).performItemClick(1);
        waitFor("two marks", () -> lit().size() == 2);
        // strip removes the display flags this test does not pin down, so the comparison covers
        // event, address, colour, pixel and width.
        assertEquals(JsonParser.parseString("""
                [{"Event": "ShowOnLedController", "LCAddress": "000008", "Color": "00FF00", "Pixel": 3, "Width": 1},
                 {"Event": "ShowOnLedController", "LCAddress": "000008", "Color": "FF0000", "Pixel": 17, "Width": 1}]"""),
                strip(lit(), "Blink", "Persistant", "Unreliable"));
    }

    @Test
    public void showAllPositionsListsThemAndShowsTheTappedKey() throws Exception {
        ListView list = openList(R.id.btnShowAllPositions, 3);
        assertEquals(List.of("K1", "K2", "K3"), rows(list));
        // Row 1 is K2, shown with a Show event by key.
        shadowOf(list).performItemClick(1);
        waitFor("K2 lit", () -> lit().size() == 1);
        assertEquals("K2", lit().get(0).getAsJsonObject().get("Key").getAsString());
        assertEquals("Show", lit().get(0).getAsJsonObject().get("Event").getAsString());
    }

    @Test
    public void showAllPositionsOnAreaShowsEveryPositionOfTheTappedArea() throws Exception {
        ListView list = openList(R.id.btnShowAllPositionsOnArea, 2);
        assertEquals(List.of("A-1 (10)", "B-1 (25)"), rows(list));
        shadowOf(list).performItemClick(1);
        // Area B-1 holds K2 and K3, lit in that order, so record i belongs to K(i+2).
        waitFor("area B-1 lit", () -> lit().size() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals("ShowAllPositionsOfArea", lit().get(i).getAsJsonObject().get("Event").getAsString());
            assertEquals("K" + (i + 2), lit().get(i).getAsJsonObject().get("Key").getAsString());
        }
    }

    @Test
    public void lidarPositionsArePolledWhileTheScreenIsInFront() throws Exception {
        startServer(STATE);
        // Built directly, without extras, since this screen needs no stockroom.
        ActivityController<ShowLidarPositionsActivity> controller = Robolectric.buildActivity(ShowLidarPositionsActivity.class).setup();
        TextView text = (TextView) controller.get().findViewById(R.id.lidarPositions);
        // LidarsTouched from the state, shown as a list's toString.
        waitFor("lidar list", () -> text.getText().toString().equals("[L1, L2]"));
        controller.pause();
        // polling is true while any thread runs a frame of this activity or its nested classes.
        // The wait proves pause stops the background loop.
        waitFor("polling stopped", () -> !polling());
        // Cleared so the next match can only come from a fresh poll after resume.
        text.setText("");
        controller.resume();
        waitFor("polling again", () -> text.getText().toString().equals("[L1, L2]"));
        // Paused again so no polling thread outlives the test.
        controller.pause();
        waitFor("polling stopped", () -> !polling());
    }

    private String run(int button, String... addresses) throws Exception {
        // The toast count is taken first, so a toast left by an earlier command cannot pass for
        // this one's result.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        // Each address answers one prompt in order. The first EditText of the latest dialog gets
        // the text, OK is pressed, and idling lets the next prompt or the request begin.
        for (String address : addresses) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(address);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("toast", () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private ListView openList(int button, int rows) throws Exception {
        openMaintenance();
        screen.findViewById(button).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The screen class comes from the started intent's class name, so one helper serves every
        // list screen. screen then refers to the list screen.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.areasListView);
        // Waits for the adapter and the expected row count, since rows load from the server in the
        // background.
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds a fresh row each time. A row's text is its
        // TextViews joined by spaces, such as "A-1 (10)" for label and pixel count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (TextView t : views(list.getAdapter().getView(i, null, list), TextView.class)) texts.add(t.getText().toString());
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private JsonArray lit() {
        // Any failure reading the state is rethrown unchecked, so lit can be called inside waitFor
        // conditions.
        try {
            return server.state().getAsJsonArray("Lit");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JsonArray strip(JsonArray records, String... fields) {
        // Edits the records in place and returns the same array. A field a record lacks is simply
        // skipped by Gson's remove.
        for (var record : records) for (String f : fields) record.getAsJsonObject().remove(f);
        return records;
    }

    private static boolean polling() {
        // Walks the stack of every live thread. The prefix match also covers nested and anonymous
        // classes, whose names extend the outer name with $.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> List.of(stack).stream()
                .anyMatch(frame -> frame.getClassName().startsWith(ShowLidarPositionsActivity.class.getName())));
    }
}
