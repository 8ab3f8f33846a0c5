/*
 * Releases the undo and redo bitmaps of all layers and any copied bitmap and point that
 * CanvasLayers holds, then asks the runtime to collect garbage. It reports the outcome back to
 * that same CanvasLayers: OnMemoryCleared after a full pass, ReportError if anything throws. It
 * works only through static accessors on CanvasLayers, so the maps and the copied bitmap it clears
 * are the ones that instance keeps using.
 */
package com.galtaza.canvaslayers.repacked;

import android.graphics.Bitmap;
import android.util.Log;

import com.galtaza.canvaslayers.CanvasLayers;

import java.util.ArrayList;
import java.util.Map;

public final class MemoryClearer implements Runnable {

    private CanvasLayers layers;

    public MemoryClearer(CanvasLayers layers) {
        this.layers = layers;
    }

    @Override
    public final void run() {
        try {
            // Debug logging happens only when isErrorsSuppressed returns true; the error report at
            // the end is made either way.
            if (CanvasLayers.isErrorsSuppressed(layers)) {
                Log.d("CanvasLayers", "Starting ClearMemory...");
            }

            // Limpa os stacks de undo de todas as camadas
            for (Map.Entry<String, ArrayList<Bitmap>> entry : CanvasLayers.getUndoStacks(layers).entrySet()) {
                ArrayList<Bitmap> undoList = entry.getValue();
                if (undoList != null) {
                    // Each bitmap is recycled before the list is cleared so its pixel memory is
                    // freed right away rather than when it is collected; null entries and bitmaps
                    // already recycled are skipped.
                    for (Bitmap bitmap : undoList) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    undoList.clear();
                }
            }
            // Clearing the map after the loop also removes entries whose list was null, leaving no
            // undo history for any layer.
            CanvasLayers.getUndoStacks(layers).clear();

            // Limpa os stacks de redo de todas as camadas
            for (Map.Entry<String, ArrayList<Bitmap>> entry : CanvasLayers.getRedoStacks(layers).entrySet()) {
                ArrayList<Bitmap> redoList = entry.getValue();
                if (redoList != null) {
                    for (Bitmap bitmap : redoList) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    redoList.clear();
                }
            }
            CanvasLayers.getRedoStacks(layers).clear();

            // Limpa o conteúdo copiado
            if (CanvasLayers.getTempCopiedBitmap(layers) != null && !CanvasLayers.getTempCopiedBitmap(layers).isRecycled()) {
                CanvasLayers.getTempCopiedBitmap(layers).recycle();
                CanvasLayers.clearTempCopiedBitmap(layers);
            }
            // The copied point holds no native memory, so its reference is just dropped.
            if (CanvasLayers.getTempCopiedPoint(layers) != null) {
                CanvasLayers.clearTempCopiedPoint(layers);
            }

            // Forçar garbage collection
            System.gc();

            if (CanvasLayers.isErrorsSuppressed(layers)) {
                Log.d("CanvasLayers", "ClearMemory completed successfully");
            }
            // Reached only when every step above completed; a failure partway leaves the remaining
            // stacks or copied data untouched and goes to ReportError instead.
            layers.OnMemoryCleared();
        } catch (Exception e) {
            if (CanvasLayers.isErrorsSuppressed(layers)) {
                Log.e("CanvasLayers", "Error in ClearMemory: " + e.getMessage(), e);
            }
            // Any exception is caught here and reported as text prefixed with "ClearMemory -
            // Error: ", so run never throws.
            layers.ReportError("ClearMemory - Error: " + e.getMessage());
        }
    }
}
