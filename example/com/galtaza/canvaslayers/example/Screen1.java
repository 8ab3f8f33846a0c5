package com.galtaza.canvaslayers.example;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import com.galtaza.canvaslayers.CanvasDrawingTools;
import com.galtaza.canvaslayers.CanvasEffectsTools;
import com.galtaza.canvaslayers.CanvasExportTools;
import com.galtaza.canvaslayers.CanvasLayers;
import com.galtaza.canvaslayers.CanvasPickerTools;
import com.google.appinventor.components.runtime.Canvas;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.util.Arrays;

/**
 * The example app: plays the part of an App Inventor app's Screen1 and no more. It creates a
 * Canvas and the five components, joins them as an app's blocks do, runs a few blocks and prints
 * every event it receives.
 */
public class Screen1 extends Form {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Canvas canvas = new Canvas(this);
        CanvasLayers layers = new CanvasLayers(this);
        CanvasDrawingTools drawing = new CanvasDrawingTools(this);
        CanvasEffectsTools effects = new CanvasEffectsTools(this);
        CanvasExportTools export = new CanvasExportTools(this);
        CanvasPickerTools picker = new CanvasPickerTools(this);
        layers.SetCanvas(canvas);
        drawing.Initialize(layers);
        effects.Initialize(layers);
        export.Initialize(layers);
        picker.Initialize(layers);

        layers.CanvasWidth(320);
        layers.CanvasHeight(240);
        layers.AddLayer("background", false, Color.WHITE);
        layers.AddLayer("shapes", true, Color.TRANSPARENT);
        drawing.StartRectangleAtPoint(40, 40, Color.RED, 4, true);
        drawing.UpdateShape(200, 160);
        drawing.DrawShape();
        // The Canvas is saved as shown, so only once it has been laid out.
        ViewTreeObserver observer = canvas.getView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                canvas.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                export.SaveLayersToImage("screen1", "png", "CanvasLayersExample");
            }
        });
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        System.out.println(component.getClass().getSimpleName() + "." + eventName + " " + Arrays.toString(args));
        if (eventName.equals("LayerSaved")) {
            File file = new File((String) args[0]);
            System.out.println("  file exists: " + file.exists() + ", " + file.length() + " bytes");
        }
        return true;
    }
}
