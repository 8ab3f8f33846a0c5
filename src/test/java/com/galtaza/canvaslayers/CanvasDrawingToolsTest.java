/*
 * Checks the drawing component working on a live CanvasLayers: shapes and their previews,
 * rectangle and freeform selections, copy, cut and paste, direct marks, brushes, fills and
 * gradients. Each test starts from one empty layer on the 100x80 canvas these tests use. Pixels
 * are read back two ways: layer(name) holds only what has been committed, while composite() also
 * shows previews, selection outlines and a floating copy. Failures are checked through the event
 * strings fired(...) looks for, written as the event name with its arguments in brackets. Undo and
 * redo belong to CanvasLayers, so each committed stroke here must leave a snapshot there.
 */
package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CanvasDrawingToolsTest extends JoinedComponents {
    /**
     * Runs before every test and adds an empty layer 'a', which as the newest layer is the active
     * one that every drawing call targets.
     */
    @Before
    public void addLayer() {
        layers.AddLayer("a", true, 0);
    }

    @Test
    public void shapePreviewShowsInTheCompositeUntilDrawn() {
        // The rectangle starts at (10,10), is dragged to (60,50) and is filled, so (30,30) lies
        // inside it and (70,30) lies to its right. Until DrawShape runs, the red shows only in the
        // composite, not in layer 'a'.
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
        // The outline of a selection from (5,5) to (40,40) is drawn blue in the composite, and
        // (5,20) sits on its left edge. EndSelection hands the rectangle to CanvasLayers and fires
        // OnEndSelection with its tag; ClearSelection removes both the rectangle and its outline.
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
        // A red 20-pixel square at the top-left corner is copied and the selection is then
        // cleared. The copy keeps floating and follows UpdateTempCopiedAreaPosition, showing only
        // in the composite until PasteCopiedArea writes it to the layer and drops the floating
        // bitmap.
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

    @Test
    public void floatingCopySurvivesClearMemoryAndGoesWithANewSelection() throws Exception {
        // The floating copy outlives ClearMemory and can still be pasted once OnMemoryCleared has
        // fired.
        drawing.DrawPixelOnActiveLayer(10, 10, Color.RED, 20);
        drawing.StartSelection(5, 5);
        drawing.UpdateSelection(40, 40);
        drawing.EndSelection("s");
        drawing.CopySelectedArea();
        drawing.UpdateTempCopiedAreaPosition(70, 50);
        layers.ClearMemory();
        awaitEvent("OnMemoryCleared[]");
        drawing.PasteCopiedArea();
        assertEquals(Color.RED, layer("a").getPixel(70, 50));
        // Starting a new rectangle selection drops the floating copy along with its position. The
        // composite no longer shows it near (70,15), and the next paste fails because no position
        // is set.
        drawing.UpdateTempCopiedAreaPosition(70, 20);
        drawing.StartSelection(0, 0);
        assertEquals(Color.TRANSPARENT, composite().getPixel(70, 15));
        drawing.PasteCopiedArea();
        assertTrue(fired("OnError[PasteCopiedArea, Position for pasting is not set]"));
        // A freeform selection likewise hides a copy that has just been placed again.
        drawing.UpdateTempCopiedAreaPosition(70, 20);
        drawing.StartFreeformSelection(0, 0);
        assertEquals(Color.TRANSPARENT, composite().getPixel(70, 15));
    }

    /**
     * Writes a 10x10 PNG of a single color to a temporary file and returns its absolute path, for
     * the brush and image tests.
     */
    private String solidPng(int color) throws IOException {
        File file = File.createTempFile("solid", ".png");
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void shapeAliasesDrawTheirShapes() {
        // The oval spans (10,10) to (50,50). Its center (30,30) is filled, while (11,11), in a
        // corner of the box, lies outside the ellipse.
        drawing.StartOvalAtPoint(10, 10, Color.RED, 2, true);
        drawing.UpdateShape(50, 50);
        drawing.DrawShape();
        assertEquals(Color.RED, layer("a").getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(11, 11));
        drawing.StartLineShape(0, 70, Color.BLUE, 4);
        drawing.UpdateShape(99, 70);
        drawing.DrawShape();
        assertEquals(Color.BLUE, layer("a").getPixel(50, 70));
        // StartShape takes the shape's name as a string. The round rectangle spans (60,5) to
        // (95,40), so (77,20) is inside it.
        drawing.StartShape("round_rect", 60, 5, Color.GREEN, 2, true);
        drawing.UpdateShape(95, 40);
        drawing.DrawShape();
        assertEquals(Color.GREEN, layer("a").getPixel(77, 20));
        // The arrow ends at x 40, yet x 43 is black as well.
        drawing.StartArrowShape(5, 60, Color.BLACK, 4);
        drawing.UpdateShape(40, 60);
        drawing.DrawShape();
        assertEquals(Color.BLACK, layer("a").getPixel(20, 60));
        assertEquals(Color.BLACK, layer("a").getPixel(43, 60));
    }

    @Test
    public void aBareTapOrAnUnknownShapeDrawsNothing() {
        // None of these commits anything: a start with no UpdateShape, an unknown shape name, and
        // a path with no added point. The layer keeps its single transparent color, and not one
        // undo snapshot exists.
        drawing.StartRectangle(10, 10, Color.RED, 2, true);
        drawing.DrawShape();
        drawing.StartShapeAtPoint("hexagon", 10, 10, Color.RED, 2, true);
        assertTrue(fired("OnError[StartShapeAtPoint, Invalid shape type: hexagon]"));
        drawing.StartPathShape(20, 20, Color.RED, 3);
        drawing.DrawShape();
        assertEquals(1, layers.CountUniqueColors("a"));
        layers.Undo();
        assertTrue(CanvasLayers.getUndoStacks(layers).isEmpty());
    }

    @Test
    public void polygonNeedsThreePoints() {
        // UpdateShape moves only the preview point, so the start point plus one added point make
        // two vertices and DrawShape refuses. With (10,10), (90,10) and (50,70) the triangle
        // contains (50,30) but not (15,60). After it is drawn, no polygon is in progress to add a
        // point to.
        drawing.StartShapeAtPoint("polygon", 10, 10, Color.RED, 2, true);
        drawing.AddPointToPolygon(90, 10);
        drawing.UpdateShape(0, 79);
        drawing.DrawShape();
        assertTrue(fired("OnError[DrawShape, Polygon needs at least 3 points]"));
        assertEquals(1, layers.CountUniqueColors("a"));
        drawing.StartShapeAtPoint("polygon", 10, 10, Color.RED, 2, true);
        drawing.AddPointToPolygon(90, 10);
        drawing.AddPointToPolygon(50, 70);
        assertEquals(Color.RED, composite().getPixel(50, 30));
        drawing.DrawShape();
        assertEquals(Color.RED, layer("a").getPixel(50, 30));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(15, 60));
        drawing.AddPointToPolygon(1, 1);
        assertTrue(fired("OnError[AddPointToPolygon, Not drawing a polygon]"));
    }

    @Test
    public void starFillsItsDraggedBox() {
        // The star fills the box from (10,10) to (90,70). Its center (50,40) and its top point
        // near (50,13) are filled; the box's corners are not.
        drawing.StartShapeAtPoint("star", 10, 10, Color.RED, 2, true);
        drawing.UpdateShape(90, 70);
        assertEquals(Color.RED, composite().getPixel(50, 40));
        drawing.DrawShape();
        assertEquals(Color.RED, layer("a").getPixel(50, 40));
        assertEquals(Color.RED, layer("a").getPixel(50, 13));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(12, 68));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(88, 12));
    }

    @Test
    public void freePathCommitsWhereItWasDrawn() {
        // The path runs from (5,5) to (30,60) and then to (60,60), so (45,60) lies on its last
        // segment.
        drawing.StartPathAtPoint(5, 5, Color.GREEN, 3);
        drawing.UpdateShape(30, 60);
        drawing.AddPointToPath(60, 60);
        drawing.DrawShape();
        assertEquals(Color.GREEN, layer("a").getPixel(45, 60));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(80, 20));
        // After part of that stroke is cut, a new path from (5,5) to (5,40) still lands at its own
        // coordinates, so (5,20) is green.
        drawing.StartSelection(40, 55);
        drawing.UpdateSelection(50, 65);
        drawing.CutSelectedArea();
        drawing.StartPath(5, 5, Color.GREEN, 3);
        drawing.AddPointToPath(5, 40);
        drawing.DrawShape();
        assertEquals(Color.GREEN, layer("a").getPixel(5, 20));
    }

    @Test
    public void textIsDrawnAndMayNotBeEmpty() {
        // StartText reports its errors under the name StartTextAtPoint.
        drawing.StartText(5, 60, "", Color.BLACK, 40);
        assertTrue(fired("OnError[StartTextAtPoint, Text cannot be empty]"));
        drawing.StartTextAtPoint(5, 60, "Hi", Color.BLACK, 40);
        drawing.DrawShape();
        assertTrue(layers.CountUniqueColors("a") > 1);
        // 60 is the baseline: nothing is drawn in the rows well above the text's height.
        assertTrue(Bitmap.createBitmap(layer("a"), 0, 0, 100, 25).sameAs(Bitmap.createBitmap(100, 25, Bitmap.Config.ARGB_8888)));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(90, 75));
    }

    @Test
    public void lineToolPreviewsThroughCanvasLayersThenDraws() {
        // DrawLine before StartLine has no points and fails. Once started, the line previews in
        // the composite only, is committed by DrawLine, and is removed again by Undo.
        drawing.DrawLine();
        assertTrue(fired("OnError[DrawLine, Line points not set]"));
        drawing.StartLine(10, 10, Color.RED, 4);
        drawing.UpdateLine(90, 10);
        assertEquals(Color.RED, composite().getPixel(50, 10));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(50, 10));
        drawing.DrawLine();
        assertEquals(Color.RED, layer("a").getPixel(50, 10));
        layers.Undo();
        assertEquals(Color.TRANSPARENT, composite().getPixel(50, 10));
    }

    @Test
    public void directMarks() {
        // A 'pixel' of size 3 at (5,5) fills 5..7 on both axes, so (7,7) is red and (8,8) is not.
        drawing.DrawPixelOnActiveLayer(5, 5, Color.RED, 3);
        assertEquals(Color.RED, layer("a").getPixel(7, 7));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(8, 8));
        // A point of size 5 centered at (50,40) reaches two pixels to the right, as far as
        // (52,40).
        drawing.DrawPointOnActiveLayer(50, 40, Color.BLUE, 5);
        assertEquals(Color.BLUE, layer("a").getPixel(52, 40));
        drawing.DrawLineOnActiveLayer(0, 70, 99, 70, Color.GREEN, 3);
        assertEquals(Color.GREEN, layer("a").getPixel(50, 70));
        // At (98,0) a size-3 square would need x up to 100, but the layer's last column is 99. The
        // call fails and draws nothing, not even the part that would fit.
        drawing.DrawPixelOnActiveLayer(98, 0, Color.RED, 3);
        assertTrue(fired("OnError[DrawPixelOnActiveLayer, Pixel coordinates are outside bitmap bounds]"));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(98, 0));
    }

    @Test
    public void brushesPaintTheStroke() throws IOException {
        // A stroke 10 wide along y 20, painted with a solid blue texture, covers (50,22) but not
        // (50,40). A path to a file that does not exist fails to load. The shiny brush leaves some
        // opacity on its own stroke and none far away from it.
        drawing.DrawWithBrushTextureOnActiveLayer(10, 20, 90, 20, solidPng(Color.BLUE), 10);
        assertEquals(Color.BLUE, layer("a").getPixel(50, 22));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(50, 40));
        drawing.DrawWithBrushTextureOnActiveLayer(10, 20, 90, 20, "/no/such.png", 10);
        assertTrue(fired("OnError[DrawWithBrushTextureOnActiveLayer, Failed to load brush texture]"));
        drawing.DrawWithShinyBrushOnActiveLayer(10, 60, 90, 60, Color.RED, 20);
        assertTrue(Color.alpha(layer("a").getPixel(50, 60)) > 0);
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(50, 2));
    }

    @Test
    public void gradientsAndGlow() {
        // The gradient runs from (0,0) to (100,40): nearly pure red at the left edge and nearly
        // pure blue at the right.
        drawing.DrawLinearGradient(0, 0, 100, 40, Color.RED, Color.BLUE, true);
        assertTrue(Color.red(layer("a").getPixel(2, 20)) > 240);
        assertTrue(Color.blue(layer("a").getPixel(97, 20)) > 240);
        // The radial gradient has radius 15 and is centered at (25,60). It is red at the center,
        // mostly blue 14 pixels out, and empty at 18 pixels, past the radius. The glow is near its
        // alpha of 200 at its center and falls under 30 near its rim.
        drawing.DrawRadialGradient(25, 60, 15, Color.RED, Color.BLUE);
        assertTrue(Color.red(layer("a").getPixel(25, 60)) > 240);
        assertTrue(Color.blue(layer("a").getPixel(25, 74)) > 200);
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(25, 78));
        drawing.DrawGlow(75, 60, 15, Color.GREEN, 200);
        assertEquals(200, Color.alpha(layer("a").getPixel(75, 60)), 12);
        assertTrue(Color.alpha(layer("a").getPixel(75, 74)) < 30);
    }

    @Test
    public void imageFromAFileOrMediaFillsTheLayer() throws IOException {
        // The 10x10 image is stretched over the whole 100x80 layer, so both opposite corners are
        // green. A relative path that does not load puts that path in the error.
        drawing.AddImageToActiveLayer(solidPng(Color.GREEN));
        assertEquals(Color.GREEN, layer("a").getPixel(0, 0));
        assertEquals(Color.GREEN, layer("a").getPixel(99, 79));
        drawing.AddImageToActiveLayer("media/kitty.png");
        assertTrue(fired("OnError[AddImageToActiveLayer, Error: Failed to load image from: media/kitty.png]"));
    }

    @Test
    public void gridIsItsOwnLayer() {
        // The grid goes to a layer of its own named GridLayer, with lines every 10 pixels. x 0 and
        // x 20 fall on lines, and x 5 falls between them. RemoveGrid deletes that layer, and the
        // lines leave the composite.
        drawing.DrawGrid(10, 10);
        assertTrue(layers.LayerExists("GridLayer"));
        assertEquals(Color.BLACK, layers.GetPixelColor("GridLayer", 0, 5));
        assertEquals(Color.TRANSPARENT, layers.GetPixelColor("GridLayer", 5, 5));
        assertEquals(Color.BLACK, composite().getPixel(20, 5));
        drawing.RemoveGrid();
        assertFalse(layers.LayerExists("GridLayer"));
        assertEquals(Color.TRANSPARENT, composite().getPixel(20, 5));
    }

    @Test
    public void eraseClearsACircle() {
        // Layer 'b' is red and, added last, is active. The eraser clears a circle of radius 10 at
        // (50,40); (50,25) is 15 pixels away and so lies outside it.
        layers.AddLayer("b", false, Color.RED);
        drawing.Erase(50, 40, 10);
        assertEquals(Color.TRANSPARENT, layer("b").getPixel(50, 40));
        assertEquals(Color.RED, layer("b").getPixel(50, 25));
    }

    @Test
    public void floodFillStopsAtTheOutline() {
        // An unfilled black oval gives an outline, and the fill started at its center stops there.
        // The corner (2,78), outside the oval, stays transparent.
        drawing.StartOvalAtPoint(20, 20, Color.BLACK, 3, false);
        drawing.UpdateShape(80, 70);
        drawing.DrawShape();
        drawing.FloodFill(50, 45, Color.BLUE, 10);
        assertEquals(Color.BLUE, layer("a").getPixel(50, 45));
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(2, 78));
        // An almost transparent black is within tolerance 10 of the transparent target, so nothing
        // is filled; the scanline variant reports under the name FloodFill. After that, x 100 is
        // one past the last column.
        drawing.FloodFillScanline(2, 78, Color.argb(5, 0, 0, 0), 10);
        assertTrue(fired("OnError[FloodFill, Target color is too close to fill color]"));
        drawing.FloodFill(100, 0, Color.RED, 0);
        assertTrue(fired("OnError[FloodFill, Start point is outside bitmap bounds]"));
    }

    @Test
    public void selectAllAndSelectNone() {
        // SelectAll makes a rectangle selection over the whole layer, 100 pixels wide.
        drawing.SelectAll();
        assertTrue(layers.GetIsSelection());
        assertEquals(100, layers.getSelectionRect().width());
        drawing.SelectNone();
        assertFalse(layers.GetIsSelection());
    }

    @Test
    public void freeformSelectionReachesCanvasLayers() {
        // The path (30,20), (70,20), (70,60) sets the free selection rather than the rectangle
        // one. Its outline is blue along the first edge, at (50,20).
        drawing.StartFreeformSelection(30, 20);
        drawing.UpdateFreeformSelection(70, 20);
        drawing.UpdateFreeformSelection(70, 60);
        drawing.EndFreeformSelection("f");
        assertTrue(layers.GetIsFreeSelection());
        assertFalse(layers.GetIsSelection());
        assertTrue(fired("OnEndFreeSelection[f]"));
        assertEquals(Color.BLUE, composite().getPixel(50, 20));
    }

    @Test
    public void cutRectangleClearsItAndPastesBackAtAPoint() {
        // Cutting (10,10)-(30,30) from the red layer 'b' clears that area and leaves (35,20)
        // untouched. Pasting at (70,50) onto the new empty layer 'c' places the 20x20 area's
        // top-left at that point, so it covers up to (89,69) and no further.
        layers.AddLayer("b", false, Color.RED);
        drawing.StartSelection(10, 10);
        drawing.UpdateSelection(30, 30);
        drawing.CutSelectedArea();
        assertTrue(fired("AreaCut[]"));
        assertEquals(Color.TRANSPARENT, layer("b").getPixel(20, 20));
        assertEquals(Color.RED, layer("b").getPixel(35, 20));
        layers.AddLayer("c", true, 0);
        drawing.PasteCopiedAreaAtPoint(70, 50);
        assertEquals(Color.RED, layer("c").getPixel(89, 69));
        assertEquals(Color.TRANSPARENT, layer("c").getPixel(90, 70));
    }

    @Test
    public void cutAndCopyFreeSelectionFollowThePath() {
        layers.AddLayer("b", false, Color.RED);
        // The triangle (10,10), (50,10), (10,50) contains (15,15) but not (45,45). This holds both
        // for the copy and for what the cut clears. Pasting at (0,0) fills (15,15) again.
        drawing.StartFreeformSelection(10, 10);
        drawing.UpdateFreeformSelection(50, 10);
        drawing.UpdateFreeformSelection(10, 50);
        drawing.EndFreeformSelection("f");
        drawing.CopyFreeSelectedArea();
        assertEquals(Color.RED, drawing.getCopiedArea().getPixel(15, 15));
        assertEquals(Color.TRANSPARENT, drawing.getCopiedArea().getPixel(45, 45));
        drawing.CutFreeSelectedArea();
        assertEquals(Color.TRANSPARENT, layer("b").getPixel(15, 15));
        assertEquals(Color.RED, layer("b").getPixel(45, 45));
        drawing.PasteCopiedAreaAtPoint(0, 0);
        assertEquals(Color.RED, layer("b").getPixel(15, 15));
        assertTrue(fired("AreaCopied[]") && fired("AreaCut[]"));
    }

    @Test
    public void everyStrokeSnapshotsForUndoAndClearsRedo() {
        // Undoing the pixel puts it on the redo stack, but drawing the rectangle empties that
        // stack. The first Redo therefore does nothing and (0,0) stays empty. The rectangle itself
        // can then be undone and redone.
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 1);
        layers.Undo();
        drawing.StartRectangleAtPoint(10, 10, Color.BLUE, 2, true);
        drawing.UpdateShape(20, 20);
        drawing.DrawShape();
        layers.Redo();
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(0, 0));
        layers.Undo();
        assertEquals(Color.TRANSPARENT, layer("a").getPixel(15, 15));
        layers.Redo();
        assertEquals(Color.BLUE, layer("a").getPixel(15, 15));
    }

    @Test
    public void errorsWithoutALayerOrACopy() {
        // Removing the only layer leaves nothing to draw on. SelectAll fails as well, so
        // CopySelectedArea finds no selection.
        layers.RemoveLayer();
        drawing.StartRectangleAtPoint(1, 1, Color.RED, 1, true);
        drawing.DrawPointOnActiveLayer(1, 1, Color.RED, 1);
        drawing.Erase(1, 1, 1);
        drawing.SelectAll();
        drawing.PasteCopiedArea();
        drawing.PasteCopiedAreaAtPoint(0, 0);
        drawing.CopySelectedArea();
        assertTrue(fired("OnError[StartShapeAtPoint, No active layer]"));
        assertTrue(fired("OnError[DrawPointOnActiveLayer, No active layer]"));
        assertTrue(fired("OnError[Erase, No active layer]"));
        assertTrue(fired("OnError[SelectAll, No active layer]"));
        assertTrue(fired("OnError[PasteCopiedArea, No area copied]"));
        assertTrue(fired("OnError[PasteCopiedAreaAtPoint, No area copied]"));
        assertTrue(fired("OnError[CopySelectedArea, No selection made]"));
        // A drawing component that was never given a CanvasLayers reports this when DrawShape is
        // called.
        CanvasDrawingTools alone = new CanvasDrawingTools(form);
        alone.DrawShape();
        assertTrue(fired("OnError[DrawShape, Main extension not initialized]"));
    }
}
