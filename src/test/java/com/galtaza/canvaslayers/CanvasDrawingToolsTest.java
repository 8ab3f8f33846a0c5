package com.galtaza.canvaslayers;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CanvasDrawingToolsTest extends JoinedComponents {
    @Before
    public void addLayer() {
        layers.AddLayer("a", true, 0);
    }

    @Test
    public void shapePreviewShowsInTheCompositeUntilDrawn() {
        drawing.StartRectangleAtPoint(10, 10, Color.RED, 4, true);
        drawing.UpdateShape(60, 50);
        assertEquals(Color.RED, composite().getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(30, 30));
        drawing.DrawShape();
        assertEquals(Color.RED, layer("a").getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(70, 30));
    }

    @Test
    public void rectangleSelectionReachesCanvasLayersAndShowsItsOutline() {
        drawing.StartSelection(5, 5);
        drawing.UpdateSelection(40, 40);
        drawing.EndSelection("s");
        assertTrue(layers.GetIsSelection());
        assertFalse(layers.GetIsFreeSelection());
        assertEquals(Color.BLUE, composite().getPixel(5, 20));
        assertTrue(fired("OnEndSelection[s]"));
        drawing.ClearSelection();
        assertFalse(layers.GetIsSelection());
        assertNull(layers.getSelectionRect());
        assertEquals(Color.TRANSPARENT, composite().getPixel(5, 20));
    }

    @Test
    public void floatingCopyShowsInTheCompositeAndGoesOnPaste() {
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 20);
        drawing.StartSelection(0, 0);
        drawing.UpdateSelection(20, 20);
        drawing.CopySelectedArea();
        drawing.ClearSelection();
        drawing.UpdateTempCopiedAreaPosition(80, 60);
        assertEquals(Color.RED, composite().getPixel(80, 60));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(80, 60));
        drawing.PasteCopiedArea();
        assertEquals(Color.RED, layer("a").getPixel(80, 60));
        assertNull(CanvasLayers.getTempCopiedBitmap(layers));
        assertTrue(fired("AreaCopied[]"));
    }
}
