/*
 * Button handler that cancels the dialog given at construction, which runs that dialog's cancel
 * listener if one is set.
 */
package com.galtaza.canvaslayers.repacked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class DialogCancelListener implements OnClickListener {
    private CanvasPickerTools tools;
    private AlertDialog dialog;

    public DialogCancelListener(CanvasPickerTools tools, AlertDialog dialog) {
        this.tools = tools;
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The argument named dialog is shadowed: this cancels the stored dialog, not the one whose
        // button was pressed, so the two can be different dialogs.
        this.dialog.cancel();
    }
}
