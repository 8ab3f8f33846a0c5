/*
 * Maps each selection mode to its lowercase string and back, through a lookup table that the
 * static block fills once, after all constants exist.
 */
package com.galtaza.canvaslayers.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum SelectionType implements OptionList {
    Rectangle("rectangle"),
    Free("free"),
    All("all"),
    None("none");

    private String underlyingValue;

    private SelectionType(String underlying) {
        this.underlyingValue = underlying;
    }

    @Override
    public final String toUnderlyingValue() {
        return this.underlyingValue;
    }

    private static final Map<String, SelectionType> valueMap = new HashMap<>();

    /**
     * Case-sensitive exact lookup: "all" gives All, while "All" or an unknown string gives null.
     */
    public static SelectionType fromUnderlyingValue(String underlyingValue) {
        return valueMap.get(underlyingValue);
    }

    static {
        SelectionType[] types = values();
        for(SelectionType s : types) {
            valueMap.put(s.toUnderlyingValue(), s);
        }
    }
}
