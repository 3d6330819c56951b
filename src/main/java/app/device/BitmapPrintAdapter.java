/*
 * Presents a single bitmap to the Android print framework as a one-page PDF. onLayout announces
 * one page. onWrite draws the bitmap scaled onto that page and streams the PDF to the file
 * descriptor the framework supplies.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

public final class BitmapPrintAdapter extends PrintDocumentAdapter {
    public final Bitmap bitmap;

    public BitmapPrintAdapter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
            LayoutResultCallback cb, Bundle e) {
        if (c.isCanceled()) {
            cb.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("تجربة الطابعة.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Passing true tells the framework the layout changed, so it asks for the content again.
        cb.onLayoutFinished(info, true);
    }

    @Override
    public final void onWrite(PageRange[] p, ParcelFileDescriptor f, CancellationSignal c,
            WriteResultCallback cb) {
        PdfDocument doc = new PdfDocument();
        // Page size is in PDF points. Width is fixed at 164, and height keeps the aspect ratio
        // with a floor of 72, so a 384x600 bitmap gives 600*164/384 = 256.
        int w = 164;
        int h = Math.max(72, bitmap.getHeight() * w / bitmap.getWidth());
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(w, h, 1).create());
        page.getCanvas().drawBitmap(bitmap, null, new Rect(0, 0, w, h), null);
        doc.finishPage(page);
        try {
            try (FileOutputStream out = new FileOutputStream(f.getFileDescriptor())) {
                doc.writeTo(out);
                // Requested ranges are ignored, and the whole single page is reported as written.
                cb.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            }
        } catch (Exception e) {
            cb.onWriteFailed(e.getMessage());
        } finally {
            // The document is closed whether writing succeeded or failed.
            doc.close();
        }
    }
}
