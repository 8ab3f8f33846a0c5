/*
 * On a long press, reads the key at the stored position and starts a new thread with
 * LayerLongPressTask. It dismisses the popup at once. Returning true consumes the press, so no
 * click follows.
 */
package com.galtaza.canvaslayers.repacked;

import android.view.View;
import android.view.View.OnLongClickListener;

import com.galtaza.canvaslayers.CanvasPickerTools;

final class LayerLongClickListener implements OnLongClickListener {
    final LayerAdapter adapter;
    private int position;

    LayerLongClickListener(LayerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final boolean onLongClick(View view) {
        String key = this.adapter.entries.get(this.position).getKey();
        (new Thread(new LayerLongPressTask(this, key))).start();
        CanvasPickerTools.getPopupWindow(this.adapter.tools).dismiss();
        return true;
    }
}
