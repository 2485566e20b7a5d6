/*
 * Robolectric tests of the position screens (set, fix, show and the list of positions to fix),
 * plus the area drop-down view and the colour spinner. Most run against a test server whose JSON
 * state they read back through records and has. start opens a screen for stockroom S2, optionally
 * with a PositionKey. scan sends a code as the scanner broadcast and idles the main looper so the
 * receiver runs. Area labels such as A-2 appear as one spinner per dash-separated part, which
 * selections reads back. choose acts on a list row through its context menu, and pick imitates a
 * user's touch before selecting.
 */
package com.lorrevo.gotolightsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonObject;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.model.LedIssue;
import com.lorrevo.gotolightsetup.views.MultipleDropDownsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PositionsTest extends AppTestBase {
    // Screens get S2; K1 also has a position in S1, so a lost StockroomName shows.
    private static final String STATE = """
        {"Stockrooms": [{"StockroomID": 1, "Name": "S1", "BC": []}, {"StockroomID": 2, "Name": "S2", "BC": []}],
         "Areas": [{"AreaID": 1, "StockroomName": "S1", "Label": "X-1", "NumberOfPixels": 30, "Content": []},
                   {"AreaID": 2, "StockroomName": "S2", "Label": "A-1", "NumberOfPixels": 30, "Content": []},
                   {"AreaID": 3, "StockroomName": "S2", "Label": "A-2", "NumberOfPixels": 30, "Content": []},
                   {"AreaID": 4, "StockroomName": "S2", "Label": "B-1", "NumberOfPixels": 2, "Content": []}],
         "Positions": [{"ID": 1, "Key": "K1", "Label": "Shelf 1", "Pixel": 4, "Width": 2, "AreaID": 2, "StockroomName": "S2"},
                       {"ID": 2, "Key": "K1", "Label": "Shelf 1", "Pixel": 7, "Width": 1, "AreaID": 3, "StockroomName": "S2"},
                       {"ID": 3, "Key": "K1", "Label": "Other", "Pixel": 9, "Width": 1, "AreaID": 1, "StockroomName": "S1"},
                       {"ID": 4, "Key": "K2", "Label": "Shelf 2", "Pixel": 1, "Width": 1, "AreaID": 3, "StockroomName": "S2"}],
         "LedIssues": [{"PositionKey": "K1", "Reason": 1, "Note": ""}, {"PositionKey": "K2", "Reason": 1, "Note": ""},
                       {"PositionKey": "K3", "Reason": 2, "Note": ""}]}
        """;

    private <T extends Activity> ActivityController<T> start(Class<T> screen, String positionKey) {
        // Every screen started this way works in S2.
        Intent intent = new Intent(app, screen).putExtra("StockroomName", "S2");
        if (positionKey != null) intent.putExtra("PositionKey", positionKey);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private void scan(String code) {
        // The extra is the scanner broadcast's data string. Idling delivers the broadcast to the
        // screen's receiver.
        app.sendBroadcast(new Intent("SCANACTION").putExtra("com.motorolasolutions.emdk.datawedge.data_string", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean has(String list, String... fieldValues) {
        // fieldValues are alternating field names and values, handed to records for the named list
        // in the server state.
        return !records(list, fieldValues).isEmpty();
    }

    private static List<String> selections(MultipleDropDownsView view) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            labels.add(((Spinner) view.getChildAt(i)).getSelectedItem().toString());
        return labels;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(Activity activity, int id) {
        // Unchecked cast: a wrong view type fails at the caller's assignment, not here.
        return (V) activity.findViewById(id);
    }

    private static void click(Activity activity, int... buttons) {
        for (int id : buttons) activity.findViewById(id).performClick();
    }

    @Test
    public void setPositionsPicksAreaMovesSavesAddsLoadsAndDeletes() throws Exception {
        startServer(STATE);
        SetPositionActivity screen = start(SetPositionActivity.class, null).get();
        LinearLayout holder = view(screen, R.id.linearSpinner);
        // The holder gets its single drop-down view once the areas arrive.
        waitFor("drop-downs", () -> holder.getChildCount() == 1);
        MultipleDropDownsView dropDowns = (MultipleDropDownsView) holder.getChildAt(0);
        waitFor("first area", () -> selections(dropDowns).equals(List.of("A", "1")));

        scan("A-2");
        waitFor("A-2 chosen", () -> selections(dropDowns).equals(List.of("A", "2")));
        // Two Pos+ and one Width+ leave the cursor at pixel 2 with width 2 on A-2 (AreaID 3). The
        // cursor is lit there.
        click(screen, R.id.buttonPosPlus, R.id.buttonPosPlus, R.id.buttonWidthPlus);
        waitFor("cursor lit", () -> has("Lit", "Event", "ShowOnArea", "AreaID", "3", "Color", "00FF00", "Pixel", "2", "Width", "2"));

        EditText key = view(screen, R.id.txtPositionKey);
        key.setText("N1");
        click(screen, R.id.btnSave);
        // The key field clears only after a successful save, so its emptiness is part of the wait.
        waitFor("N1 saved", () -> has("Positions", "Key", "N1", "AreaID", "3", "Pixel", "2", "Width", "2", "StockroomName", "S2") && key.length() == 0);

        // Pixel 2 is past the end of B-1 (pixels 0 and 1): the cursor moves to 1 and + keeps it there.
        scan("B-1");
        waitFor("B-1 chosen", () -> selections(dropDowns).equals(List.of("B", "1")));
        for (String saved : List.of("N2", "N3")) {
            key.setText(saved);
            click(screen, R.id.btnSave);
            waitFor(saved + " saved", () -> has("Positions", "Key", saved) && key.length() == 0);
            // Each key is saved on B-1 (AreaID 4) at pixel 1, the second one after another Pos+
            // press.
            assertTrue(has("Positions", "Key", saved, "AreaID", "4", "Pixel", "1"));
            click(screen, R.id.buttonPosPlus);
        }

        scan("A-1");
        waitFor("A-1 chosen", () -> selections(dropDowns).equals(List.of("A", "1")));
        ((CheckBox) view(screen, R.id.checkboxOverwritePosition)).setChecked(false);
        key.setText("N1");
        click(screen, R.id.btnSave);
        waitFor("question", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the real
            // question.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message lists the areas that already hold N1, ending with A-2 from the first save.
        assertTrue(shadowOf(question).getMessage().toString().endsWith(" A-2,"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK adds a second N1 on A-1 (AreaID 2) at the cursor's current pixel 1, so two N1
        // positions exist.
        waitFor("N1 added beside", () -> has("Positions", "Key", "N1", "AreaID", "2", "Pixel", "1") && key.length() == 0);
        assertEquals(2, records("Positions", "Key", "N1").size());

        key.setText("K2");
        // Load finds K2 in S2 on A-2 at pixel 1. The drop-downs and the seek bar follow, progress
        // being the pixel.
        click(screen, R.id.btnLoad);
        SeekBar bar = view(screen, R.id.seekBar);
        waitFor("K2 loaded", () -> selections(dropDowns).equals(List.of("A", "2")) && bar.getProgress() == 1);
        click(screen, R.id.btnDelete);
        waitFor("K2 deleted", () -> !has("Positions", "Key", "K2") && key.length() == 0);
        // Deleting K2 left K1's S2 positions in place.
        assertTrue(has("Positions", "Key", "K1", "StockroomName", "S2"));
        // A typed key is deleted without loading it first.
        key.setText("N3");
        click(screen, R.id.btnDelete);
        waitFor("N3 deleted", () -> !has("Positions", "Key", "N3"));
    }

    @Test
    public void setPositionWithNoAreaSavesNothing() throws Exception {
        startServer(STATE);
        // S3 has no areas in STATE, so the screen has nothing to save on.
        SetPositionActivity screen = Robolectric.buildActivity(SetPositionActivity.class,
                new Intent(app, SetPositionActivity.class).putExtra("StockroomName", "S3")).setup().get();
        // The drop-down view is still added, just with nothing to choose.
        waitFor("empty drop-downs", () -> ((LinearLayout) view(screen, R.id.linearSpinner)).getChildCount() == 1);
        // Auto-save is on, but with no area the scanned key is only looked up.
        scan("N5");
        // N5 exists nowhere, so the lookup ends in the unknown-key toast and the key stays in the
        // field.
        waitFor("N5 looked up", () -> screen.getString(R.string.unknown_position_key).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("N5", ((EditText) view(screen, R.id.txtPositionKey)).getText().toString());
        click(screen, R.id.btnSave);
        // Idling runs the click. No position appears for N5.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(has("Positions", "Key", "N5"));
    }

    private static void choose(Activity screen, ListView list, int row, String title) {
        // The item click selects the row the context menu will act on. The menu is built by
        // calling onCreateContextMenu with a null menuInfo, so the screen must take the row from
        // this click. The test fails if no item has the given title.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu item " + title);
    }

    private static List<String> keys(ListView list) {
        List<String> keys = new ArrayList<>();
        // The adapter's items are LedIssue objects, read here by key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) keys.add(((LedIssue) list.getAdapter().getItem(i)).PositionKey);
        return keys;
    }

    @Test
    public void positionsToFixListsReasonOneAndActsFromTheMenu() throws Exception {
        startServer(STATE);
        ShowPositionsToFixActivity screen = start(ShowPositionsToFixActivity.class, null).get();
        ListView list = view(screen, R.id.areasListView);
        waitFor("issues", () -> list.getAdapter() != null);
        // Only reason-1 issues are listed, so K3 (reason 2) is absent.
        assertEquals(List.of("K1", "K2"), keys(list));

        choose(screen, list, 0, "Show");
        // Show lights K1 by key. A record on AreaID 2 confirms an S2 position was used.
        waitFor("K1 lit", () -> has("Lit", "Event", "Show", "Key", "K1", "Color", "00FF00", "AreaID", "2"));
        choose(screen, list, 0, "Edit");
        // Edit opens FixPositionActivity with both the key and the stockroom.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(FixPositionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("K1", edit.getStringExtra("PositionKey"));
        assertEquals("S2", edit.getStringExtra("StockroomName"));

        choose(screen, list, 1, "Set as broken");
        // Set as broken changes the reason to 2, and the row leaves the list.
        waitFor("K2 broken", () -> has("LedIssues", "PositionKey", "K2", "Reason", "2") && keys(list).equals(List.of("K1")));
        choose(screen, list, 0, "Set as fixed");
        // Set as fixed deletes the issue, emptying the list.
        waitFor("K1 fixed", () -> !has("LedIssues", "PositionKey", "K1") && keys(list).isEmpty());
    }

    @Test
    public void fixPositionSavesInItsStockroomRemovesTheIssueAndCloses() throws Exception {
        startServer(STATE);
        FixPositionActivity screen = start(FixPositionActivity.class, "K1").get();
        SeekBar bar = view(screen, R.id.seekBar);
        // Progress 4 is K1's pixel in S2 on A-1. S1's K1 at pixel 9 was not loaded.
        waitFor("K1 of S2 loaded", () -> bar.getProgress() == 4);

        scan("A-2");
        // Moving to A-2, Pos+ gives pixel 5 and Width+ gives width 3. Save then closes the screen.
        click(screen, R.id.buttonPosPlus, R.id.buttonWidthPlus, R.id.btnSave);
        waitFor("closed", screen::isFinishing);
        List<JsonObject> k1 = records("Positions", "Key", "K1", "StockroomName", "S2");
        // K1's two S2 positions became one, at AreaID 3, pixel 5, width 3.
        assertEquals(1, k1.size());
        assertEquals(List.of(3, 5, 3), List.of(k1.get(0).get("AreaID").getAsInt(), k1.get(0).get("Pixel").getAsInt(), k1.get(0).get("Width").getAsInt()));
        // The S1 position of K1 is untouched, and only K1's issue is removed.
        assertTrue(has("Positions", "Key", "K1", "StockroomName", "S1", "Pixel", "9"));
        assertFalse(has("LedIssues", "PositionKey", "K1"));
        assertTrue(has("LedIssues", "PositionKey", "K2"));
    }

    @Test
    public void fixPositionKeepsTheIssueWhenNothingIsSaved() throws Exception {
        startServer(STATE);
        FixPositionActivity screen = start(FixPositionActivity.class, "K2").get();
        SeekBar bar = view(screen, R.id.seekBar);
        waitFor("K2 loaded", () -> bar.getProgress() == 1);
        // Another user deletes K2's area: the save is refused and the issue stays.
        new ConnectorAPI(app).RemoveArea("3");
        click(screen, R.id.btnSave);
        waitFor("refusal", () -> screen.getString(R.string.failed_to_save_data).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(has("LedIssues", "PositionKey", "K2"));

        // In a stockroom with no areas, Save has no area to save on.
        FixPositionActivity empty = Robolectric.buildActivity(FixPositionActivity.class, new Intent(app, FixPositionActivity.class)
                .putExtra("StockroomName", "S3").putExtra("PositionKey", "K2")).setup().get();
        // K2 has no position in S3, so the second screen shows the unknown-key toast.
        waitFor("K2 looked up", () -> screen.getString(R.string.unknown_position_key).equals(ShadowToast.getTextOfLatestToast()));
        click(empty, R.id.btnSave);
        shadowOf(Looper.getMainLooper()).idle();
        // Save did nothing, so the screen stays open.
        assertFalse(empty.isFinishing());
    }

    @Test
    public void showPositionLightsKeysInTheChosenColourAndHidesOnLeaving() throws Exception {
        startServer(STATE);
        ActivityController<ShowPositionActivity> controller = start(ShowPositionActivity.class, null);
        ShowPositionActivity screen = controller.get();
        EditText key = view(screen, R.id.txtPositionKey);
        TextView areas = view(screen, R.id.txtArea);
        TextView label = view(screen, R.id.txtPositionLabel);

        key.setText("NOPE");
        click(screen, R.id.btnShow);
        // An unknown key is reported in the area text, not by a toast.
        waitFor("unknown key", () -> areas.getText().toString().equals(screen.getString(R.string.unknown_position_key)));

        key.setText("K1");
        click(screen, R.id.btnShow);
        // K1 lies on A-1 and A-2 in S2, listed with ", ". One Show record is kept per position,
        // both in the default colour.
        waitFor("K1 shown", () -> areas.getText().toString().equals("A-1, A-2"));
        assertEquals("Shelf 1", label.getText().toString());
        assertEquals(2, records("Lit", "Event", "Show", "Key", "K1", "Color", "FFFFFF").size());
        // The spoken text joins the area labels with dashes turned into spaces and "et" before the
        // last.
        assertEquals("A 1, et A 2", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        scan("K2");
        // A scanned key is shown at once, without pressing Show.
        waitFor("K2 shown", () -> label.getText().toString().equals("Shelf 2") && has("Lit", "Key", "K2", "Color", "FFFFFF"));
        ((Spinner) view(screen, R.id.spinnerColor)).setSelection(1);
        // Choosing colour 1 re-shows K2 in that colour and removes the earlier light.
        waitFor("K2 re-shown", () -> has("Lit", "Key", "K2", "Color", "FFFFBF") && !has("Lit", "Key", "K2", "Color", "FFFFFF"));

        controller.pause();
        // Leaving the screen hides what it lit.
        waitFor("K2 hidden", () -> !has("Lit", "Key", "K2"));
    }

    private static Area area(int id, String label) {
        // Only the label and the id are set, which is all the drop-down view is given here.
        Area area = new Area(label);
        area.AreaID = id;
        return area;
    }

    /** Picks as a user does: a touch on the spinner, then the selection. */
    private static void pick(MultipleDropDownsView view, int level, int index) {
        Spinner spinner = (Spinner) view.getChildAt(level);
        long now = SystemClock.uptimeMillis();
        // Touch down at (0, 0) with no meta state, timed now, just before the selection.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dropDownsChooseTheAreaOfALabelPath() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Area[] areas = {area(1, "B-2"), area(2, "B-1-y"), area(3, "A"), area(4, "B-1-x")};
        List<String> chosen = new ArrayList<>();
        // The listener records each chosen area's label, so the last entry is the latest choice.
        MultipleDropDownsView view = new MultipleDropDownsView(host, areas, a -> chosen.add(a.Label));
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Level values are sorted, so A comes first although the array starts with B-2.
        assertEquals(List.of("A"), selections(view));
        assertEquals("A", chosen.get(chosen.size() - 1));

        // Replays the label path B, 1, y across three levels.
        view.setSelectedArea(areas[1]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("B", "1", "y"), selections(view));
        assertEquals("B-1-y", chosen.get(chosen.size() - 1));

        // A user pick drops the rest of the replayed path, and deeper levels start at their first item.
        pick(view, 1, 1);
        assertEquals(List.of("B", "2"), selections(view));
        assertEquals("B-2", chosen.get(chosen.size() - 1));
        pick(view, 1, 0);
        // Back to 1 at level 1: level 2 starts at its first item, x, so B-1-x is chosen, not the
        // B-1-y replayed before.
        assertEquals(List.of("B", "1", "x"), selections(view));
        assertEquals("B-1-x", chosen.get(chosen.size() - 1));
        pick(view, 0, 0);
        assertEquals(List.of("A"), selections(view));
        assertEquals("A", chosen.get(chosen.size() - 1));

        int before = chosen.size();
        // An area whose path is missing calls no listener and leaves the selection as it was.
        view.setSelectedArea(new Area("Z-9"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, chosen.size());
        assertEquals(List.of("A"), selections(view));
    }

    @Test
    public void colourSpinnerOffersSixtyThreeColoursWhiteFirstAndNoBlack() {
        // No server is started, since only the spinner's contents are checked.
        ShowPositionActivity screen = Robolectric.buildActivity(ShowPositionActivity.class).setup().get();
        Spinner spinner = view(screen, R.id.spinnerColor);
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> colours = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) colours.add((String) adapter.getItem(i));
        assertEquals(63, colours.size());
        // The set has as many entries as the list, so no colour repeats.
        assertEquals(63, new HashSet<>(colours).size());
        assertEquals("#FFFFFF", colours.get(0));
        assertFalse(colours.contains("#000000"));
        // Row 62 is the last. Each row's first child is a TextView holding the hex text, with that
        // colour as its background.
        TextView last = (TextView) ((LinearLayout) adapter.getView(62, null, spinner)).getChildAt(0);
        assertEquals("#00004F", last.getText().toString());
        // The background is the fully opaque form of the colour in the text.
        assertEquals(0xFF00004F, ((ColorDrawable) last.getBackground()).getColor());
    }
}
