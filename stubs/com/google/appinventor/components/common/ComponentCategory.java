// Stand-in for App Inventor's runtime (the host that loads this extension): the palette category
// that this extension's components name. Written from this project's callers.
package com.google.appinventor.components.common;

public enum ComponentCategory {
    EXTENSION
}
