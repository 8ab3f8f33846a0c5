/*
 * Feeds a picker list of layer entries, where each row shows the bitmap thumbnail above the key as
 * a bold label, followed by a divider. getView builds a row only when no recycled view is passed
 * in, and stores its thumbnail and label in a LayerViewHolder kept as the view's tag. Every call
 * then binds the entry at that position. Each bind also attaches new tap and long-press listeners
 * for that position. A tap reports the key through tools, while a long press reports it later on
 * the main thread.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.canvaslayers.CanvasPickerTools;

import java.util.List;
import java.util.Map;

/**
 * Lists Map.Entry items whose keys are layer names and whose values are Bitmap thumbnails.
 */
public final class LayerAdapter extends BaseAdapter {
    /**
     * Shared with the listeners, which use it for callbacks, colors and the popup window.
     */
    final CanvasPickerTools tools;
    private final Context context;
    /**
     * Held as passed in. The listeners read this same list by position at click time, so they act
     * on whatever entry sits at that index then.
     */
    final List<Map.Entry<String, Bitmap>> entries;
    /**
     * Width and height in pixels of the square thumbnail view.
     */
    private final int thumbSize;
    private final int backgroundColor;

    public LayerAdapter(CanvasPickerTools tools, Context context, List<Map.Entry<String, Bitmap>> entries, int thumbSize, int backgroundColor) {
        this.tools = tools;
        this.context = context;
        this.entries = entries;
        this.thumbSize = thumbSize;
        this.backgroundColor = backgroundColor;
    }

    public final int getCount() {
        return this.entries.size();
    }

    public final Object getItem(int position) {
        // Returns only the layer name, not the bitmap or the entry.
        return this.entries.get(position).getKey();
    }

    public final long getItemId(int position) {
        // Ids follow the position, so they shift if the list is reordered.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        LayerViewHolder holder;
        // A null convertView means nothing is recycled, so a full row is built.
        if(convertView == null) {
            // Vertical column of thumbnail, label and divider, with 10 pixels of padding.
            LinearLayout row = new LinearLayout(this.context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(10, 10, 10, 10);
            row.setBackgroundColor(this.backgroundColor);
            ImageView thumbnail = new ImageView(this.context);
            thumbnail.setLayoutParams(new LinearLayout.LayoutParams(this.thumbSize, this.thumbSize));
            // Bold label, centered horizontally under the thumbnail.
            TextView label = new TextView(this.context);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextSize(20.0F);
            label.setTextColor(CanvasPickerTools.getTextColor(this.tools));
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(labelParams);
            // Full-width, 2-pixel-high divider in the border color.
            View divider = new View(this.context);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
            divider.setBackgroundColor(CanvasPickerTools.getBorderColor(this.tools));
            row.addView(thumbnail);
            row.addView(label);
            row.addView(divider);
            holder = new LayerViewHolder();
            holder.thumbnail = thumbnail;
            holder.label = label;
            // Keeping the holder as the tag lets a recycled row rebind without looking up its
            // children.
            row.setTag(holder);
            convertView = row;
        } else {
            // Expects a view made by the branch above, whose tag is a LayerViewHolder.
            holder = (LayerViewHolder)convertView.getTag();
        }

        Map.Entry<String, Bitmap> entry = this.entries.get(position);
        holder.thumbnail.setImageBitmap(entry.getValue());
        holder.label.setText(entry.getKey());
        // A recycled row may last have shown another position, so both listeners are replaced on
        // every bind.
        convertView.setOnLongClickListener(new LayerLongClickListener(this, position));
        convertView.setOnClickListener(new LayerClickListener(this, position));
        return convertView;
    }
}
