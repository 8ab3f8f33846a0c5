/*
 * Dialog button handler that dismisses the dialog it was clicked in, closing it without going
 * through the cancel path.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class DismissButtonListener implements OnClickListener {
    private CanvasPickerTools tools;

    public DismissButtonListener(CanvasPickerTools tools) {
        this.tools = tools;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // dismiss, unlike cancel, does not call the dialog's OnCancelListener; only its dismiss
        // listener runs.
        dialog.dismiss();
    }
}
