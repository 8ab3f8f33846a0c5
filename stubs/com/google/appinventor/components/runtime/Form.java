// Stand-in for App Inventor's runtime (the host that loads this extension): an app's Screen is an
// Activity that is its own container and receives its components' events. Written from this
// project's callers.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;

public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Context $context() {
        return this;
    }

    /** A Screen overrides this to handle the events of its components; unhandled here. */
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }
}
