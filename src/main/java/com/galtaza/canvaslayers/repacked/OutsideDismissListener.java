/*
 * Popup dismiss handler that forwards to the tools' OnOutsidePicker; PopupWindow calls it on every
 * dismissal, whether from an outside touch or a direct dismiss call.
 */
package com.galtaza.canvaslayers.repacked;

import android.widget.PopupWindow.OnDismissListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class OutsideDismissListener implements OnDismissListener {
    private CanvasPickerTools tools;

    public OutsideDismissListener(CanvasPickerTools tools) {
        this.tools = tools;
    }

    public final void onDismiss() {
        this.tools.OnOutsidePicker();
    }
}
