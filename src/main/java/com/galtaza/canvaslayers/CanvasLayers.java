/*
 * An App Inventor non-visible component that keeps a stack of named full-size bitmaps and
 * composites them onto an assigned Canvas view. The insertion order of the layer map is the
 * drawing order: the first entry is the bottom layer. Each edit either paints into a layer bitmap
 * in place or swaps in a new bitmap for that name. It then calls redraw, which flattens every
 * layer plus the preview overlays (line, arrow, selection outline, pasted area, drawing-tool
 * shapes) into a fresh bitmap set as the view's background. Per-layer undo and redo stacks hold
 * whole-bitmap snapshots keyed by layer name. Validation failures raise the OnError event and
 * return a default value instead of throwing.
 */
package com.galtaza.canvaslayers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Canvas;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;
import com.galtaza.canvaslayers.repacked.ColorParser;
import com.galtaza.canvaslayers.repacked.MemoryClearer;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@DesignerComponent(version = 2, description = "Extension to support Multi-Layered Canvas", category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "aiwebres/icon.png")
@SimpleObject(external = true)
public class CanvasLayers extends AndroidNonvisibleComponent {
	private final ComponentContainer container;
	private final Form form;
	private Context context;
	/**
	 * Iteration order is stacking order, with the first key drawn first and so lowest. The order
	 * is changed only by rebuilding the map through restoreLayerOrder.
	 */
	private LinkedHashMap<String, Bitmap> layers = new LinkedHashMap<>();
	/**
	 * Keyed by layer name; the last element of each list is the newest snapshot. RemoveLayer drops
	 * these entries and RenameLayer moves them to the new key.
	 */
	private Map<String, ArrayList<Bitmap>> undoStacks = new HashMap<>();
	private Map<String, ArrayList<Bitmap>> redoStacks = new HashMap<>();
	private String activeLayerName = null;
	private Canvas canvasComponent;
	/**
	 * Used as the size of newly added layers and of the display bitmap built by redraw;
	 * RotateLayer90 overwrites both with the rotated layer's size.
	 */
	private int canvasWidth = 800;
	private int canvasHeight = 600;
	private int offsetX = 0, offsetY = 0;
	private AndroidViewComponent anchorComponent;
	/**
	 * Set together by setSelectionState; redraw outlines the rectangle only while isSelection is
	 * true and the path only while isFreeSelection is true.
	 */
	private Rect selectionRect;
	private boolean isSelection, isFreeSelection;
	private Path selectionPath;
	/**
	 * A pasted-area preview drawn at tempCopiedPoint above every other overlay; the static
	 * accessors at the end let the memory clearer drop it.
	 */
	private Bitmap tempCopiedBitmap;
	private Point tempCopiedPoint;
	/**
	 * Preview endpoints; each line or arrow is drawn only when both of its ends are non-null. Both
	 * previews share lineColor and lineWidth, so setting one changes how the other is painted.
	 */
	private Point linePointStart, linePointEnd;
	private Point arrowPointStart, arrowPointEnd;
	private int lineColor = Color.BLACK;
	private float lineWidth = 5f;
	/**
	 * Blue 5-pixel stroke paints for the two selection outlines, built once here and reused on
	 * every redraw.
	 */
	private Paint rectPaint, pathPaint;
	/**
	 * Optional; when null, clearing and redrawing skip the shape handling.
	 */
	private CanvasDrawingTools drawingTools;
	private boolean errorsSuppressed = false;
	/**
	 * Takes the form and context from the container and prepares the two selection outline paints.
	 */
	public CanvasLayers(ComponentContainer container) {
		super(container.$form());
		this.container = container;
		this.form = container.$form();
		this.context = container.$context();
		rectPaint = new Paint();
		rectPaint.setColor(Color.BLUE);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(5f);
		rectPaint.setAntiAlias(true);
		pathPaint = new Paint();
		pathPaint.setColor(Color.BLUE);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(5f);
		pathPaint.setAntiAlias(true);
	}
	/**
	 * The component's error channel: checks elsewhere call this with their own method name and a
	 * message, then return early with a default result.
	 */
	@SimpleEvent(description = "Error handler for internal errors")
	public void OnError(String functionName, String message) {
		EventDispatcher.dispatchEvent(this, "OnError", functionName, message);
	}
	/**
	 * Raised by RemoveLayer when removing the active layer leaves the map empty.
	 */
	@SimpleEvent(description = "Triggered when there are no layers available")
	public void OnNoLayers() {
		EventDispatcher.dispatchEvent(this, "OnNoLayers");
	}
	@SimpleEvent(description = "Triggered when the canvas size changes")
	public void CanvasSizeChanged(int width, int height) {
		EventDispatcher.dispatchEvent(this, "CanvasSizeChanged", width, height);
	}
	/**
	 * This only affects layers created later and the display bitmap built by redraw. A new size
	 * fires CanvasSizeChanged.
	 */
	@SimpleFunction(description = "Sets the width of the canvas.")
	public void CanvasWidth(int width) {
		if (width != canvasWidth) {
			this.canvasWidth = width;
			CanvasSizeChanged(canvasWidth, canvasHeight);
		}
	}
	/**
	 * Like CanvasWidth, fires the event only on a real change; setting 600 while the height is 600
	 * does nothing. Existing layers keep their old size.
	 */
	@SimpleFunction(description = "Sets the height of the canvas.")
	public void CanvasHeight(int height) {
		if (height != canvasHeight) {
			this.canvasHeight = height;
			CanvasSizeChanged(canvasWidth, canvasHeight);
		}
	}
	@SimpleProperty(description = "Gets the width of the canvas.")
	public int CanvasWidth() {
		return canvasWidth;
	}
	@SimpleProperty(description = "Gets the height of the canvas.")
	public int CanvasHeight() {
		return canvasHeight;
	}
	@SimpleFunction(description = "Sets the horizontal offset.")
	public void OffsetX(int offset) {
		this.offsetX = offset;
	}
	@SimpleFunction(description = "Sets the vertical offset.")
	public void OffsetY(int offset) {
		this.offsetY = offset;
	}
	@SimpleProperty(description = "Gets the total number of layers.")
	public int NumberOfLayers() {
		return layers.size();
	}
	@SimpleProperty(description = "Gets the name of the currently active layer.")
	public String GetActiveLayerName() {
		return activeLayerName;
	}
	@SimpleProperty(description = "Checks if a rectangular selection is active.")
	public boolean GetIsSelection() {
		return isSelection;
	}
	@SimpleProperty(description = "Checks if a free-form (lasso) selection is active.")
	public boolean GetIsFreeSelection() {
		return isFreeSelection;
	}
	@SimpleProperty(description = "Gets the component that anchors the canvas.")
	public AndroidViewComponent GetAnchorComponent() {
		return anchorComponent;
	}
	public void SetDrawingTools(CanvasDrawingTools tools) {
		this.drawingTools = tools;
	}
	/**
	 * Until a Canvas is assigned, redraw returns at once, so edits change only the in-memory
	 * layers.
	 */
	@SimpleFunction(description = "Assigns the primary Canvas component for drawing operations.")
	public void SetCanvas(Canvas canvas) {
		this.canvasComponent = canvas;
	}
	public void SetAnchorComponent(AndroidViewComponent anchor, int position, int thumbSize, int backgroundColor, int textColor, int borderColor) {
		this.anchorComponent = anchor;
	}
	@SimpleFunction(description = "Adds a new layer to the canvas.")
	public void AddLayer(String layerName, boolean isTransparent, int bgColor) {
		if (layerName == null || layerName.isEmpty()) {
			OnError("AddLayer", "Layer name cannot be empty");
			return;
		}
		// ARGB_8888 keeps a per-pixel alpha channel, which transparent layers and compositing
		// depend on.
		Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		if (isTransparent) {
			bitmap.eraseColor(Color.TRANSPARENT);
		} else {
			bitmap.eraseColor(bgColor);
		}
		layers.put(layerName, bitmap);
		activeLayerName = layerName;
	}
	@SimpleFunction(description = "Removes the currently active layer.")
	public void RemoveLayer() {
		if (activeLayerName == null || !layers.containsKey(activeLayerName)) {
			OnError("RemoveLayer", "No active layer to remove");
			return;
		}
		Bitmap removed = layers.remove(activeLayerName);
		if (removed != null) {
			removed.recycle();
		}
		undoStacks.remove(activeLayerName);
		redoStacks.remove(activeLayerName);
		activeLayerName = null;
		// Each pass overwrites activeLayerName, so the last key wins; with A, B, C and B removed,
		// C becomes active. An empty map leaves it null.
		for (String key : layers.keySet()) {
			activeLayerName = key;
		}
		if (activeLayerName == null) {
			OnNoLayers();
		}
		redraw();
	}
	@SimpleFunction(description = "Releases cached memory in the background.")
	public void ClearMemory() {
		new Thread(new MemoryClearer(this)).start();
	}
	@SimpleEvent(description = "Triggered when memory is successfully freed.")
	public void OnMemoryCleared() {
		EventDispatcher.dispatchEvent(this, "OnMemoryCleared");
	}
	@SimpleFunction(description = "Clears the content of all layers.")
	public void ClearAllLayers() {
		for (Bitmap bitmap : layers.values()) {
			if (bitmap != null) {
				android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
		}
		if (drawingTools != null) {
			drawingTools.clearAllShapes();
		}
		redraw();
	}
	@SimpleFunction(description = "Clears the content of the active layer entirely.")
	public void ClearCanvas() {
		if (activeLayerName == null || !layers.containsKey(activeLayerName)) {
			OnError("ClearCanvas", "No active layer");
			return;
		}
		Bitmap bitmap = layers.get(activeLayerName);
		if (bitmap != null) {
			android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		if (drawingTools != null) {
			drawingTools.clearShapesOnLayer(activeLayerName);
		}
		redraw();
	}
	@SimpleFunction(description = "Sets the currently active layer for drawing.")
	public void SetActiveLayer(String layerName) {
		if (layers.containsKey(layerName)) {
			activeLayerName = layerName;
		} else {
			OnError("SetActiveLayer", "Layer '" + layerName + "' not found");
		}
	}
	@SimpleFunction(description = "Forces a redraw of the visible canvas.")
	public void ForceRedraw() {
		redraw();
	}
	@SimpleFunction(description = "Renames an existing layer.")
	public void RenameLayer(String oldName, String newName) {
		if (!layers.containsKey(oldName)) {
			OnError("RenameLayer", "Layer '" + oldName + "' does not exist");
			return;
		}
		if (newName == null || newName.isEmpty()) {
			OnError("RenameLayer", "New name cannot be empty");
			return;
		}
		// The entry is renamed where it stands, so the layer keeps its place in the stacking
		// order. Its undo and redo stacks are moved under the new key below.
		List<Map.Entry<String, Bitmap>> list = new ArrayList<>();
		for (Map.Entry<String, Bitmap> entry : layers.entrySet()) {
			list.add(entry.getKey().equals(oldName) ? new AbstractMap.SimpleEntry<>(newName, entry.getValue()) : entry);
		}
		restoreLayerOrder(list);
		if (activeLayerName != null && activeLayerName.equals(oldName)) {
			activeLayerName = newName;
		}
		if (undoStacks.containsKey(oldName)) {
			ArrayList<Bitmap> stack = undoStacks.remove(oldName);
			undoStacks.put(newName, stack);
		}
		if (redoStacks.containsKey(oldName)) {
			ArrayList<Bitmap> stack = redoStacks.remove(oldName);
			redoStacks.put(newName, stack);
		}
	}
	@SimpleFunction(description = "Moves a layer up in the stacking order.")
	public void MoveLayerUp(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("MoveLayerUp", "Layer '" + layerName + "' does not exist");
			return;
		}
		List<Map.Entry<String, Bitmap>> list = new ArrayList<>(layers.entrySet());
		for (int i = 0; i < list.size() - 1; i++) {
			if (list.get(i).getKey().equals(layerName)) {
				Collections.swap(list, i, i + 1);
				restoreLayerOrder(list);
				redraw();
				break;
			}
		}
	}
	@SimpleFunction(description = "Moves a layer down in the stacking order.")
	public void MoveLayerDown(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("MoveLayerDown", "Layer '" + layerName + "' does not exist");
			return;
		}
		List<Map.Entry<String, Bitmap>> list = new ArrayList<>(layers.entrySet());
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getKey().equals(layerName)) {
				if (i > 0) {
					Collections.swap(list, i, i - 1);
					restoreLayerOrder(list);
					redraw();
				}
				break;
			}
		}
	}
	@SimpleFunction(description = "Creates a deep copy of a layer.")
	public void DuplicateLayer(String originalName, String duplicateName) {
		if (!layers.containsKey(originalName)) {
			OnError("DuplicateLayer", "Source layer '" + originalName + "' not found");
			return;
		}
		Bitmap originalBitmap = layers.get(originalName);
		Bitmap copy = originalBitmap.copy(originalBitmap.getConfig(), true);
		layers.put(duplicateName, copy);
		redraw();
	}
	@SimpleFunction(description = "Merges the active layer with the one below it.")
	public void MergeDown() {
		if (activeLayerName == null) {
			OnError("MergeDown", "No active layer");
			return;
		}
		List<String> names = getAllLayerNames();
		int currentIndex = names.indexOf(activeLayerName);
		if (currentIndex <= 0) {
			OnError("MergeDown", "No layer below to merge with");
			return;
		}
		String belowName = names.get(currentIndex - 1);
		Bitmap topBitmap = layers.get(activeLayerName);
		Bitmap bottomBitmap = layers.get(belowName);
		// Drawing with a null paint composites the top layer over the lower one at its own alpha.
		// The top layer is then removed and the lower layer becomes active.
		android.graphics.Canvas canvas = new android.graphics.Canvas(bottomBitmap);
		canvas.drawBitmap(topBitmap, 0, 0, null);
		layers.remove(activeLayerName);
		activeLayerName = belowName;
		redraw();
	}
	@SimpleFunction(description = "Moves a layer to a specific index in the stacking order.")
	public void MoveLayerToIndex(String layerName, int index) {
		if (!layers.containsKey(layerName)) {
			OnError("MoveLayerToIndex", "Layer not found");
			return;
		}
		List<Map.Entry<String, Bitmap>> list = new ArrayList<>(layers.entrySet());
		int currentIndex = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getKey().equals(layerName)) {
				currentIndex = i;
				break;
			}
		}
		if (currentIndex == -1 || index < 0 || index >= list.size()) {
			OnError("MoveLayerToIndex", "Invalid index");
			return;
		}
		list.add(index, list.remove(currentIndex));
		restoreLayerOrder(list);
		redraw();
	}
	@SimpleFunction(description = "Checks if a layer exists.")
	public boolean LayerExists(String layerName) {
		if (layerName == null || layerName.isEmpty()) {
			OnError("LayerExists", "Layer name cannot be empty");
			return false;
		}
		return layers.containsKey(layerName);
	}
	@SimpleFunction(description = "Inverts the colors of a layer.")
	public void InvertLayerColors(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("InvertLayerColors", "Layer not found");
			return;
		}
		Bitmap original = layers.get(layerName);
		Bitmap processed = original.copy(original.getConfig(), true);
		for (int x = 0; x < processed.getWidth(); x++) {
			for (int y = 0; y < processed.getHeight(); y++) {
				int pixel = processed.getPixel(x, y);
				int alpha = Color.alpha(pixel);
				int red = 255 - Color.red(pixel);
				int green = 255 - Color.green(pixel);
				int blue = 255 - Color.blue(pixel);
				processed.setPixel(x, y, Color.argb(alpha, red, green, blue));
			}
		}
		layers.put(layerName, processed);
		redraw();
	}
	@SimpleFunction(description = "Sets the opacity of a layer.")
	public void SetLayerOpacity(String layerName, int alpha) {
		if (!layers.containsKey(layerName)) {
			OnError("SetLayerOpacity", "Layer not found");
			return;
		}
		if (alpha < 0 || alpha > 255) {
			OnError("SetLayerOpacity", "Opacity must be between 0 and 255");
			return;
		}
		Bitmap original = layers.get(layerName);
		Bitmap processed = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(processed);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(original, 0, 0, paint);
		layers.put(layerName, processed);
		redraw();
	}
	@SimpleFunction(description = "Applies a sepia tone filter to the layer.")
	public void ApplySepia(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("ApplySepia", "Layer not found");
			return;
		}
		Bitmap original = layers.get(layerName);
		Bitmap processed = original.copy(original.getConfig(), true);
		for (int x = 0; x < processed.getWidth(); x++) {
			for (int y = 0; y < processed.getHeight(); y++) {
				int pixel = processed.getPixel(x, y);
				int alpha = Color.alpha(pixel);
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				int newRed = (int) (0.393 * red + 0.769 * green + 0.189 * blue);
				int newGreen = (int) (0.349 * red + 0.686 * green + 0.168 * blue);
				int newBlue = (int) (0.272 * red + 0.534 * green + 0.131 * blue);
				newRed = Math.min(255, newRed);
				newGreen = Math.min(255, newGreen);
				newBlue = Math.min(255, newBlue);
				processed.setPixel(x, y, Color.argb(alpha, newRed, newGreen, newBlue));
			}
		}
		layers.put(layerName, processed);
		redraw();
	}
	@SimpleFunction(description = "Flips a layer horizontally.")
	public void FlipLayerHorizontal(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("FlipLayerHorizontal", "Layer not found");
			return;
		}
		Bitmap original = layers.get(layerName);
		Matrix matrix = new Matrix();
		matrix.preScale(-1.0f, 1.0f);
		Bitmap flipped = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
		layers.put(layerName, flipped);
		redraw();
	}
	@SimpleFunction(description = "Flips a layer vertically.")
	public void FlipLayerVertical(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("FlipLayerVertical", "Layer not found");
			return;
		}
		Bitmap original = layers.get(layerName);
		Matrix matrix = new Matrix();
		matrix.preScale(1.0f, -1.0f);
		Bitmap flipped = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
		layers.put(layerName, flipped);
		redraw();
	}
	@SimpleFunction(description = "Rotates a layer 90 degrees clockwise.")
	public void RotateLayer90(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("RotateLayer90", "Layer not found");
			return;
		}
		Bitmap original = layers.get(layerName);
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
		boolean sizeChanged = rotated.getWidth() != canvasWidth || rotated.getHeight() != canvasHeight;
		canvasWidth = rotated.getWidth();
		canvasHeight = rotated.getHeight();
		layers.put(layerName, rotated);
		redraw();
		if (sizeChanged) {
			CanvasSizeChanged(canvasWidth, canvasHeight);
		}
	}
	@SimpleFunction(description = "Gets the color of a pixel at the specified coordinates.")
	public int GetPixelColor(String layerName, int x, int y) {
		if (!layers.containsKey(layerName)) {
			OnError("GetPixelColor", "Layer not found");
			return Color.BLACK;
		}
		Bitmap bitmap = layers.get(layerName);
		if (x < 0 || x >= bitmap.getWidth() || y < 0 || y >= bitmap.getHeight()) {
			OnError("GetPixelColor", "Coordinates out of bounds");
			return Color.BLACK;
		}
		return bitmap.getPixel(x, y);
	}
	@SimpleFunction(description = "Checks if two layers have identical content.")
	public boolean AreLayersIdentical(String layer1, String layer2) {
		if (!layers.containsKey(layer1) || !layers.containsKey(layer2)) {
			OnError("AreLayersIdentical", "One or both layers not found");
			return false;
		}
		Bitmap bitmap1 = layers.get(layer1);
		Bitmap bitmap2 = layers.get(layer2);
		if (bitmap1.getWidth() != bitmap2.getWidth() || bitmap1.getHeight() != bitmap2.getHeight()) {
			return false;
		}
		for (int x = 0; x < bitmap1.getWidth(); x++) {
			for (int y = 0; y < bitmap1.getHeight(); y++) {
				if (bitmap1.getPixel(x, y) != bitmap2.getPixel(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
	@SimpleFunction(description = "Counts how many unique colors are in a layer.")
	public int CountUniqueColors(String layerName) {
		if (!layers.containsKey(layerName)) {
			OnError("CountUniqueColors", "Layer not found");
			return 0;
		}
		Bitmap bitmap = layers.get(layerName);
		HashSet<Integer> uniqueColors = new HashSet<>();
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				uniqueColors.add(bitmap.getPixel(x, y));
			}
		}
		return uniqueColors.size();
	}
	/**
	 * Clearing and reinserting is how the insertion order of a LinkedHashMap gets changed. The
	 * caller must build the list from the map before calling, and must include every layer,
	 * because anything missing is dropped.
	 */
	private void restoreLayerOrder(List<Map.Entry<String, Bitmap>> reorderedEntries) {
		layers.clear();
		for (Map.Entry<String, Bitmap> entry : reorderedEntries) {
			layers.put(entry.getKey(), entry.getValue());
		}
	}
	@SimpleFunction(description = "Undoes the last drawing action on the active layer.")
	public void Undo() {
		if (activeLayerName == null || !layers.containsKey(activeLayerName)) {
			OnError("Undo", "No active layer");
			return;
		}
		Bitmap currentState = layers.get(activeLayerName);
		Bitmap previousState = null;
		if (undoStacks.containsKey(activeLayerName) && !undoStacks.get(activeLayerName).isEmpty()) {
			ArrayList<Bitmap> stack = undoStacks.get(activeLayerName);
			previousState = stack.remove(stack.size() - 1);
		}
		if (previousState != null) {
			if (!redoStacks.containsKey(activeLayerName)) {
				redoStacks.put(activeLayerName, new ArrayList<Bitmap>());
			}
			redoStacks.get(activeLayerName).add(currentState);
			layers.put(activeLayerName, previousState);
			redraw();
		}
	}
	@SimpleFunction(description = "Redoes the last undone action on the active layer.")
	public void Redo() {
		if (activeLayerName == null || !layers.containsKey(activeLayerName)) {
			OnError("Redo", "No active layer");
			return;
		}
		Bitmap currentState = layers.get(activeLayerName);
		Bitmap nextState = null;
		if (redoStacks.containsKey(activeLayerName) && !redoStacks.get(activeLayerName).isEmpty()) {
			ArrayList<Bitmap> stack = redoStacks.get(activeLayerName);
			nextState = stack.remove(stack.size() - 1);
		}
		if (nextState != null) {
			pushUndoSnapshot(activeLayerName, currentState);
			layers.put(activeLayerName, nextState);
			redraw();
		}
	}
	/**
	 * Creates the list on first use and has no depth limit; each entry is a whole bitmap and is
	 * counted by GetTotalMemoryUsed.
	 */
	private void pushUndoSnapshot(String layerName, Bitmap snapshot) {
		if (!undoStacks.containsKey(layerName)) {
			undoStacks.put(layerName, new ArrayList<Bitmap>());
		}
		undoStacks.get(layerName).add(snapshot);
	}
	public Bitmap getLayerBitmap(String layerName) {
		return layers.get(layerName);
	}
	/**
	 * Like addLayerExternal, this replaces or appends the entry without redrawing, so the change
	 * shows on the next redraw.
	 */
	public void setLayerBitmap(String layerName, Bitmap bitmap) {
		layers.put(layerName, bitmap);
	}
	public boolean hasLayer(String layerName) {
		return layers.containsKey(layerName);
	}
	public void addLayerExternal(String layerName, Bitmap bitmap) {
		layers.put(layerName, bitmap);
	}
	/**
	 * Unlike RemoveLayer, this leaves the active name, the undo and redo stacks and the display as
	 * they were; it only drops and recycles the bitmap.
	 */
	public void removeLayerExternal(String layerName) {
		Bitmap removed = layers.remove(layerName);
		if (removed != null) {
			removed.recycle();
		}
	}
	/**
	 * A snapshot copy, ordered bottom to top; later layer changes do not alter it.
	 */
	public List<String> getAllLayerNames() {
		return new ArrayList<>(layers.keySet());
	}
	public Canvas getCanvasComponent() {
		return canvasComponent;
	}
	public int getCanvasWidth() {
		return canvasWidth;
	}
	public int getCanvasHeight() {
		return canvasHeight;
	}
	public Rect getSelectionRect() {
		return selectionRect;
	}
	public Path getSelectionPath() {
		return selectionPath;
	}
	/**
	 * Redraws at once so the new outline, or its removal, shows immediately.
	 */
	public void setSelectionState(Rect rect, boolean isRectSelection, boolean isFreeformSelection, Path path) {
		this.selectionRect = rect;
		this.isSelection = isRectSelection;
		this.isFreeSelection = isFreeformSelection;
		this.selectionPath = path;
		redraw();
	}
	/**
	 * Passing null for either end hides the line preview. The colour and width also apply to the
	 * arrow preview.
	 */
	public void setLinePoints(Point start, Point end, int color, float width) {
		this.linePointStart = start;
		this.linePointEnd = end;
		this.lineColor = color;
		this.lineWidth = width;
		redraw();
	}
	public void setArrowPoints(Point start, Point end, int color, float width) {
		this.arrowPointStart = start;
		this.arrowPointEnd = end;
		this.lineColor = color;
		this.lineWidth = width;
		redraw();
	}
	public void setTempCopiedArea(Point point, Bitmap bitmap) {
		this.tempCopiedPoint = point;
		this.tempCopiedBitmap = bitmap;
		redraw();
	}
	/**
	 * Stores the reference as given, so the caller must pass a bitmap that will not be painted on
	 * afterwards, or the snapshot changes with it.
	 */
	public void pushToUndoStackExternal(String layerName, Bitmap state) {
		pushUndoSnapshot(layerName, state);
	}
	/**
	 * Empties the list but keeps the key, so a later Undo still finds the list to push onto.
	 */
	public void clearRedoStack(String layerName) {
		if (redoStacks.containsKey(layerName)) {
			redoStacks.get(layerName).clear();
		}
	}
	public AndroidViewComponent getAnchorComponent() {
		return anchorComponent;
	}
	public Context getContext() {
		return context;
	}
	public ComponentContainer getContainer() {
		return container;
	}
	@SimpleFunction(description = "Converts a Hex color string to a color integer.")
	public int HexToColor(String hex) {
		return ColorParser.parse(hex);
	}
	@SimpleFunction(description = "Converts RGB values to a color integer.")
	public int RGBToColor(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}
	@SimpleFunction(description = "Converts RGBA values to a color integer.")
	public int RGBAToColor(int r, int g, int b, int a) {
		// Blocks pass alpha last, while Color.argb takes it first; the order is rearranged here.
		return Color.argb(a, r, g, b);
	}
	@SimpleFunction(description = "Converts HSV values to a color integer.")
	public int HSVToColor(float h, float s, float v) {
		return Color.HSVToColor(new float[] { h, s, v });
	}
	@SimpleFunction(description = "Extracts RGB components from a color as a list.")
	public YailList ColorToRGBList(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return YailList.makeList(new Object[] { r, g, b });
	}
	@SimpleFunction(description = "Extracts ARGB components from a color as a list.")
	public YailList ColorToARGBList(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int a = Color.alpha(color);
		return YailList.makeList(new Object[] { a, r, g, b });
	}
	@SimpleFunction(description = "Gets the HSV components of a color as a list.")
	public YailList GetHSV(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return YailList.makeList(new Object[] { hsv[0], hsv[1], hsv[2] });
	}
	@SimpleFunction(description = "Forces an update of the canvas display.")
	public void UpdateCanvas() {
		redraw();
	}
	/**
	 * Builds a new display bitmap every call at the current canvas size. Layers are drawn bottom
	 * first, then overlays in a fixed order: drawing-tool shapes, line, rectangle outline, lasso
	 * outline, arrow, pasted area, each above the previous. Layers larger than the canvas are
	 * clipped and smaller ones leave transparent margins.
	 */
	private void redraw() {
		if (canvasComponent == null)
			return;
		Bitmap displayBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(displayBitmap);
		for (Bitmap layerBitmap : layers.values()) {
			canvas.drawBitmap(layerBitmap, 0, 0, null);
		}
		if (drawingTools != null) {
			drawingTools.drawTemporaryShapes(canvas);
		}
		if (linePointStart != null && linePointEnd != null) {
			Paint linePaint = new Paint();
			linePaint.setColor(lineColor);
			linePaint.setStrokeWidth(lineWidth);
			canvas.drawLine(linePointStart.x, linePointStart.y, linePointEnd.x, linePointEnd.y, linePaint);
		}
		if (isSelection && selectionRect != null) {
			canvas.drawRect(selectionRect, rectPaint);
		}
		if (isFreeSelection && selectionPath != null) {
			canvas.drawPath(selectionPath, pathPaint);
		}
		if (arrowPointStart != null && arrowPointEnd != null) {
			Paint arrowPaint = new Paint();
			arrowPaint.setColor(lineColor);
			arrowPaint.setStrokeWidth(lineWidth);
			canvas.drawLine(arrowPointStart.x, arrowPointStart.y, arrowPointEnd.x, arrowPointEnd.y, arrowPaint);
			drawArrowHead(canvas, arrowPaint, arrowPointStart, arrowPointEnd);
		}
		if (tempCopiedPoint != null && tempCopiedBitmap != null) {
			canvas.drawBitmap(tempCopiedBitmap, tempCopiedPoint.x, tempCopiedPoint.y, null);
		}
		// The composite becomes the view's background drawable, and invalidate asks the view to
		// repaint with it.
		canvasComponent.getView().setBackground(new BitmapDrawable(form.getResources(), displayBitmap));
		canvasComponent.getView().invalidate();
	}
	/**
	 * The triangle's two base corners sit perpendicular to the shaft on either side of the end
	 * point, and the tip lies further along the shaft, each at 1.3 times the line width. Example:
	 * (0,0) to (100,0) at width 5 gives corners (100,-6.5) and (100,6.5) and tip (106.5,0).
	 */
	private void drawArrowHead(android.graphics.Canvas canvas, Paint paint, Point startPoint, Point endPoint) {
		double angle = Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x);
		float arrowLength = lineWidth * 1.3f;
		float leftX = (float) (endPoint.x - arrowLength * Math.cos(angle + Math.PI / 2));
		float leftY = (float) (endPoint.y - arrowLength * Math.sin(angle + Math.PI / 2));
		float rightX = (float) (endPoint.x - arrowLength * Math.cos(angle - Math.PI / 2));
		float rightY = (float) (endPoint.y - arrowLength * Math.sin(angle - Math.PI / 2));
		float tipX = (float) (endPoint.x + arrowLength * Math.cos(angle));
		float tipY = (float) (endPoint.y + arrowLength * Math.sin(angle));
		Path arrowPath = new Path();
		arrowPath.moveTo(leftX, leftY);
		arrowPath.lineTo(tipX, tipY);
		arrowPath.lineTo(rightX, rightY);
		arrowPath.close();
		// Switching to FILL is harmless here because redraw makes a new arrow paint on every call.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(arrowPath, paint);
	}
	@SimpleFunction(description = "Returns the total memory used by all layers and states in KB.")
	public int GetTotalMemoryUsed() {
		long totalBytes = 0;
		for (Bitmap bitmap : layers.values()) {
			if (bitmap != null) {
				totalBytes += bitmap.getByteCount();
			}
		}
		for (ArrayList<Bitmap> stack : undoStacks.values()) {
			for (Bitmap bitmap : stack) {
				if (bitmap != null) {
					totalBytes += bitmap.getByteCount();
				}
			}
		}
		for (ArrayList<Bitmap> stack : redoStacks.values()) {
			for (Bitmap bitmap : stack) {
				if (bitmap != null) {
					totalBytes += bitmap.getByteCount();
				}
			}
		}
		return (int) (totalBytes / 1024);
	}
	@SimpleFunction(description = "Gets summary info: [layerCount, memoryKB, layerNames].")
	public YailList GetLayerInfo() {
		int count = layers.size();
		long totalBytes = 0;
		ArrayList<String> names = new ArrayList<>();
		for (Map.Entry<String, Bitmap> entry : layers.entrySet()) {
			names.add(entry.getKey());
			totalBytes += entry.getValue().getByteCount();
		}
		long totalKB = totalBytes / 1024;
		ArrayList<Object> info = new ArrayList<>();
		info.add(count);
		info.add(totalKB);
		info.add(names);
		return YailList.makeList(info);
	}
	@SimpleFunction(description = "Exports the active layer as a Base64 PNG string.")
	public String GetActiveLayerAsBase64() {
		Bitmap bitmap = layers.get(activeLayerName);
		if (bitmap != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			return Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
		return "";
	}
	@SimpleEvent(description = "Occurs when the suppressed errors.")
	public void ReportError(String errorMessage) {
		EventDispatcher.dispatchEvent(this, "ReportError", errorMessage);
	}
	// Accessors used by the background memory clearer.
	public static boolean isErrorsSuppressed(CanvasLayers canvasLayers) {
		return canvasLayers.errorsSuppressed;
	}
	/**
	 * Both stack getters return the live maps, so any change made through them alters what Undo
	 * and Redo see.
	 */
	public static Map<String, ArrayList<Bitmap>> getUndoStacks(CanvasLayers canvasLayers) {
		return canvasLayers.undoStacks;
	}
	public static Map<String, ArrayList<Bitmap>> getRedoStacks(CanvasLayers canvasLayers) {
		return canvasLayers.redoStacks;
	}
	public static Bitmap getTempCopiedBitmap(CanvasLayers canvasLayers) {
		return canvasLayers.tempCopiedBitmap;
	}
	/**
	 * Always returns null, after dropping the reference; nothing is redrawn here, so the preview
	 * stays on screen until the next redraw.
	 */
	public static Bitmap clearTempCopiedBitmap(CanvasLayers canvasLayers) {
		canvasLayers.tempCopiedBitmap = null;
		return null;
	}
	public static Point getTempCopiedPoint(CanvasLayers canvasLayers) {
		return canvasLayers.tempCopiedPoint;
	}
	/**
	 * Like clearTempCopiedBitmap, this returns null and does not redraw; redraw needs both the
	 * point and the bitmap to show the preview.
	 */
	public static Point clearTempCopiedPoint(CanvasLayers canvasLayers) {
		canvasLayers.tempCopiedPoint = null;
		return null;
	}
}
