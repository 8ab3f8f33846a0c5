/*
 * Array adapter that shows each string in one platform list row, recoloring the text and the row
 * background with fixed colors. The colors are fixed when the adapter is built and are applied
 * again to every row returned, including rows passed back in for reuse.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class ColoredTextAdapter extends ArrayAdapter<String> {
    private CanvasPickerTools tools;
    private int textColor;
    private int backgroundColor;

    public ColoredTextAdapter(CanvasPickerTools tools, Context context, String[] objects, int textColor, int backgroundColor) {
        // simple_list_item_1 has a TextView as its root, which is what lets getView cast the
        // inflated row directly.
        super(context, android.R.layout.simple_list_item_1, objects);
        this.tools = tools;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Applying both colors on every call, not only on fresh inflation, keeps reused rows from
        // showing another row's settings.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(this.textColor);
        view.setBackgroundColor(this.backgroundColor);
        return view;
    }
}
