/*
 * Runs on the main thread after a long press. It hands the key to tools' long-press callback only
 * if tools' layers are non-null at that moment.
 */
package com.galtaza.canvaslayers.repacked;

import com.galtaza.canvaslayers.CanvasPickerTools;

final class LayerLongPressNotifier implements Runnable {
    private LayerLongPressTask task;

    LayerLongPressNotifier(LayerLongPressTask task) {
        this.task = task;
    }

    public final void run() {
        if(CanvasPickerTools.getLayers(this.task.listener.adapter.tools) != null) {
            this.task.listener.adapter.tools.OnLayerLongPressed(this.task.key);
        }

    }
}
