/*
 * Checks that the export component writes one layer, the Canvas as shown, and PDFs, either one
 * page per layer or all layers on one page. Each test starts from a yellow layer 'a' with a red
 * 10x10 square at its top-left. The written file is found through the path carried by the
 * LayerSaved event. PDF pages are read from the static list ShadowPdfDocument.finishedPages as
 * width-by-height strings, which is why the list is emptied before each test.
 */
package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = ShadowPdfDocument.class)
public class CanvasExportToolsTest extends JoinedComponents {
    @Before
    public void addLayer() {
        layers.AddLayer("a", false, Color.YELLOW);
        drawing.DrawPixelOnActiveLayer(0, 0, Color.RED, 10);
        ShadowPdfDocument.finishedPages.clear();
    }

    private File savedFile() {
        return new File((String) argumentsOf("LayerSaved")[0]);
    }

    @Test
    public void saveLayerToImageWritesTheLayer() {
        // Files go under Pictures/<folder>/<name>.<type>. 'jpeg' and 'WEBP' are accepted, the
        // latter in capitals, while 'jpg' is rejected as a type.
        export.SaveLayerToImage("a", "img", "png", "Tests");
        File file = savedFile();
        assertTrue(file.getPath().endsWith("Pictures/Tests/img.png"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(Color.RED, saved.getPixel(5, 5));
        assertEquals(Color.YELLOW, saved.getPixel(50, 40));
        for (String type : new String[] {"jpeg", "WEBP"}) {
            export.SaveLayerToImage("a", "img", type, "Tests");
            assertEquals(100, BitmapFactory.decodeFile(savedFile().getPath()).getWidth());
        }
        export.SaveLayerToImage("a", "img", "jpg", "Tests");
        export.SaveLayerToImage("zz", "img", "png", "Tests");
        assertTrue(fired("OnError[SaveLayerToImage, Invalid image type: jpg]"));
        assertTrue(fired("OnError[SaveLayerToImage, Layer 'zz' not found]"));
    }

    @Test
    public void saveLayersToImageWritesTheCanvasAsShown() {
        // Lets the Canvas be laid out first, because the image is taken from its view at the size
        // it is shown.
        idle();
        export.SaveLayersToImage("screen", "png", "Tests");
        Bitmap saved = BitmapFactory.decodeFile(savedFile().getPath());
        assertEquals(canvas.getView().getWidth(), saved.getWidth());
        assertEquals(canvas.getView().getHeight(), saved.getHeight());
        assertEquals(Color.YELLOW, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
        CanvasLayers noCanvas = new CanvasLayers(form);
        export.Initialize(noCanvas);
        export.SaveLayersToImage("screen", "png", "Tests");
        assertTrue(fired("OnError[SaveLayersToImage, Canvas component not set]"));
    }

    @Test
    public void separatePdfPagesHaveTheirLayersSizes() {
        layers.AddLayer("b", true, 0);
        effects.ResizeLayer("b", 50, 40);
        // Each layer becomes a page at its own size: 100x80 for 'a' and 50x40 for the resized 'b'.
        export.SaveLayersToSeparatePDFPages("doc", "Tests");
        assertEquals(Arrays.asList("100x80", "50x40"), ShadowPdfDocument.finishedPages);
        assertTrue(savedFile().getPath().endsWith("Documents/Tests/doc.pdf"));
        assertTrue(savedFile().length() > 0);
    }

    @Test
    public void onePdfPageHasTheCanvasSize() {
        layers.AddLayer("b", true, 0);
        export.SaveAllLayersToOnePDFPage("all", "Tests");
        assertEquals(Arrays.asList("100x80"), ShadowPdfDocument.finishedPages);
        assertTrue(savedFile().getPath().endsWith("Documents/Tests/all.pdf"));
        new CanvasExportTools(form).SaveAllLayersToOnePDFPage("all", "Tests");
        assertTrue(fired("OnError[SaveAllLayersToOnePDFPage, Main extension not initialized]"));
    }
}
