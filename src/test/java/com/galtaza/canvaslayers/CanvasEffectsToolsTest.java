/*
 * Checks the effects component: zooming, whole or about a point, resizing, color filters, pixel
 * art, blur on a layer or a selection, and combining two layers. Each test builds its own layers
 * through CanvasLayers and paints test shapes with the drawing component, then reads pixels back
 * by layer name. Failures are checked through the OnError strings they fire, each naming the block
 * and the reason.
 */
package com.galtaza.canvaslayers;

import android.graphics.Color;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CanvasEffectsToolsTest extends JoinedComponents {
    /** A black layer with a white 20x20 square at (40,30). */
    private void squareOnBlack(String name) {
        // false fills the layer with the given color. The white square is a 'pixel' of size 20,
        // covering x 40..59 and y 30..49.
        layers.AddLayer(name, false, Color.BLACK);
        drawing.DrawPixelOnActiveLayer(40, 30, Color.WHITE, 20);
    }

    @Test
    public void zoomScalesTheActiveLayer() {
        squareOnBlack("a");
        // Doubling makes the layer 200x160 and moves the square to 80..119 by 60..99, so (100,80)
        // is white. Quartering that gives a width of 50 with the square at 20..29 by 15..24, which
        // holds (25,20).
        effects.ZoomInActiveLayer(2);
        assertEquals(200, layer("a").getWidth());
        assertEquals(160, layer("a").getHeight());
        assertEquals(Color.WHITE, layer("a").getPixel(100, 80));
        effects.ZoomOutActiveLayer(4);
        assertEquals(50, layer("a").getWidth());
        assertEquals(Color.WHITE, layer("a").getPixel(25, 20));
        // Dividing 50 by 100, or multiplying by 0, leaves no whole pixel of width. Both calls
        // fail, and the layer stays 50 wide.
        effects.ZoomOutActiveLayer(100);
        effects.ZoomInActiveLayer(0);
        assertTrue(fired("OnError[ZoomOutActiveLayer, Scaled bitmap has invalid dimensions]"));
        assertTrue(fired("OnError[ZoomInActiveLayer, Scaled bitmap has invalid dimensions]"));
        assertEquals(50, layer("a").getWidth());
    }

    @Test
    public void zoomAtAPointKeepsThePointAndTheLayerSize() {
        // A height of 100 makes both layers square. Each gets the red square 40..59, and 'b',
        // added last, is active for the first zoom.
        layers.CanvasHeight(100);
        for (String name : new String[] {"a", "b"}) {
            layers.AddLayer(name, true, 0);
            drawing.DrawPixelOnActiveLayer(40, 40, Color.RED, 20);
        }
        // Zooming by 2 about (90,90) maps x to 90 + 2(x - 90), which turns the square's 40..59
        // into -10..29. So 'b' is red at (20,20) and not at (40,40). About (0,0), 'a' gets
        // 80..119, cut off at the layer's 100 pixels.
        effects.ZoomInAtPoint(90, 90, 2);
        layers.SetActiveLayer("a");
        effects.ZoomInAtPoint(0, 0, 2);
        assertEquals(100, layer("a").getWidth());
        assertFalse(layers.AreLayersIdentical("a", "b"));
        assertEquals(Color.RED, layer("a").getPixel(90, 90));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(70, 70));
        assertEquals(Color.RED, layer("b").getPixel(20, 20));
        assertEquals(Color.TRANSPARENT, layer("b").getPixel(40, 40));
        // Halving about (100,100) maps 80..99 to 90..99, so (95,95) is red and (85,85) is not.
        effects.ZoomOutAtPoint(100, 100, 2);
        assertEquals(100, layer("a").getHeight());
        assertEquals(Color.RED, layer("a").getPixel(95, 95));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(85, 85));
    }

    @Test
    public void adjustBrightnessScalesTheChannels() {
        layers.AddLayer("a", false, Color.rgb(100, 50, 200));
        // Each channel is doubled and capped at 255: 100 becomes 200, 50 becomes 100, and 200
        // becomes 255.
        effects.AdjustBrightness("a", 2);
        assertEquals(Color.rgb(200, 100, 255), layers.GetPixelColor("a", 5, 5));
        effects.AdjustBrightness("zz", 2);
        assertTrue(fired("OnError[AdjustBrightness, Layer 'zz' not found]"));
    }

    @Test
    public void pixelArtMakesTenPixelBlocks() {
        layers.AddLayer("a", true, 0);
        drawing.DrawLinearGradient(0, 0, 100, 80, Color.RED, Color.BLUE, true);
        // Each 10x10 block takes one color, and (30,0) and (39,9) share a block. A 100x80 layer
        // holds 80 blocks, hence at most 80 colors. The layer keeps its size.
        effects.ConvertToPixelArt();
        assertEquals(layer("a").getPixel(30, 0), layer("a").getPixel(39, 9));
        assertTrue(layers.CountUniqueColors("a") <= 80);
        assertEquals(100, layer("a").getWidth());
    }

    @Test
    public void resizeLayer() {
        squareOnBlack("a");
        // Halving keeps the square's place in proportion, at 20..29 by 15..24, which holds
        // (25,20).
        effects.ResizeLayer("a", 50, 40);
        assertEquals(50, layer("a").getWidth());
        assertEquals(40, layer("a").getHeight());
        assertEquals(Color.WHITE, layer("a").getPixel(25, 20));
        assertEquals(Color.BLACK, layer("a").getPixel(5, 5));
    }

    @Test
    public void grayscaleKeepsAlpha() {
        layers.AddLayer("a", false, Color.argb(128, 255, 0, 0));
        // Half-opaque red becomes a gray that is equal in all three channels and above black, with
        // its alpha within 1 of 128.
        effects.ConvertLayerToGrayscale("a");
        int pixel = layers.GetPixelColor("a", 5, 5);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
        assertTrue(Color.red(pixel) > 0);
        assertEquals(128, Color.alpha(pixel), 1);
    }

    @Test
    public void blurSoftensTheDrawingItself() {
        layers.AddLayer("bl", true, 0);
        // On a transparent layer the black square 30..69 spreads past its edge at x 28 and thins
        // just inside it at x 31. On the red layer, the blue square at 50..99 by 0..49 mixes with
        // the red at its left edge, (50,20).
        drawing.DrawPixelOnActiveLayer(30, 30, Color.BLACK, 40);
        effects.ApplyBlurToLayer("bl", 6);
        assertTrue(Color.alpha(layers.GetPixelColor("bl", 28, 50)) > 0);
        assertTrue(Color.alpha(layers.GetPixelColor("bl", 31, 50)) < 255);
        layers.AddLayer("rb", false, Color.RED);
        drawing.DrawPixelOnActiveLayer(50, 0, Color.BLUE, 50);
        effects.ApplyBlurToLayer("rb", 6);
        int boundary = layers.GetPixelColor("rb", 50, 20);
        assertTrue(Color.red(boundary) > 0 && Color.blue(boundary) > 0);
        effects.ApplyBlurToLayer("zz", 5);
        assertTrue(fired("OnError[ApplyBlurToLayer, Layer 'zz' not found]"));
    }

    @Test
    public void combineLayersByEachOperation() {
        // 'x' is solid (200,0,0), and 'y' has a blue 50x50 square at its top-left. At (10,10) both
        // layers have color; at (70,70) only 'x' does, so every operation gives its red there.
        // Intersection gives the channel halves: 200/2 and 255/2, rounded down.
        layers.AddLayer("x", false, Color.rgb(200, 0, 0));
        layers.AddLayer("y", true, 0);
        drawing.DrawPixelOnActiveLayer(0, 0, Color.BLUE, 50);
        String[][] expected = {
            {"addition", "" + Color.rgb(200, 0, 255)},
            {"subtraction", "" + Color.TRANSPARENT},
            {"intersection", "" + Color.rgb(100, 0, 127)},
            {"xor", "" + Color.rgb(200, 0, 0)},
        };
        for (String[] operation : expected) {
            effects.CombineLayers("x", "y", operation[0]);
            assertEquals(operation[0], Integer.parseInt(operation[1]), layers.GetPixelColor("CombinedLayer", 10, 10));
            assertEquals(operation[0], Color.rgb(200, 0, 0), layers.GetPixelColor("CombinedLayer", 70, 70));
        }
        // A layer 50 wide combined with a 100-wide one still gives the wider layer's red at x 70.
        layers.CanvasWidth(50);
        layers.AddLayer("narrow", true, 0);
        effects.CombineLayers("x", "narrow", "addition");
        assertEquals(Color.rgb(200, 0, 0), layers.GetPixelColor("CombinedLayer", 70, 70));
        effects.CombineLayers("x", "zz", "addition");
        assertTrue(fired("OnError[CombineLayers, One or both layers not found]"));
    }

    // The blurred area is laid over the layer's own pixels, so on a half-transparent layer the
    // selected area gains opacity and the rest stays as it was.
    @Test
    public void blurOnARectangleSelectionWorksOnlyThere() {
        layers.AddLayer("a", false, Color.argb(128, 255, 255, 255));
        drawing.StartSelection(10, 10);
        drawing.UpdateSelection(30, 30);
        effects.ApplyBlurToSelectedArea(5);
        assertTrue(Color.alpha(layers.GetPixelColor("a", 20, 20)) > 128);
        assertEquals(128, Color.alpha(layers.GetPixelColor("a", 35, 20)));
        layers.Undo();
        assertEquals(128, Color.alpha(layers.GetPixelColor("a", 20, 20)));
    }

    @Test
    public void blurOnAFreeSelectionWorksOnlyInsideThePath() {
        // The free selection is the square 40..70 by 20..60. (55,40) is inside it, (20,40) is to
        // its left and (55,70) is below it.
        layers.AddLayer("a", false, Color.argb(128, 255, 255, 255));
        drawing.StartFreeformSelection(40, 20);
        drawing.UpdateFreeformSelection(70, 20);
        drawing.UpdateFreeformSelection(70, 60);
        drawing.UpdateFreeformSelection(40, 60);
        drawing.EndFreeformSelection("f");
        effects.ApplyBlurToSelectedArea(5);
        assertTrue(Color.alpha(layers.GetPixelColor("a", 55, 40)) > 128);
        assertEquals(128, Color.alpha(layers.GetPixelColor("a", 20, 40)));
        assertEquals(128, Color.alpha(layers.GetPixelColor("a", 55, 70)));
    }

    @Test
    public void blurWithoutSelectionOrLayerOrInitialize() {
        // With no layer, the error names the missing layer. With a layer but no selection, it
        // names the missing selection.
        effects.ApplyBlurToSelectedArea(5);
        assertTrue(fired("OnError[ApplyBlurToSelectedArea, No active layer]"));
        squareOnBlack("a");
        effects.ApplyBlurToSelectedArea(5);
        assertTrue(fired("OnError[ApplyBlurToSelectedArea, No selection made]"));
        new CanvasEffectsTools(form).ConvertToPixelArt();
        assertTrue(fired("OnError[ConvertToPixelArt, Main extension not initialized]"));
    }
}
