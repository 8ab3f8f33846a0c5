/*
 * Dialog button handler that cancels the dialog passed to onClick, closing it and running that
 * dialog's cancel listener if one is set.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class CancelPickerListener implements OnClickListener {
    private CanvasPickerTools tools;

    public CancelPickerListener(CanvasPickerTools tools) {
        this.tools = tools;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The dialog used is the callback's argument, so one instance can serve any dialog it is
        // attached to.
        dialog.cancel();
    }
}
