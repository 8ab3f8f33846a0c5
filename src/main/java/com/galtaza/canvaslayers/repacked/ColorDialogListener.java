/*
 * Runs once a dialog is shown and paints its window background with a fixed color. It holds the
 * dialog given at construction, not the one passed to onShow.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class ColorDialogListener implements OnShowListener {
    private CanvasPickerTools tools;
    private AlertDialog dialog;
    private int color;

    public ColorDialogListener(CanvasPickerTools tools, AlertDialog dialog, int color) {
        this.tools = tools;
        this.dialog = dialog;
        this.color = color;
    }

    public final void onShow(DialogInterface dialogInterface) {
        // The color is a packed ARGB int, so its alpha byte decides opacity; for example,
        // 0xFF000000 is opaque black, while a value with zero alpha leaves the window see-through.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.color));
    }
}
