// Stand-in for App Inventor's runtime (the host that loads this extension): reads an app's media,
// which are the app's assets. Written from this project's callers.
package com.google.appinventor.components.runtime.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.appinventor.components.runtime.Form;

import java.io.IOException;
import java.io.InputStream;

public final class MediaUtil {
    private MediaUtil() {
    }

    public static BitmapDrawable getBitmapDrawable(Form form, String mediaPath) throws IOException {
        try (InputStream in = form.getAssets().open(mediaPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode media: " + mediaPath);
            }
            return new BitmapDrawable(form.getResources(), bitmap);
        }
    }
}
