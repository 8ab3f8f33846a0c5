// Stand-in for App Inventor's runtime (the host that loads this extension): the base of a
// component that shows an Android view on the Screen. Written from this project's callers.
package com.google.appinventor.components.runtime;

import android.view.View;

public abstract class AndroidViewComponent implements Component {
    private final Form owner;

    protected AndroidViewComponent(ComponentContainer container) {
        this.owner = container.$form();
    }

    public abstract View getView();

    @Override
    public Form getDispatchDelegate() {
        return owner;
    }
}
