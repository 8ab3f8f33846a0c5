/*
 * Maps each drawable shape kind to the string it is passed around as, and back again, through a
 * lookup table that the static block fills once when the enum class initializes.
 */
package com.galtaza.canvaslayers.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum ShapeType implements OptionList {
    Rectangle("rectangle"),
    RoundRect("round_rect"),
    Oval("oval"),
    Line("line"),
    Arrow("arrow"),
    Polygon("polygon"),
    Star("star"),
    Text("text"),
    Image("image"),
    FreePath("free_path");

    private String underlyingValue;

    private ShapeType(String underlying) {
        this.underlyingValue = underlying;
    }

    @Override
    public final String toUnderlyingValue() {
        return this.underlyingValue;
    }

    private static final Map<String, ShapeType> valueMap = new HashMap<>();

    /**
     * The strings do not always match the constant names: RoundRect is found only by "round_rect"
     * and FreePath only by "free_path"; any other string, including "RoundRect", gives null.
     */
    public static ShapeType fromUnderlyingValue(String underlyingValue) {
        return valueMap.get(underlyingValue);
    }

    static {
        ShapeType[] types = values();
        for(ShapeType s : types) {
            valueMap.put(s.toUnderlyingValue(), s);
        }
    }
}
