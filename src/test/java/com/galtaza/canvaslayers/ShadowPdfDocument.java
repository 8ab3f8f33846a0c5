package com.galtaza.canvaslayers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only: Android's PdfDocument has no native backing under Robolectric. This shadow gives each
 * page a bitmap canvas of the page's size, records the finished pages as "WIDTHxHEIGHT" and writes
 * that record as the document's bytes.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    static final List<String> finishedPages = new ArrayList<>();

    @RealObject
    private PdfDocument document;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finishedPages.add(page.getInfo().getPageWidth() + "x" + page.getInfo().getPageHeight());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        out.write(("%PDF " + finishedPages).getBytes());
    }

    @Implementation
    protected void close() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(document, "mCloseGuard"), "close");
    }
}
