/*
 * Robolectric tests that drive Main through the static Ui helpers, clicking settings and plan
 * buttons, answering file pickers and waiting on toasts, then check the results through Store,
 * Reminder and PdfInbox and by reading the written zip files. They cover a full backup and restore
 * of three purchases with their documents, an archive refused as a whole, a batch export of two
 * selected purchases, and a shared PDF queue up to its limit.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup and restore, batch export, the PDF queue. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Lists entry names in stored order, so callers can count entries or rely on position.
     */
    static List<String> entries(String name) throws Exception {
        List<String> out = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Ui.Files.file(name)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) out.add(entry.getName());
        }
        return out;
    }

    /**
     * Deleting the purchases before restoring means the later asserts can pass only if restore
     * recreated them.
     */
    @Test
    public void backupRestoresPurchasesWithTheirDocuments() throws Exception {
        String[] ids = new String[3];
        Main main = start();
        DocumentTest.pdf(Ui.Files.file("warranty.pdf"), 1);
        for (int i = 0; i < 3; i++) {
            ids[i] = purchase("Уред " + i, "2026-01-10", "2028-01-10").getString("id");
            Store.installDocument(main, ids[i], "receipt", DocumentTest.receipt("receipt.jpg"));
            Store.installDocument(main, ids[i], "warranty", Ui.Files.file("warranty.pdf"));
        }
        click(main, R.string.home_settings);
        click(main, R.string.t034);
        answer(main, picked("backup.zip"));
        until(() -> main.getString(R.string.t036).equals(toast()));
        // Three purchases with two documents each make six entries, so the archive holds exactly
        // one entry beyond the documents.
        assertEquals(7, entries("backup.zip").size());
        assertFalse(Reminder.showArchiveHint(main));
        // Each delete must report success, or the restore check below would pass on leftover data.
        for (String id : ids) assertTrue(Store.delete(main, id));
        click(main, R.string.t035);
        answer(main, picked("backup.zip"));
        // The restore toast carries the count 3, one per purchase in the archive.
        until(() -> main.getString(R.string.t037, 3).equals(toast()));
        for (String id : ids) {
            assertEquals("2028-01-10", Store.find(main, id).getString("expiry"));
            assertTrue(Store.photo(main, id, "receipt").isFile() && Store.pdf(main, id, "warranty").isFile());
        }
        // An archive with a bad entry stores nothing.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Ui.Files.file("bad.zip")))) {
            zip.putNextEntry(new ZipEntry("purchases-v1.json"));
            zip.write(new JSONArray().put(new JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("name", "Нов")).toString().getBytes());
            // This entry name begins with a parent-directory step, and the archive is expected to
            // be rejected even though its purchase list entry is readable.
            zip.putNextEntry(new ZipEntry("../evil.jpg"));
            zip.write(1);
        }
        click(main, R.string.home_settings);
        click(main, R.string.t035);
        answer(main, picked("bad.zip"));
        until(() -> main.getString(R.string.t038).equals(toast()));
        // Still three purchases, so the new purchase from the rejected archive was not added.
        assertEquals(3, Store.read(main).length());
    }

    @Test
    public void batchExportsJustTheSelection() throws Exception {
        for (String name : new String[]{"Първи", "Втори", "Трети"}) purchase(name, "2026-01-10", "2028-01-10");
        Main main = start();
        click(main, R.string.plan_batch);
        click(main, R.string.plan_export);
        // Export with nothing selected only shows a toast and opens no picker.
        assertEquals(main.getString(R.string.plan_select_one), toast());
        click(main, "Първи");
        click(main, "Трети");
        assertTrue(screen(main).contains(main.getString(R.string.plan_selected, 2)));
        click(main, R.string.plan_export);
        // The second export click is needed before the picker can be answered.
        click(main, R.string.plan_export);
        answer(main, picked("two.zip"));
        until(() -> main.getString(R.string.t036).equals(toast()));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Ui.Files.file("two.zip")))) {
            // Only the first entry is read, so the test relies on the purchase list being written
            // first, with the selection kept in click order.
            zip.getNextEntry();
            JSONArray saved = new JSONArray(new String(zip.readAllBytes()));
            assertEquals(2, saved.length());
            assertEquals("Трети", saved.getJSONObject(1).getString("name"));
        }
    }

    @Test
    public void sharedPdfQueuesAttachesAndLeaves() throws Exception {
        String id = purchase("Климатик", "2026-01-10", "2028-01-10").getString("id");
        DocumentTest.pdf(Ui.Files.file("shared.pdf"), 1);
        DocumentTest.pdf(Ui.Files.file("other.pdf"), 1);
        Main main = start(new Intent(Intent.ACTION_SEND).setType(Main.PDF).putExtra(Intent.EXTRA_STREAM, Ui.Files.uri("shared.pdf")));
        until(() -> screen(main).contains("shared.pdf"));
        click(main, R.string.plan_queue_add);
        answer(main, picked("other.pdf"));
        // Two queued PDFs, the shared one and the picked one, against PdfInbox.LIMIT.
        until(() -> screen(main).contains(main.getString(R.string.plan_queue_capacity, 2, PdfInbox.LIMIT)));
        click(main, R.string.plan_queue_attach);
        // Two successive choices, which the assert below shows end with a warranty PDF on the only
        // purchase.
        choose(0);
        choose(1);
        until(() -> !screen(main).contains("shared.pdf"));
        assertTrue(Store.pdf(main, id, "warranty").isFile());
        click(main, R.string.plan_queue_remove);
        assertTrue(PdfInbox.list(main).isEmpty());
        // A full queue refuses the eleventh PDF.
        for (int i = 0; i < PdfInbox.LIMIT; i++) PdfInbox.add(main, Ui.Files.uri("other.pdf"));
        click(main, R.string.plan_queue_add);
        answer(main, picked("shared.pdf"));
        until(() -> main.getString(R.string.t040).equals(toast()));
        // The size stays at LIMIT, so the refused add left the queue unchanged.
        assertEquals(PdfInbox.LIMIT, PdfInbox.list(main).size());
    }
}
