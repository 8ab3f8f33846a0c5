package com.galtaza.canvaslayers.repacked;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
 * Lists Map.Entry items whose keys are String layer names and whose values are Bitmap thumbnails;
 * getView casts both without checks.
 */
public final class LayerAdapter extends BaseAdapter {
    final CanvasPickerTools tools;
    private final Context context;
    final List entries;
    private final int thumbSize;
    private final int backgroundColor;

    public LayerAdapter(CanvasPickerTools tools, Context context, List entries, int thumbSize, int backgroundColor) {
        this.tools = tools;
        this.context = context;
        this.entries = entries;
        this.thumbSize = thumbSize;
        this.backgroundColor = backgroundColor;
    }

    public final int getCount() {
        return this.entries.size();
    }

    /**
     * Returns the entry's key (the layer name), not the entry itself.
     */
    public final Object getItem(int position) {
        return ((Map.Entry)this.entries.get(position)).getKey();
    }

    /**
     * Ids are plain positions, so they do not stay stable if the list changes.
     */
    public final long getItemId(int position) {
        return (long)position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        LayerViewHolder holder;
        // A new row is built only when there is no recycled view; the holder in the tag lets
        // reused rows skip rebuilding.
        if(convertView == null) {
            // Vertical column (orientation 1) of thumbnail, label and divider, with 10 pixels of
            // padding.
            convertView = new LinearLayout(this.context);
            ((LinearLayout)convertView).setOrientation(1);
            ((LinearLayout)convertView).setPadding(10, 10, 10, 10);
            convertView.setBackgroundColor(this.backgroundColor);
            ImageView thumbnail;
            (thumbnail = new ImageView(this.context)).setLayoutParams(new LinearLayout.LayoutParams(this.thumbSize, this.thumbSize));
            // Bold label (style 1), centered horizontally (gravity 1) under the thumbnail.
            TextView label;
            (label = new TextView(this.context)).setTypeface((Typeface)null, 1);
            label.setTextSize(20.0F);
            label.setTextColor(CanvasPickerTools.getTextColor(this.tools));
            LinearLayout.LayoutParams labelParams;
            (labelParams = new LinearLayout.LayoutParams(-2, -2)).gravity = 1;
            label.setLayoutParams(labelParams);
            // Full-width (-1), 2-pixel-high divider in the border color.
            View divider;
            (divider = new View(this.context)).setLayoutParams(new LinearLayout.LayoutParams(-1, 2));
            divider.setBackgroundColor(CanvasPickerTools.getBorderColor(this.tools));
            ((LinearLayout)convertView).addView(thumbnail);
            ((LinearLayout)convertView).addView(label);
            ((LinearLayout)convertView).addView(divider);
            (holder = new LayerViewHolder()).thumbnail = thumbnail;
            holder.label = label;
            convertView.setTag(holder);
        } else {
            holder = (LayerViewHolder)convertView.getTag();
        }

        Map.Entry entry = (Map.Entry)this.entries.get(position);
        holder.thumbnail.setImageBitmap((Bitmap)entry.getValue());
        holder.label.setText((CharSequence)entry.getKey());
        // Listeners are replaced on every bind because a recycled row may have shown a different
        // position.
        convertView.setOnLongClickListener(new LayerLongClickListener(this, position));
        convertView.setOnClickListener(new LayerClickListener(this, position));
        return convertView;
    }
}
