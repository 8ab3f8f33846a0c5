/*
 * Runs when a dialog is shown, optionally stretching its window to fill the screen and then
 * painting the window background with a fixed ARGB color. Both the flag and the color are fixed at
 * construction, and the stored dialog is used rather than the one passed to onShow.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class FullscreenDialogListener implements OnShowListener {
    private CanvasPickerTools tools;
    private boolean fullscreen;
    private AlertDialog dialog;
    private int color;

    public FullscreenDialogListener(CanvasPickerTools tools, boolean fullscreen, AlertDialog dialog, int color) {
        this.tools = tools;
        this.fullscreen = fullscreen;
        this.dialog = dialog;
        this.color = color;
    }

    public final void onShow(DialogInterface dialogInterface) {
        if (this.fullscreen) {
            // The window fills the screen.
            this.dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // The background is set in both cases, so a dialog that is not fullscreen still gets the
        // color.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.color));
    }
}
