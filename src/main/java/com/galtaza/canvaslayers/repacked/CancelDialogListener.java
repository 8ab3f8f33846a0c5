/*
 * Dialog button handler that cancels the dialog it was clicked in, closing it and running any
 * cancel listener registered on that dialog.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class CancelDialogListener implements OnClickListener {
    private CanvasPickerTools tools;

    public CancelDialogListener(CanvasPickerTools tools) {
        this.tools = tools;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Cancelling, unlike dismissing, also notifies an OnCancelListener, just as pressing back
        // would.
        dialog.cancel();
    }
}
