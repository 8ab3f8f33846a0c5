/*
 * Draws onto the active layer bitmap of a CanvasLayers instance for App Inventor blocks, and keeps
 * the preview, selection and clipboard state that is painted over the layers. An interactive shape
 * starts as a Shape record in temporaryShapes, is reshaped by UpdateShape, AddPointToPolygon or
 * AddPointToPath, and is then either committed by DrawShape or dropped by CancelShape;
 * drawTemporaryShapes and paintShape render such records onto any canvas they are given. Most
 * pixel-changing calls follow one order: copy the bitmap onto the layer's undo stack, paint, clear
 * the redo stack, then call UpdateCanvas. Rectangle and free-form selections fill copiedArea,
 * which the paste calls draw back onto the active layer. Initialize must run first, because while
 * layers is null the painting blocks report an error and draw nothing.
 */
package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.galtaza.canvaslayers.helpers.ShapeType;
import com.galtaza.canvaslayers.repacked.Shape;
import com.galtaza.canvaslayers.repacked.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registers the class as a non-visible extension component. All of its state lives in instance
 * fields, so each component instance has its own preview shapes, selection and clipboard, and each
 * is tied to at most one CanvasLayers at a time.
 */
@DesignerComponent(
    version = 2,
    description = "Non-visible component that draws onto the active layer of a CanvasLayers instance.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png"
)
@SimpleObject(external = true)
public class CanvasDrawingTools extends AndroidNonvisibleComponent {
    /**
     * Kept so that AddImageToActiveLayer can pass its form to MediaUtil when a plain file decode
     * fails.
     */
    private final ComponentContainer container;
    private final Form form;
    /**
     * Null until Initialize runs. Nearly every block checks it first and reports "Main extension
     * not initialized" instead of drawing.
     */
    private CanvasLayers layers;
    /**
     * Endpoints of the separate line tool, which works outside the shape record flow. Both are
     * truncated to whole pixels, and DrawLine needs both to be set.
     */
    private Point lineStart, lineEnd;
    private int lineColor = Color.BLACK;
    private float lineWidth = 5;

    /**
     * The type codes of shape records, as paintShape, StartShapeAtPoint, UpdateShape and DrawShape
     * read them.
     */
    public static final int SHAPE_NONE = -1;
    public static final int SHAPE_RECTANGLE = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_OVAL = 2;
    public static final int SHAPE_LINE = 3;
    public static final int SHAPE_ARROW = 4;
    public static final int SHAPE_POLYGON = 5;
    public static final int SHAPE_STAR = 6;
    public static final int SHAPE_TEXT = 7;
    public static final int SHAPE_IMAGE = 8;
    public static final int SHAPE_FREE_PATH = 9;

    /**
     * Follows the type of currentShape and falls back to SHAPE_NONE whenever the in-progress shape
     * is committed, cancelled or cleared.
     */
    private int currentShapeType = SHAPE_NONE;
    /**
     * The shape being drawn. The Start calls also add it to temporaryShapes, so the preview shows
     * it until DrawShape or CancelShape takes it out again.
     */
    private Shape currentShape;
    /**
     * Preview records painted by drawTemporaryShapes. Created in the constructor, so the list
     * itself is never null here.
     */
    private List<Shape> temporaryShapes;
    /**
     * Committed records keyed by uuid. clearShapesOnLayer, clearAllShapes and clearShapesInRect
     * remove entries from it; the layer pixels stay as they are.
     */
    private Map<String, Shape> shapesById;
    /**
     * The growing path of a free-path shape. currentShape.path points at this same object, so each
     * lineTo shows up in the preview without copying.
     */
    private Path freePath;
    private boolean freePathActive;
    private List<Shape> selectedShapes;
    /**
     * Set by every Start call and cleared on commit or cancel. While it is true, further Start
     * calls return without doing anything, so only one shape can be in progress.
     */
    private boolean shapeInProgress = false;
    /**
     * Polygon vertices in click order. AddPointToPolygon rebuilds the record's flat points array
     * from this list, and DrawShape reads its size to demand at least three vertices.
     */
    private List<Point2> polygonPoints;
    private boolean polygonMode = false;

    /**
     * Paints the preview layer: every temporary shape, then the current shape, then the selection
     * outlines, so the outlines always end up on top. The canvas is drawn on directly and never
     * saved to a layer bitmap.
     */
    public void drawTemporaryShapes(Canvas canvas) {
        if (temporaryShapes != null && !temporaryShapes.isEmpty()) {
            for (Shape shape : temporaryShapes) {
                paintShape(canvas, shape);
            }
        }

        // The Start calls put currentShape into temporaryShapes as well, so it has already been
        // painted above; this check keeps it from being painted twice when it is not in the list.
        if (currentShape != null && !temporaryShapes.contains(currentShape)) {
            paintShape(canvas, currentShape);
        }

        // Outlines are drawn only while hasSelection is true, so ClearSelection hides them even if
        // a rectangle or path object were still held.
        if (this.selectionRect != null && this.hasSelection) {
            canvas.drawRect(this.selectionRect, this.selectionPaint);
        }

        if (this.selectionPath != null && this.hasSelection) {
            canvas.drawPath(this.selectionPath, this.freeSelectionPaint);
        }

    }


    /**
     * Stores the parent and hands this instance back to it through SetDrawingTools. Calling it
     * again with another CanvasLayers switches every later call to that instance.
     */
    @SimpleFunction(description = "Required before any drawing call: joins the tool to the main extension.")
    public void Initialize(CanvasLayers parent) {
        this.layers = parent;
        parent.SetDrawingTools(this);
    }



    /**
     * Builds a text preview whose box is measured from the text's pixel bounds at textSize. The y
     * argument is the baseline: if the bounds are 30 tall and y is 100, the box spans 70 to 100,
     * and paintShape draws the text at endY, which is 100 again. While another shape is in
     * progress the call returns without drawing or reporting. Empty or null text is reported as an
     * error.
     */
    @SimpleFunction(description = "Starts a text shape preview on the active layer.")
    public void StartTextAtPoint(float x, float y, String text, int color, float textSize) {
        if (layers == null) {
            reportError("StartTextAtPoint", "Main extension not initialized");
        } else if (shapeInProgress) {
        } else {
            String activeLayer = layers.GetActiveLayerName();
            if (activeLayer == null) {
                reportError("StartTextAtPoint", "No active layer");
            } else if (text != null && !text.isEmpty()) {
                Paint tempPaint = new Paint();
                tempPaint.setTextSize(textSize);
                tempPaint.setAntiAlias(true);
                Rect textBounds = new Rect();
                tempPaint.getTextBounds(text, 0, text.length(), textBounds);
                float width = textBounds.width();
                float height = textBounds.height();
                currentShapeType = SHAPE_TEXT;
                // The stroke width is fixed at 1 and filled is true; paintShape's text branch uses
                // its own paint, so neither changes how the text looks.
                currentShape = new Shape(SHAPE_TEXT, x, y - height, x + width, y, color, 1.0F, true);
                currentShape.layerName = activeLayer;
                currentShape.text = text;
                // paintShape reads the text colour and size from these, so both must be set here.
                currentShape.textColor = color;
                currentShape.textSize = textSize;
                shapeInProgress = true;
                // Adding the record here is what makes the preview show it; DrawShape later
                // removes it from this list when it commits.
                temporaryShapes.add(currentShape);
                if (layers != null) {
                    layers.UpdateCanvas();
                }

            } else {
                reportError("StartTextAtPoint", "Text cannot be empty");
            }
        }
    }

    /**
     * A second block name for StartTextAtPoint with the same behaviour.
     */
    @SimpleFunction(description = "Starts a text shape preview on the active layer.")
    public void StartText(float x, float y, String text, int color, float textSize) {
        this.StartTextAtPoint(x, y, text, color, textSize);
    }

    /**
     * Raises the OnError block event with the failing block name and message.
     */
    @SimpleEvent(description = "Triggered when a block reports an error.")
    public void OnError(String functionName, String message) {
        EventDispatcher.dispatchEvent(this, "OnError", functionName, message);
    }

    /**
     * Reports each error twice: first as this component's OnError event, then, once Initialize has
     * run, to CanvasLayers.ReportError as a single string such as "DrawShape: No shape to draw".
     */
    private void reportError(String functionName, String message) {
        this.OnError(functionName, message);
        if (this.layers != null) {
            this.layers.ReportError(functionName + ": " + message);
        }

    }

