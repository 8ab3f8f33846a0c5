/*
 * Exports the drawing held by a CanvasLayers instance, which Initialize must supply first, to
 * public storage: the on-screen canvas or one layer bitmap as an image under Pictures, or the
 * layers as PDF pages under Documents. Each public export first checks that instance and, below
 * Android R, the write-storage permission; when that permission is missing it only requests it and
 * returns, so nothing is written until the block is called again. The writes go through
 * saveBitmapToFile or savePdfToFile, which create the folder, write the file, ask the media
 * scanner to index it and fire LayerSaved with the absolute path. Failures go to reportError.
 */
package com.galtaza.canvaslayers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@DesignerComponent(
    version = 2,
    description = "Export component that writes the canvas or its layers to public storage.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png"
)
@SimpleObject(external = true)
public class CanvasExportTools extends AndroidNonvisibleComponent {
    /**
     * Null until Initialize runs; every public export checks it before touching layers or the
     * canvas.
     */
    private CanvasLayers layers;
    private final Form form;
    private final ComponentContainer container;
    private boolean enabled = false;

    public CanvasExportTools(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.form = container.$form();
    }
    
    /**
     * Initialize the tool with the main extension.
     * @param layers Instance of the main extension (CanvasLayers)
     */
    @SimpleFunction(description = "Initialize the tool with the main extension.")
    public void Initialize(CanvasLayers layers) {
        this.layers = layers;
    }
    
