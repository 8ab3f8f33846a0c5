package com.galtaza.canvaslayers.repacked;

import android.os.Handler;
import android.os.Looper;

/**
 * Carries the key to the main looper, so the callback runs after the popup has been dismissed.
 */
final class LayerLongPressTask implements Runnable {
    final LayerLongClickListener listener;
    final String key;

    LayerLongPressTask(LayerLongClickListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    // Runs on a worker thread and hands the notification back to the main thread.
    public final void run() {
        (new Handler(Looper.getMainLooper())).post(new LayerLongPressNotifier(this));
    }
}
