// Stand-in for App Inventor's runtime (the host that loads this extension): hands a component's
// event and its arguments to the Form the component was created in. Written from this project's
// callers.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        return component.getDispatchDelegate().dispatchEvent(component, eventName, args);
    }
}