    // Events
    @SimpleEvent(description = "Triggered when a block reports an error.")
    public void OnError(String functionName, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "OnError", functionName, errorMessage);
    }

    
    // Error handling
    private void reportError(String functionName, String errorMessage) {
        // The event fires even when layers is null; the prefixed message reaches the main
        // extension only once Initialize has set it, e.g. "SaveLayerToImage: Layer 'bg' not
        // found".
        OnError(functionName, errorMessage);
        if (layers != null) {
            layers.ReportError(functionName + ": " + errorMessage);
        }
    }

    /**
     * Saves the entire canvas as a single image.
     */
    @SimpleFunction(description = "Saves the entire canvas as a single image.")
    public void SaveLayersToImage(String fileName, String fileType, String folderName) {
        // The canvas view is rendered as the user sees it, so all visible layers end up in one
        // image.
        if (layers == null || layers.getCanvasComponent() == null) {
            reportError("SaveLayersToImage", "Canvas component not set");
            return;
        }

        Bitmap.CompressFormat format = toCompressFormat(fileType);
        if (format == null) {
            reportError("SaveLayersToImage", "Invalid image type: " + fileType);
            return;
        }

        // The runtime permission is checked only below API 30 (R); from R on, the write is
        // attempted without any check here. Request code 1 is shared by every export.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            form.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            form.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
            );
            return;
        }

        // The view must already be laid out: its current width and height set the image size, and
        // Bitmap.createBitmap rejects a zero dimension.
        View canvasView = layers.getCanvasComponent().getView();
        Bitmap bitmap = Bitmap.createBitmap(canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvasView.draw(canvas);

        saveBitmapToFile(bitmap, fileName, fileType, folderName, format);
    }

    /**
     * Saves a layer to an image file.
     */
    @SimpleFunction(description = "Saves a layer to an image file.")
    public void SaveLayerToImage(String layerName, String fileName, String fileType, String folderName) {
        if (layers == null) {
            reportError("SaveLayerToImage", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layerName)) {
            reportError("SaveLayerToImage", "Layer '" + layerName + "' not found");
            return;
        }

        Bitmap.CompressFormat format = toCompressFormat(fileType);
        if (format == null) {
            reportError("SaveLayerToImage", "Invalid image type: " + fileType);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            form.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            form.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
            );
            return;
        }

        // The layer's own bitmap is written at its own size, with no other layers composited onto
        // it.
        Bitmap bitmap = layers.getLayerBitmap(layerName);
        saveBitmapToFile(bitmap, fileName, fileType, folderName, format);
    }

    /**
     * Case-insensitive, and only these three names are accepted; "jpg" or anything else gives
     * null, which callers report as an invalid type. On R and later the lossy WebP constant is
     * used in place of the older WEBP one.
     */
    private static Bitmap.CompressFormat toCompressFormat(String fileType) {
        switch (fileType.toLowerCase()) {
            case "png":
                return Bitmap.CompressFormat.PNG;
            case "jpeg":
                return Bitmap.CompressFormat.JPEG;
            case "webp":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
            default:
                return null;
        }
    }

    private void saveBitmapToFile(Bitmap bitmap, String fileName, String fileType, String folderName, Bitmap.CompressFormat format) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File folder = new File(picturesDir, folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The extension is the lowercased type, so fileName "art", fileType "PNG", folderName
        // "Sketches" gives Pictures/Sketches/art.png; an existing file of that name is
        // overwritten.
        File file = new File(folder, fileName + "." + fileType.toLowerCase());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100 gives the best JPEG or WebP output; PNG is lossless and ignores it.
            bitmap.compress(format, 100, fos);
            
            // Tell the system about the new file to make it appear immediately in the gallery
            MediaScannerConnection.scanFile(form, new String[]{file.getAbsolutePath()}, null, null);
            
            // Fire the event
            LayerSaved(file.getAbsolutePath());
        } catch (IOException e) {
            // Only IOException is caught here, reported under the helper's own name rather than
            // the calling block's.
            reportError("saveBitmapToFile", "Error saving image: " + e.getMessage());
        }
    }
    
    /**
     * Saves each layer as a separate page in a PDF.
     * @param fileName Name of the PDF file to be saved (without extension)
     * @param folderName Name of the folder where the file will be saved
     */
    @SimpleFunction(description = "Saves each layer as a separate page in a PDF.")
    public void SaveLayersToSeparatePDFPages(String fileName, String folderName) {
        if (layers == null) {
            reportError("SaveLayersToSeparatePDFPages", "Main extension not initialized");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            form.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            form.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
            );
            return;
        }

        // One page per layer, in the order getAllLayerNames returns, numbered from 1; each page
        // takes its layer bitmap's width and height, so pages may differ in size.
        PdfDocument document = new PdfDocument();
        int pageNumber = 1;

        List<String> layerNames = layers.getAllLayerNames();

        for (String name : layerNames) {
            Bitmap bmp = layers.getLayerBitmap(name);

            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                bmp.getWidth(), bmp.getHeight(), pageNumber++
            ).create();

            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            // Drawn at the page origin without scaling, so a layer larger than its page cannot
            // occur since the page is sized from it.
            canvas.drawBitmap(bmp, 0, 0, null);

            document.finishPage(page);
        }

        // savePdfToFile always closes the document, so it cannot be written again afterwards.
        savePdfToFile(document, fileName, folderName);
    }
    
    /**
     * Saves all layers as one single PDF page.
     * @param fileName Name of the PDF file to be saved (without extension)
     * @param folderName Name of the folder where the file will be saved
     */
    @SimpleFunction(description = "Saves all layers as one single PDF page.")
    public void SaveAllLayersToOnePDFPage(String fileName, String folderName) {
        if (layers == null) {
            reportError("SaveAllLayersToOnePDFPage", "Main extension not initialized");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                form.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            form.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1
            );
            return;
        }

        // Get canvas dimensions from components
        int width = layers.getCanvasWidth();
        int height = layers.getCanvasHeight();

        PdfDocument document = new PdfDocument();

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                width, height, 1
        ).create();

        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas pageCanvas = page.getCanvas();

        // Draw all layers in sequence
        List<String> layerNames = layers.getAllLayerNames();

        // Layers are drawn one over another in list order with no paint, so later names cover
        // earlier ones wherever they are opaque and let them show through where transparent.
        for (String name : layerNames) {
            Bitmap bmp = layers.getLayerBitmap(name);
            pageCanvas.drawBitmap(bmp, 0, 0, null);
        }

        document.finishPage(page);

        savePdfToFile(document, fileName, folderName);
    }


    private void savePdfToFile(PdfDocument document, String fileName, String folderName) {
        // PDFs go to the public Documents directory, images to Pictures; both create the named
        // subfolder when it is missing.
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File folder = new File(documentsDir, folderName);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, fileName + ".pdf");

        // The document is written to the stream before the scan request, and closed in the finally
        // block on success or failure, releasing its pages either way.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
            
            // Inform the system to make the file appear immediately
            MediaScannerConnection.scanFile(container.$context(),
                new String[]{file.getAbsolutePath()},
                null,
                (path, uri) -> {
                    // File available now
                });
            
            // Fire the event
            LayerSaved(file.getAbsolutePath());
        } catch (IOException e) {
            reportError("savePdfToFile", "Error saving PDF: " + e.getMessage());
        } finally {
            document.close();
        }
    }
    
    // Events
    @SimpleEvent(description = "Triggered when a file is saved, with its path.")
    public void LayerSaved(String filePath) {
        // Fired by both the image and the PDF writers, each with the absolute path of the file
        // just written.
        EventDispatcher.dispatchEvent(this, "LayerSaved", filePath);
    }
}
