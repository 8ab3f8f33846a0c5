// Stand-in for App Inventor's runtime (the host that loads this extension): the base of a
// component that shows nothing on the Screen. Written from this project's callers.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
    private final Form owner;

    protected AndroidNonvisibleComponent(Form form) {
        this.owner = form;
    }

    @Override
    public Form getDispatchDelegate() {
        return owner;
    }
}
