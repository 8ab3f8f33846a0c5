/*
 * Runs when a dialog is shown and replaces the stored dialog's window background with a solid
 * drawable of a fixed ARGB color, ignoring the dialog passed to onShow.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class DialogColorListener implements OnShowListener {
    private CanvasPickerTools tools;
    private AlertDialog dialog;
    private int color;

    public DialogColorListener(CanvasPickerTools tools, AlertDialog dialog, int color) {
        this.tools = tools;
        this.dialog = dialog;
        this.color = color;
    }

    public final void onShow(DialogInterface dialogInterface) {
        // A new ColorDrawable is made on each show, so showing the same dialog again applies the
        // same color again.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.color));
    }
}