    /**
     * Renders one shape record. type holds the SHAPE_* code, and endX/endY hold the right and
     * bottom edges, not sizes. Any new code writing Shape records must follow the same layout.
     */
    private static void paintShape(Canvas canvas, Shape shape) {
        // Records whose visible flag is false are skipped entirely and leave the canvas untouched.
        if (shape.visible) {
            Paint paint = new Paint();
            paint.setColor(shape.color);
            paint.setStrokeWidth(shape.strokeWidth);
            paint.setAntiAlias(true);
            // The filled flag picks fill or stroke for the box shapes. Lines and arrows force
            // STROKE below, since a filled line has no area to fill.
            if (shape.filled) {
                paint.setStyle(Style.FILL);
            } else {
                paint.setStyle(Style.STROKE);
            }

            // The save here is matched by the restore at the end, which undoes the rotate and
            // scale even for a type that draws nothing.
            canvas.save();
            // Because endX and endY are edge coordinates, the midpoint is (left + right) / 2.
            // For x = 10 and endX = 110, the centre is 60.
            float centerX = (shape.x + shape.endX) / 2.0F;
            float centerY = (shape.y + shape.endY) / 2.0F;
            canvas.rotate(shape.rotation, centerX, centerY);
            // Rotation and scaling both pivot on the shape centre. save/restore keeps them from
            // leaking into the next shape.
            canvas.scale(shape.scaleX, shape.scaleY, centerX, centerY);
            RectF rect = new RectF(shape.x, shape.y, shape.endX, shape.endY);
            switch (shape.type) {
                case SHAPE_RECTANGLE:
                    canvas.drawRect(rect, paint);
                    break;
                case SHAPE_ROUND_RECT:
                    // Corner radius is a tenth of the shorter side: a 200 by 80 box gets corners
                    // of radius 8, and the rounding grows with the shape.
                    float radius = Math.min(rect.width(), rect.height()) * 0.1F;
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    break;
                case SHAPE_OVAL:
                    canvas.drawOval(rect, paint);
                    break;
                case SHAPE_LINE:
                    paint.setStyle(Style.STROKE);
                    // Drawn from the first point to the second as stored, so a line dragged up or
                    // left still runs in the direction it was drawn.
                    canvas.drawLine(shape.x, shape.y, shape.endX, shape.endY, paint);
                    break;
                case SHAPE_ARROW:
                    paint.setStyle(Style.STROKE);
                    canvas.drawLine(shape.x, shape.y, shape.endX, shape.endY, paint);
                    // The arrowhead sits at the end point, the live end during a drag. Both points
                    // are cut to whole pixels first, so the head's angle can differ slightly from
                    // the float line.
                    drawArrowHead(canvas, paint, new Point((int)shape.x, (int)shape.y), new Point((int)shape.endX, (int)shape.endY));
                    break;
                case SHAPE_POLYGON:
                case SHAPE_STAR:
                    // points holds x, y pairs one after another: four vertices take eight floats.
                    // The loop steps by two, and close() joins the last vertex back to the first.
                    // A star started but not yet dragged still has null points and draws nothing.
                    if (shape.points != null) {
                        Path path = new Path();
                        path.moveTo(shape.points[0], shape.points[1]);

                        for(int i = 2; i < shape.points.length; i += 2) {
                            path.lineTo(shape.points[i], shape.points[i + 1]);
                        }

                        path.close();
                        canvas.drawPath(path, paint);
                    }
                    break;
                case SHAPE_TEXT:
                    if (shape.text != null) {
                        // Text uses a paint of its own, so the record's stroke width and fill
                        // style have no effect on it.
                        Paint textPaint = new Paint();
                        // StartTextAtPoint stores the text colour and size.
                        textPaint.setColor(shape.textColor);
                        textPaint.setTextSize(shape.textSize);
                        textPaint.setAntiAlias(true);
                        // Drawn from the box's left edge with endY as the baseline, which matches
                        // the way StartTextAtPoint built the box around the baseline.
                        canvas.drawText(shape.text, shape.x, shape.endY, textPaint);
                    }
                    break;
                case SHAPE_IMAGE:
                    // A recycled bitmap cannot be drawn, so such a record is skipped instead of
                    // failing.
                    if (shape.bitmap != null && !shape.bitmap.isRecycled()) {
                        // With a null source rectangle the whole bitmap is stretched into the
                        // record's box, so a box that differs from the bitmap size distorts it.
                        canvas.drawBitmap(shape.bitmap, null, rect, null);
                    }
                    break;
                case SHAPE_FREE_PATH:
                    if (shape.path != null) {
                        // Free paths use the shared paint, so they are stroked unless the record
                        // was created with filled set to true.
                        canvas.drawPath(shape.path, paint);
                    }
            }

            canvas.restore();
        }
    }

    /**
     * Draws a filled triangle at the line's end. arrowLength is 1.3 times the stroke width: for
     * stroke 10 and a line pointing right (angle 0), the wings land at (end.x, end.y - 13) and
     * (end.x, end.y + 13) and the tip at (end.x + 13, end.y), so the base is 26 wide across the
     * line end and the tip stands 13 past it.
     */
    private static void drawArrowHead(Canvas canvas, Paint paint, Point start, Point end) {
        double angle = Math.atan2(end.y - start.y, end.x - start.x);
        float arrowLength = paint.getStrokeWidth() * 1.3F;
        // Adding or subtracting π/2 turns the line direction into its two perpendiculars, which
        // place the wings.
        float x1 = (float) (end.x - arrowLength * Math.cos(angle + Math.PI / 2));
        float y1 = (float) (end.y - arrowLength * Math.sin(angle + Math.PI / 2));
        float x2 = (float) (end.x - arrowLength * Math.cos(angle - Math.PI / 2));
        float y2 = (float) (end.y - arrowLength * Math.sin(angle - Math.PI / 2));
        float xTip = (float) (end.x + arrowLength * Math.cos(angle));
        float yTip = (float) (end.y + arrowLength * Math.sin(angle));
        Path arrowHead = new Path();
        arrowHead.moveTo(x1, y1);
        arrowHead.lineTo(xTip, yTip);
        arrowHead.lineTo(x2, y2);
        arrowHead.close();
        // The paint is switched to FILL only for the triangle and set back to STROKE afterwards,
        // so the caller's paint is left as it came in.
        paint.setStyle(Style.FILL);
        canvas.drawPath(arrowHead, paint);
        paint.setStyle(Style.STROKE);
    }

    /**
     * Maps the name through ShapeType.fromUnderlyingValue to a SHAPE_* code; an unknown name or
     * one that maps to nothing is reported as an invalid shape type. The new record starts as a 1
     * by 1 box at the press point, so a press without any update fails DrawShape's 2-pixel rule
     * and is cancelled. While another shape is in progress the call returns without doing
     * anything.
     */
    @SimpleFunction(description = "Begins an interactive shape on the active layer.")
    public void StartShapeAtPoint(String shapeType, float x, float y, int color, float strokeWidth, boolean filled) {
        if (layers == null) {
            reportError("StartShapeAtPoint", "Main extension not initialized");
        } else if (shapeInProgress) {
        } else {
            String activeLayer = layers.GetActiveLayerName();
            if (activeLayer == null) {
                reportError("StartShapeAtPoint", "No active layer");
            } else {
                int shape;
                ShapeType shapeEnum = ShapeType.fromUnderlyingValue(shapeType);
                if (shapeEnum != null) {
                    switch (shapeEnum) {
                        case Rectangle:
                            shape = SHAPE_RECTANGLE;
                            break;
                        case RoundRect:
                            shape = SHAPE_ROUND_RECT;
                            break;
                        case Oval:
                            shape = SHAPE_OVAL;
                            break;
                        case Line:
                            shape = SHAPE_LINE;
                            break;
                        case Arrow:
                            shape = SHAPE_ARROW;
                            break;
                        case Polygon:
                            shape = SHAPE_POLYGON;
                            break;
                        case Star:
                            shape = SHAPE_STAR;
                            break;
                        case Text:
                            shape = SHAPE_TEXT;
                            break;
                        case Image:
                            shape = SHAPE_IMAGE;
                            break;
                        case FreePath:
                            shape = SHAPE_FREE_PATH;
                            break;
                        default:
                            shape = SHAPE_NONE;
                    }
                } else {
                    shape = SHAPE_NONE;
                }

                if (shape == SHAPE_NONE) {
                    reportError("StartShapeAtPoint", "Invalid shape type: " + shapeType);
                } else {

                    // A polygon keeps its vertices in polygonPoints as well as in the record,
                    // because later points arrive through AddPointToPolygon and not through
                    // UpdateShape.
                    if (shape == SHAPE_POLYGON) {
                        this.polygonPoints = new ArrayList<>();
                        this.polygonPoints.add(new Point2(x, y));
                        this.polygonMode = true;
                        this.currentShapeType = shape;
                        this.currentShape = new Shape(shape, x, y, x + 1f, y + 1, color, strokeWidth, filled);
                        this.currentShape.layerName = activeLayer;
                        this.shapeInProgress = true;
                        // The flat points array starts with just the first vertex, so paintShape
                        // has a valid start even before a second point is added.
                        this.currentShape.points = new float[]{x, y};
                        this.temporaryShapes.add(this.currentShape);
                        if (this.layers != null) {
                            this.layers.UpdateCanvas();
                        }

                    } else {
                        this.currentShapeType = shape;
                        this.currentShape = new Shape(shape, x, y, x + 1f, y + 1f, color, strokeWidth, filled);
                        this.currentShape.layerName = activeLayer;
                        this.shapeInProgress = true;
                        // A free path gets a Path that begins at the press point. The record's
                        // path refers to the same object, so lines added later appear in the
                        // preview right away.
                        if (shape == SHAPE_FREE_PATH) {
                            this.freePath = new Path();
                            this.freePath.moveTo(x, y);
                            freePathActive = true;
                            this.currentShape.path = this.freePath;
                        }

                        temporaryShapes.add(currentShape);
                        if (layers != null) {
                            layers.UpdateCanvas();
                        }
                    }
                }
            }
        }
    }

    /**
     * A second block name for StartShapeAtPoint with the same behaviour.
     */
    @SimpleFunction(description = "Begins an interactive shape on the active layer.")
    public void StartShape(String shapeType, float x, float y, int color, float strokeWidth, boolean filled) {
        StartShapeAtPoint(shapeType, x, y, color, strokeWidth, filled);
    }

