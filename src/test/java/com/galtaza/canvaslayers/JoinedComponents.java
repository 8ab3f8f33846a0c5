package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.appinventor.components.runtime.Canvas;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five components on a Screen with a Canvas, joined as an app joins them, on a 100x80 canvas. */
@RunWith(RobolectricTestRunner.class)
public abstract class JoinedComponents {
    /** A Screen that records every event as "Name[arg, arg]". */
    public static class RecordingForm extends Form {
        final List<String> events = new ArrayList<>();
        final List<Object[]> arguments = new ArrayList<>();
        /** Runs as each event arrives, on the thread that fired it. */
        Consumer<String> onEvent = name -> { };

        @Override
        public synchronized boolean dispatchEvent(Component component, String eventName, Object... args) {
            onEvent.accept(eventName);
            events.add(eventName + Arrays.toString(args));
            arguments.add(args);
            return true;
        }
    }

    protected RecordingForm form;
    protected Canvas canvas;
    protected CanvasLayers layers;
    protected CanvasDrawingTools drawing;
    protected CanvasEffectsTools effects;
    protected CanvasExportTools export;
    protected CanvasPickerTools picker;

    @Before
    public void joinComponents() {
        form = Robolectric.buildActivity(RecordingForm.class).setup().get();
        canvas = new Canvas(form);
        layers = new CanvasLayers(form);
        drawing = new CanvasDrawingTools(form);
        effects = new CanvasEffectsTools(form);
        export = new CanvasExportTools(form);
        picker = new CanvasPickerTools(form);
        layers.SetCanvas(canvas);
        drawing.Initialize(layers);
        effects.Initialize(layers);
        export.Initialize(layers);
        picker.Initialize(layers);
        layers.CanvasWidth(100);
        layers.CanvasHeight(80);
        idle();
        form.events.clear();
        form.arguments.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The composite that CanvasLayers last set on the Canvas view's background. */
    protected Bitmap composite() {
        return ((BitmapDrawable) canvas.getView().getBackground()).getBitmap();
    }

    protected Bitmap layer(String name) {
        return layers.getLayerBitmap(name);
    }

    protected boolean fired(String event) {
        synchronized (form) {
            return form.events.contains(event);
        }
    }

    /** Idles the main looper until the event has arrived, for events fired from other threads. */
    protected void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !fired(event); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(event + " in " + form.events, fired(event));
    }

    /** The arguments of the last event with this name. */
    protected Object[] argumentsOf(String eventName) {
        for (int i = form.events.size() - 1; i >= 0; i--) {
            if (form.events.get(i).startsWith(eventName + "[")) {
                return form.arguments.get(i);
            }
        }
        throw new AssertionError(eventName + " not in " + form.events);
    }
}
