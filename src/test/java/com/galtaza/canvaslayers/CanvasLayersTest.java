package com.galtaza.canvaslayers;

import android.graphics.Color;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CanvasLayersTest extends JoinedComponents {
    @Test
    public void addLayerFillsItAndShowsItInTheComposite() {
        layers.AddLayer("paper", false, Color.YELLOW);
        layers.AddLayer("ink", true, 0);
        layers.ForceRedraw();
        assertEquals(Color.YELLOW, layers.GetPixelColor("paper", 50, 40));
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("ink", 50, 40));
        assertEquals(Color.YELLOW, composite().getPixel(50, 40));
        assertEquals("ink", layers.GetActiveLayerName());
        layers.AddLayer("", true, 0);
        assertTrue(fired("OnError[AddLayer, Layer name cannot be empty]"));
    }
}
