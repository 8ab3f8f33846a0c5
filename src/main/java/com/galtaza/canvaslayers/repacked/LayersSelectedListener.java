/*
 * Dialog button handler that reads the current choice of two spinners and hands both layer names,
 * plus a caller-supplied key, to the tools' LayersSelected. Afterwards it dismisses the dialog
 * stored at construction.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.Spinner;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class LayersSelectedListener implements OnClickListener {
    private CanvasPickerTools tools;
    private Spinner firstSpinner;
    private Spinner secondSpinner;
    private String key;
    private AlertDialog dialog;

    public LayersSelectedListener(CanvasPickerTools tools, Spinner firstSpinner, Spinner secondSpinner, String key, AlertDialog dialog) {
        this.tools = tools;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.key = key;
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Both spinners need a selected item: an empty spinner returns null here and the toString
        // call throws before anything is reported.
        String firstLayer = this.firstSpinner.getSelectedItem().toString();
        String secondLayer = this.secondSpinner.getSelectedItem().toString();
        // LayersSelected runs before the dismiss, so the two spinners are read while the dialog is
        // still open.
        this.tools.LayersSelected(firstLayer, secondLayer, this.key);
        // This dismisses the stored dialog; the argument that shadows its name is not used.
        this.dialog.dismiss();
    }
}
