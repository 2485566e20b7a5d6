package com.lorrevo.gotolightsetup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrevo.gotolightsetup.model.Area;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6-9 of JOBS.md (areas, area editor, system status, stockrooms) and the rules they rest on.
 * The screen is tall so that every row of the area editor is laid out.
 */
@Config(qualifiers = "h2000dp")
public class AreasTest extends AppTestBase {
    /**
     * Two stockrooms with four areas. Main owns AA:01 and areas A-1 and A-2, and Annex owns B-1
     * plus an area with an empty label. The two bus controllers differ in connection state,
     * version, address and creation time, so each status row can be told apart.
     */
    private static final String SITE = """
        {"Stockrooms": [{"StockroomID": 1, "Name": "Main", "BC": ["AA:01"]},
                        {"StockroomID": 2, "Name": "Annex", "BC": []}],
         "Areas": [{"AreaID": 1, "StockroomName": "Main", "Label": "A-1", "NumberOfPixels": 0, "Content": []},
                   {"AreaID": 2, "StockroomName": "Main", "Label": "A-2", "NumberOfPixels": 0, "Content": []},
                   {"AreaID": 3, "StockroomName": "Annex", "Label": "B-1", "NumberOfPixels": 0, "Content": []},
                   {"AreaID": 4, "StockroomName": "Annex", "Label": "", "NumberOfPixels": 0, "Content": []}],
         "BusControllers": [
           {"MacAdress": "AA:01", "LocalIPAddress": "10.0.0.1", "Version": "1.2", "CreationTime": 1500000000000, "Connected": true},
           {"MacAdress": "AA:02", "LocalIPAddress": "10.0.0.2", "Version": "1.3", "CreationTime": 1600000000000, "Connected": false}]}
        """;

    /**
     * Covers the area list of one stockroom: opening the editor for a row, showing an area on its
     * lights, refusing a duplicate label, adding a new area that opens the editor, and deleting
     * with confirmation.
     */
    @Test
    public void defineAreasListsAddsShowsAndDeletes() throws Exception {
        startServer(SITE);
        DefineAreasActivity screen = Robolectric.buildActivity(DefineAreasActivity.class,
                new Intent(app, DefineAreasActivity.class).putExtra("StockroomName", "Main")).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.areaListView);
        waitFor("the two areas", () -> texts(list, R.id.txtEntityLabel).equals(List.of("A-1", "A-2")));
        row(list, R.id.txtEntityLabel, "A-2").findViewById(R.id.btnEdit).performClick();
        // The edit button starts the editor with the area serialized as JSON in the Area extra.
        // Decoding that extra with Gson shows it is the row that was pressed.
        assertEquals(2, new Gson().fromJson(shadowOf(screen).getNextStartedActivity().getStringExtra("Area"), Area.class).AreaID);

        row(list, R.id.txtEntityLabel, "A-2").findViewById(R.id.btnMore).performClick();
        choose("Show");
        waitFor("ShowArea", () -> find("Commands", "Event", "ShowArea", "AreaID", 2) != null);

