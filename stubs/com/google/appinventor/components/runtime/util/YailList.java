// Stand-in for App Inventor's runtime (the host that loads this extension): the list type that
// blocks pass around. Written from this project's callers.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class YailList {
    private final List<Object> items;

    private YailList(List<?> items) {
        this.items = new ArrayList<>(items);
    }

    public static YailList makeList(Object[] items) {
        return new YailList(Arrays.asList(items));
    }

    public static YailList makeList(List<?> items) {
        return new YailList(items);
    }

    public String[] toStringArray() {
        String[] strings = new String[items.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(items.get(i));
        }
        return strings;
    }
}
