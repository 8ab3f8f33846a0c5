/*
 * Holds a row's thumbnail and label views so recycled rows are rebound directly.
 */
package com.galtaza.canvaslayers.repacked;

import android.widget.ImageView;
import android.widget.TextView;

public final class LayerViewHolder {
    ImageView thumbnail;
    TextView label;
}
