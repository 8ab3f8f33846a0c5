/*
 * Mutable pair of float coordinates with public fields.
 */
package com.galtaza.canvaslayers.repacked;

public final class Point2 {
    public float x;
    public float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
