/*
 * Drives Main through scanning, attaching, viewing, removing and exporting documents under
 * Robolectric. Helper methods write test images and PDFs into the folder that Ui.Files serves as
 * another app's files. The tests click through menus, answer Main's pending request with a content
 * URI, and wait with Ui.until for work that ends off the UI thread, so the order click, choose,
 * answer, until matters. Each test then checks what Store kept per purchase and kind, the
 * "receipt" or "warranty" files it wrote, and the toasts or dialogs shown.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan a receipt, attach, view, remove and export documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /**
     * Payload of the generated receipt QR. The scan test expects it to come back as the date
     * 05.03.2024, the number 0042, the time, the total and the code, stored with the identity
     * AB123456:42:2024-03-05.
     */
    static final String QR = "AB123456*0042*2024-03-05*14:22:10*59.90";

    /**
     * Writes the bitmap as a JPEG at quality 95. The try-with-resources closes the stream whatever
     * compress does.
     */
    static void jpeg(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); }
    }

    /** A photo of a receipt whose QR code holds QR. */
    static File receipt(String name) throws Exception {
        // The QR is encoded at 400 by 400 pixels and painted as one black pixel per set bit onto a
        // white 600 by 800 page. The offset (100, 200) keeps a white margin around it and keeps it
        // inside the page: 100 + 400 = 500 ≤ 600 and 200 + 400 = 600 ≤ 800.
        BitMatrix matrix = new QRCodeWriter().encode(QR, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (matrix.get(x, y)) bitmap.setPixel(100 + x, 200 + y, 0xFF000000);
        File file = Ui.Files.file(name);
        jpeg(bitmap, file);
        return file;
    }

    /** A photo of printed lines. */
    static void printed(File file, String... lines) throws Exception {
        // Height grows by 80 pixels per line over a 300 pixel base, matching the baseline step
        // below. For example, three lines give a 1000 by 540 image with baselines at 120, 200 and
        // 280.
        Bitmap bitmap = Bitmap.createBitmap(1000, 300 + 80 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        // Each new Canvas draws onto the same bitmap, in the default black paint at 44 px, 40 px
        // from the left edge.
        for (int i = 0; i < lines.length; i++) new Canvas(bitmap).drawText(lines[i], 40, 120 + 80 * i, paint);
        jpeg(bitmap, file);
    }

    /**
     * Writes a valid PDF with the given number of default-size pages, each showing "Warranty page
     * N" in Helvetica 40, so page counts can be checked after attaching or exporting.
     */
    static void pdf(File file, int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                // Each page's content stream must be closed before the document is saved, which
                // this inner try-with-resources ensures.
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 40);
                    text.newLineAtOffset(100, 600);
                    text.showText("Warranty page " + i);
                    text.endText();
                }
            }
            document.save(file);
        }
    }


    /**
     * Opens the home scan menu, takes its entry at index 1 and answers the file request with
     * receipt.jpg. Callers must have written that file first with receipt().
     */
    static void scan(Main main) {
        click(main, R.string.home_scan);
        choose(1);
        answer(main, picked("receipt.jpg"));
    }

    @Test
    public void scansAReceiptQrAndNamesTheSameReceiptAgain() throws Exception {
        receipt("receipt.jpg");
        Main main = start();
        scan(main);
        // Recognition finishes off the UI thread, so the prefilled form is awaited rather than
        // checked right after answer.
        until(() -> shows(main.getString(R.string.t012)));
        String form = texts(dialog().getWindow().getDecorView());
        assertTrue(form, form.contains(main.getString(R.string.t010) + ": 05.03.2024"));
        for (String value : new String[]{"0042", "14:22:10", "59.90", "AB123456"}) assertTrue(form, form.contains(value));
        type(main, R.string.t007, "Прахосмукачка");
        click(main, R.string.t012);
        JSONObject saved = Store.read(main).getJSONObject(0);
        assertEquals("2024-03-05", saved.getString("purchase"));
        // The identity drops the leading zeros of the receipt number: 0042 is stored as 42.
        assertEquals("AB123456:42:2024-03-05", saved.getString("receipt_identity"));
        // The stored hash is that of the picked source file, so the later rescan of the very same
        // bytes can be matched.
        assertEquals(ReceiptMatch.hash(Ui.Files.file("receipt.jpg")), saved.getString("receipt_sha"));
        assertTrue(Store.photo(main, saved.getString("id"), "receipt").isFile());
        // The same image is scanned again, now that a purchase holds it, and must be named as that
        // purchase's receipt.
        scan(main);
        until(() -> shows(main.getString(R.string.doc_same_receipt)));
        assertNotNull(find(dialog().getWindow().getDecorView(), main.getString(R.string.doc_same_hint, "Прахосмукачка")));
    }

    @Test
    public void readsThePurchaseDateOfAPhotoByOcr() throws Exception {
        Main main = start();
        click(main, R.string.home_scan);
        // Index 0 is the entry backed by CameraFile. The photo is written where CameraFile.file
        // points and the result Intent carries no data, so Main must read that file.
        choose(0);
        printed(CameraFile.file(main), "Дата на покупка 12.03.2024");
        answer(main, new Intent());
        until(() -> shows(main.getString(R.string.t012)));
        String form = texts(dialog().getWindow().getDecorView());
        assertTrue(form, form.contains(main.getString(R.string.t010) + ": 12.03.2024"));
    }

    /**
     * Opens the attach menu on the details screen, picks the document kind and the source by
     * index, and answers with file. Tests use kind 0 for what they later find as "receipt" and
     * kind 1 for "warranty"; source 1 carries images and source 2 PDFs.
     */
    static void attach(Main main, int kind, int source, String file, boolean replace) throws Exception {
        click(main, R.string.t019);
        choose(kind);
        // Fails both when an unexpected replace confirmation shows and when an expected one is
        // missing.
        assertEquals(replace, shows(main.getString(R.string.doc_confirm_replace)));
        if (replace) click(main, R.string.doc_replace);
        choose(source);
        answer(main, picked(file));
    }

    @Test
    public void attachesViewsPagesRemovesAndRefusesABadPdf() throws Exception {
        JSONObject p = purchase("Хладилник", "2026-01-10", TODAY.plusYears(1).toString());
        String id = p.getString("id");
        pdf(Ui.Files.file("warranty.pdf"), 2);
        // Starts like a PDF but has no body, so attaching it must end in the bad-PDF toast and
        // store no warranty.
        Files.write(Ui.Files.file("bad.pdf").toPath(), "%PDF-1.4 broken".getBytes());
        Main main = start();
        main.details(id);
        attach(main, 1, 2, "bad.pdf", false);
        until(() -> main.getString(R.string.doc_bad_pdf).equals(toast()));
        assertFalse(Store.document(main, id, "warranty").isFile());
        attach(main, 1, 2, "warranty.pdf", false);
        until(() -> main.getString(R.string.doc_added).equals(toast()));
        assertTrue(Store.pdf(main, id, "warranty").isFile());
        click(main, R.string.t020);
        // The viewer title is t023 with page and count. Previous is disabled on page 1 and next on
        // the last page.
        until(() -> shows(main.getString(R.string.t023, 1, 2)));
        assertFalse(find(dialog().getWindow().getDecorView(), main.getString(R.string.doc_previous)).isEnabled());
        click(main, R.string.doc_next);
        until(() -> shows(main.getString(R.string.t023, 2, 2)));
        assertTrue(find(dialog().getWindow().getDecorView(), main.getString(R.string.doc_previous)).isEnabled());
        assertFalse(find(dialog().getWindow().getDecorView(), main.getString(R.string.doc_next)).isEnabled());
        // Closes the viewer before attaching again.
        click(main, android.R.string.ok);
        // A second document of the same kind asks first and replaces the first.
        receipt("photo.jpg");
        // Replacing the PDF warranty with a photo must also delete the old PDF, so the wait checks
        // both files together.
        attach(main, 1, 1, "photo.jpg", true);
        until(() -> Store.photo(main, id, "warranty").isFile() && !Store.pdf(main, id, "warranty").isFile());
        // After removal, no warranty file of either form remains.
        click(main, R.string.doc_remove_document);
        assertFalse(Store.document(main, id, "warranty").exists());
    }

    @Test
    public void aReceiptAttachedTwiceIsNamedAsDuplicate() throws Exception {
        JSONObject first = purchase("Телефон", "2024-03-05", TODAY.plusYears(1).toString());
        String firstId = first.getString("id");
        JSONObject second = purchase("Таблет", "2024-03-05", TODAY.plusYears(1).toString());
        receipt("receipt.jpg");
        Main main = start();
        main.details(first.getString("id"));
        attach(main, 0, 1, "receipt.jpg", false);
        until(() -> main.getString(R.string.doc_added).equals(toast()));
        assertEquals("AB123456:42:2024-03-05", Store.find(main, first.getString("id")).getString("receipt_identity"));
        main.details(second.getString("id"));
        attach(main, 0, 1, "receipt.jpg", false);
        // The note names the purchase that already holds this receipt. Cancelling must leave the
        // second purchase without a receipt file.
        until(() -> shows(main.getString(R.string.doc_dup_note, "Телефон")));
        click(main, android.R.string.cancel);
        assertFalse(Store.document(main, second.getString("id"), "receipt").isFile());
    }

    @Test
    public void aPdfNamedInCapitalsIsStoredAsPdf() throws Exception {
        String id = purchase("Скенер", "2026-01-10", TODAY.plusYears(1).toString()).getString("id");
        Main main = start();
        pdf(Ui.Files.file("SCAN.PDF"), 2);
        // Store.installDocument is called directly, skipping the UI; the upper-case .PDF extension
        // must still end up stored as a PDF.
        Store.installDocument(main, id, "warranty", Ui.Files.file("SCAN.PDF"));
        assertTrue(Store.pdf(main, id, "warranty").isFile());
    }

    @Test
    public void exportsASummaryPagePlusOnePagePerAttachedPage() throws Exception {
        JSONObject p = purchase("Телевизор", "2026-01-10", TODAY.plusYears(1).toString());
        String id = p.getString("id");
        Main main = start();
        pdf(Ui.Files.file("warranty.pdf"), 2);
        Store.installDocument(main, id, "warranty", Ui.Files.file("warranty.pdf"));
        Store.installDocument(main, id, "receipt", receipt("receipt.jpg"));
        main.details(id);
        click(main, R.string.doc_export_pdf);
        // The export asks for a destination, and the provider's openFile lets Main write
        // export.pdf into the test folder.
        answer(main, picked("export.pdf"));
        until(() -> main.getString(R.string.t024).equals(toast()));
        try (PDDocument exported = Loader.loadPDF(Ui.Files.file("export.pdf"))) {
            assertEquals(4, exported.getNumberOfPages());
        }
    }
}
