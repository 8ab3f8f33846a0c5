package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;

/**
 * Effects component that edits layer bitmaps owned by a CanvasLayers instance. Every public block
 * reports an error and returns early until Initialize has supplied that instance.
 */
@DesignerComponent(
    version = 2,
    description = "Effects component that edits layer bitmaps owned by a CanvasLayers instance.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png"
)
@SimpleObject(external = true)
public class CanvasEffectsTools extends AndroidNonvisibleComponent {
    private CanvasLayers layers;
    private final Form form;
    private final ComponentContainer container;
    private boolean enabled = false;

    public CanvasEffectsTools(ComponentContainer container) {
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
        // The OnError event always fires. The message is forwarded to the main extension, prefixed
        // as "FunctionName: message", only after Initialize has run.
        OnError(functionName, errorMessage);
        if (layers != null) {
            layers.ReportError(functionName + ": " + errorMessage);
        }
    }
    
    /**
     * Increases the size of the content in the active layer by the specified factor.
     * @param zoomFactor Zoom factor (e.g., 1.5 for a 50% increase, 2.0 for double)
     */
    @SimpleFunction(description = "Increases the size of the content in the active layer by the specified factor.")
    public void ZoomInActiveLayer(float zoomFactor) {
        if (layers == null) {
            reportError("ZoomInActiveLayer", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ZoomInActiveLayer", "No active layer");
            return;
        }

        Bitmap original = layers.getLayerBitmap(activeLayerName);
        if (original == null) {
            reportError("ZoomInActiveLayer", "Bitmap for active layer is null");
            return;
        }

        // Calculate new dimensions
        int newWidth = Math.round(original.getWidth() * zoomFactor);
        int newHeight = Math.round(original.getHeight() * zoomFactor);
        
        // A zero or negative factor, or a tiny one on a small bitmap, rounds a side to 0 or below.
        // createScaledBitmap cannot build that, so it is rejected here.
        if (newWidth <= 0 || newHeight <= 0) {
            reportError("ZoomInActiveLayer", "Scaled bitmap has invalid dimensions");
            return;
        }

        // Create a new Bitmap with the new size
        Bitmap scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        
        // Update the layer with the new Bitmap
        layers.setLayerBitmap(activeLayerName, scaled);
        
        // Refresh the canvas
        layers.UpdateCanvas();
    }

    /**
     * Decreases the size of the content in the active layer by the specified factor.
     * @param zoomFactor Zoom factor (e.g., 2.0 to halve the size)
     */
    @SimpleFunction(description = "Decreases the size of the content in the active layer by the specified factor.")
    public void ZoomOutActiveLayer(float zoomFactor) {
        if (layers == null) {
            reportError("ZoomOutActiveLayer", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ZoomOutActiveLayer", "No active layer");
            return;
        }

        Bitmap original = layers.getLayerBitmap(activeLayerName);
        if (original == null) {
            reportError("ZoomOutActiveLayer", "Bitmap for active layer is null");
            return;
        }

        // Calculate new dimensions
        int newWidth = Math.round(original.getWidth() / zoomFactor);
        int newHeight = Math.round(original.getHeight() / zoomFactor);
        
        // A negative factor, or one large enough to round a side to 0, is rejected before
        // createScaledBitmap sees it.
        if (newWidth <= 0 || newHeight <= 0) {
            reportError("ZoomOutActiveLayer", "Scaled bitmap has invalid dimensions");
            return;
        }

        // Create a new Bitmap with the new size
        Bitmap scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        
        // Update the layer with the new Bitmap
        layers.setLayerBitmap(activeLayerName, scaled);
        
        // Refresh the canvas
        layers.UpdateCanvas();
    }

    /**
     * Increases the zoom of the active layer by the specified factor, 
     * applying the transformation relative to a specific point on the canvas.
     * @param centerX X-coordinate on the canvas to scale around
     * @param centerY Y-coordinate on the canvas to scale around
     * @param zoomFactor Zoom factor (> 1.0). Example: 1.5 = 50% zoom increase
     */
    @SimpleFunction(description = "Increases the zoom of the active layer by the specified factor around a point on the canvas.")
    public void ZoomInAtPoint(int centerX, int centerY, float zoomFactor) {
        if (layers == null) {
            reportError("ZoomInAtPoint", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ZoomInAtPoint", "No active layer");
            return;
        }

        Bitmap original = layers.getLayerBitmap(activeLayerName);
        if (original == null) {
            reportError("ZoomInAtPoint", "Bitmap for active layer is null");
            return;
        }

        // Transformation matrix
        Matrix matrix = new Matrix();
        // The scale pivots on the given canvas point, so the content under it stays put. The
        // layer is drawn through this matrix onto a bitmap of its own size, which keeps its size.
        matrix.postScale(zoomFactor, zoomFactor, centerX, centerY);

        // Create a new transformed bitmap
        Bitmap scaled = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(original, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Update the layer and refresh the canvas
        layers.setLayerBitmap(activeLayerName, scaled);
        layers.UpdateCanvas();
    }
    
    /**
     * Decreases the zoom of the active layer by the specified factor, 
     * applying the transformation relative to a specific point on the canvas.
     * @param centerX X-coordinate on the canvas to scale around
     * @param centerY Y-coordinate on the canvas to scale around
     * @param zoomFactor Zoom factor (> 1.0). Example: 2.0 = half size
     */
    @SimpleFunction(description = "Decreases the zoom of the active layer by the specified factor around a point on the canvas.")
    public void ZoomOutAtPoint(int centerX, int centerY, float zoomFactor) {
        if (layers == null) {
            reportError("ZoomOutAtPoint", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ZoomOutAtPoint", "No active layer");
            return;
        }

        Bitmap original = layers.getLayerBitmap(activeLayerName);
        if (original == null) {
            reportError("ZoomOutAtPoint", "Bitmap for active layer is null");
            return;
        }

        // Transformation matrix to reduce the zoom
        Matrix matrix = new Matrix();
        // Uses the reciprocal so that callers pass the same kind of factor (> 1) to both zoom
        // directions. For example, 2.0 scales by 0.5.
        matrix.postScale(1f / zoomFactor, 1f / zoomFactor, centerX, centerY);

        // Create a new transformed bitmap
        Bitmap scaled = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(original, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Update the layer and refresh the canvas
        layers.setLayerBitmap(activeLayerName, scaled);
        layers.UpdateCanvas();
    }
    
    /**
     * Adjust the brightness of the specified layer by the given factor.
     * @param layerName Name of the layer to modify
     * @param factor Brightness factor (> 1.0 to lighten, < 1.0 to darken)
     */
    @SimpleFunction(description = "Adjust the brightness of the specified layer by the given factor.")
    public void AdjustBrightness(String layerName, float factor) {
        if (layers == null) {
            reportError("AdjustBrightness", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layerName)) {
            reportError("AdjustBrightness", "Layer '" + layerName + "' not found");
            return;
        }

        // hasLayer is checked first, so the bitmap is assumed non-null here. The result keeps the
        // source size and config.
        Bitmap source = layers.getLayerBitmap(layerName);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        // There is one getPixel and one setPixel call per pixel, so the cost grows with the
        // layer's area.
        for (int x = 0; x < source.getWidth(); x++) {
            for (int y = 0; y < source.getHeight(); y++) {
                int pixel = source.getPixel(x, y);

                // Alpha is kept unchanged and only the colour channels are scaled. The int cast
                // truncates, e.g. red 101 at 0.5 gives 50. Math.min caps brightening, e.g. red 200
                // at 1.5 gives 300, capped to 255.
                int alpha = Color.alpha(pixel);
                int red = Math.min(255, (int) (Color.red(pixel) * factor));
                int green = Math.min(255, (int) (Color.green(pixel) * factor));
                int blue = Math.min(255, (int) (Color.blue(pixel) * factor));

                int newPixel = Color.argb(alpha, red, green, blue);
                result.setPixel(x, y, newPixel);
            }
        }

        // A new bitmap replaces the layer, so the source bitmap itself is never written to.
        layers.setLayerBitmap(layerName, result);
        layers.UpdateCanvas();
    }
    
    /**
     * Converts the image to pixel art by scaling it down and then back up.
     */
    @SimpleFunction(description = "Converts the image to pixel art by scaling it down and then back up.")
    public void ConvertToPixelArt() {
        if (layers == null) {
            reportError("ConvertToPixelArt", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ConvertToPixelArt", "No active layer");
            return;
        }

        Bitmap original = layers.getLayerBitmap(activeLayerName);
        if (original == null) {
            reportError("ConvertToPixelArt", "Bitmap for active layer is null");
            return;
        }

        // Factor to reduce the image
        int scaleFactor = 10;

        // Reduce the size (pixel art)
        Bitmap reduced = Bitmap.createScaledBitmap(
                original,
                Math.max(1, original.getWidth() / scaleFactor),
                Math.max(1, original.getHeight() / scaleFactor),
                false // Important: do not apply interpolation so it looks pixelated
        );

        // Scale back to the original size
        Bitmap pixelArt = Bitmap.createScaledBitmap(
                reduced,
                original.getWidth(),
                original.getHeight(),
                false // Nearest Neighbor to maintain the pixelated look
        );

        // Replace the layer
        layers.setLayerBitmap(activeLayerName, pixelArt);
        layers.UpdateCanvas();
    }
    
    /**
     * Scales the layer to a new width and height.
     * @param layerName Name of the layer to modify
     * @param newWidth New width in pixels
     * @param newHeight New height in pixels
     */
    @SimpleFunction(description = "Scales the layer to a new width and height.")
    public void ResizeLayer(String layerName, int newWidth, int newHeight) {
        if (layers == null) {
            reportError("ResizeLayer", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layerName)) {
            reportError("ResizeLayer", "Layer '" + layerName + "' not found");
            return;
        }

        Bitmap original = layers.getLayerBitmap(layerName);
        // The filter flag is true, so the result is bilinear filtered. The aspect ratio is not
        // preserved unless the caller keeps it.
        Bitmap scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        layers.setLayerBitmap(layerName, scaled);
        layers.UpdateCanvas();
    }
    
    /**
     * Converts a layer to grayscale.
     * @param layerName Name of the layer to convert
     */
    @SimpleFunction(description = "Converts a layer to grayscale.")
    public void ConvertLayerToGrayscale(String layerName) {
        if (layers == null) {
            reportError("ConvertLayerToGrayscale", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layerName)) {
            reportError("ConvertLayerToGrayscale", "Layer '" + layerName + "' not found");
            return;
        }

        Bitmap original = layers.getLayerBitmap(layerName);
        // The output is always ARGB_8888, whatever the source config was.
        Bitmap gray = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every pixel to a luminance-weighted grey. The colour matrix passes
        // alpha through, so transparency is kept.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(original, 0, 0, paint);
        layers.setLayerBitmap(layerName, gray);
        layers.UpdateCanvas();
    }
    
    /**
     * Applies a blur effect to a layer.
     * @param layerName Name of the layer to apply the effect to
     * @param radius Blur radius (higher values = more blur)
     */
    @SimpleFunction(description = "Applies a blur effect to a layer.")
    public void ApplyBlurToLayer(String layerName, float radius) {
        if (layers == null) {
            reportError("ApplyBlurToLayer", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layerName)) {
            reportError("ApplyBlurToLayer", "Layer '" + layerName + "' not found");
            return;
        }

        Bitmap original = layers.getLayerBitmap(layerName);
        Bitmap blurred = blurBitmap(original, radius);
        layers.setLayerBitmap(layerName, blurred);
        layers.UpdateCanvas();
    }

    /**
     * Blurs the Bitmap's own pixels, colours and alpha, reaching about the given radius: three box
     * blurs across and down, which together come close to a Gaussian blur. Colours are weighted by
     * their alpha, so transparent pixels lend no colour, and only pixels inside the bitmap are
     * averaged, so its outer border does not fade.
     */
    private static Bitmap blurBitmap(Bitmap bitmap, float radius) {
        // The result is always a new ARGB_8888 bitmap of the same size. The input bitmap is left
        // untouched. If the radius is not positive or the pixels can't be read or written, the
        // caller gets the same input instance back unblurred instead of a new bitmap.
        if (!(radius > 0)) {
            return bitmap;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int box = Math.max(1, Math.round(radius / 3));
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, width, height, box, 1, width);
                boxBlur(pixels, height, width, box, width, 1);
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Fallback: return the original bitmap if blur fails
            return bitmap;
        }
    }

    /**
     * Averages each pixel with the ones up to box pixels before and after it on its line, in place.
     * A line has length pixels, step apart; lines start lineStep apart (rows: 1 and width,
     * columns: width and 1).
     */
    private static void boxBlur(int[] pixels, int length, int lines, int box, int step, int lineStep) {
        // Running sums along the line of alpha and of each colour times its alpha.
        long[][] sums = new long[4][length + 1];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int pixel = pixels[start + i * step];
                for (int channel = 0; channel < 4; channel++) {
                    int value = (pixel >> (24 - 8 * channel)) & 0xff;
                    sums[channel][i + 1] = sums[channel][i] + (channel == 0 ? value : value * Color.alpha(pixel));
                }
            }
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - box);
                int to = Math.min(length, i + box + 1);
                long alphaSum = sums[0][to] - sums[0][from];
                int pixel = Color.TRANSPARENT;
                if (alphaSum > 0) {
                    pixel = (int) (alphaSum / (to - from)) << 24;
                    for (int channel = 1; channel < 4; channel++) {
                        pixel |= (int) ((sums[channel][to] - sums[channel][from]) / alphaSum) << (24 - 8 * channel);
                    }
                }
                pixels[start + i * step] = pixel;
            }
        }
    }
    
    /**
     * Combines two layers to create a new one.
     * @param layer1 Name of the first layer
     * @param layer2 Name of the second layer
     * @param operation Operation to perform: "addition", "subtraction", or "intersection"
     */
    @SimpleFunction(description = "Combines two layers to create a new one.")
    public void CombineLayers(String layer1, String layer2, String operation) {
        if (layers == null) {
            reportError("CombineLayers", "Main extension not initialized");
            return;
        }

        if (!layers.hasLayer(layer1) || !layers.hasLayer(layer2)) {
            reportError("CombineLayers", "One or both layers not found");
            return;
        }

        Bitmap bmp1 = layers.getLayerBitmap(layer1);
        Bitmap bmp2 = layers.getLayerBitmap(layer2);
        // The output takes its size and config from the first layer. Pixels are read from the
        // second layer at the same coordinates; outside it they count as transparent.
        Bitmap result = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                int p1 = bmp1.getPixel(x, y);
                int p2 = x < bmp2.getWidth() && y < bmp2.getHeight() ? bmp2.getPixel(x, y) : Color.TRANSPARENT;

                int finalColor = 0;

                // The operation name is matched case-insensitively and is re-evaluated for every
                // pixel.
                switch (operation.toLowerCase()) {
                    case "addition":
                        // Simply add or blend colors
                        int a1 = Color.alpha(p1);
                        int a2 = Color.alpha(p2);

                        // Each channel sum is capped, e.g. red 200 + 100 gives 255. Alpha is
                        // summed and capped the same way.
                        int rSum = Math.min(255, Color.red(p1) + Color.red(p2));
                        int gSum = Math.min(255, Color.green(p1) + Color.green(p2));
                        int bSum = Math.min(255, Color.blue(p1) + Color.blue(p2));

                        finalColor = Color.argb(
                                Math.min(255, a1 + a2),
                                rSum,
                                gSum,
                                bSum
                        );
                        break;

                    case "subtraction":
                        // If second pixel is transparent, keep first one
                        // Otherwise, leave the pixel transparent
                        if (Color.alpha(p2) == 0) {
                            finalColor = p1;
                        }
                        break;

                    case "intersection":
                        // Blend where at least one layer is not transparent
                        if (Color.alpha(p1) > 0 || Color.alpha(p2) > 0) {
                            // Weighted average of colors based on alpha
                            int aa1 = Color.alpha(p1);
                            int aa2 = Color.alpha(p2);
                            int totalAlpha = aa1 + aa2;

                            // totalAlpha is at least 1 inside this branch, so the division is
                            // safe. For example, red 255 at alpha 255 and red 0 at alpha 85
                            // gives 65025 / 340 = 191.
                            int r = (Color.red(p1) * aa1 + Color.red(p2) * aa2) / totalAlpha;
                            int g = (Color.green(p1) * aa1 + Color.green(p2) * aa2) / totalAlpha;
                            int b = (Color.blue(p1) * aa1 + Color.blue(p2) * aa2) / totalAlpha;

                            finalColor = Color.argb(255, r, g, b); // Force opaque to avoid transparency
                        }
                        break;

                    default:
                        // Copy first layer by default
                        finalColor = p1;
                        break;
                }

                result.setPixel(x, y, finalColor);
            }
        }

        // Save new layer "CombinedLayer"
        layers.addLayerExternal("CombinedLayer", result);
        layers.UpdateCanvas();
    }
    
