/*
 * Stand-in for the platform PdfRenderer, which Robolectric lacks: a Robolectric shadow that opens
 * the descriptor's file with Apache PDFBox, counts its pages and renders a page into the bitmap.
 */
package bg.fentaro.app.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Reads the whole file into one PDFBox document that every opened page shares, and each page takes
 * its size from its crop box rounded to whole points.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The platform class refuses to open a page while another is still open, but this shadow
        // does not check for that.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
        ((Page) Shadow.extract(page)).open(document, index);
        return page;
    }

    @Implementation
    protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        PDDocument document;
        int index;
        PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        void open(PDDocument document, int index) {
            this.document = document;
            this.index = index;
            box = document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() { return Math.round(box.getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box.getHeight()); }

        /** Draws the whole page scaled to the bitmap; clip and transform are not used here. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            try {
                // The mode argument is ignored as well. The copy is cut to the smaller of the
                // bitmap and the rendered image.
                BufferedImage image = new PDFRenderer(document).renderImage(index,
                        (float) bitmap.getWidth() / getWidth());
                int width = Math.min(bitmap.getWidth(), image.getWidth()), height = Math.min(bitmap.getHeight(), image.getHeight());
                bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }

        @Implementation
        protected void close() {}
    }
}
