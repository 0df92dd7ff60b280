/*
 * Finds receipt data and purchase dates in an image or PDF by first looking for a receipt QR code
 * and otherwise running Tesseract OCR in Bulgarian and English. open copies the language data from
 * the app assets into app storage when needed and returns an initialized engine that the caller
 * must recycle. scanPurchase and identifyReceipt look only at the first and last PDF page, or at
 * the single image. scanBitmap takes ownership of its bitmap and adds each OCR pass's text to the
 * text PurchaseDate.find reads.
 */
package bg.fentaro.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** OCR with Bulgarian and English data, receipt QR inspection and purchase-date analysis. */
final class WarrantyOcr {

    static TessBaseAPI open(Context context) throws IOException {
        File parent = new File(context.getFilesDir(), "ocr-4.1.0");
        File directory = new File(parent, "tessdata");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("OCR directory");
        }
        for (String code : new String[]{"bul", "eng"}) {
            File file = new File(directory, code + ".traineddata");
            // A missing file has length 0, so both a missing file and a truncated one under
            // 1,000,000 bytes are copied again from the assets.
            if (file.length() < 1_000_000L) {
                // The data is written to a .new file and then renamed, so an interrupted copy
                // never leaves a partial .traineddata file; the finally deletes the temporary file
                // on any failure.
                File temporary = new File(directory, code + ".new");
                boolean finished = false;
                try {
                    try (InputStream input = context.getAssets().open("tessdata/" + file.getName());
                         OutputStream output = new FileOutputStream(temporary)) {
                        Docs.copy(input, output, 12 * 1024 * 1024L);
                    }
                    if (!temporary.renameTo(file)) throw new IOException("OCR data");
                    finished = true;
                } finally {
                    if (!finished) temporary.delete();
                }
            }
        }
        TessBaseAPI api = new TessBaseAPI();
        boolean initialized = false;
        try {
            // The engine gets the parent folder, not tessdata, because Tesseract looks for a
            // tessdata subfolder under the given path; "bul+eng" loads both models together.
            initialized = api.init(parent.getAbsolutePath(), "bul+eng");
            if (!initialized) throw new IOException("OCR init");
        } finally {
            // The native engine is freed if init returns false or throws; on success the caller
            // owns it.
            if (!initialized) api.recycle();
        }
        return api;
    }

    static String pass(TessBaseAPI api, Bitmap bitmap, int segmentationMode) {
        // The engine keeps its mode between calls, so every pass sets the mode it needs.
        api.setPageSegMode(segmentationMode);
        api.setImage(bitmap);
        String text = api.getUTF8Text();
        return text == null ? "" : text;
    }

    /**
     * Only the first PDF page is read. The bitmap is loaded before the engine is opened, so it is
     * still recycled if open throws.
     */
    static String scan(Context context, File source) throws IOException {
        Bitmap bitmap = DocumentPdf.isPdf(source)
                ? DocumentPdf.render(source, 0, 2_040)
                : Docs.read(source, 2_400, true);
        try {
            TessBaseAPI api = open(context);
            try {
                return pass(api, bitmap, TessBaseAPI.PageSegMode.PSM_AUTO);
            } finally {
                api.recycle();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /** Decodes a receipt QR code from a copy of the bitmap scaled down to at most 1670 pixels. */
    static ReceiptQr.Data receiptQr(Bitmap bitmap, LocalDate today) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 3340x2000 image gives scale 0.5 and a 1670x1000 copy. Smaller images keep
        // scale 1 and are not copied.
        float scale = Math.min(1f, 1_670f / longest);
        Bitmap candidate = scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try {
            int width = candidate.getWidth(), height = candidate.getHeight();
            int[] pixels = new int[width * height];
            candidate.getPixels(pixels, 0, width, 0, 0, width, height);
            return ReceiptQr.scanDetails(width, height, pixels, today);
        } finally {
            // Only the scaled copy is freed; the caller still owns the original bitmap.
            if (candidate != bitmap) candidate.recycle();
        }
    }

    static ReceiptQr.Data identifyReceipt(File source, LocalDate today) throws IOException {
        if (DocumentPdf.isPdf(source)) {
            int pages = DocumentPdf.pages(source), last = pages - 1;
            // A single-page PDF checks page 0 only once.
            int[] checked = pages == 1 ? new int[]{0} : new int[]{0, last};
            for (int page : checked) {
                Bitmap rendered = DocumentPdf.render(source, page, 1_900);
                try {
                    ReceiptQr.Data data = receiptQr(rendered, today);
                    if (data != null) return data;
                } finally {
                    rendered.recycle();
                }
            }
            return null;
        }
        Bitmap bitmap = Docs.read(source, 2_100, true);
        try {
            return receiptQr(bitmap, today);
        } finally {
            bitmap.recycle();
        }
    }

    /** Analyses the first and last PDF page, or the image; a receipt QR code ends the search. */
    static PurchaseDate.Result scanPurchase(Context context, File source, LocalDate today,
                                            AtomicBoolean cancelled) throws IOException {
        if (DocumentPdf.isPdf(source)) {
            int pages = DocumentPdf.pages(source), last = pages - 1;
            PurchaseDate.Result suggestions = new PurchaseDate.Result("", Collections.emptyList());
            int[] checked = pages == 1 ? new int[]{0} : new int[]{0, last};
            for (int page : checked) {
                // Cancellation is checked only between pages and returns whatever was gathered so
                // far.
                if (cancelled.get()) break;
                PurchaseDate.Result result = scanBitmap(context,
                        DocumentPdf.render(source, page, 1_900), today, cancelled);
                if (result.receipt != null) return result;
                // A page replaces the kept result when the kept one has no options yet or when the
                // new page has a suggested date. A suggestion on the last page therefore beats the
                // first page, but options without a suggestion never displace an earlier result.
                if (suggestions.options.isEmpty() || !result.suggested.isEmpty()) suggestions = result;
            }
            return suggestions;
        }
        return scanBitmap(context, Docs.read(source, 2_900, true), today, cancelled);
    }

    static PurchaseDate.Result scanBitmap(Context context, Bitmap bitmap,
                                          LocalDate today, AtomicBoolean cancelled) throws IOException {
        try {
            ReceiptQr.Data receipt = null;
            try {
                if (!cancelled.get()) receipt = receiptQr(bitmap, today);
            } catch (RuntimeException | LinkageError ignored) {
                // QR decoding failures fall back to OCR.
            }
            if (receipt != null) {
                // A QR date becomes both the suggestion and the only option.
                return new PurchaseDate.Result(receipt.date.toString(),
                        Collections.singletonList(receipt.date.toString()), receipt);
            }
            // Returns an empty result without opening the OCR engine.
            if (cancelled.get()) return new PurchaseDate.Result("", Collections.emptyList());
            TessBaseAPI api = open(context);
            try {
                String text = pass(api, bitmap, TessBaseAPI.PageSegMode.PSM_AUTO);
                // When nothing is found, try a sparse-text pass over the lower
                // two thirds of a portrait image, then over the whole page.
                PurchaseDate.Result first = PurchaseDate.find(text, today);
                if (!first.suggested.isEmpty() || cancelled.get()) return first;
                // Example: a 1500x3000 portrait page gives top 1000, so the sparse pass reads rows
                // 1000 to 2999.
                if (bitmap.getHeight() > bitmap.getWidth() && bitmap.getHeight() > 200) {
                    int top = bitmap.getHeight() / 3;
                    Bitmap lower = Bitmap.createBitmap(bitmap, 0, top,
                            bitmap.getWidth(), bitmap.getHeight() - top);
                    try {
                        // Text adds up across passes, so each find call sees every pass made so
                        // far.
                        text += "\n\n" + pass(api, lower, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                    } finally {
                        // The check keeps the caller's bitmap alive if createBitmap returns the
                        // source itself.
                        if (lower != bitmap) lower.recycle();
                    }
                    PurchaseDate.Result lowerFirst = PurchaseDate.find(text, today);
                    if (!lowerFirst.suggested.isEmpty() || cancelled.get()) return lowerFirst;
                }
                // The full-page sparse pass also runs for landscape or small images, which skip
                // the crop.
                text += "\n\n" + pass(api, bitmap, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                return PurchaseDate.find(text, today);
            } finally {
                api.recycle();
            }
        } finally {
            bitmap.recycle();
        }
    }
}
