/*
 * Dialog button handler that reads the text field's current contents when the button is pressed
 * and passes that string, with a caller-supplied key, to the tools' TextEntered.
 */
package com.galtaza.canvaslayers.repacked;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.galtaza.canvaslayers.CanvasPickerTools;

public final class TextEntryListener implements OnClickListener {
    private CanvasPickerTools tools;
    private EditText input;
    private String key;

    public TextEntryListener(CanvasPickerTools tools, EditText input, String key) {
        this.tools = tools;
        this.input = input;
        this.key = key;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so edits up to the press are included; an empty field
        // gives an empty string, not null.
        String value = this.input.getText().toString();
        this.tools.TextEntered(value, this.key);
    }
}
