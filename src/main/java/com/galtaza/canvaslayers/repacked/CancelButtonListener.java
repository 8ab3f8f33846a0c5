/*
 * Dialog button handler that calls cancel on the dialog it was clicked in, so the dialog closes
 * and any cancel listener set on it runs.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class CancelButtonListener implements OnClickListener {
    private CanvasPickerTools tools;

    public CancelButtonListener(CanvasPickerTools tools) {
        this.tools = tools;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Uses cancel rather than dismiss, which is the difference between firing and not firing
        // the dialog's cancel listener.
        dialog.cancel();
    }
}
