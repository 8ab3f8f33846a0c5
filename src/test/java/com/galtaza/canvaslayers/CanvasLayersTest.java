/*
 * Checks CanvasLayers itself: canvas size, adding, removing, renaming, reordering, duplicating and
 * merging layers, filters and transforms, pixel queries, undo and redo, memory, color conversions
 * and Base64 export. The layer list runs from bottom to top, and the composite shows later layers
 * over earlier ones. Events are read from form.events, in the order they fired, as the event name
 * with its arguments in brackets.
 */
package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.google.appinventor.components.annotations.SimpleEvent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CanvasLayersTest extends JoinedComponents {
    /**
     * Adds empty layers in the order given, so the last one becomes active.
     */
    private void addLayers(String... names) {
        for (String name : names) {
            layers.AddLayer(name, true, 0);
        }
    }

    @Test
    public void canvasSizeChangesFireCanvasSizeChangedAndSizeTheComposite() {
        // The height starts at 80. The second width of 120 changes nothing and fires nothing, so
        // exactly two events are expected.
        layers.CanvasWidth(120);
        layers.CanvasWidth(120);
        layers.CanvasHeight(90);
        assertEquals(Arrays.asList("CanvasSizeChanged[120, 80]", "CanvasSizeChanged[120, 90]"), form.events);
        assertEquals(120, layers.CanvasWidth());
        assertEquals(90, layers.CanvasHeight());
        layers.AddLayer("a", false, Color.GREEN);
        // UpdateCanvas sizes the composite to the new 120x90, so its far corner (119,89) shows the
        // green layer.
        layers.UpdateCanvas();
        assertEquals(120, composite().getWidth());
        assertEquals(Color.GREEN, composite().getPixel(119, 89));
    }

    @Test
    public void addLayerFillsItAndShowsItInTheComposite() {
        layers.AddLayer("paper", false, Color.YELLOW);
        layers.AddLayer("ink", true, 0);
        // 'ink' is on top and active but transparent, so the composite shows the yellow below it.
        layers.ForceRedraw();
        assertEquals(Color.YELLOW, layers.GetPixelColor("paper", 50, 40));
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("ink", 50, 40));
        assertEquals(Color.YELLOW, composite().getPixel(50, 40));
        assertEquals("ink", layers.GetActiveLayerName());
        layers.AddLayer("", true, 0);
        assertTrue(fired("OnError[AddLayer, Layer name cannot be empty]"));
    }

    @Test
    public void removeLayerMakesTheTopLayerActiveAndFiresOnNoLayersAtTheEnd() throws NoSuchMethodException {
        // Removing 'b' from the middle makes the top layer 'c' active. OnNoLayers fires only when
        // the last layer goes, and one more removal finds nothing to remove. OnError is also
        // checked to carry the SimpleEvent annotation.
        addLayers("a", "b", "c");
        layers.SetActiveLayer("b");
        layers.RemoveLayer();
        assertEquals(Arrays.asList("a", "c"), layers.getAllLayerNames());
        assertEquals("c", layers.GetActiveLayerName());
        layers.RemoveLayer();
        assertFalse(fired("OnNoLayers[]"));
        layers.RemoveLayer();
        assertTrue(fired("OnNoLayers[]"));
        layers.RemoveLayer();
        assertTrue(fired("OnError[RemoveLayer, No active layer to remove]"));
        assertNotNull(CanvasLayers.class.getMethod("OnError", String.class, String.class).getAnnotation(SimpleEvent.class));
    }

    @Test
    public void activeLayerAndQueries() {
        addLayers("a", "b");
        layers.SetActiveLayer("a");
        assertEquals("a", layers.GetActiveLayerName());
        // An unknown name fires OnError and leaves 'a' active.
        layers.SetActiveLayer("zz");
        assertEquals("a", layers.GetActiveLayerName());
        assertTrue(fired("OnError[SetActiveLayer, Layer 'zz' not found]"));
        assertEquals(2, layers.NumberOfLayers());
        assertTrue(layers.LayerExists("b"));
        assertFalse(layers.LayerExists("zz"));
        assertFalse(layers.LayerExists(""));
        assertTrue(fired("OnError[LayerExists, Layer name cannot be empty]"));
        // Two 100x80 ARGB layers: 64000 bytes, 62 KB.
        assertArrayEquals(new String[] {"2", "62", "[a, b]"}, layers.GetLayerInfo().toStringArray());
    }

    @Test
    public void renameKeepsTheStackingPlaceAndTheUndoHistory() {
        addLayers("a", "b", "c", "d");
        layers.SetActiveLayer("a");
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 1);
        // The renamed layer keeps its first place, stays active and keeps its undo history.
        layers.RenameLayer("a", "A");
        assertEquals(Arrays.asList("A", "b", "c", "d"), layers.getAllLayerNames());
        assertEquals("A", layers.GetActiveLayerName());
        layers.Undo();
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("A", 0, 0));
        layers.Redo();
        assertEquals(Color.RED, layers.GetPixelColor("A", 0, 0));
        layers.RenameLayer("zz", "y");
        layers.RenameLayer("b", "");
        assertTrue(fired("OnError[RenameLayer, Layer 'zz' does not exist]"));
        assertTrue(fired("OnError[RenameLayer, New name cannot be empty]"));
    }

    @Test
    public void reorderChangesWhatCoversWhat() {
        layers.AddLayer("a", false, Color.RED);
        layers.AddLayer("b", false, Color.GREEN);
        layers.AddLayer("c", false, Color.BLUE);
        // 'c' is already on top, so moving it up changes nothing, while 'a' moves above 'b'. The
        // last layer covers the others: red 'a' after these moves, then green 'b' once it goes to
        // index 2.
        layers.MoveLayerUp("c");
        layers.MoveLayerUp("a");
        assertEquals(Arrays.asList("b", "a", "c"), layers.getAllLayerNames());
        layers.MoveLayerDown("c");
        assertEquals(Arrays.asList("b", "c", "a"), layers.getAllLayerNames());
        assertEquals(Color.RED, composite().getPixel(1, 1));
        layers.MoveLayerToIndex("b", 2);
        assertEquals(Arrays.asList("c", "a", "b"), layers.getAllLayerNames());
        assertEquals(Color.GREEN, composite().getPixel(1, 1));
    }

    @Test
    public void reorderErrors() {
        addLayers("a", "b");
        // With two layers only indexes 0 and 1 are valid, so 2 and -1 each fire Invalid index.
        // Nothing moves.
        layers.MoveLayerToIndex("a", 2);
        layers.MoveLayerToIndex("a", -1);
        layers.MoveLayerToIndex("zz", 0);
        layers.MoveLayerUp("zz");
        assertEquals(Arrays.asList("a", "b"), layers.getAllLayerNames());
        assertEquals(2, form.events.stream().filter(e -> e.equals("OnError[MoveLayerToIndex, Invalid index]")).count());
        assertTrue(fired("OnError[MoveLayerToIndex, Layer not found]"));
        assertTrue(fired("OnError[MoveLayerUp, Layer 'zz' does not exist]"));
    }

    @Test
    public void duplicateIsAnIndependentCopyOnTop() {
        layers.AddLayer("a", false, Color.RED);
        // The copy goes on top but 'a' stays active, so the erase changes only 'a'.
        layers.DuplicateLayer("a", "a2");
        assertEquals(Arrays.asList("a", "a2"), layers.getAllLayerNames());
        assertEquals("a", layers.GetActiveLayerName());
        assertTrue(layers.AreLayersIdentical("a", "a2"));
        drawing.Erase(50, 40, 5);
        assertFalse(layers.AreLayersIdentical("a", "a2"));
        layers.DuplicateLayer("zz", "y");
        assertTrue(fired("OnError[DuplicateLayer, Source layer 'zz' not found]"));
    }

    @Test
    public void mergeDownPaintsTheActiveLayerOntoTheOneBelow() {
        layers.AddLayer("a", false, Color.RED);
        layers.AddLayer("b", true, 0);
        drawing.DrawPixelOnActiveLayer(10, 10, Color.BLUE, 5);
        // The blue from 'b' is painted over the red of 'a', then 'b' goes away and 'a' becomes
        // active. 'a' alone has no layer below it.
        layers.MergeDown();
        assertEquals(Arrays.asList("a"), layers.getAllLayerNames());
        assertEquals("a", layers.GetActiveLayerName());
        assertEquals(Color.BLUE, layers.GetPixelColor("a", 12, 12));
        assertEquals(Color.RED, layers.GetPixelColor("a", 50, 50));
        layers.MergeDown();
        assertTrue(fired("OnError[MergeDown, No layer below to merge with]"));
    }

    @Test
    public void clearingDropsPixelsAndTheDrawingToolsShapes() {
        layers.AddLayer("a", false, Color.RED);
        layers.AddLayer("b", false, Color.GREEN);
        drawing.StartRectangleAtPoint(10, 10, Color.BLUE, 2, true);
        drawing.UpdateShape(40, 40);
        // ClearCanvas empties only the active layer 'b', so the red of 'a' shows through, and it
        // also drops the drawing component's preview shapes. ClearAllLayers empties every layer.
        layers.ClearCanvas();
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("b", 20, 20));
        assertEquals(Color.RED, composite().getPixel(20, 20));
        assertTrue(drawing.getTemporaryShapes().isEmpty());
        drawing.StartRectangleAtPoint(10, 10, Color.BLUE, 2, true);
        drawing.UpdateShape(40, 40);
        layers.ClearAllLayers();
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("a", 20, 20));
        assertEquals(Color.TRANSPARENT, composite().getPixel(20, 20));
        drawing.DrawShape();
        assertTrue(fired("OnError[DrawShape, No shape to draw]"));
    }

    @Test
    public void filtersInvertFadeAndTone() {
        layers.AddLayer("a", false, Color.argb(255, 200, 10, 0));
        // Each channel becomes 255 minus itself (200 to 55, 10 to 245, 0 to 255), and alpha stays.
        layers.InvertLayerColors("a");
        assertEquals(Color.argb(255, 55, 245, 255), layers.GetPixelColor("a", 5, 5));
        layers.SetLayerOpacity("a", 128);
        assertEquals(128, Color.alpha(layers.GetPixelColor("a", 5, 5)), 1);
        layers.SetLayerOpacity("a", 256);
        assertTrue(fired("OnError[SetLayerOpacity, Opacity must be between 0 and 255]"));
        layers.AddLayer("w", false, Color.WHITE);
        // Sepia turns white into (255,255,238); only blue falls below 255.
        layers.ApplySepia("w");
        assertEquals(Color.rgb(255, 255, 238), layers.GetPixelColor("w", 5, 5));
    }

    @Test
    public void transformsMoveThePixelsAndRotationResizesTheCanvas() {
        addLayers("a");
        // The pixel at (0,0) goes to (99,0) and then to (99,79). Rotating the 100x80 layer makes
        // it 80x100 and lands the pixel at (0,99). The canvas takes the new size and reports it.
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 1);
        layers.FlipLayerHorizontal("a");
        assertEquals(Color.RED, layers.GetPixelColor("a", 99, 0));
        layers.FlipLayerVertical("a");
        assertEquals(Color.RED, layers.GetPixelColor("a", 99, 79));
        layers.RotateLayer90("a");
        assertEquals(80, layer("a").getWidth());
        assertEquals(100, layer("a").getHeight());
        assertEquals(Color.RED, layers.GetPixelColor("a", 0, 99));
        assertTrue(fired("CanvasSizeChanged[80, 100]"));
    }

    @Test
    public void pixelQueries() {
        // The two red layers match until a blue pixel goes on 'b', which then has 2 colors. Layers
        // of different sizes are not identical. An unknown name fires OnError and answers false.
        // (100,0) is one column past the edge, so black comes back along with an error.
        layers.AddLayer("a", false, Color.RED);
        layers.AddLayer("b", false, Color.RED);
        assertTrue(layers.AreLayersIdentical("a", "b"));
        drawing.DrawPixelOnActiveLayer(3, 3, Color.BLUE, 1);
        assertEquals(Color.BLUE, layers.GetPixelColor("b", 3, 3));
        assertFalse(layers.AreLayersIdentical("a", "b"));
        assertEquals(2, layers.CountUniqueColors("b"));
        layers.DuplicateLayer("a", "small");
        effects.ResizeLayer("small", 50, 40);
        assertFalse(layers.AreLayersIdentical("a", "small"));
        assertFalse(layers.AreLayersIdentical("a", "zz"));
        assertTrue(fired("OnError[AreLayersIdentical, One or both layers not found]"));
        assertEquals(Color.BLACK, layers.GetPixelColor("b", 100, 0));
        assertTrue(fired("OnError[GetPixelColor, Coordinates out of bounds]"));
    }

    @Test
    public void undoAndRedoStepThroughStrokesAndANewStrokeClearsRedo() {
        addLayers("a");
        // Two strokes give two undo steps, so the third Undo has nothing left to undo. The new
        // green stroke empties the redo stack, so the last Redo leaves green in both the layer and
        // the composite.
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 1);
        drawing.DrawPixelOnActiveLayer(0, 0, Color.BLUE, 1);
        layers.Undo();
        assertEquals(Color.RED, layers.GetPixelColor("a", 0, 0));
        layers.Undo();
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("a", 0, 0));
        layers.Undo();
        layers.Redo();
        assertEquals(Color.RED, layers.GetPixelColor("a", 0, 0));
        drawing.DrawPixelOnActiveLayer(0, 0, Color.GREEN, 1);
        layers.Redo();
        assertEquals(Color.GREEN, layers.GetPixelColor("a", 0, 0));
        assertEquals(Color.GREEN, composite().getPixel(0, 0));
    }

    @Test
    public void clearMemoryEmptiesUndoAndRedoBeforeOnMemoryCleared() throws Exception {
        addLayers("a");
        // Each 100x80 ARGB bitmap is 32000 bytes, 31 KB rounded down. The layer plus one undo and
        // one redo snapshot make 3 x 31, and after ClearMemory only the layer counts.
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 1);
        drawing.DrawPixelOnActiveLayer(0, 0, Color.BLUE, 1);
        layers.Undo();
        assertEquals(3 * 31, layers.GetTotalMemoryUsed());
        int[] stacksAtEvent = new int[] {-1};
        // Records the stack sizes at the moment OnMemoryCleared fires, which shows they are
        // already empty by then.
        form.onEvent = name -> {
            if (name.equals("OnMemoryCleared")) {
                Map<?, ?> undo = CanvasLayers.getUndoStacks(layers);
                Map<?, ?> redo = CanvasLayers.getRedoStacks(layers);
                stacksAtEvent[0] = undo.size() + redo.size();
            }
        };
        layers.ClearMemory();
        awaitEvent("OnMemoryCleared[]");
        assertEquals(0, stacksAtEvent[0]);
        assertEquals(31, layers.GetTotalMemoryUsed());
        // With both stacks empty, Undo leaves the red pixel where it is.
        layers.Undo();
        assertEquals(Color.RED, layers.GetPixelColor("a", 0, 0));
    }

    @Test
    public void colourConversions() {
        // '#' marks a hex value. A bare number string is taken as that number, and 'red' comes
        // back as black.
        assertEquals(Color.RED, layers.HexToColor("#FF0000"));
        assertEquals(255, layers.HexToColor("255"));
        assertEquals(Color.BLACK, layers.HexToColor("red"));
        assertEquals(Color.rgb(1, 2, 3), layers.RGBToColor(1, 2, 3));
        assertEquals(Color.argb(4, 1, 2, 3), layers.RGBAToColor(1, 2, 3, 4));
        // Hue 120 at full saturation and value is green, and blue reads back as hue 240.
        assertEquals(Color.GREEN, layers.HSVToColor(120, 1, 1));
        assertArrayEquals(new String[] {"1", "2", "3"}, layers.ColorToRGBList(Color.argb(4, 1, 2, 3)).toStringArray());
        assertArrayEquals(new String[] {"4", "1", "2", "3"}, layers.ColorToARGBList(Color.argb(4, 1, 2, 3)).toStringArray());
        assertArrayEquals(new String[] {"240.0", "1.0", "1.0"}, layers.GetHSV(Color.BLUE).toStringArray());
    }

    @Test
    public void activeLayerAsBase64IsItsPng() {
        // With no layer the Base64 string is empty. With one layer it decodes to that layer's PNG
        // at full size.
        assertEquals("", layers.GetActiveLayerAsBase64());
        layers.AddLayer("a", false, Color.CYAN);
        byte[] png = Base64.decode(layers.GetActiveLayerAsBase64(), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(100, decoded.getWidth());
        assertEquals(Color.CYAN, decoded.getPixel(99, 79));
    }

    @Test
    public void errorsForUnknownLayers() {
        // Called with no layers at all, these nine calls together must fire exactly nine OnError
        // events.
        List<Runnable> calls = Arrays.asList(() -> layers.InvertLayerColors("zz"), () -> layers.ApplySepia("zz"),
                () -> layers.FlipLayerVertical("zz"), () -> layers.RotateLayer90("zz"), () -> layers.CountUniqueColors("zz"),
                () -> layers.GetPixelColor("zz", 0, 0), () -> layers.Undo(), () -> layers.MergeDown(), () -> layers.ClearCanvas());
        calls.forEach(Runnable::run);
        assertEquals(calls.size(), form.events.stream().filter(e -> e.startsWith("OnError[")).count());
    }
}
