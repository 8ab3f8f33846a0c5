/*
 * On a tap, reads the key at the stored position, reports it to tools as the selected layer, then
 * dismisses the picker popup.
 */
package com.galtaza.canvaslayers.repacked;

import android.view.View;
import android.view.View.OnClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

final class LayerClickListener implements OnClickListener {
    private LayerAdapter adapter;
    private int position;

    LayerClickListener(LayerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(View view) {
        String key = this.adapter.entries.get(this.position).getKey();
        this.adapter.tools.OnLayerSelected(key);
        CanvasPickerTools.getPopupWindow(this.adapter.tools).dismiss();
    }
}
