/*
 * Wraps a call to the tools' ShowLayerPicker so the call can be handed to anything that takes a
 * Runnable.
 */
package com.galtaza.canvaslayers.repacked;

import com.galtaza.canvaslayers.CanvasPickerTools;

/**
 * It holds no state of its own; each run calls ShowLayerPicker again.
 */
public final class LayerPickerRunnable implements Runnable {
    private CanvasPickerTools tools;

    public LayerPickerRunnable(CanvasPickerTools tools) {
        this.tools = tools;
    }

    @Override
    public final void run() {
        this.tools.ShowLayerPicker();
    }
}