        screen.findViewById(R.id.btnAdd).performClick();
        answer("A-1");
        // A-1 already exists in Main, so adding it again is expected to fail with the
        // failed_to_add_area toast.
        waitFor("refusal", () -> screen.getString(R.string.failed_to_add_area).equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.btnAdd).performClick();
        answer("A-3");
        Intent[] editor = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes that intent from the queue.
        waitFor("the editor", () -> (editor[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(EditAreaActivity.class.getName(), editor[0].getComponent().getClassName());
        Area added = new Gson().fromJson(editor[0].getStringExtra("Area"), Area.class);
        assertEquals("A-3", added.Label);
        // The new area is stored under the stockroom the list was opened for.
        assertEquals("Main", find("Areas", "AreaID", added.AreaID).get("StockroomName").getAsString());

        waitFor("three rows", () -> texts(list, R.id.txtEntityLabel).size() == 3);
        row(list, R.id.txtEntityLabel, "A-1").findViewById(R.id.btnMore).performClick();
        choose("Delete");
        // The delete confirmation has no text field, so answer only presses OK.
        answer(null);
        waitFor("A-1 removed", () -> find("Areas", "Label", "A-1") == null);
        // The remaining rows keep their order, with the new area last.
        waitFor("two rows", () -> texts(list, R.id.txtEntityLabel).equals(List.of("A-2", "A-3")));

        // An area with an empty label is listed, not opened, when the list loads on resume.
        DefineAreasActivity annex = Robolectric.buildActivity(DefineAreasActivity.class,
                new Intent(app, DefineAreasActivity.class).putExtra("StockroomName", "Annex")).setup().get();
        ListView annexList = (ListView) annex.findViewById(R.id.areaListView);
        waitFor("the Annex areas", () -> texts(annexList, R.id.txtEntityLabel).equals(List.of("B-1", "")));
        assertNull(shadowOf(annex).getNextStartedActivity());
    }

    /**
     * Builds an area's content in the editor from one typed address and one scanned address, then
     * reorders, reverses and sets pixel bounds, and checks what the save stores.
     */
    @Test
    public void editAreaAddsMovesReversesSetsPixelsAndSaves() throws Exception {
        startServer(SITE);
        EditAreaActivity screen = Robolectric.buildActivity(EditAreaActivity.class, new Intent(app, EditAreaActivity.class)
                .putExtra("Area", "{\"AreaID\":1,\"Label\":\"A-1\",\"NumberOfPixels\":0,\"Content\":[]}")).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.areaContentListView);
        ((EditText) screen.findViewById(R.id.txtAreaLabel)).setText("Shelf-1");

        screen.findViewById(R.id.btnAdd).performClick();
        answer("42");
        // A scanner broadcast adds a second controller. The scanned "LC-77" is expected to show as
        // "000077", the same six-digit form as the typed "42".
        app.sendBroadcast(new Intent("SCANACTION").putExtra("com.motorolasolutions.emdk.datawedge.data_string", "LC-77"));
        waitFor("two controllers", () -> texts(list, R.id.txtLCAddress).equals(List.of("000042", "000077")));

        row(list, R.id.txtLCAddress, "000042").findViewById(R.id.btnDown).performClick();
        waitFor("42 moved down", () -> texts(list, R.id.txtLCAddress).equals(List.of("000077", "000042")));
        row(list, R.id.txtLCAddress, "000042").findViewById(R.id.btnUp).performClick();
        waitFor("42 moved up", () -> texts(list, R.id.txtLCAddress).equals(List.of("000042", "000077")));

        row(list, R.id.txtLCAddress, "000077").findViewById(R.id.btnMore).performClick();
        // The row menu offers set reverse for a row that is not reversed and undo reverse once it
        // is, with Delete second in both cases.
        assertEquals(List.of(screen.getString(R.string.led_controller_set_reverse), "Delete"), menuTitles());
        choose(screen.getString(R.string.led_controller_set_reverse));
        // Reversing 000077 moves it ahead of 000042, because reversed rows sort first.
        waitFor("77 reversed first", () -> texts(list, R.id.txtLCAddress).equals(List.of("000077", "000042")));
        row(list, R.id.txtLCAddress, "000077").findViewById(R.id.btnMore).performClick();
        assertEquals(List.of(screen.getString(R.string.led_controller_undo_reverse), "Delete"), menuTitles());
        // This second menu is only inspected, so it is dismissed without choosing an item.
        ShadowDialog.getLatestDialog().dismiss();

        View row42 = row(list, R.id.txtLCAddress, "000042");
        ((EditText) row42.findViewById(R.id.textPostionStart)).setText("10");
        row42.findViewById(R.id.btnStopMinus).performClick();
        waitFor("start lit green", () -> find("Lit", "Event", "ShowOnLedController", "LCAddress", "000042", "Pixel", 10, "Color", "00FF00") != null);
        waitFor("stop lit red", () -> find("Lit", "Event", "ShowOnLedController", "LCAddress", "000042", "Pixel", 7998, "Color", "FF0000") != null);
        // A stop typed below the start stays at the start.
        ((EditText) row42.findViewById(R.id.textPositionStop)).setText("5");
        // Scrolling reuses a row for another controller and back; each binding changes only its own.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        // Row view 0 is rebound to position 1 and then back. The save below therefore also checks
        // that neither controller picked up the other's typed values.
        list.getAdapter().getView(0, list.getChildAt(0), list);

        screen.findViewById(R.id.btnSave).performClick();
        waitFor("saved", () -> "Shelf-1".equals(find("Areas", "AreaID", 1).get("Label").getAsString()));
        JsonObject area = find("Areas", "AreaID", 1);
        // The expected total is the pixel count of both ranges: 0 to 7999 gives 8000 for 000077,
        // and 10 to 10 gives 1 for 000042.
        assertEquals(8000 + 1, area.get("NumberOfPixels").getAsInt());
        JsonArray content = area.getAsJsonArray("Content");
        assertEquals(2, content.size());
        // Saved content follows list order, with the reversed 000077 first. Each entry is compared
        // as address, reverse flag, start and stop.
        assertEquals(List.of("000077", true, 0, 7999), fields(content.get(0)));
        // The stop typed as 5 was raised to the start value of 10.
        assertEquals(List.of("000042", false, 10, 10), fields(content.get(1)));
        // Saving is expected to close the editor.
        waitFor("editor closed", screen::isFinishing);
    }

    /**
     * Checks that the system status screen shows the API settings and one row per bus controller,
     * and that refresh loads the list again.
     */
    @Test
    public void systemStatusShowsUserAndBusControllersAndRefreshes() throws Exception {
        startServer(SITE);
        SystemStatusActivity screen = Robolectric.buildActivity(SystemStatusActivity.class,
                new Intent(app, SystemStatusActivity.class)).setup().get();
        assertEquals("API URL: " + server.url, ((TextView) screen.findViewById(R.id.txtURL)).getText().toString());
        assertEquals("API user: admin", ((TextView) screen.findViewById(R.id.txtUser)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.bcListView);
        waitFor("two controllers", () -> list.getChildCount() == 2);
        // The row columns are MAC, connection state, version, IP address, and creation time as
        // Date.toString in the test's default time zone.
        assertEquals(List.of("AA:01", "Connected", "1.2", "10.0.0.1", new Date(1500000000000L).toString()), rowTexts(list.getChildAt(0)));
        assertEquals(List.of("AA:02", "Disconnected", "1.3", "10.0.0.2", new Date(1600000000000L).toString()), rowTexts(list.getChildAt(1)));

        Object before = list.getAdapter();
        screen.findViewById(R.id.btnRefresh).performClick();
        // The rows look the same before and after a reload, so a new adapter object is what
        // signals the reload.
        waitFor("reloaded list", () -> list.getAdapter() != before && list.getChildCount() == 2);
    }

    @Test
    public void stockroomsListAddRenameAssignAndDelete() throws Exception {
        startServer(SITE);
        StockroomActivity screen = Robolectric.buildActivity(StockroomActivity.class, new Intent(app, StockroomActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.stockroomListView);
        waitFor("two stockrooms", () -> texts(list, R.id.txtStockroomName).equals(List.of("Main", "Annex")));
        // The lstBC view in each row lists that stockroom's bus controllers.
        assertEquals(List.of("AA:01"), rowTexts(row(list, R.id.txtStockroomName, "Main").findViewById(R.id.lstBC)));

        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        // The add control pressed above is the second child of the list's parent. The new name
        // goes into the dialog it opens.
        answer("Depot");
        waitFor("Depot listed", () -> texts(list, R.id.txtStockroomName).contains("Depot"));
        assertNotNull(find("Stockrooms", "Name", "Depot"));

        row(list, R.id.txtStockroomName, "Annex").findViewById(R.id.btnMore).performClick();
        choose("Rename");
        answer("Store");
        // Renaming keeps the row in place, and the added stockroom stays last.
        waitFor("renamed", () -> texts(list, R.id.txtStockroomName).equals(List.of("Main", "Store", "Depot")));
        assertNull(find("Stockrooms", "Name", "Annex"));

        row(list, R.id.txtStockroomName, "Main").findViewById(R.id.btnMore).performClick();
        choose("Assign bus controller");
        ListView macs = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Picking position 1 in the dialog's controller list is expected to assign AA:02, stored
        // after the existing AA:01.
        macs.performItemClick(null, 1, 1);
        waitFor("AA:02 shown", () -> rowTexts(row(list, R.id.txtStockroomName, "Main").findViewById(R.id.lstBC)).size() == 2);
        assertEquals("[\"AA:01\",\"AA:02\"]", find("Stockrooms", "Name", "Main").get("BC").toString());

        row(list, R.id.txtStockroomName, "Depot").findViewById(R.id.btnMore).performClick();
        choose("Delete");
        answer(null);
        waitFor("Depot gone", () -> texts(list, R.id.txtStockroomName).equals(List.of("Main", "Store")));
        assertNull(find("Stockrooms", "Name", "Depot"));
    }

    /**
     * Checks the editor's row order when the content is given as unsorted JSON.
     */
    @Test
    public void editorSortsReversedFirstThenByPosThenByAddress() throws Exception {
        startServer(SITE);
        String content = "[{\"Pos\":0,\"LCAddress\":\"000009\"},{\"Pos\":1,\"LCAddress\":\"000001\"},"
                + "{\"Pos\":2,\"Reverse\":true,\"LCAddress\":\"000005\"},{\"Pos\":0,\"LCAddress\":\"000003\"},"
                + "{\"Pos\":1,\"Reverse\":true,\"LCAddress\":\"000002\"}]";
        EditAreaActivity screen = Robolectric.buildActivity(EditAreaActivity.class, new Intent(app, EditAreaActivity.class)
                .putExtra("Area", "{\"AreaID\":1,\"Label\":\"A-1\",\"Content\":" + content + "}")).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.areaContentListView);
        waitFor("five rows", () -> list.getChildCount() == 5);
        // Reversed entries come first, with 000002 at Pos 1 before 000005 at Pos 2. Next come Pos
        // 0 entries by address, 000003 before 000009, and last 000001 at Pos 1.
        assertEquals(List.of("000002", "000005", "000003", "000009", "000001"), texts(list, R.id.txtLCAddress));
    }

    /**
     * Reads one saved content entry as address, reverse flag, start pixel and stop pixel, so it
     * can be compared as a list.
     */
    private static List<Object> fields(JsonElement content) {
        JsonObject c = content.getAsJsonObject();
        return List.of(c.get("LCAddress").getAsString(), c.get("Reverse").getAsBoolean(), c.get("PixelStart").getAsInt(), c.get("PixelStop").getAsInt());
    }

    /**
     * Reads only rows that are laid out, which is why the class config makes the screen tall.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Returns the laid-out row whose view with that ID shows exactly that text, or the first such
     * row when texts repeat.
     */
    private static View row(ListView list, int id, String text) {
        return list.getChildAt(texts(list, id).indexOf(text));
    }

    /**
     * Every direct child of the row must be a TextView.
     */
    private static List<String> rowTexts(View row) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            texts.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
        return texts;
    }

    /** The titles of the context menu shown last. */
    private static List<String> menuTitles() {
        // Context menus appear as framework AlertDialogs whose list items are MenuItems, unlike
        // the support dialogs that answer handles.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private static void choose(String title) {
        int index = menuTitles().indexOf(title);
        assertTrue(title + " offered", index >= 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** Types the text (if any) into the latest dialog's field and presses OK. */
    private static void answer(String text) {
        // The input dialog is a support AlertDialog, and its first EditText receives the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first record of that list of the stand-in's state having all these field values, or null. */
    private JsonObject find(String list, Object... fieldsAndValues) {
        List<JsonObject> found = records(list, fieldsAndValues);
        return found.isEmpty() ? null : found.get(0);
    }
}
