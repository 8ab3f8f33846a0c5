/*
 * Non-visible App Inventor extension that works with a CanvasLayers instance to show a layer
 * picker popup, build styled dialogs and restyle view trees with rounded or gradient backgrounds.
 * Initialize must run first: it stores the CanvasLayers reference and creates the ListPopupWindow,
 * and every layer-related method checks that reference and reports through reportError when it is
 * missing. SetAnchorComponent forwards the anchor to CanvasLayers and also caches the size and
 * colors that ShowLayerPicker later uses. The dialog methods create AlertDialogs whose buttons and
 * show listeners are helper objects that receive this instance. The public events and static
 * accessors expose picker state and results to those helpers.
 */
package com.galtaza.canvaslayers;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;
import com.galtaza.canvaslayers.repacked.LayerPickerRunnable;
import com.galtaza.canvaslayers.repacked.CancelDialogListener;
import com.galtaza.canvaslayers.repacked.TextEntryListener;
import com.galtaza.canvaslayers.repacked.DialogBackgroundListener;
import com.galtaza.canvaslayers.repacked.ColoredTextAdapter;
import com.galtaza.canvaslayers.repacked.ListItemClickListener;
import com.galtaza.canvaslayers.repacked.CancelPickerListener;
import com.galtaza.canvaslayers.repacked.FullscreenDialogListener;
import com.galtaza.canvaslayers.repacked.OutsideDismissListener;
import com.galtaza.canvaslayers.repacked.CancelButtonListener;
import com.galtaza.canvaslayers.repacked.DismissButtonListener;
import com.galtaza.canvaslayers.repacked.DialogColorListener;
import com.galtaza.canvaslayers.repacked.DialogCancelListener;
import com.galtaza.canvaslayers.repacked.LayersSelectedListener;
import com.galtaza.canvaslayers.repacked.ColorDialogListener;
import com.galtaza.canvaslayers.repacked.ListColorAdapter;
import com.galtaza.canvaslayers.repacked.LayerAdapter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declared as an external, non-visible extension, so it has no view of its own and acts only on
 * the views of components it is given.
 */
@DesignerComponent(
    version = 2,
    description = "Extension for showing layer picker popups, styled dialogs, text/list/layers selection, dynamic component styling, and corner rounding.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png"
)
@SimpleObject(external = true)
public class CanvasPickerTools extends AndroidNonvisibleComponent {
    /**
     * Kept for its context, which is used to build every popup, dialog, spinner and text field.
     */
    private final ComponentContainer container;
    private final Form form;
    /**
     * Null until Initialize runs, and replaced if Initialize is called again; one window is reused
     * by every ShowLayerPicker call.
     */
    private ListPopupWindow popupWindow;
    private CanvasLayers layers;
    /**
     * Defaults apply until SetAnchorComponent overwrites them; ShowLayerPicker reads thumbSize and
     * backgroundColor from here.
     */
    private int thumbSize = 100;
    private int backgroundColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int borderColor = Color.BLACK;
    /**
     * Stays null until SetAnchorComponent runs, so until then the popup keeps its default
     * background.
     */
    private Drawable backgroundDrawable;
    private boolean errorReported = false;

    public CanvasPickerTools(ComponentContainer container) {
        // Registers with the form, which App Inventor needs for event dispatch.
        super(container.$form());
        this.container = container;
        this.form = container.$form();
    }

    @SimpleFunction(description = "Initialize the extension with main extension reference.")
    public void Initialize(CanvasLayers mainExtension) {
        this.layers = mainExtension;
        // Setting layers and creating the popup together means a non-null layers always comes with
        // an existing popupWindow, which is what the later null checks on layers depend on.
        popupWindow = new ListPopupWindow(container.$context());
        // These full-size values are only a starting point, because ShowLayerPicker resizes the
        // window to the anchor before each show.
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        // A modal ListPopupWindow receives all touch and key input while it is shown.
        popupWindow.setModal(true);
    }

