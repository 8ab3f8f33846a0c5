// Stand-in for App Inventor's runtime (the host that loads this extension): an option list whose
// constants stand for an underlying value. Written from this project's callers.
package com.google.appinventor.components.common;

public interface OptionList<T> {
    T toUnderlyingValue();
}
