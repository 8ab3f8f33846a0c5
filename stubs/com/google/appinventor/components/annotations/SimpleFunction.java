// Stand-in for App Inventor's runtime (the host that loads this extension): a marker with the
// elements the extension sets. Written from this project's callers.
package com.google.appinventor.components.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimpleFunction {
    String description() default "";
}
