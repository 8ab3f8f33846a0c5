// Stand-in for App Inventor's runtime (the host that loads this extension): a component that
// belongs to a Form, which handles its events. Written from this project's callers.
package com.google.appinventor.components.runtime;

public interface Component {
    Form getDispatchDelegate();
}
