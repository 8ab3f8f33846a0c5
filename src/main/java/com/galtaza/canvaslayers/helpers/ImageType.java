/*
 * Maps each image output format to its lowercase string and back, through a lookup table filled
 * once when the enum class initializes.
 */
package com.galtaza.canvaslayers.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum ImageType implements OptionList {
    Png("png"),
    Jpeg("jpeg"),
    Webp("webp");

    private String underlyingValue;

    private ImageType(String underlying) {
        this.underlyingValue = underlying;
    }

    @Override
    public final String toUnderlyingValue() {
        return this.underlyingValue;
    }

    private static final Map<String, ImageType> valueMap = new HashMap<>();

    /**
     * The match is exact and case-sensitive: "png" gives Png, but "Png" or "PNG" gives null, as
     * does any unknown string.
     */
    public static ImageType fromUnderlyingValue(String underlyingValue) {
        return valueMap.get(underlyingValue);
    }

    static {
        ImageType[] types = values();
        for(ImageType s : types) {
            valueMap.put(s.toUnderlyingValue(), s);
        }
    }
}
