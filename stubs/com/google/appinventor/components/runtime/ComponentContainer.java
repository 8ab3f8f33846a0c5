// Stand-in for App Inventor's runtime (the host that loads this extension): what a component is
// created in. Written from this project's callers.
package com.google.appinventor.components.runtime;

import android.content.Context;

public interface ComponentContainer {
    Form $form();

    Context $context();
}
