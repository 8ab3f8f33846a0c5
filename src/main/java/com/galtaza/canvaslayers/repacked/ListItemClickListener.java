package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

/**
 * Dialog list handler that turns the clicked index into its string and passes it, with a
 * caller-supplied key, to the tools' ListItemSelected.
 */
public final class ListItemClickListener implements OnClickListener {
    private CanvasPickerTools tools;
    private String[] items;
    private String key;

    public ListItemClickListener(CanvasPickerTools tools, String[] items, String key) {
        this.tools = tools;
        this.items = items;
        this.key = key;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // which is the index of the clicked row, so items must be the same array, in the same
        // order, that the dialog lists; button clicks pass negative values, which fall outside the
        // array.
        String selectedItem = this.items[which];
        this.tools.ListItemSelected(selectedItem, this.key);
    }
}