    /**
     * Applies a blur effect to the selected area of the active layer.
     * @param radius Blur radius
     */
    @SimpleFunction(description = "Applies a blur effect to the selected area of the active layer.")
    public void ApplyBlurToSelectedArea(float radius) {
        if (layers == null) {
            reportError("ApplyBlurToSelectedArea", "Main extension not initialized");
            return;
        }
        
        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("ApplyBlurToSelectedArea", "No active layer");
            return;
        }
        
        // Get the current selection
        Rect selectionRect = layers.getSelectionRect();
        // Either a rectangle or a path is enough to continue. The free-selection flag decides
        // below which of the two is used.
        Path selectionPath = layers.getSelectionPath();
        
        if (selectionRect == null && selectionPath == null) {
            reportError("ApplyBlurToSelectedArea", "No selection made");
            return;
        }
        
        // Get the active layer bitmap
        Bitmap original = layers.getLayerBitmap(activeLayerName);
        
        // Save to undo stack before modifying
        Bitmap backupBitmap = original.copy(original.getConfig(), true);
        layers.pushToUndoStackExternal(activeLayerName, backupBitmap);
        
        // Create bitmap with only the selected area
        Bitmap areaBitmap = null;
        
        // The path is used only when one exists and the main extension reports free-selection
        // mode. Otherwise the rectangle is used.
        if (selectionPath != null && layers.GetIsFreeSelection()) {
            // Create bitmap for free selection (path)
            areaBitmap = Bitmap.createBitmap(backupBitmap.getWidth(), backupBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            
            // Use canvas to apply path mask
            Canvas canvas = new Canvas(areaBitmap);
            canvas.drawColor(Color.TRANSPARENT); // Transparent background
            
            // The path is the mask; SRC_IN then keeps the layer only where the mask is.
            Paint paint = new Paint();
            canvas.drawPath(selectionPath, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(backupBitmap, 0, 0, paint);
            
        } else if (selectionRect != null) {
            // Create bitmap for rectangular selection
            areaBitmap = Bitmap.createBitmap(backupBitmap, 
                selectionRect.left, 
                selectionRect.top, 
                selectionRect.width(), 
                selectionRect.height());
        } else {
            reportError("ApplyBlurToSelectedArea", "No selection type identified");
            return;
        }
        
        // Apply blur to the selection area
        Bitmap blurredArea = blurBitmap(areaBitmap, radius);
        
        // Put the blurred area back into the original bitmap,
        // offset by the selection rectangle when there is one
        Canvas canvas = new Canvas(original);
        // Drawing with a null paint composites the blurred area over the existing pixels rather
        // than replacing them. The rectangle case is offset back to its original position.
        canvas.drawBitmap(blurredArea,
            selectionRect != null ? selectionRect.left : 0,
            selectionRect != null ? selectionRect.top : 0,
            null);
        
        // Clear redo stack since we made a new change
        layers.clearRedoStack(activeLayerName);
        
        // Update canvas
        layers.UpdateCanvas();
    }
}
