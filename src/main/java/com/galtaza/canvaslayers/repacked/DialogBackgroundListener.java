/*
 * Runs once a dialog is shown and sets the stored dialog's window background to a fixed ARGB
 * color, ignoring the dialog passed to onShow.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class DialogBackgroundListener implements OnShowListener {
    private CanvasPickerTools tools;
    private AlertDialog dialog;
    private int color;

    public DialogBackgroundListener(CanvasPickerTools tools, AlertDialog dialog, int color) {
        this.tools = tools;
        this.dialog = dialog;
        this.color = color;
    }

    public final void onShow(DialogInterface dialogInterface) {
        // Runs at show time because the window background must be in place before the dialog is
        // first seen; a zero alpha byte in the color leaves the background fully transparent.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.color));
    }
}
