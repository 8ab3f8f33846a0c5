/*
 * Maps each way of combining two layers to its lowercase string and back, through a lookup table
 * that the static block fills once, after all constants exist.
 */
package com.galtaza.canvaslayers.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum LayerMergeType implements OptionList {
    ADDITION("addition"),
    SUBTRACTION("subtraction"),
    INTERSECTION("intersection");

    private String underlyingValue;

    private LayerMergeType(String underlying) {
        this.underlyingValue = underlying;
    }

    @Override
    public final String toUnderlyingValue() {
        return this.underlyingValue;
    }

    private static final Map<String, LayerMergeType> valueMap = new HashMap<>();

    /**
     * Returns null when no constant has this exact string, so a caller must handle null for
     * unknown or differently cased names such as "Addition".
     */
    public static LayerMergeType fromUnderlyingValue(String underlyingValue) {
        return valueMap.get(underlyingValue);
    }

    static {
        LayerMergeType[] types = values();
        for(LayerMergeType s : types) {
            valueMap.put(s.toUnderlyingValue(), s);
        }
    }
}
