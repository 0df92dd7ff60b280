/*
 * Detects PDF attachments and uses the platform PdfRenderer to count or rasterize their pages.
 * Each call opens its own read-only descriptor and renderer, which try-with-resources closes.
 * Runtime failures from the renderer surface as IOException so callers handle a single exception
 * type.
 */
package bg.fentaro.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class DocumentPdf {
    /**
     * Largest page count pages accepts; 0 is also rejected.
     */
    static final int LIMIT = 20;

    /**
     * Judged by file name suffix only; content is not checked until a renderer opens it.
     */
    static boolean isPdf(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    static int pages(File file) throws IOException {
        try (ParcelFileDescriptor source = ParcelFileDescriptor.open(
                     file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(source)) {
            int pages = renderer.getPageCount();
            if (pages < 1 || pages > LIMIT) throw new IOException("PDF page limit");
            return pages;
        } catch (RuntimeException error) {
            // PdfRenderer reports damaged or password-protected files with runtime exceptions;
            // these are wrapped here.
            throw new IOException("PDF is unreadable or encrypted", error);
        }
    }

    static Bitmap render(File file, int pageIndex, int targetEdge) throws IOException {
        try (ParcelFileDescriptor source = ParcelFileDescriptor.open(
                     file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(source);
             PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            int width = page.getWidth(), height = page.getHeight();
            if (width < 1 || height < 1) throw new IOException("PDF page size");
            // Scales the longest side to targetEdge. For example, a 595 x 842 page at 1350 gets
            // scale 1.603 and becomes 954 x 1350 pixels.
            double scale = (double) targetEdge / Math.max(width, height);
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.max(1, (int) Math.round(width * scale)),
                    Math.max(1, (int) Math.round(height * scale)),
                    Bitmap.Config.ARGB_8888);
            try {
                // Rendering draws over the bitmap's current pixels, so a white fill makes pages
                // that lack their own background come out white rather than transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } catch (RuntimeException error) {
                // A bitmap that failed to render is freed, so callers only ever receive a finished
                // page.
                bitmap.recycle();
                throw error;
            }
        } catch (RuntimeException error) {
            // Also catches errors from opening the file or from a page index outside the document.
            throw new IOException("PDF could not render", error);
        }
    }
}