    /**
     * Moves the live end of the shape being drawn. A free path gains a segment and its box is
     * refitted; any other type has its far corner set to the pointer, and a star also rebuilds its
     * vertices. Polygons ignore this call without an error, because their vertices come only from
     * AddPointToPolygon.
     */
    @SimpleFunction(description = "Moves the live end of the in-progress shape.")
    public void UpdateShape(float x, float y) {
        if (currentShape == null) {
            reportError("UpdateShape", "No shape started");
        } else if (!shapeInProgress) {
            reportError("UpdateShape", "Not in shape creation mode");
        } else if (currentShape.type == SHAPE_POLYGON) {
        } else {
            // freePathActive is checked together with the type, so a free-path record only grows
            // while its path is active.
            if (currentShape.type == SHAPE_FREE_PATH && freePathActive) {
                if (freePath != null) {
                    freePath.lineTo(x, y);
                    currentShape.path = freePath;
                    fitBoxToPath(currentShape);
                }
            } else {
                // For box, line and arrow shapes the second corner is the pointer position.
                // Dragging up or left leaves x > endX, or y > endY.
                currentShape.endX = x;
                currentShape.endY = y;
                // A star's vertices depend on the whole box, so each corner move must rebuild
                // them; otherwise the preview and the committed star would keep the old shape.
                if (currentShape.type == SHAPE_STAR) {
                    currentShape.points = starPoints(currentShape);
                }
            }

            if (layers != null) {
                layers.UpdateCanvas();
            }

        }
    }

    /**
     * Keeps a free path record's box on its path, as edges, so that DrawShape's minimum-size rule
     * and clearShapesInRect see where the path is.
     */
    private static void fitBoxToPath(Shape shape) {
        // With exact set to true the bounds follow the actual path instead of its control points.
        // For a stroke through (10,40), (80,20) and (50,90) the box becomes 10,20 to 80,90.
        RectF bounds = new RectF();
        shape.path.computeBounds(bounds, true);
        shape.x = bounds.left;
        shape.y = bounds.top;
        shape.endX = bounds.right;
        shape.endY = bounds.bottom;
    }

    /**
     * A five-pointed star fitted to the record's box, pointing up: ten vertices alternating between
     * the box's half extents and 0.4 of them, as the flat x,y array that paintShape reads.
     */
    private static float[] starPoints(Shape shape) {
        // For the box 0,0 to 100,100 the centre is (50,50) and both half extents are 50. Vertex 0
        // at angle -π/2 is the top tip (50,0); vertex 1 at -54° with ratio 0.4 is about
        // (61.8,33.8). abs() keeps the half extents positive when the drag went up or left, and
        // the centre is the same in either direction.
        float centerX = (shape.x + shape.endX) / 2.0F;
        float centerY = (shape.y + shape.endY) / 2.0F;
        float radiusX = Math.abs(shape.endX - shape.x) / 2.0F;
        float radiusY = Math.abs(shape.endY - shape.y) / 2.0F;
        float[] points = new float[20];
        for (int i = 0; i < 10; i++) {
            // Each step adds π/5, so the ten vertices cover a full turn, with the outer tips at
            // the even indexes.
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            float ratio = i % 2 == 0 ? 1.0F : 0.4F;
            points[i * 2] = centerX + (float) (ratio * radiusX * Math.cos(angle));
            points[i * 2 + 1] = centerY + (float) (ratio * radiusY * Math.sin(angle));
        }
        return points;
    }

