package com.galtaza.canvaslayers.repacked;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mutable record of one drawn object: a type code, a start point (x, y) and end point (endX,
 * endY), paint and transform settings, and optional text, bitmap, point array or path payloads,
 * with a map for extra values.
 */
public final class Shape {
    /**
     * A random id is drawn for every new instance, so two shapes with equal fields still differ by
     * uuid, and copying fields into a new Shape gives a new id unless uuid is copied too.
     */
    public String uuid = UUID.randomUUID().toString();
    public int type;
    public float x;
    public float y;
    public float endX;
    public float endY;
    public int color;
    public float strokeWidth;
    public boolean filled;
    public float rotation;
    public float scaleX;
    public float textSize;
    public float scaleY;
    public boolean visible;
    public int textColor;
    public String layerName;
    public float[] points;
    public String text;
    public Bitmap bitmap;
    public Path path;
    public Map<String, Object> properties;

    public Shape(int type, float x, float y, float endX, float endY, int color, float strokeWidth, boolean filled) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.filled = filled;
        // Rotation 0, scale 1 on both axes and visible true make a new shape draw untransformed.
        this.rotation = 0.0F;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.visible = true;
        // Fields not set here keep Java defaults: textSize and textColor are 0, and layerName,
        // points, text, bitmap and path are null.
        this.properties = new HashMap<>();
    }
}
