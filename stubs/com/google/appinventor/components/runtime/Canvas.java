// Stand-in for App Inventor's runtime (the host that loads this extension): the Canvas component,
// a plain view that fills the Screen's content, so that it is laid out and its background drawn.
// Written from this project's callers.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.view.ViewGroup;

public class Canvas extends AndroidViewComponent {
    private final View view;

    public Canvas(ComponentContainer container) {
        super(container);
        view = new View(container.$context());
        container.$form().addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getView() {
        return view;
    }
}
