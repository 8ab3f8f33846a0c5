/*
 * Array adapter for a spinner that draws both the closed spinner face and each row of its open
 * drop-down list with the same fixed text and background colors, chosen at construction.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtaza.canvaslayers.CanvasPickerTools;

import java.util.List;

public final class ListColorAdapter extends ArrayAdapter<String> {
    private CanvasPickerTools tools;
    private int textColor;
    private int backgroundColor;

    public ListColorAdapter(CanvasPickerTools tools, Context context, List<String> objects, int textColor, int backgroundColor) {
        // simple_spinner_item has a TextView as its root, so the casts below hold for the face;
        // with no separate drop-down resource set, ArrayAdapter uses this same layout for
        // drop-down rows.
        super(context, android.R.layout.simple_spinner_item, objects);
        this.tools = tools;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Styles only the closed face that shows the current selection; the drop-down rows come
        // from getDropDownView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(this.textColor);
        view.setBackgroundColor(this.backgroundColor);
        return view;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Overriding this as well is what colors the open list; without it the rows keep default
        // colors while the face is recolored.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(this.textColor);
        view.setBackgroundColor(this.backgroundColor);
        return view;
    }
}
