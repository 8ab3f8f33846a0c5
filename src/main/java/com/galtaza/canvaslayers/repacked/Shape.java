package com.galtaza.canvaslayers.repacked;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mutable shape record. Each instance gets a fresh random uuid, so shapes built here never share
 * an id.
 */
public final class Shape {
    public String uuid = UUID.randomUUID().toString();
    public int color;
    public float x;
    public float y;
    public float width;
    public float height;
    public int layerIndex;
    public float strokeWidth;
    public boolean filled;
    public float rotation;
    public float scale;
    public float scaleY;
    public float opacity;
    public boolean visible;
    public int order;
    public String name;
    public float[] points;
    public String text;
    public Bitmap bitmap;
    public Path path;
    public Map<String, Object> properties;

    public Shape(int color, float x, float y, float width, float height, int layerIndex, float strokeWidth, boolean filled) {
        this.color = color;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layerIndex = layerIndex;
        this.strokeWidth = strokeWidth;
        this.filled = filled;
        this.rotation = 0.0F;
        this.scale = 1.0F;
        this.opacity = 1.0F;
        this.visible = true;
        // Fields not set here keep Java defaults: scaleY and order are 0, and name, points, text,
        // bitmap and path are null.
        this.properties = new HashMap();
    }
}