    @SimpleEvent
    public void OnError(String function, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "OnError", function, errorMessage);
    }

    /**
     * Fires OnError first and then sends the main extension one combined string, for example
     * "ShowLayerPicker: Anchor component not set"; the forward is skipped if Initialize has not
     * run.
     */
    private void reportError(String function, String errorMessage) {
        OnError(function, errorMessage);
        if (layers != null) {
            layers.ReportError(function + ": " + errorMessage);
        }
    }

    @SimpleFunction(description = "Set an AndroidViewComponent as the anchor view and define picker properties.")
    public void SetAnchorComponent(AndroidViewComponent component, int position, int thumbSize, int backgroundColor, int textColor, int borderColor) {
        // Returns before anything is cached, so a call made before Initialize leaves the picker's
        // colors and size at their previous values.
        if (layers == null) {
            reportError("SetAnchorComponent", "Main extension not initialized");
            return;
        }
        // The main extension is updated first, so if that call throws, the local copies below are
        // not changed either; position is only forwarded and never cached here.
        layers.SetAnchorComponent(component, position, thumbSize, backgroundColor, textColor, borderColor);
        this.thumbSize = thumbSize;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        // A new ColorDrawable is made on every call, so the popup background follows the most
        // recent backgroundColor.
        this.backgroundDrawable = new android.graphics.drawable.ColorDrawable(backgroundColor);
    }

    @SimpleFunction(description = "Show the layer picker popup after a 200ms delay, anchored by an AndroidViewComponent.")
    public void ShowLayerPickerWithDelay() {
        if (layers == null) {
            reportError("ShowLayerPickerWithDelay", "Main extension not initialized");
            return;
        }
        AndroidViewComponent anchor = layers.getAnchorComponent();
        if (anchor == null) {
            reportError("ShowLayerPickerWithDelay", "Anchor component not set");
            return;
        }
        // ShowLayerPicker sizes the popup from the anchor's current width and height, which stay
        // zero for a view that has never been laid out. Making the anchor visible and posting with
        // a 200 ms delay leaves room for a layout pass first.
        anchor.getView().setVisibility(View.VISIBLE);
        // The no-argument Handler is bound to the looper of the calling thread, and the runnable
        // receives this instance.
        new android.os.Handler().postDelayed(new LayerPickerRunnable(this),200);
    }

    @SimpleFunction(description = "Show a popup list of layers with thumbnails, anchored by an AndroidViewComponent.")
    public void ShowLayerPicker() {
        if (layers == null) {
            reportError("ShowLayerPicker", "Main extension not initialized");
            return;
        }
        try {
            AndroidViewComponent anchor = layers.getAnchorComponent();
            if (anchor == null) {
                reportError("ShowLayerPicker", "Anchor component not set");
                return;
            }

            // These are the pixel dimensions from the last layout; a hidden or not-yet-measured
            // anchor gives 0 for both.
            int anchorWidth = anchor.getView().getWidth();
            int anchorHeight = anchor.getView().getHeight();
            popupWindow.setWidth(anchorWidth);
            popupWindow.setHeight(anchorHeight);

            // Each layer name is paired with its bitmap in the order CanvasLayers returns the
            // names, and the adapter shows rows in that order.
            List<Map.Entry<String, Bitmap>> pairedData = new ArrayList<>(layers.getAllLayerNames().size());
            for (String name : layers.getAllLayerNames()) {
                pairedData.add(new AbstractMap.SimpleEntry<>(name, layers.getLayerBitmap(name)));
            }
            // Uses the cached thumbSize and backgroundColor, which are 100 and white unless
            // SetAnchorComponent has run.
            LayerAdapter adapter = new LayerAdapter(this, container.$context(), pairedData, thumbSize, backgroundColor);

            popupWindow.setAdapter(adapter);
            if (backgroundDrawable != null) {
                popupWindow.setBackgroundDrawable(backgroundDrawable);
            }
            // anchor is already known to be non-null, so only the view check can pick the
            // fallback, which anchors to the activity's content view.
            if (anchor != null && anchor.getView() != null) {
                popupWindow.setAnchorView(anchor.getView());
            } else {
                popupWindow.setAnchorView(container.$form().findViewById(android.R.id.content));
            }
            // Set before show so that a dismissal of this showing is caught by the listener.
            popupWindow.setOnDismissListener(new OutsideDismissListener(this));
            popupWindow.show();

            // The anchor is asked to re-measure and redraw after the popup appears.
            anchor.getView().requestLayout();
            anchor.getView().invalidate();
        } catch (Exception e) {
            // Any runtime failure inside the try ends up here; a null exception message appears as
            // the text "null".
            reportError("ShowLayerPicker", "Error showing layer picker: " + e.getMessage());
        }
    }

    @SimpleFunction(description = "Show a styled alert dialog with title, message, and optional buttons.")
    public void ShowAlertDialog(String title, String message, int backgroundColor, boolean showCancel, boolean showOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(container.$context());
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        if (showCancel) {
            // Buttons are added on the built dialog, which works only because show has not yet
            // been called.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new CancelButtonListener(this));
        }
        if (showOk) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DismissButtonListener(this));
        }
        dialog.setOnShowListener(new DialogColorListener(this, dialog, backgroundColor));
        dialog.show();
    }

    @SimpleFunction(description = "Show a layer selection dialog without preview, with two spinners and configurable styling.")
    public void ShowLayerSelectionDialog(String contentDescription, int borderColor, int textColor, int backgroundColor, boolean showCancel, boolean showOk, String userData) {
        if (layers == null) {
            reportError("ShowLayerSelectionDialog", "Main extension not initialized");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(container.$context());
        builder.setTitle(contentDescription);
        LinearLayout layout = new LinearLayout(container.$context());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and the divider height are raw pixels, so they look smaller on denser screens.
        layout.setPadding(10, 10, 10, 10);
        layout.setBackgroundColor(backgroundColor);

        // Both spinners list the same layer names but each has its own adapter, so their
        // selections are independent.
        Spinner spinner1 = createLayerSpinner(textColor, backgroundColor);
        Spinner spinner2 = createLayerSpinner(textColor, backgroundColor);
        layout.addView(spinner1);
        View divider = new View(container.$context());
        // The divider has no color of its own, so it shows only as an 8-pixel gap of the layout
        // background.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8));
        layout.addView(divider);
        layout.addView(spinner2);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        if (showCancel) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogCancelListener(this, dialog));
        }
        if (showOk) {
            // The OK listener holds both spinners and userData.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new LayersSelectedListener(this, spinner1, spinner2, userData, dialog));
        }
        dialog.setOnShowListener(new ColorDialogListener(this, dialog, borderColor));
        dialog.show();
    }

    private Spinner createLayerSpinner(int textColor, int backgroundColor) {
        // Unreachable from ShowLayerSelectionDialog, which checks layers first, but it keeps
        // direct calls from failing.
        if (layers == null) {
            // Fallback to an empty spinner if layers is null
            return new Spinner(container.$context());
        }
        Spinner spinner = new Spinner(container.$context());
        // The name list is read when the spinner is built, so layers added while the dialog is
        // open do not appear.
        ListColorAdapter adapter = new ListColorAdapter(this, container.$context(), layers.getAllLayerNames(), textColor, backgroundColor);
        // Sets the row layout used for the open drop-down, separate from the collapsed spinner
        // view.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    @SimpleFunction(description = "Show a text input dialog with title, message, and optional buttons.")
    public void ShowTextInputDialog(String title, String message, int textColor, int backgroundColor, int borderColor, String hint, String defaultText, boolean needsClosing, boolean showCancel, boolean showOk, String userData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(container.$context());
        builder.setTitle(title);
        builder.setMessage(message);
        EditText editText = new EditText(container.$context());
        editText.setTextColor(textColor);
        editText.setBackgroundColor(backgroundColor);
        editText.setHint(hint);
        // The default text is placed in the field before showing, so the hint is visible only when
        // defaultText is empty.
        editText.setText(defaultText);
        // When needsClosing is true the field is the dialog's whole view. When it is false the
        // field sits in a FrameLayout with 30-pixel margins on every side.
        if (needsClosing) {
            builder.setView(editText);
        } else {
            FrameLayout frameLayout = new FrameLayout(container.$context());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(30, 30, 30, 30);
            editText.setLayoutParams(params);
            frameLayout.addView(editText);
            builder.setView(frameLayout);
        }
        AlertDialog dialog = builder.create();
        if (showCancel) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new CancelDialogListener(this));
        }
        if (showOk) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new TextEntryListener(this, editText, userData));
        }
        dialog.setOnShowListener(new DialogBackgroundListener(this, dialog, borderColor));
        dialog.show();
    }

    @SimpleFunction(description = "Show a list dialog with configurable text color, background color, and fullscreen option.")
    public void ShowListDialog(String title, YailList list, int textColor, int backgroundColor, int borderColor, boolean needsClosing, boolean showCancel, String userData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(container.$context());
        builder.setTitle(title);
        // One array feeds both the adapter and the click listener, so a row's position picks the
        // same word in both.
        String[] words = list.toStringArray();
        builder.setAdapter(new ColoredTextAdapter(this,container.$context(), words, textColor,backgroundColor), new ListItemClickListener(this, words, userData));
        AlertDialog dialog = builder.create();
        if (showCancel) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new CancelPickerListener(this));
        }
        // needsClosing and borderColor are applied by the show listener once the dialog appears.
        dialog.setOnShowListener(new FullscreenDialogListener(this, needsClosing, dialog, borderColor));
        dialog.show();
    }

    @SimpleFunction(description = "Apply rounded corners to an AndroidViewComponent or its children, with configurable stroke and fill colors.")
    public void RoundCorners(AndroidViewComponent component, float cornerRadius, int fillColor, int strokeColor, float strokeWidth, int childFillColor, int textColor, boolean shouldApplyChildren, boolean shouldApplyNested) {
        View view = component.getView();
        if (view instanceof ViewGroup) {
            applyRoundedToGroup((ViewGroup) view, cornerRadius, fillColor, strokeColor, strokeWidth, childFillColor, textColor, shouldApplyChildren, shouldApplyNested);
        } else {
            applyRoundedBackground(view, cornerRadius, fillColor, strokeColor, strokeWidth, textColor);
        }
    }

    @SimpleFunction(description = "Apply a metallic gradient to an AndroidViewComponent and its children, with look-like-trough option.")
    public void RoundCornersMetallic(AndroidViewComponent component, float cornerRadius, int baseColor, int innerColor,int textColor, boolean applyToChildren, boolean applyToNested) {
        View view = component.getView();
        if (view instanceof ViewGroup) {
            applyMetallicToGroup((ViewGroup) view, cornerRadius, baseColor, innerColor,textColor, applyToChildren, applyToNested);
        } else {
            // A single view gets the gradient and the text color.
            applyMetallicBackground(view, cornerRadius, baseColor, textColor,true);
        }
    }

    // Helper method for metallic gradient
    private void applyMetallicBackground(View view, float cornerRadius, int baseColor, int textColor,boolean applyColor) {
        // Create gradient colors: lighter at top, base in middle, darker at bottom
        int darkColor;
        // A base color with brightness 0.5 gives a darker end at 0.4 and a lighter start at 0.6.
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        // Scaling by 0.8 can only lower brightness, so this end needs no clamp.
        hsv[2] *= 0.8f; // Reduce brightness for darker bottom
        darkColor = Color.HSVToColor(hsv); // Darker shade for bottom

        int lightColor;
        float[] hsv2 = new float[3];
        Color.colorToHSV(baseColor, hsv2);
        hsv2[2] *= 1.2f; // Increase brightness for lighter top
        // Without the cap, a base brightness of 0.9 would give 1.08; it is clamped to 1.0.
        hsv2[2] = Math.min(hsv2[2], 1.0f); // Cap at 1.0
        // HSVToColor returns an opaque color, so a translucent base keeps its alpha only in the
        // middle stop of the gradient.
        lightColor = Color.HSVToColor(hsv2); // Lighter shade for top

        // Create gradient drawable
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{lightColor, baseColor, darkColor}
        );
        // The gradient is always built, but with applyColor false it is discarded, and for that
        // view only the text color changes.
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(cornerRadius);
        if (applyColor) view.setBackground(gradient);

        // Set text color for TextViews
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }

        // Force view to update its drawable state
        view.invalidate();

        // Apply recursively to children, without setting their background
        if (view instanceof ViewGroup) {
            // Descendants are visited with applyColor false, so one call on a container passes
            // textColor to every TextView below it.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyMetallicBackground(group.getChildAt(i), cornerRadius, baseColor, textColor,false);
            }
        }
    }

    /**
     * The call below already passes textColor to every descendant; the loop then decides which
     * children go through further passes.
     */
    private void applyMetallicToGroup(ViewGroup group, float cornerRadius, int baseColor, int innerColor,int textColor, boolean applyToChildren, boolean applyToNested) {
        // Apply metallic gradient to the group's background
        applyMetallicBackground(group, cornerRadius, baseColor, textColor,true);

        // Handle children
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                if (applyToNested) {
                    // Nested containers go back through this method, so each receives its own
                    // gradient built from baseColor, not innerColor.
                    applyMetallicToGroup(childGroup, cornerRadius, baseColor, innerColor,textColor, applyToChildren, applyToNested);
                }
                if (applyToChildren) {
                    // Leaves inside a nested container are passed innerColor with applyColor
                    // false, so they receive the text color only.
                    applyMetallicRecursive(childGroup, cornerRadius, innerColor,textColor);
                }
            } else if (applyToChildren) {
                // Direct leaf children also take this call with applyColor false, so innerColor
                // reaches no background here.
                applyMetallicBackground(child, cornerRadius, innerColor, textColor,false);
            }
        }
    }

    private void applyMetallicRecursive(ViewGroup group, float cornerRadius, int baseColor, int textColor) {
        // Only leaves are acted on, and containers are just descended into; they are never styled
        // themselves.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyMetallicRecursive((ViewGroup) child, cornerRadius, baseColor,textColor);
            } else {
                applyMetallicBackground(child, cornerRadius, baseColor,textColor,false);
            }
        }
    }

    private static void applyRoundedBackground(View view, float cornerRadius, int fillColor, int strokeColor, float strokeWidth, int textColor) {
        // Every view gets a new drawable, so later changes to one view's background do not affect
        // another's.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(fillColor);
        // The stroke width is truncated to whole pixels, so 2.7 becomes 2.
        shape.setStroke((int) strokeWidth, strokeColor);
        view.setBackground(shape);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
        view.invalidate();
    }

    private void applyRoundedToGroup(ViewGroup group, float cornerRadius, int fillColor, int strokeColor, float strokeWidth, int childFillColor, int textColor, boolean shouldApplyChildren, boolean shouldApplyNested) {
        // Only the top container uses fillColor; every level below uses childFillColor.
        applyRoundedBackground(group, cornerRadius, fillColor, strokeColor, strokeWidth,textColor);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                if (shouldApplyNested) {
                    // The nested call passes childFillColor as both colors, so deeper containers
                    // are filled like their children.
                    applyRoundedToGroup(childGroup, cornerRadius, childFillColor, strokeColor, strokeWidth, childFillColor,textColor,shouldApplyChildren,shouldApplyNested);
                }
                if (shouldApplyChildren) {
                    // With both flags true, leaves inside nested containers are styled twice with
                    // the same values, so the second pass leaves the result unchanged.
                    applyRoundedRecursive(childGroup, cornerRadius, childFillColor, strokeColor, strokeWidth, textColor);
                }
            } else if (shouldApplyChildren) {
                // Without shouldApplyChildren, leaf children keep their existing background.
                applyRoundedBackground(child, cornerRadius, childFillColor, strokeColor, strokeWidth, textColor);
            }
        }
    }

    private void applyRoundedRecursive(ViewGroup group, float cornerRadius, int fillColor, int strokeColor, float strokeWidth, int textColor) {
        // Only leaves at any depth are styled; intermediate containers keep their backgrounds.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyRoundedRecursive((ViewGroup) child, cornerRadius, fillColor, strokeColor, strokeWidth, textColor);
            } else {
                applyRoundedBackground(child, cornerRadius, fillColor, strokeColor, strokeWidth, textColor);
            }
        }
    }

    @SimpleEvent(description = "Triggered when a user selects a layer from the picker popup.")
    public void OnLayerSelected(String layerName) {
        // Forwards the name it is given unchanged to the layer-selected event.
        EventDispatcher.dispatchEvent(this, "OnLayerSelected", layerName);
    }

    @SimpleEvent(description = "Triggered when a user long presses a layer in the picker popup.")
    public void OnLayerLongPressed(String layerName) {
        EventDispatcher.dispatchEvent(this, "OnLayerLongPressed", layerName);
    }

    @SimpleEvent(description = "Triggered when a user dismisses the picker popup outside of it or selects a layer.")
    public void OnOutsidePicker() {
        // Fires with no arguments, so a handler cannot tell a dismissal from a selection from this
        // event alone.
        EventDispatcher.dispatchEvent(this, "OnOutsidePicker");
    }

    @SimpleEvent(description = "Triggered when a user enters text in the text input dialog.")
    public void TextEntered(String text, String userData) {
        // userData is returned as given, so one handler can tell apart several text dialogs.
        EventDispatcher.dispatchEvent(this, "TextEntered", text, userData);
    }

    @SimpleEvent(description = "Triggered when a user selects an item from a list dialog.")
    public void ListItemSelected(String word, String userData) {
        // The word comes from the list dialog's own array, so it matches the displayed row text.
        EventDispatcher.dispatchEvent(this, "ListItemSelected", word, userData);
    }

    @SimpleEvent(description = "Triggered when a user selects layers in the layer selection dialog.")
    public void LayersSelected(String layer1, String layer2, String userData) {
        // Both layer names arrive together with the userData passed to ShowLayerSelectionDialog.
        EventDispatcher.dispatchEvent(this, "LayersSelected", layer1, layer2, userData);
    }

    // Static accessors for the picker's state
    public static int getTextColor(CanvasPickerTools tools) {
        // Black unless SetAnchorComponent has stored another color.
        return tools.textColor;
    }

    public static int getBorderColor(CanvasPickerTools tools) {
        // Black unless SetAnchorComponent has stored another color.
        return tools.borderColor;
    }

    public static CanvasLayers getLayers(CanvasPickerTools tools) {
        // Null until Initialize has run.
        return tools.layers;
    }

    public static ListPopupWindow getPopupWindow(CanvasPickerTools tools) {
        // Null until Initialize has run; afterwards it is the single window used by every
        // ShowLayerPicker call.
        return tools.popupWindow;
    }
}
