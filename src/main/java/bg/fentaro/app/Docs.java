/*
 * Copies imported photos under a size cap and checks their pixel bounds, decodes images downscaled
 * and EXIF-oriented, and builds a multi-page PDF for one item. In pdf, the first page holds the
 * item's fields laid out with wrap, each call returning the next baseline. Each attached document
 * found through Store then gets one page per image, or one per page of an attached PDF, with the
 * pixels coming from read or DocumentPdf.render. Every page bitmap is recycled before the next one
 * is decoded.
 */
package bg.fentaro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class Docs {
    /**
     * Byte cap for importPhoto: 48 MiB, counted by copy as data streams in.
     */
    static final long IMAGE_MAX = 48L * 1024L * 1024L;

    /**
     * Returns a bitmap whose longest edge is at most max pixels, upscaling nothing; rotate applies
     * the file's EXIF orientation.
     */
    static Bitmap read(File file, int max, boolean rotate) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Invalid image");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Power-of-two subsampling keeps the decoded edge at most twice max. For example, 6000 px
        // with max 2200 fails at sample 1 (6000 > 4400) and stops at 2, giving 3000 px for the
        // exact scale below.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > max * 2)
            decode.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
        if (bitmap == null) throw new IOException("Bad image");
        Matrix matrix = new Matrix();
        if (rotate) {
            try {
                // If the EXIF read fails, the image is still returned, just unrotated.
                switch (new ExifInterface(file.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                    // Transpose and transverse are a quarter turn followed by a horizontal mirror.
                    case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                    default: break;
                }
            } catch (IOException ignored) {
            }
        }
        // Rotation does not change the longest edge, so the fit scale works on the decoded size.
        // In the 3000 px example it is 2200/3000, about 0.733; min with 1 keeps small images at
        // their size.
        float scale = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        // createBitmap may hand back the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (!matrix.isIdentity()) {
            Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (out != bitmap) bitmap.recycle();
            bitmap = out;
        }
        return bitmap;
    }

    /**
     * The byte count is checked before each write, so output never receives more than maxBytes;
     * exactly maxBytes passes. Neither stream is closed here.
     */
    static void copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
        if (input == null || output == null) throw new IOException();
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > maxBytes) throw new IOException("Too large");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Header-only decode that rejects unreadable images, edges over 25000 px, or over 220 million
     * pixels. For example, 20000 x 12000 is 240 million and fails.
     */
    static BitmapFactory.Options bounds(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                bounds.outWidth > 25_000 || bounds.outHeight > 25_000 ||
                (long) bounds.outWidth * bounds.outHeight > 220_000_000L)
            throw new IOException("Invalid image");
        return bounds;
    }

    /**
     * Order matters: the stream is copied and closed first, then validated, and only a valid file
     * is renamed into place. The input stream is always closed.
     */
    static void importPhoto(InputStream input, File temp, File destination) throws IOException {
        // The temporary file is always removed, whether the copy or the move failed or not.
        try {
            try (InputStream photo = input; OutputStream out = new FileOutputStream(temp)) {
                copy(photo, out, IMAGE_MAX);
            }
            bounds(temp);
            if (!temp.renameTo(destination)) throw new IOException("Could not save document");
        } finally {
            temp.delete();
        }
    }

    /**
     * Unrecognized or null types get an empty string, so no extension is appended.
     */
    static String extension(String mime) {
        if ("image/png".equals(mime)) return ".png";
        if ("image/webp".equals(mime)) return ".webp";
        if ("image/heif".equals(mime) || "image/heic".equals(mime)) return ".heic";
        if ("image/avif".equals(mime)) return ".avif";
        if ("image/gif".equals(mime)) return ".gif";
        if ("image/bmp".equals(mime) || "image/x-ms-bmp".equals(mime)) return ".bmp";
        return "image/jpeg".equals(mime) ? ".jpg" : "";
    }

    /**
     * Draws text at most six lines deep, 22 px apart, and returns the baseline after the last line
     * drawn. Null input returns y unchanged.
     */
    static int wrap(Canvas canvas, String value, Paint paint, int x, int y, int width) {
        if (value == null) return y;
        String text = value.replace('\n', ' ').trim();
        int line = 0;
        while (!text.isEmpty() && line < 6) {
            // breakText counts how many characters fit in width; zero means not even one fits,
            // which ends the loop.
            int count = paint.breakText(text, true, width, null);
            if (count < 1) break;
            if (count < text.length()) {
                // Backs up to the last space so words are not split; with no space after index 0,
                // the hard break stands.
                int space = text.lastIndexOf(' ', count - 1);
                if (space > 0) count = space;
            }
            String part = text.substring(0, count);
            text = text.substring(count).trim();
            // The sixth line gets an ellipsis only when text is still left over.
            canvas.drawText(part + (line == 5 && !text.isEmpty() ? "…" : ""), x, y, paint);
            y += 22;
            line++;
        }
        return y;
    }

    /**
     * Writes to output only after every page is finished, so a failing attachment leaves output
     * untouched. A missing id becomes an IOException, and the document is closed in every case.
     */
    static void pdf(Context context, JSONObject item, OutputStream output) throws IOException {
        context = LocalePrefs.localized(context);
        if (output == null) throw new IOException();
        PdfDocument out = new PdfDocument();
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            PdfDocument.Page page = out.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
            Canvas canvas = page.getCanvas();
            paint.setColor(0xFF006650);
            paint.setTextSize(15);
            wrap(canvas, context.getString(R.string.t159), paint, 42, 58, 510);
            paint.setColor(0xFF152C26);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(24);
            // The value returned by wrap plus a 23 px gap places the first field below however
            // many lines the name took.
            int y = wrap(canvas, item.optString("name"), paint, 42, 103, 510) + 23;
            paint.setTextSize(15);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            String[] metadata = {
                    context.getString(R.string.t068) + item.optString("shop", ""),
                    context.getString(R.string.t160) + Store.show(context, item.optString("purchase")),
                    context.getString(R.string.t161) + Store.show(context, item.optString("expiry")),
                    context.getString(R.string.t069) + item.optString("serial", ""),
            };
            // Each field starts 7 px below the previous one's last line, so wrapped values push
            // the rest down.
            for (String row : metadata) y = wrap(canvas, row, paint, 42, y, 510) + 7;
            JSONObject receiptDetails = item.optJSONObject("receipt_details");
            if (receiptDetails != null) {
                String number = receiptDetails.optString("number"),
                        time = receiptDetails.optString("time"),
                        amount = ReceiptFields.amount(context, receiptDetails),
                        memory = receiptDetails.optString("memory");
                if (!number.isEmpty()) y = wrap(canvas, context.getString(R.string.t162) + number, paint, 42, y, 510) + 7;
                if (!time.isEmpty()) y = wrap(canvas, context.getString(R.string.t163) + time, paint, 42, y, 510) + 7;
                if (!amount.isEmpty()) y = wrap(canvas, context.getString(R.string.t164) + amount, paint, 42, y, 510) + 7;
                if (!memory.isEmpty()) y = wrap(canvas, context.getString(R.string.t165) + memory, paint, 42, y, 510) + 7;
            }
            // Only files that exist are counted, matching the pages added in the loop below.
            int attachments = 0;
            for (String kind : Store.KEYS)
                if (Store.document(context, item.getString("id"), kind).isFile()) attachments++;
            wrap(canvas, attachments == 0 ? context.getString(R.string.t166)
                    : context.getString(R.string.t167) + attachments, paint, 42, y + 20, 510);
            out.finishPage(page);
            // Page 1 is the summary, so attachment pages start at 2.
            int number = 2;
            for (int index = 0; index < Store.KEYS.length; index++) {
                File file = Store.document(context, item.getString("id"), Store.KEYS[index]);
                if (!file.isFile()) continue;
                boolean pdf = DocumentPdf.isPdf(file);
                int pages = pdf ? DocumentPdf.pages(file) : 1;
                for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
                    Bitmap image = pdf
                            ? DocumentPdf.render(file, pageIndex, pages > 5 ? 850 : 1350)
                            : read(file, 2200, true);
                    try {
                        PdfDocument.Page next = out.startPage(new PdfDocument.PageInfo
                                .Builder(595, 842, number++).create());
                        Canvas nextCanvas = next.getCanvas();
                        nextCanvas.drawText(context.getString(Store.NAMES[index])
                                        + (pages > 1 ? "  " + (pageIndex + 1) + "/" + pages : ""),
                                42, 51, paint);
                        // Fits the image into a 511 x 745 box under the caption, centred
                        // horizontally with its top at 68. A 2200 x 1650 image takes min(0.232,
                        // 0.452) and draws at about 511 x 383.
                        float scale = Math.min(511f / image.getWidth(), 745f / image.getHeight());
                        float width = image.getWidth() * scale, height = image.getHeight() * scale;
                        nextCanvas.drawBitmap(image, null, new RectF((595f - width) / 2f, 68f,
                                (595f + width) / 2f, 68f + height), paint);
                        out.finishPage(next);
                    } finally {
                        // Recycled even when drawing fails, so at most one page bitmap is alive at
                        // a time.
                        image.recycle();
                    }
                }
            }
            out.writeTo(output);
        } catch (JSONException error) {
            throw new IOException(error);
        } finally {
            out.close();
        }
    }
}
