/*
 * Turns a "#"-prefixed color string or a decimal integer string into a color int, giving black on
 * any parse failure or null input.
 */
package com.galtaza.canvaslayers.repacked;

import android.graphics.Color;

public final class ColorParser {
    public static int parse(String colorStr) {
        try {
            // A string without "#" is read as a decimal int, so "255" gives 255, whose alpha byte
            // is zero.
            return colorStr.startsWith("#") ? Color.parseColor(colorStr) : Integer.parseInt(colorStr);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
}
