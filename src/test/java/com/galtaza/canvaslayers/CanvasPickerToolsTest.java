/*
 * Tests the picker extension on the Screen that JoinedComponents builds before each test: a
 * recording form, a 100x80 canvas, and a layers object that the picker is initialized with, with
 * setup events cleared. Each test calls the picker's blocks and then checks the recorded
 * "Name[args]" event strings, the popup or dialog state, and the backgrounds drawn on views. The
 * small helpers search view trees, fetch the latest dialog after idling the main looper, wrap a
 * hand-built view as a component, and read a view's solid fill colour.
 */
package com.galtaza.canvaslayers;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.util.YailList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CanvasPickerToolsTest extends JoinedComponents {
    /**
     * Walks depth first and checks a view before its children, so matches come in layout order:
     * searching group→[child, nested→[leaf]] for TextView gives [child, leaf]. It appends to the
     * caller's list and returns that same list, so each call is passed a new list.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Idles the main looper first so that work posted to it has run, then takes the newest
     * AlertDialog from Robolectric and fails the test unless that dialog is showing; two calls
     * with no new dialog in between return the same dialog.
     */
    private static AlertDialog shownDialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Builds a component whose view is any hand-made tree, with its form taken from the layers
     * container, so RoundCorners can be tried on layouts that are not real components.
     */
    private static AndroidViewComponent component(CanvasLayers layers, View view) {
        return new AndroidViewComponent(layers.getContainer()) {
            @Override
            public View getView() {
                return view;
            }
        };
    }

    /**
     * Casts the background to GradientDrawable, so a view with no rounded background fails the
     * test here; returns the fill colour for the default state.
     */
    private static int fill(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Anchors the picker to the canvas with blue text, opens it and asserts that the popup is
     * showing; the returned adapter lets tests build rows with getView without laying out the
     * list.
     */
    private ListAdapter showPicker() {
        picker.SetAnchorComponent(canvas, 0, 40, Color.WHITE, Color.BLUE, Color.GRAY);
        picker.ShowLayerPicker();
        ListPopupWindow popup = CanvasPickerTools.getPopupWindow(picker);
        assertTrue(popup.isShowing());
        return popup.getListView().getAdapter();
    }

    @Test
    public void anchorIsSetOnlyAfterInitialize() {
        // This picker was never given a layers object, so SetAnchorComponent only reports OnError,
        // and the anchor it would have set stays null on layers.
        CanvasPickerTools alone = new CanvasPickerTools(form);
        alone.SetAnchorComponent(canvas, 0, 40, Color.WHITE, Color.BLACK, Color.GRAY);
        assertTrue(fired("OnError[SetAnchorComponent, Main extension not initialized]"));
        assertNull(layers.GetAnchorComponent());
        picker.SetAnchorComponent(canvas, 0, 40, Color.WHITE, Color.BLUE, Color.GRAY);
        assertSame(canvas, layers.GetAnchorComponent());
        assertEquals(Color.BLUE, CanvasPickerTools.getTextColor(picker));
    }

    @Test
    public void pickerTapSelectsTheRowsLayerThenCloses() {
        layers.AddLayer("a", true, 0);
        layers.AddLayer("b", true, 0);
        ListAdapter rows = showPicker();
        assertEquals(2, rows.getCount());
        // Row 1 shows "b" because rows follow the order in which layers were added; passing null
        // for the parent is enough to inflate a row.
        View row = rows.getView(1, null, null);
        assertEquals("b", find(row, TextView.class, new ArrayList<>()).get(0).getText().toString());
        row.performClick();
        // The selection event is recorded before the close event, so OnLayerSelected arrives while
        // the popup is still open.
        assertEquals(List.of("OnLayerSelected[b]", "OnOutsidePicker[]"), form.events);
        assertFalse(CanvasPickerTools.getPopupWindow(picker).isShowing());
    }

    @Test
    public void pickerLongPressReportsAfterThePopupCloses() throws Exception {
        layers.AddLayer("a", true, 0);
        layers.AddLayer("b", true, 0);
        // The long press returns true when it is handled; its event may be fired from another
        // thread, so awaitEvent polls for up to 100 rounds of 20 ms, and the order shows the close
        // was reported first.
        assertTrue(showPicker().getView(0, null, null).performLongClick());
        awaitEvent("OnLayerLongPressed[a]");
        assertEquals(List.of("OnOutsidePicker[]", "OnLayerLongPressed[a]"), form.events);
    }

    @Test
    public void delayedPickerShowsAfter200Milliseconds() {
        // Two failures come first: an uninitialized picker and an initialized picker with no
        // anchor each report their own OnError.
        new CanvasPickerTools(form).ShowLayerPickerWithDelay();
        picker.ShowLayerPickerWithDelay();
        assertTrue(fired("OnError[ShowLayerPickerWithDelay, Main extension not initialized]"));
        assertTrue(fired("OnError[ShowLayerPickerWithDelay, Anchor component not set]"));
        layers.AddLayer("a", true, 0);
        picker.SetAnchorComponent(canvas, 0, 40, Color.WHITE, Color.BLACK, Color.GRAY);
        picker.ShowLayerPickerWithDelay();
        // Idling 100 ms leaves the popup closed and another 100 ms opens it, which places the
        // delay between 100 and 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(CanvasPickerTools.getPopupWindow(picker).isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(CanvasPickerTools.getPopupWindow(picker).isShowing());
    }

    @Test
    public void alertDialogHasTheButtonsAskedFor() {
        // Passing true for both flags gives an OK and a Cancel button, and RED ends up as a
        // ColorDrawable behind the window's decor view.
        picker.ShowAlertDialog("Title", "Message", Color.RED, true, true);
        AlertDialog dialog = shownDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        picker.ShowAlertDialog("Title", "Message", Color.RED, false, false);
        // With both flags false the buttons still exist but are hidden with GONE; shownDialog now
        // returns this second dialog.
        assertEquals(View.GONE, shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void layerSelectionDialogReportsBothSpinners() {
        layers.AddLayer("a", true, 0);
        layers.AddLayer("b", true, 0);
        picker.ShowLayerSelectionDialog("Pick two", Color.GRAY, Color.BLACK, Color.WHITE, true, true, "data");
        AlertDialog dialog = shownDialog();
        // Both spinners start on layer "a"; moving only the second one to index 1 makes the event
        // carry "a", "b" and then the data string.
        List<Spinner> spinners = find(dialog.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        assertEquals(2, spinners.size());
        spinners.get(1).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fired("LayersSelected[a, b, data]"));
        assertFalse(dialog.isShowing());
        // On an uninitialized picker the call stops with OnError, so the colours of 0 are never
        // used.
        new CanvasPickerTools(form).ShowLayerSelectionDialog("Pick", 0, 0, 0, true, true, "d");
        assertTrue(fired("OnError[ShowLayerSelectionDialog, Main extension not initialized]"));
    }

    @Test
    public void textInputDialogReportsTheTypedText() {
        picker.ShowTextInputDialog("Name", "Type", Color.BLACK, Color.WHITE, Color.GRAY, "hint", "old", false, true, true, "data");
        AlertDialog dialog = shownDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        // The "old" argument fills the box beforehand, and the event carries whatever the box
        // holds when OK is tapped.
        assertEquals("old", input.getText().toString());
        input.setText("typed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fired("TextEntered[typed, data]"));
    }

    @Test
    public void listDialogReportsTheTappedWord() {
        picker.ShowListDialog("Colours", YailList.makeList(new Object[] {"red", "green"}), Color.BLUE, Color.WHITE, Color.GRAY, false, true, "data");
        AlertDialog dialog = shownDialog();
        // The list view is passed as the row's parent; the row's text colour comes from the first
        // colour argument.
        TextView firstRow = (TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        assertEquals(Color.BLUE, firstRow.getCurrentTextColor());
        // A click with a null view at position 1 and id 1 selects "green", which is reported ahead
        // of the data string.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(fired("ListItemSelected[green, data]"));
    }

    @Test
    public void roundCornersFollowsTheChildAndNestedFlags() {
        LinearLayout group = new LinearLayout(form);
        TextView child = new TextView(form);
        LinearLayout nested = new LinearLayout(form);
        TextView leaf = new TextView(form);
        group.addView(child);
        group.addView(nested);
        nested.addView(leaf);
        // With the child flag on and the nested flag off, the group gets RED and every non-group
        // view at any depth gets BLUE with WHITE text, while the nested layout is left without a
        // background.
        picker.RoundCorners(component(layers, group), 10, Color.RED, Color.BLACK, 2, Color.BLUE, Color.WHITE, true, false);
        assertEquals(Color.RED, fill(group));
        assertEquals(Color.BLUE, fill(child));
        assertEquals(Color.BLUE, fill(leaf));
        assertNull(nested.getBackground());
        assertEquals(Color.WHITE, leaf.getCurrentTextColor());
        // With only the nested flag on, the nested layout gets GREEN, and child and leaf keep the
        // BLUE from the first call.
        picker.RoundCorners(component(layers, group), 10, Color.RED, Color.BLACK, 2, Color.GREEN, Color.WHITE, false, true);
        assertEquals(Color.GREEN, fill(nested));
        assertEquals(Color.BLUE, fill(child));
        assertEquals(Color.BLUE, fill(leaf));
    }

    @Test
    public void metallicGradientOnGroupsAndTextColourOnChildren() {
        LinearLayout group = new LinearLayout(form);
        TextView child = new TextView(form);
        LinearLayout nested = new LinearLayout(form);
        group.addView(child);
        group.addView(nested);
        picker.RoundCornersMetallic(component(layers, group), 10, Color.GRAY, Color.DKGRAY, Color.YELLOW, true, true);
        // Three stops are read: the middle one equals the base GRAY and the red channel drops from
        // stop to stop, so the ends are derived from the base colour.
        int[] stops = ((GradientDrawable) group.getBackground()).getColors();
        assertEquals(Color.GRAY, stops[1]);
        assertTrue(Color.red(stops[0]) > Color.red(stops[1]) && Color.red(stops[1]) > Color.red(stops[2]));
        assertArrayEquals(stops, ((GradientDrawable) nested.getBackground()).getColors());
        // Child views get the text colour but no gradient, while nested groups copy the group's
        // stops exactly.
        assertNull(child.getBackground());
        assertEquals(Color.YELLOW, child.getCurrentTextColor());
        TextView single = new TextView(form);
        // A lone view with both flags off still gets the same gradient and the text colour.
        picker.RoundCornersMetallic(component(layers, single), 10, Color.GRAY, Color.DKGRAY, Color.YELLOW, false, false);
        assertArrayEquals(stops, ((GradientDrawable) single.getBackground()).getColors());
        assertEquals(Color.YELLOW, single.getCurrentTextColor());
    }
}