    /**
     * Appends a vertex, rebuilds the whole flat points array from polygonPoints and refits the box
     * to the vertices. For points (10,20), (50,5) and (30,40) the box becomes 10,5 to 50,40. It
     * works only while a polygon started by StartShapeAtPoint is in progress; otherwise it reports
     * "Not drawing a polygon".
     */
    @SimpleFunction(description = "Appends a vertex to the polygon being drawn.")
    public void AddPointToPolygon(float x, float y) {
        if (polygonMode && polygonPoints != null && currentShape != null) {
            polygonPoints.add(new Point2(x, y));
            int size = polygonPoints.size();
            // Two floats per vertex: three vertices make a six-float array laid out x0, y0, x1,
            // y1, x2, y2.
            float[] points = new float[size * 2];

            for(int i = 0; i < size; ++i) {
                Point2 p = polygonPoints.get(i);
                points[i * 2] = p.x;
                points[i * 2 + 1] = p.y;
            }

            currentShape.points = points;
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = Float.MIN_VALUE;
            float maxY = Float.MIN_VALUE;

            for (Point2 p : polygonPoints) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }

            // The bounding box is stored in the same layout as other shapes, with endX/endY as the
            // far corner.
            currentShape.x = minX;
            currentShape.y = minY;
            currentShape.endX = maxX;
            currentShape.endY = maxY;
            if (layers != null) {
                layers.UpdateCanvas();
            }

        } else {
            reportError("AddPointToPolygon", "Not drawing a polygon");
        }
    }

    /**
     * Validates the shape, takes a snapshot for undo, paints the record into the active layer
     * bitmap, gives it a random uuid, stores it in shapesById and resets every piece of
     * in-progress state. Text skips validation. A polygon needs three vertices. Any other shape is
     * cancelled without an error when its box is under 2 pixels both wide and tall, so a 50 by 0
     * line still passes while a bare tap does not.
     */
    @SimpleFunction(description = "Commits the in-progress shape into the active layer bitmap.")
    public void DrawShape() {
        if (layers == null) {
            reportError("DrawShape", "Main extension not initialized");
        } else if (currentShape == null) {
            reportError("DrawShape", "No shape to draw");
        } else if (!shapeInProgress) {
            reportError("DrawShape", "Not in shape creation mode");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawShape", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawShape", "Bitmap for active layer is null");
                } else {
                    boolean isValid = true;
                    if (currentShape.type != SHAPE_TEXT) {
                        if (currentShape.type == SHAPE_POLYGON && (polygonPoints == null || polygonPoints.size() < 3)) {
                            reportError("DrawShape", "Polygon needs at least 3 points");
                            isValid = false;
                        } else if (Math.abs(currentShape.endX - currentShape.x) < 2.0F && Math.abs(currentShape.endY - currentShape.y) < 2.0F) {
                            isValid = false;
                        }
                    }

                    if (!isValid) {
                        // A shape that fails either check is discarded through CancelShape, which
                        // also takes it out of the preview.
                        this.CancelShape();
                    } else {

                        // The snapshot is taken before painting, so undo brings back the pixels as
                        // they were before the shape.
                        Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                        layers.pushToUndoStackExternal(activeLayerName, before);
                        Canvas canvas = new Canvas(activeBitmap);
                        drawIndividualShape(canvas, currentShape);
                        // A uuid is assigned only here, at commit time, so records still in
                        // preview have no entry in shapesById.
                        currentShape.uuid = UUID.randomUUID().toString();
                        this.shapesById.put(currentShape.uuid, currentShape);

                        // Removed from the previews before UpdateCanvas, so the shape is not
                        // painted once from the bitmap and again as a preview.
                        this.temporaryShapes.remove(currentShape);
                        currentShape = null;
                        currentShapeType = SHAPE_NONE;
                        freePath = null;
                        freePathActive = false;
                        shapeInProgress = false;
                        polygonPoints = null;
                        polygonMode = false;
                        // A new edit makes the stored redo states stale, so they are cleared for
                        // this layer only.
                        layers.clearRedoStack(activeLayerName);
                        layers.UpdateCanvas();
                    }
                }
            }
        }
    }

    /**
     * Drops the in-progress shape and all polygon and free-path state. When no shape is in
     * progress nothing changes and UpdateCanvas is not called.
     */
    @SimpleFunction(description = "Discards the in-progress shape without touching the bitmap or the undo stack.")
    public void CancelShape() {
        if (currentShape != null) {
            temporaryShapes.remove(currentShape);
            currentShape = null;
            currentShapeType = SHAPE_NONE;
            freePath = null;
            freePathActive = false;
            shapeInProgress = false;
            polygonPoints = null;
            polygonMode = false;
            if (layers != null) {
                layers.UpdateCanvas();
            }

        }
    }

    /**
     * The fixed names passed to StartShapeAtPoint must be values that
     * ShapeType.fromUnderlyingValue accepts; otherwise the call ends with "Invalid shape type".
     */
    @SimpleFunction(description = "Starts a rectangle at the point.")
    public void StartRectangleAtPoint(float x, float y, int color, float strokeWidth, boolean filled) {
        StartShapeAtPoint("rectangle", x, y, color, strokeWidth, filled);
    }

    @SimpleFunction(description = "Starts a rounded rectangle at the point.")
    public void StartRoundRectAtPoint(float x, float y, int color, float strokeWidth, boolean filled) {
        StartShapeAtPoint("round_rect", x, y, color, strokeWidth, filled);
    }

    @SimpleFunction(description = "Starts an oval at the point.")
    public void StartOvalAtPoint(float x, float y, int color, float strokeWidth, boolean filled) {
        StartShapeAtPoint("oval", x, y, color, strokeWidth, filled);
    }

    /**
     * Lines and arrows always pass filled as false; paintShape strokes them either way.
     */
    @SimpleFunction(description = "Starts a line at the point.")
    public void StartLineAtPoint(float x, float y, int color, float strokeWidth) {
        StartShapeAtPoint("line", x, y, color, strokeWidth, false);
    }

    @SimpleFunction(description = "Starts an arrow at the point.")
    public void StartArrowAtPoint(float x, float y, int color, float strokeWidth) {
        StartShapeAtPoint("arrow", x, y, color, strokeWidth, false);
    }

    @SimpleFunction(description = "Starts a free path at the point.")
    public void StartPathAtPoint(float x, float y, int color, float strokeWidth) {
        StartShapeAtPoint("free_path", x, y, color, strokeWidth, false);
    }

    /**
     * These second block names forward to the AtPoint versions with the same arguments.
     */
    @SimpleFunction(description = "Starts a rectangle at the point.")
    public void StartRectangle(float x, float y, int color, float strokeWidth, boolean filled) {
        StartRectangleAtPoint(x, y, color, strokeWidth, filled);
    }

    @SimpleFunction(description = "Starts a rounded rectangle at the point.")
    public void StartRoundRect(float x, float y, int color, float strokeWidth, boolean filled) {
        StartRoundRectAtPoint(x, y, color, strokeWidth, filled);
    }

    @SimpleFunction(description = "Starts an oval at the point.")
    public void StartOval(float x, float y, int color, float strokeWidth, boolean filled) {
        StartOvalAtPoint(x, y, color, strokeWidth, filled);
    }

    @SimpleFunction(description = "Starts a line at the point.")
    public void StartLineShape(float x, float y, int color, float strokeWidth) {
        StartLineAtPoint(x, y, color, strokeWidth);
    }

    @SimpleFunction(description = "Starts an arrow at the point.")
    public void StartArrowShape(float x, float y, int color, float strokeWidth) {
        StartArrowAtPoint(x, y, color, strokeWidth);
    }

    @SimpleFunction(description = "Starts a free path at the point.")
    public void StartPathShape(float x, float y, int color, float strokeWidth) {
        StartPathAtPoint(x, y, color, strokeWidth);
    }

    /**
     * Returns the list itself, not a copy, so a caller that adds or removes records changes what
     * drawTemporaryShapes paints.
     */
    public List<Shape> getTemporaryShapes() {
        return this.temporaryShapes;
    }

    public List<Shape> getSelectedShapes() {
        return this.selectedShapes;
    }



    /**
     * Fills the rectangle from (x1,y1) to (x2,y2) with a clamped two-colour gradient. A horizontal
     * gradient runs across the vertical middle, and a vertical one down the horizontal middle; for
     * horizontal with corners (0,0) and (100,50) it runs from (0,25) to (100,25), so colour
     * changes only with x. The midpoints use integer division, so (10 + 15) / 2 gives 12. A record
     * with gradient properties is stored, but paintShape does not read those properties.
     */
    @SimpleFunction(description = "Fills the rectangle with a two-colour gradient.")
    public void DrawLinearGradient(int x1, int y1, int x2, int y2, int startColor, int endColor, boolean horizontal) {
        if (layers == null) {
            reportError("DrawLinearGradient", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawLinearGradient", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    // A missing layer bitmap ends the call silently here, with no error and no
                    // undo snapshot.
                    return;
                }

                Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                layers.pushToUndoStackExternal(activeLayerName, before);
                Canvas canvas = new Canvas(activeBitmap);
                float x1f = horizontal ? x1 : (x1 + x2) / 2;
                float y1f = horizontal ? (y1 + y2) / 2 : y1;
                float x2f = horizontal ? x2 : (x1 + x2) / 2;
                float y2f = horizontal ? (y1 + y2) / 2 : y2;
                LinearGradient gradient = new LinearGradient(x1f, y1f, x2f, y2f, startColor, endColor, TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(gradient);
                paint.setStyle(Style.FILL);
                canvas.drawRect(x1, y1, x2, y2, paint);
                Shape shape = new Shape(SHAPE_RECTANGLE, x1, y1, x2, y2, startColor, 0.0F, true);
                shape.layerName = activeLayerName;
                shape.properties = new HashMap<>();
                shape.properties.put("gradient", true);
                shape.properties.put("endColor", endColor);
                shape.properties.put("horizontal", horizontal);
                this.shapesById.put(shape.uuid, shape);
                layers.clearRedoStack(activeLayerName);
                layers.UpdateCanvas();
            }
        }
    }

    /**
     * Fills a circle whose colour goes from startColor at the centre to endColor at the edge. The
     * circle ends exactly at the gradient radius, so CLAMP never shows past the last stop.
     * Android's RadialGradient rejects a radius of zero or less with an IllegalArgumentException.
     * No shape record is stored.
     */
    @SimpleFunction(description = "Fills a circle that fades from startColor at the centre to endColor at the radius.")
    public void DrawRadialGradient(float centerX, float centerY, float radius, int startColor, int endColor) {
        if (layers == null) {
            reportError("DrawRadialGradient", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawRadialGradient", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    return;
                }

                Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                layers.pushToUndoStackExternal(activeLayerName, before);
                Canvas canvas = new Canvas(activeBitmap);
                RadialGradient gradient = new RadialGradient(centerX, centerY, radius, new int[]{startColor, endColor}, null, TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(gradient);
                paint.setStyle(Style.FILL);
                paint.setAntiAlias(true);
                canvas.drawCircle(centerX, centerY, radius, paint);
                layers.clearRedoStack(activeLayerName);
                layers.UpdateCanvas();
            }
        }
    }

    /**
     * Starts a free path through StartShape; the strokes that follow come from AddPointToPath or
     * UpdateShape.
     */
    @SimpleFunction(description = "Starts a free path at the point.")
    public void StartPath(float x, float y, int color, float strokeWidth) {
        StartShape("free_path", x, y, color, strokeWidth, false);
    }

    /**
     * Adds a segment to the active free path and refits the record's box to it. With no active
     * free path the call does nothing and reports nothing.
     */
    @SimpleFunction(description = "Adds a point to the free path being drawn.")
    public void AddPointToPath(float x, float y) {
        if (freePath != null && freePathActive) {
            freePath.lineTo(x, y);
            if (currentShape != null) {
                currentShape.path = freePath;
                fitBoxToPath(currentShape);
            }

            if (layers != null) {
                layers.UpdateCanvas();
            }

        }
    }

    /**
     * The colour's own alpha is replaced by the alpha argument, and the gradient ends fully
     * transparent at the radius. With red and alpha 128 the centre is half-opaque red and fades to
     * nothing at the edge. Pixels are blended over the layer, not replaced.
     */
    @SimpleFunction(description = "Draws a soft spot that fades to fully transparent at radius.")
    public void DrawGlow(float centerX, float centerY, float radius, int color, int alpha) {
        if (layers == null) {
            reportError("DrawGlow", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawGlow", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    return;
                }

                Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                layers.pushToUndoStackExternal(activeLayerName, before);
                Canvas canvas = new Canvas(activeBitmap);
                // Only the RGB channels of color are kept; the ARGB value built from them is the
                // centre stop.
                RadialGradient gradient = new RadialGradient(centerX, centerY, radius, new int[]{Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)), Color.TRANSPARENT}, null, TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(gradient);
                paint.setAntiAlias(true);
                canvas.drawCircle(centerX, centerY, radius, paint);
                layers.clearRedoStack(activeLayerName);
                layers.UpdateCanvas();
            }
        }
    }

    /**
     * Loads an image first as a file path through BitmapFactory and then through MediaUtil with
     * the form, stretches it to the layer's exact size and paints it from the top-left corner. Any
     * load or paint failure ends in one report of the form "Error: ...". Unlike most blocks here,
     * an empty layer name also counts as having no active layer.
     */
    @SimpleFunction(description = "Loads an image and paints it over the whole active layer.")
    public void AddImageToActiveLayer(String imagePath) {
        if (layers == null) {
            reportError("AddImageToActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName != null && !activeLayerName.isEmpty()) {
                Bitmap imageBitmap = null;

                try {
                    try {
                        // A decode exception is swallowed on purpose, so the MediaUtil path below
                        // still gets its chance.
                        imageBitmap = BitmapFactory.decodeFile(imagePath);
                    } catch (Exception decodeError) {
                    }

                    if (imageBitmap == null) {
                        try {
                            BitmapDrawable imageDrawable = MediaUtil.getBitmapDrawable(container.$form(), imagePath);
                            imageBitmap = imageDrawable.getBitmap();
                        } catch (Exception mediaError) {
                            // The MediaUtil exception is replaced by a message that names the
                            // path, and the outer catch reports that message.
                            throw new Exception("Failed to load image from: " + imagePath);
                        }
                    }

                    if (imageBitmap == null) {
                        throw new Exception("Could not load image from: " + imagePath);
                    } else {

                        Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                        if (activeBitmap == null) {
                            reportError("AddImageToActiveLayer", "Bitmap for active layer is null");
                        } else {

                            // The image is stretched to the layer's exact width and height,
                            // without keeping its aspect ratio.
                            // Redimensiona a imagem para o tamanho do layer
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, activeBitmap.getWidth(), activeBitmap.getHeight(), true);

                            // Push the current state to undo stack
                            Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                            layers.pushToUndoStackExternal(activeLayerName, before);

                            // Cria a shape de imagem
                            Shape imageShape = new Shape(SHAPE_IMAGE, 0.0F, 0.0F, resizedBitmap.getWidth(), resizedBitmap.getHeight(), 0, 0.0F, true);
                            imageShape.layerName = activeLayerName;
                            imageShape.bitmap = resizedBitmap;
                            this.shapesById.put(imageShape.uuid, imageShape);

                            // Draw the image directly onto the layer bitmap
                            Canvas canvas = new Canvas(activeBitmap);
                            canvas.drawBitmap(resizedBitmap, 0.0F, 0.0F, null);
                            layers.clearRedoStack(activeLayerName);
                            layers.UpdateCanvas();
                        }
                    }
                } catch (Exception e) {
                    reportError("AddImageToActiveLayer", "Error: " + e.getMessage());
                }
            } else {
                reportError("AddImageToActiveLayer", "No active layer");
            }
        }
    }

    /**
     * Fills a pixelSize square with no anti-aliasing, so its edges stay sharp. The whole square
     * must fit: on a layer 100 pixels wide with pixelSize 4, x = 96 passes (96 + 4 = 100) and x =
     * 97 is reported as outside the bounds, with no snapshot taken.
     */
    @SimpleFunction(description = "Draws a filled square of pixelSize whose top-left corner is at (x, y).")
    public void DrawPixelOnActiveLayer(int x, int y, int color, float pixelSize) {
        if (layers == null) {
            reportError("DrawPixelOnActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawPixelOnActiveLayer", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawPixelOnActiveLayer", "Bitmap for active layer is null");
                } else if (x >= 0 && !(x + pixelSize > activeBitmap.getWidth()) && y >= 0 && !(y + pixelSize > activeBitmap.getHeight())) {
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);
                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStyle(Style.FILL);
                    canvas.drawRect(x, y, x + pixelSize, y + pixelSize, paint);
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                } else {
                    reportError("DrawPixelOnActiveLayer", "Pixel coordinates are outside bitmap bounds");
                }
            }
        }
    }

    /**
     * There is no bounds check; parts of the circle outside the bitmap are clipped by the canvas.
     * The edge is anti-aliased.
     */
    @SimpleFunction(description = "Draws a filled circle of radius pointSize on the active layer.")
    public void DrawPointOnActiveLayer(int x, int y, int color, float pointSize) {
        if (layers == null) {
            reportError("DrawPointOnActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawPointOnActiveLayer", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawPointOnActiveLayer", "Bitmap for active layer is null");
                } else {
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);
                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStyle(Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawCircle(x, y, pointSize, paint);
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        }
    }

    /**
     * Round caps stretch each end past the given points by half the stroke width, so a 10-wide
     * line from x = 20 to x = 80 covers 15 to 85.
     */
    @SimpleFunction(description = "Draws a line on the active layer.")
    public void DrawLineOnActiveLayer(int startX, int startY, int endX, int endY, int color, float strokeWidth) {
        if (layers == null) {
            reportError("DrawLineOnActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawLineOnActiveLayer", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawLineOnActiveLayer", "Bitmap for active layer is null");
                } else {
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);
                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStyle(Style.STROKE);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setStrokeJoin(Join.ROUND);
                    paint.setAntiAlias(true);
                    canvas.drawLine(startX, startY, endX, endY, paint);
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        }
    }

    /**
     * Strokes a line whose pixels come from a texture file tiled with REPEAT. The shader has no
     * local matrix, so the tiles line up with the layer's origin and not with the line's start;
     * two strokes next to each other show one continuous texture.
     */
    @SimpleFunction(description = "Draws a line with a texture image as the brush.")
    public void DrawWithBrushTextureOnActiveLayer(int startX, int startY, int endX, int endY, String texturePath, float strokeWidth) {
        if (layers == null) {
            reportError("DrawWithBrushTextureOnActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawWithBrushTextureOnActiveLayer", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawWithBrushTextureOnActiveLayer", "Bitmap for active layer is null");
                } else {
                    Bitmap brushTexture = this.loadBrushTexture(texturePath);
                    if (brushTexture == null) {
                        reportError("DrawWithBrushTextureOnActiveLayer", "Failed to load brush texture");
                    } else {
                        Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                        layers.pushToUndoStackExternal(activeLayerName, before);
                        Canvas canvas = new Canvas(activeBitmap);
                        BitmapShader shader = new BitmapShader(brushTexture, TileMode.REPEAT, TileMode.REPEAT);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setShader(shader);
                        paint.setStrokeWidth(strokeWidth);
                        paint.setStyle(Style.STROKE);
                        paint.setStrokeCap(Cap.ROUND);
                        paint.setStrokeJoin(Join.ROUND);
                        canvas.drawLine(startX, startY, endX, endY, paint);
                        layers.clearRedoStack(activeLayerName);
                        layers.UpdateCanvas();
                    }
                }
            }
        }
    }

    /**
     * Reads only file-system paths. BitmapFactory.decodeFile returns null for a file it cannot
     * decode, which the caller reports as "Failed to load brush texture".
     */
    private Bitmap loadBrushTexture(String texturePath) {
        try {
            return BitmapFactory.decodeFile(texturePath);
        } catch (Exception e) {
            reportError("loadBrushTexture", "Error loading brush texture: " + e.getMessage());
            return null;
        }
    }

    /**
     * Strokes a line shaded by a radial gradient centred on the segment's integer midpoint, with
     * an 8-pixel normal blur. The three stops are evenly spaced: highlight at the centre, the base
     * colour halfway out, transparent at strokeWidth. For a line from (0,0) to (200,0) with width
     * 20, the centre is (100,0), so only about 40 pixels around the middle are visible.
     */
    @SimpleFunction(description = "Draws a stroke with a radial highlight centred on the segment midpoint.")
    public void DrawWithShinyBrushOnActiveLayer(int startX, int startY, int endX, int endY, int color, float strokeWidth) {
        if (layers == null) {
            reportError("DrawWithShinyBrushOnActiveLayer", "Main extension not initialized");
        } else {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawWithShinyBrushOnActiveLayer", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawWithShinyBrushOnActiveLayer", "Bitmap for active layer is null");
                } else {
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);
                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStyle(Style.STROKE);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setStrokeJoin(Join.ROUND);
                    paint.setAntiAlias(true);
                    int highlightColor = this.adjustBrightness(color, 1.2F);
                    // Radius is strokeWidth. Beyond that distance CLAMP applies the last stop,
                    // which is fully transparent, so only the part of the stroke near the midpoint
                    // shows.
                    RadialGradient shinyEffect = new RadialGradient((startX + endX) / 2, (startY + endY) / 2, strokeWidth, new int[]{highlightColor, color, Color.TRANSPARENT}, null, TileMode.CLAMP);
                    paint.setShader(shinyEffect);
                    paint.setMaskFilter(new BlurMaskFilter(8.0F, Blur.NORMAL));
                    canvas.drawLine(startX, startY, endX, endY, paint);
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        }
    }

    /**
     * Scales the HSV value and caps it at 1, leaving hue and saturation as they are: value 0.5
     * becomes 0.6, while 0.9 would become 1.08 and is capped at 1.0. Color.HSVToColor with no
     * alpha argument returns an opaque colour, so the input's alpha is lost.
     */
    private int adjustBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        hsv[2] = Math.min(hsv[2], 1.0F);
        return Color.HSVToColor(hsv);
    }

    /**
     * Draws 2-pixel black lines every cellHeight rows and every cellWidth columns on the layer
     * named GridLayer, creating it at canvas size and fully transparent if it is missing. On a
     * 100-pixel-tall layer with cellHeight 30, rows are drawn at 0, 30, 60 and 90. An existing
     * grid layer is not cleared first, and this call pushes no undo snapshot.
     */
    @SimpleFunction(description = "Draws black grid lines on a layer named GridLayer.")
    public void DrawGrid(int cellWidth, int cellHeight) {
        if (layers == null) {
            reportError("DrawGrid", "Main extension not initialized");
        } else {
            String gridLayerName = "GridLayer";
            Bitmap gridBitmap;
            if (layers.hasLayer(gridLayerName))
                gridBitmap = layers.getLayerBitmap(gridLayerName);
            else {
                // The new layer bitmap is sized from CanvasLayers' canvas size, not from the
                // active layer.
                gridBitmap = Bitmap.createBitmap(layers.getCanvasWidth(), layers.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                gridBitmap.eraseColor(Color.TRANSPARENT);
                layers.addLayerExternal(gridLayerName, gridBitmap);
            }

            Canvas canvas = new Canvas(gridBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2.0F);

            for(int y = 0; y < gridBitmap.getHeight(); y += cellHeight)
                canvas.drawLine(0.0F, y, gridBitmap.getWidth(), y, paint);

            for(int x = 0; x < gridBitmap.getWidth(); x += cellWidth)
                canvas.drawLine(x, 0.0F, x, gridBitmap.getHeight(), paint);

            layers.UpdateCanvas();
        }
    }

    /**
     * Removes GridLayer when present; with no grid layer nothing happens and no error is reported.
     */
    @SimpleFunction(description = "Removes the GridLayer.")
    public void RemoveGrid() {
        if (layers == null) {
            reportError("RemoveGrid", "Main extension not initialized");
        } else {
            String gridLayerName = "GridLayer";
            if (layers.hasLayer(gridLayerName)) {
                layers.removeLayerExternal(gridLayerName);
                layers.UpdateCanvas();
            }
        }
    }

    /**
     * Sets every pixel inside the circle to fully transparent on the active layer, with an
     * anti-aliased edge, and reports any exception as an error.
     */
    @SimpleFunction(description = "Clears a circle of radius size to full transparency on the active layer.")
    public void Erase(int x, int y, float size) {
        if (layers == null) {
            reportError("Erase", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("Erase", "No active layer");
            return;
        }

        Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
        if (activeBitmap == null) {
            reportError("Erase", "Bitmap for active layer is null");
            return;
        }

        // Only ARGB_8888 layers are erased, because other configs may have no alpha channel to
        // hold the cleared pixels. The check runs before the snapshot, so a rejected call leaves
        // undo untouched.
        if (activeBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            reportError("Erase", "Bitmap does not support transparency");
            return;
        }

        try {
            // Push the current state to undo stack
            Bitmap before = activeBitmap.copy(Bitmap.Config.ARGB_8888, true);
            layers.pushToUndoStackExternal(activeLayerName, before);

            // Apply the erase operation
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // CLEAR ignores the paint colour and writes transparent pixels in place of blending.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Canvas canvas = new Canvas(activeBitmap);
            canvas.drawCircle(x, y, size, paint);

            // Clear the redo stack and update the canvas
            layers.clearRedoStack(activeLayerName);
            layers.UpdateCanvas();
        } catch (Exception e) {
            reportError("Erase", "Error: " + e.getMessage());
        }
    }

    /**
     * Scanline flood fill from the start point on the active layer. A pixel joins the region when
     * every ARGB channel lies within tolerance of the start pixel's colour, always compared with
     * that first colour and never with a neighbour, so the fill cannot creep along a slow
     * gradient. It reports an error and changes nothing when the start is outside the bitmap or
     * the fill colour is itself within tolerance of the target.
     */
    @SimpleFunction(description = "Fills the region under the start point on the active layer.")
    public void FloodFill(int startX, int startY, int fillColor, int tolerance) {

        if (layers == null) {
            reportError("FloodFill", "Main extension not initialized");
            return;
        }

        String activeLayerName = layers.GetActiveLayerName();
        if (activeLayerName == null) {
            reportError("FloodFill", "No active layer");
            return;
        }

        Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
        if (activeBitmap == null) {
            reportError("FloodFill", "Bitmap for active layer is null");
            return;
        }

        int width = activeBitmap.getWidth();
        int height = activeBitmap.getHeight();
        if (startX < 0 || startX >= width || startY < 0 || startY >= height) {
            reportError("FloodFill", "Start point is outside bitmap bounds");
            return;
        }

        int targetColor = activeBitmap.getPixel(startX, startY);
        // This refusal is needed for the loop to finish: pixels set to a fill colour that still
        // matched the target would be found and pushed again without end.
        if (colorsWithinTolerance(targetColor, fillColor, tolerance)) {
            reportError("FloodFill", "Target color is too close to fill color");
            return;
        }

        // Push the current state to undo stack
        Bitmap before = activeBitmap.copy(Bitmap.Config.ARGB_8888, true);
        layers.pushToUndoStackExternal(activeLayerName, before);

        // Apply the flood fill algorithm
        Deque<Point> stack = new ArrayDeque<>();
        stack.push(new Point(startX, startY));

        while (!stack.isEmpty()) {
            Point point = stack.pop();
            int x = point.x;
            int y = point.y;

            // Move to the leftmost part of the region
            while (x >= 0 && colorsWithinTolerance(activeBitmap.getPixel(x, y), targetColor, tolerance)) {
                activeBitmap.setPixel(x, y, fillColor);
                x--;
            }

            // x stopped one past the last match on each side, so the boundaries step back by one:
            // a run that filled 5 to 12 ends with x at 4 and 13.
            int leftBoundary = x + 1;
            x = point.x + 1;

            // Move to the rightmost part of the region
            while (x < activeBitmap.getWidth() && colorsWithinTolerance(activeBitmap.getPixel(x, y), targetColor, tolerance)) {
                activeBitmap.setPixel(x, y, fillColor);
                x++;
            }

            int rightBoundary = x - 1;

            // Add the adjacent rows to the stack
            for (x = leftBoundary; x <= rightBoundary; x++) {
                if (y > 0 && colorsWithinTolerance(activeBitmap.getPixel(x, y - 1), targetColor, tolerance)) {
                    stack.push(new Point(x, y - 1));
                }
                if (y < activeBitmap.getHeight() - 1 && colorsWithinTolerance(activeBitmap.getPixel(x, y + 1), targetColor, tolerance)) {
                    stack.push(new Point(x, y + 1));
                }
            }
        }

        layers.clearRedoStack(activeLayerName);
        layers.UpdateCanvas();
    }


    /**
     * A second block name for FloodFill with the same behaviour.
     */
    @SimpleFunction(description = "Fills the region under the start point on the active layer.")
    public void FloodFillScanline(int x, int y, int fillColorInt, int tolerance) {
        this.FloodFill(x, y, fillColorInt, tolerance);
    }

    /**
     * Compares alpha, red, green and blue, each channel on its own, so opaque black does not match
     * transparent pixels. With tolerance 10, (255,100,100,100) matches (255,108,95,110) because no
     * channel differs by more than 10. A tolerance of 0 needs an exact ARGB match; a negative one
     * matches nothing.
     */
    private static boolean colorsWithinTolerance(int color1, int color2, int tolerance) {
        return Math.abs(Color.alpha(color1) - Color.alpha(color2)) <= tolerance &&
                Math.abs(Color.red(color1) - Color.red(color2)) <= tolerance &&
                Math.abs(Color.green(color1) - Color.green(color2)) <= tolerance &&
                Math.abs(Color.blue(color1) - Color.blue(color2)) <= tolerance;
    }

    /**
     * Creates the preview, shape and selected-shape collections up front, so later code can use
     * them without null checks. Both selection paints are blue 5-pixel anti-aliased strokes:
     * selectionPaint draws rectangles and freeSelectionPaint draws free-form paths.
     */
    public CanvasDrawingTools(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.form = container.$form();
        this.temporaryShapes = new ArrayList<>();
        this.shapesById = new HashMap<>();
        this.selectedShapes = new ArrayList<>();
        this.selectionPaint = new Paint();
        this.selectionPaint.setColor(Color.BLUE);
        this.selectionPaint.setStyle(Style.STROKE);
        this.selectionPaint.setStrokeWidth(5.0F);
        this.selectionPaint.setAntiAlias(true);
        this.freeSelectionPaint = new Paint();
        this.freeSelectionPaint.setColor(Color.BLUE);
        this.freeSelectionPaint.setStyle(Style.STROKE);
        this.freeSelectionPaint.setStrokeWidth(5.0F);
        this.freeSelectionPaint.setAntiAlias(true);
    }

    /**
     * Commits use the same painter as the previews, so a committed shape matches its last preview
     * pixel for pixel.
     */
    private void drawIndividualShape(Canvas canvas, Shape shape) {
        paintShape(canvas, shape);
    }

    /**
     * Starts the line tool with its own colour and width. Coordinates are truncated, so 10.7
     * becomes 10. Only the start point goes to CanvasLayers.setLinePoints, with no end yet.
     */
    @SimpleFunction(description = "Starts the line tool at the point.")
    public void StartLine(float x, float y, int lineColor, float lineWidth) {
        this.lineStart = new Point((int)x, (int)y);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        if (layers != null) {
            layers.setLinePoints(this.lineStart, null, this.lineColor, this.lineWidth);
        }

    }

    /**
     * Sets the end point and sends both points to CanvasLayers. Called before StartLine, it sends
     * a null start.
     */
    @SimpleFunction(description = "Moves the end of the line tool's line.")
    public void UpdateLine(float x, float y) {
        this.lineEnd = new Point((int)x, (int)y);
        if (layers != null) {
            layers.setLinePoints(this.lineStart, this.lineEnd, this.lineColor, this.lineWidth);
        }

    }

    /**
     * Paints the line tool's line with round caps, snapshotting first, and stores a SHAPE_LINE
     * record. Afterwards both endpoints are reset and nulls go to setLinePoints, so the next line
     * needs StartLine again; the colour and width are kept.
     */
    @SimpleFunction(description = "Draws the line tool's line on the active layer.")
    public void DrawLine() {
        if (layers != null && lineStart != null && lineEnd != null) {
            String activeLayerName = layers.GetActiveLayerName();
            if (activeLayerName == null) {
                reportError("DrawLine", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("DrawLine", "Bitmap for active layer is null");
                } else {
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);
                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    paint.setColor(lineColor);
                    paint.setStrokeWidth(lineWidth);
                    paint.setStyle(Style.STROKE);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setAntiAlias(true);
                    canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);
                    Shape shape = new Shape(SHAPE_LINE, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, lineColor, lineWidth, false);
                    shape.layerName = activeLayerName;
                    shapesById.put(shape.uuid, shape);
                    lineStart = null;
                    lineEnd = null;
                    if (layers != null) {
                        layers.setLinePoints(null, null, lineColor, lineWidth);
                    }

                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        } else {
            reportError("DrawLine", "Line points not set");
        }
    }

    /**
     * Rectangle selection in bitmap coordinates. UpdateSelection keeps left <= right and top <=
     * bottom, and drawTemporaryShapes outlines it while hasSelection is true.
     */
    private Rect selectionRect;
    private boolean selecting;
    private boolean freeSelecting;
    private Path selectionPath;
    /**
     * The press point of a rectangle selection, the corner that stays fixed while the other
     * follows the pointer.
     */
    private int selectionStartX, selectionStartY;
    /**
     * The clipboard. It outlives ClearSelection and new selections, so one cut or copy can be
     * pasted many times.
     */
    private Bitmap copiedArea;
    /**
     * Top-left corner of the floating paste preview. PasteCopiedArea needs it and clears it after
     * pasting.
     */
    private Point tempCopiedPosition;
    private Paint selectionPaint;
    private Paint freeSelectionPaint;
    /**
     * Controls whether drawTemporaryShapes draws either outline; StartSelection,
     * StartFreeformSelection and SelectAll set it, and ClearSelection clears it.
     */
    private boolean hasSelection = false;

    /**
     * Begins a zero-size rectangle at the point and drops any free-form path and any floating
     * paste preview. copiedArea is kept, so an earlier copy can still be pasted.
     */
    @SimpleFunction(description = "Begins a rectangle selection.")
    public void StartSelection(int x, int y) {
        this.selectionStartX = x;
        this.selectionStartY = y;
        this.selectionRect = new Rect(x, y, x, y);
        this.selecting = true;
        this.hasSelection = true;
        this.freeSelecting = false;
        this.selectionPath = null;
        this.tempCopiedPosition = null;
        if (layers != null) {
            layers.setTempCopiedArea(null, null);
            layers.setSelectionState(this.selectionRect, true, false, null);
        }

    }

    /**
     * Rebuilds the rectangle from the anchor and the pointer, so dragging in any direction works:
     * anchor (50,50) and pointer (20,80) give left 20, right 50, top 50, bottom 80. It only acts
     * while a rectangle selection is in progress.
     */
    @SimpleFunction(description = "Moves the free corner of the rectangle selection.")
    public void UpdateSelection(int x, int y) {
        if (this.selecting && this.selectionRect != null) {
            this.selectionRect.left = Math.min(this.selectionStartX, x);
            this.selectionRect.right = Math.max(this.selectionStartX, x);
            this.selectionRect.top = Math.min(this.selectionStartY, y);
            this.selectionRect.bottom = Math.max(this.selectionStartY, y);
            if (layers != null) {
                layers.setSelectionState(this.selectionRect, true, false, null);
            }

        }
    }

    /**
     * Ends the drag but keeps the rectangle for copy or cut. filename is only passed on to
     * OnEndSelection; nothing is written here. The event fires even when no selection was started.
     */
    @SimpleFunction(description = "Ends the rectangle selection.")
    public void EndSelection(String filename) {
        this.selecting = false;
        if (layers != null) {
            layers.UpdateCanvas();
        }

        this.OnEndSelection(filename);
    }

    /**
     * Begins a free-form selection path at the point and drops the rectangle selection and any
     * floating paste preview.
     */
    @SimpleFunction(description = "Begins a free-form selection.")
    public void StartFreeformSelection(float x, float y) {
        this.selectionPath = new Path();
        this.selectionPath.moveTo(x, y);
        this.freeSelecting = true;
        this.hasSelection = true;
        this.selecting = false;
        this.selectionRect = null;
        this.tempCopiedPosition = null;
        if (layers != null) {
            layers.setTempCopiedArea(null, null);
            layers.setSelectionState(null, false, true, this.selectionPath);
        }

    }

    /**
     * Adds a straight segment to the free-form path while that selection is in progress; otherwise
     * it does nothing.
     */
    @SimpleFunction(description = "Adds a point to the free-form selection.")
    public void UpdateFreeformSelection(float x, float y) {
        if (this.freeSelecting && this.selectionPath != null) {
            this.selectionPath.lineTo(x, y);
            if (layers != null) {
                layers.setSelectionState(null, false, true, this.selectionPath);
            }

        }
    }

    /**
     * close() joins the last point back to the first, so the clipping in the free-form copy and
     * cut sees a closed region. The event fires only if a free-form selection was in progress.
     */
    @SimpleFunction(description = "Closes the free-form selection.")
    public void EndFreeformSelection(String filename) {
        if (this.freeSelecting && this.selectionPath != null) {
            this.selectionPath.close();
            this.freeSelecting = false;
            if (layers != null) {
                layers.setSelectionState(null, false, true, this.selectionPath);
            }

            this.OnEndFreeSelection(filename);
        }
    }

    /**
     * Removes both selection shapes and hides the outlines. copiedArea and the floating paste
     * position stay.
     */
    @SimpleFunction(description = "Clears the selection.")
    public void ClearSelection() {
        this.selectionRect = null;
        this.selectionPath = null;
        this.selecting = false;
        this.freeSelecting = false;
        this.hasSelection = false;
        if (layers != null) {
            layers.setSelectionState(null, false, false, null);
        }

    }

    /**
     * Selects the whole active layer as a rectangle from (0,0) to its width and height. When the
     * layer has no bitmap the call does nothing and reports nothing.
     */
    @SimpleFunction(description = "Selects the full layer as a rectangle.")
    public void SelectAll() {
        String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
        if (activeLayerName == null) {
            reportError("SelectAll", "No active layer");
        } else {
            Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
            if (activeBitmap == null) {
            } else {

                this.selectionRect = new Rect(0, 0, activeBitmap.getWidth(), activeBitmap.getHeight());
                this.selecting = false;
                this.freeSelecting = false;
                this.selectionPath = null;
                this.hasSelection = true;
                if (layers != null) {
                    layers.setSelectionState(this.selectionRect, true, false, null);
                }

            }
        }
    }

    /**
     * A second block name for ClearSelection.
     */
    @SimpleFunction(description = "Clears the selection.")
    public void SelectNone() {
        this.ClearSelection();
    }

    @SimpleEvent(description = "Triggered when an area is copied.")
    public void AreaCopied() {
        EventDispatcher.dispatchEvent(this, "AreaCopied");
    }

    @SimpleEvent(description = "Triggered when an area is cut.")
    public void AreaCut() {
        EventDispatcher.dispatchEvent(this, "AreaCut");
    }

    @SimpleEvent(description = "Triggered when a rectangle selection ends.")
    public void OnEndSelection(String filename) {
        EventDispatcher.dispatchEvent(this, "OnEndSelection", filename);
    }

    @SimpleEvent(description = "Triggered when a free-form selection ends.")
    public void OnEndFreeSelection(String filename) {
        EventDispatcher.dispatchEvent(this, "OnEndFreeSelection", filename);
    }

    /**
     * Copies the rectangle's pixels into copiedArea and leaves the layer as it is, so there is no
     * undo snapshot. Right and bottom are exclusive: the rectangle 10,10 to 60,40 copies 50 by 30
     * pixels. A zero-size rectangle, such as a tap without drag, and one reaching outside the
     * bitmap are both reported instead of copied.
     */
    @SimpleFunction(description = "Copies the rectangle selection without changing the layer.")
    public void CopySelectedArea() {
        if (this.selectionRect == null) {
            reportError("CopySelectedArea", "No selection made");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("CopySelectedArea", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("CopySelectedArea", "Bitmap for active layer is null");
                } else if (this.selectionRect.width() > 0 && this.selectionRect.height() > 0) {
                    if (this.selectionRect.left >= 0 && this.selectionRect.top >= 0 && this.selectionRect.right <= activeBitmap.getWidth() && this.selectionRect.bottom <= activeBitmap.getHeight()) {
                        this.copiedArea = Bitmap.createBitmap(activeBitmap, this.selectionRect.left, this.selectionRect.top, this.selectionRect.width(), this.selectionRect.height());
                        if (this.copiedArea != null) {
                            this.AreaCopied();
                        } else {
                            reportError("CopySelectedArea", "Error copying selected area");
                        }
                    } else {
                        reportError("CopySelectedArea", "Selected area is out of bounds");
                    }
                } else {
                    reportError("CopySelectedArea", "Selected area must be greater than zero");
                }
            }
        }
    }

    /**
     * Copies the rectangle into copiedArea, clears it to transparent, then removes the layer's
     * shape records that overlap it. It has the same size and bounds rules as CopySelectedArea.
     */
    @SimpleFunction(description = "Cuts the rectangle selection out of the active layer.")
    public void CutSelectedArea() {
        if (this.selectionRect == null) {
            reportError("CutSelectedArea", "No selection made");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("CutSelectedArea", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("CutSelectedArea", "Bitmap for active layer is null");
                } else if (this.selectionRect.width() > 0 && this.selectionRect.height() > 0) {
                    if (this.selectionRect.left >= 0 && this.selectionRect.top >= 0 && this.selectionRect.right <= activeBitmap.getWidth() && this.selectionRect.bottom <= activeBitmap.getHeight()) {
                        // Push the current state to undo stack
                        Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                        layers.pushToUndoStackExternal(activeLayerName, before);

                        // The copy must be taken before the clear below; done afterwards it would
                        // hold only transparent pixels.
                        this.copiedArea = Bitmap.createBitmap(activeBitmap, this.selectionRect.left, this.selectionRect.top, this.selectionRect.width(), this.selectionRect.height());

                        Canvas canvas = new Canvas(activeBitmap);
                        Paint clearPaint = new Paint();
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawRect(this.selectionRect, clearPaint);

                        // Remove any shapes that intersect the cut region
                        this.clearShapesInRect(activeLayerName, new RectF(this.selectionRect));
                        // Clear the redo stack and update the canvas
                        layers.clearRedoStack(activeLayerName);
                        layers.UpdateCanvas();
                        if (this.copiedArea != null) {
                            this.AreaCut();
                        } else {
                            reportError("CutSelectedArea", "Error cutting selected area");
                        }
                    } else {
                        reportError("CutSelectedArea", "Selected area is out of bounds");
                    }
                } else {
                    reportError("CutSelectedArea", "Selected area must be greater than zero");
                }
            }
        }
    }

    /**
     * copiedArea gets the full size of the layer, transparent everywhere except inside the path,
     * so the pixels keep their place in the layer. With a 400 by 300 layer,
     * UpdateTempCopiedAreaPosition at the centre (200,150) puts the top-left at (0,0), back over
     * the original spot. The layer is not changed, so no snapshot is pushed.
     */
    @SimpleFunction(description = "Copies the free-form selection without changing the layer.")
    public void CopyFreeSelectedArea() {
        if (this.selectionPath == null) {
            reportError("CopyFreeSelectedArea", "No selection made");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("CopyFreeSelectedArea", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("CopyFreeSelectedArea", "Bitmap for active layer is null");
                } else {
                    this.copiedArea = Bitmap.createBitmap(activeBitmap.getWidth(), activeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    this.copiedArea.eraseColor(Color.TRANSPARENT);
                    Canvas canvas = new Canvas(this.copiedArea);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    canvas.save();
                    // Clipping to the closed path means only pixels inside it are copied;
                    // everything else stays as the transparent fill from eraseColor.
                    canvas.clipPath(this.selectionPath);
                    canvas.drawBitmap(activeBitmap, 0.0F, 0.0F, paint);
                    canvas.restore();
                    this.AreaCopied();
                }
            }
        }
    }

    /**
     * Copies the pixels inside the path to a layer-sized copiedArea, clears the same region on the
     * layer, then removes shape records by the path's bounding box. A record inside that box but
     * outside the curve is therefore removed as well.
     */
    @SimpleFunction(description = "Cuts the free-form selection out of the active layer.")
    public void CutFreeSelectedArea() {
        if (this.selectionPath == null) {
            reportError("CutFreeSelectedArea", "No selection made");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("CutFreeSelectedArea", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("CutFreeSelectedArea", "Bitmap for active layer is null");
                } else {
                    // Push the current state to undo stack
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);

                    this.copiedArea = Bitmap.createBitmap(activeBitmap.getWidth(), activeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    this.copiedArea.eraseColor(Color.TRANSPARENT);

                    Canvas copyCanvas = new Canvas(this.copiedArea);
                    copyCanvas.save();
                    copyCanvas.clipPath(this.selectionPath);
                    copyCanvas.drawBitmap(activeBitmap, 0.0F, 0.0F, null);
                    copyCanvas.restore();
                    Canvas activeCanvas = new Canvas(activeBitmap);
                    Paint clearPaint = new Paint();
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    activeCanvas.save();
                    activeCanvas.clipPath(this.selectionPath);
                    // drawPaint with CLEAR under the clip makes every pixel inside the path
                    // transparent, whatever its current colour.
                    activeCanvas.drawPaint(clearPaint);
                    activeCanvas.restore();

                    // Remove any shapes that intersect the cut region
                    RectF bounds = new RectF();
                    this.selectionPath.computeBounds(bounds, true);
                    this.clearShapesInRect(activeLayerName, bounds);
                    // Clear the redo stack and update the canvas
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                    this.AreaCut();
                }
            }
        }
    }

    /**
     * Centres the copied bitmap on the pointer: an 80 by 60 copy at (100,100) gets its top-left at
     * (60,70). Without a copy the call does nothing and reports nothing.
     */
    @SimpleFunction(description = "Centres the copied area on the pointer.")
    public void UpdateTempCopiedAreaPosition(int x, int y) {
        if (this.copiedArea != null) {
            int centeredX = x - this.copiedArea.getWidth() / 2;
            int centeredY = y - this.copiedArea.getHeight() / 2;
            this.tempCopiedPosition = new Point(centeredX, centeredY);
            if (layers != null) {
                // A copy of its own, so freeing CanvasLayers' floating bitmap leaves copiedArea whole.
                layers.setTempCopiedArea(this.tempCopiedPosition, this.copiedArea.copy(this.copiedArea.getConfig(), false));
            }

        }
    }

    /**
     * Draws copiedArea at the floating preview's position, then clears that position and the
     * preview. copiedArea stays, so pasting again needs another UpdateTempCopiedAreaPosition
     * first.
     */
    @SimpleFunction(description = "Pastes the copied area at the position from UpdateTempCopiedAreaPosition.")
    public void PasteCopiedArea() {
        if (this.copiedArea == null) {
            reportError("PasteCopiedArea", "No area copied");
        } else if (this.tempCopiedPosition == null) {
            reportError("PasteCopiedArea", "Position for pasting is not set");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("PasteCopiedArea", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("PasteCopiedArea", "Bitmap for active layer is null");
                } else {
                    // Push the current state to undo stack
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);

                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    // The default paint blends the copy over the layer, so transparent parts of a
                    // free-form copy leave the pixels under them unchanged.
                    canvas.drawBitmap(this.copiedArea, this.tempCopiedPosition.x, this.tempCopiedPosition.y, paint);
                    this.tempCopiedPosition = null;
                    layers.setTempCopiedArea(null, null);
                    // Clear the redo stack and update the canvas
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        }
    }

    /**
     * The copy's top-left corner goes to (x, y) with no centring, unlike the floating preview, and
     * the preview state is left as it is.
     */
    @SimpleFunction(description = "Pastes the copied area with its top-left corner at (x, y).")
    public void PasteCopiedAreaAtPoint(int x, int y) {
        if (this.copiedArea == null) {
            reportError("PasteCopiedAreaAtPoint", "No area copied");
        } else {
            String activeLayerName = layers != null ? layers.GetActiveLayerName() : null;
            if (activeLayerName == null) {
                reportError("PasteCopiedAreaAtPoint", "No active layer");
            } else {
                Bitmap activeBitmap = layers.getLayerBitmap(activeLayerName);
                if (activeBitmap == null) {
                    reportError("PasteCopiedAreaAtPoint", "Bitmap for active layer is null");
                } else {
                    // Push the current state to undo stack
                    Bitmap before = activeBitmap.copy(activeBitmap.getConfig(), true);
                    layers.pushToUndoStackExternal(activeLayerName, before);

                    Canvas canvas = new Canvas(activeBitmap);
                    Paint paint = new Paint();
                    canvas.drawBitmap(this.copiedArea, x, y, paint);
                    layers.clearRedoStack(activeLayerName);
                    layers.UpdateCanvas();
                }
            }
        }
    }

    /**
     * These getters return the live objects, not copies; changing them changes what this component
     * draws and copies next.
     */
    public Rect getSelectionRect() {
        return this.selectionRect;
    }

    public Path getSelectionPath() {
        return this.selectionPath;
    }

    public boolean getIsSelecting() {
        return this.selecting;
    }

    public boolean getIsFreeSelecting() {
        return this.freeSelecting;
    }

    public Bitmap getCopiedArea() {
        return this.copiedArea;
    }

    public Point getTempCopiedAreaPosition() {
        return this.tempCopiedPosition;
    }

    /**
     * Removes every stored and preview record on the named layer, collecting keys first so that
     * the map and list are not changed while being iterated. If the in-progress shape belongs to
     * that layer, it and its free-path state are reset as well. A null name changes nothing.
     */
    public void clearShapesOnLayer(String layerName) {
        if (layerName == null) return;
        // Collect and remove shapes associated with the layer
        List<String> keysToRemove = new ArrayList<>();
        for (Map.Entry<String, Shape> entry : shapesById.entrySet()) {
            Shape s = entry.getValue();
            if (s != null && layerName.equals(s.layerName)) {
                keysToRemove.add(entry.getKey());
            }
        }
        for (String k : keysToRemove) {
            shapesById.remove(k);
        }
        // Remove any temporary shapes for this layer
        if (temporaryShapes != null) {
            List<Shape> toRemove = new ArrayList<>();
            for (Shape s : temporaryShapes) {
                if (s != null && layerName.equals(s.layerName)) toRemove.add(s);
            }
            temporaryShapes.removeAll(toRemove);
        }
        // Clear current shape if it belongs to this layer
        if (currentShape != null && layerName.equals(currentShape.layerName)) {
            currentShape = null;
            currentShapeType = SHAPE_NONE;
            freePath = null;
            freePathActive = false;
            shapeInProgress = false;
        }
    }

    /**
     * Drops every stored and preview record and the in-progress shape and free-path state. The
     * layer pixels are not touched.
     */
    public void clearAllShapes() {
        shapesById.clear();
        temporaryShapes.clear();
        currentShape = null;
        currentShapeType = SHAPE_NONE;
        freePath = null;
        freePathActive = false;
        shapeInProgress = false;
    }

    // Removes the stored shapes of the layer whose bounds intersect the given rectangle
    private void clearShapesInRect(String layerName, RectF bounds) {
        // Each shape's bounds are built from x, y and endX/endY as far edges, matching
        // paintShape's layout.
        List<String> toRemove = new ArrayList<>();
        // A record counts when its sorted box overlaps the region. RectF.intersects uses strict
        // comparisons, so a record spanning x 0 to 10 does not match a region that starts at x =
        // 10.
        for (Map.Entry<String, Shape> entry : shapesById.entrySet()) {
            Shape s = entry.getValue();
            if (s == null || !layerName.equals(s.layerName)) continue;
            RectF sb = new RectF(s.x, s.y, s.endX, s.endY);
            // sort() puts a box dragged up or left back in order: x = 100 with endX = 40 becomes
            // left 40, right 100. Without it intersects would never match such a record.
            sb.sort();
            if (!RectF.intersects(sb, bounds)) continue;

            toRemove.add(entry.getKey());
        }

        // Keys are removed after the loop ends, since removing entries during the entrySet
        // iteration would make the iterator fail.
        for (String id : toRemove) {
            shapesById.remove(id);
        }
    }
}
