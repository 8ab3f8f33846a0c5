/*
 * Maps each drawing mode to the lowercase string it is passed around as, and maps such a string
 * back to its constant through a table built once when the enum class initializes.
 */
package com.galtaza.canvaslayers.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum DrawType implements OptionList {
    POINT("point"),
    LINE("line"),
    CURVE("curve"),
    CIRCLE("circle");

    private String underlyingValue;

    private DrawType(String underlying) {
        this.underlyingValue = underlying;
    }

    @Override
    public final String toUnderlyingValue() {
        return this.underlyingValue;
    }

    private static final Map<String, DrawType> valueMap = new HashMap<>();

    /**
     * Returns null for any string that is not exactly one of the four values; the match is
     * case-sensitive, so "Line" finds nothing.
     */
    public static DrawType fromUnderlyingValue(String underlyingValue) {
        return valueMap.get(underlyingValue);
    }

    static {
        // The table is filled here, after every constant exists, because static fields such as
        // valueMap are not yet set while the enum constructors run.
        DrawType[] types = values();
        for(DrawType s : types) {
            valueMap.put(s.toUnderlyingValue(), s);
        }
    }
}
