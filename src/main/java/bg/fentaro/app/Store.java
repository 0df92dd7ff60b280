/*
 * Keeps the purchase list as one JSON array string under "list" in the private "warranty"
 * preferences. Every change reads the whole array, edits it and writes it back synchronously. Each
 * purchase's receipt and warranty documents live in the app files directory as id_field.jpg or
 * id_field.pdf. photo validates every file name it builds, and pdf and document go through photo.
 * installDocument swaps files in through a temporary copy and a backup so a failed save can be
 * rolled back, and sameReceipts uses both receipt keys and file hashes to find earlier purchases
 * with the same receipt.
 */
package bg.fentaro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** SharedPreferences persistence and confined document identifiers. */
final class Store {
    /**
     * Used only when the app language is Bulgarian. Other languages get the locale's medium date
     * style.
     */
    static final DateTimeFormatter SHOW =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * KEYS and NAMES are parallel arrays: KEYS[i] is the document field and NAMES[i] its label
     * resource.
     */
    static final String[] KEYS = {"receipt", "warranty"};
    static final int[] NAMES = {R.string.t074, R.string.t105};

    static JSONArray read(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences("warranty", Context.MODE_PRIVATE);
            // A missing value parses as "[]". Corrupt data yields an empty array instead of an
            // exception, so callers see no purchases.
            return new JSONArray(p.getString("list", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    static boolean write(Context c, JSONArray a) {
        SharedPreferences p = c.getSharedPreferences("warranty", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether the write succeeded, and installDocument
        // relies on that result for its rollback.
        return p.edit().putString("list", a.toString()).commit();
    }

    /**
     * Returns the first match, parsed fresh from storage. Changes to it are kept only after a put.
     */
    static JSONObject find(Context c, String id) {
        JSONArray a = read(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) return p;
        }
        return null;
    }

    static boolean put(Context c, JSONObject purchase) {
        JSONArray a = read(c);
        String id = purchase.optString("id");
        try {
            // A matching id is replaced in place, keeping its position; otherwise the purchase is
            // appended. A non-object entry makes getJSONObject throw, and put then returns false.
            for (int i = 0; i < a.length(); i++) {
                if (id.equals(a.getJSONObject(i).optString("id"))) {
                    a.put(i, purchase);
                    return write(c, a);
                }
            }
            a.put(purchase);
            return write(c, a);
        } catch (Exception e) { return false; }
    }

    static boolean delete(Context c, String id) {
        JSONArray a = read(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) {
                a.remove(i);
                // Document files are removed only after the list is saved. The result does not
                // depend on whether those files existed or were deleted.
                if (!write(c, a)) return false;
                for (String f : KEYS) removeDocument(c, id, f);
                return true;
            }
        }
        return false;
    }

    /** The UUID check is the path traversal boundary for saved photos. */
    static File photo(Context c, String id, String field) {
        // The id must be 36 lowercase hex or hyphen characters and the field one of the two keys.
        // Anything else throws, so no path separator or other name can reach the File.
        if (!id.matches("[0-9a-f-]{36}") || !("warranty".equals(field)
                || "receipt".equals(field))) throw new IllegalArgumentException();
        return new File(c.getFilesDir(), id + "_" + field + ".jpg");
    }

    static File pdf(Context c, String id, String field) {
        File image = photo(c, id, field);
        // The id cannot contain ".jpg", so only the extension changes.
        return new File(c.getFilesDir(), image.getName().replace(".jpg", ".pdf"));
    }

    static File document(Context c, String id, String field) {
        File pdf = pdf(c, id, field);
        // When both files exist, the PDF wins.
        return pdf.isFile() ? pdf : photo(c, id, field);
    }

    static boolean removeDocument(Context c, String id, String field) {
        File image = photo(c, id, field);
        File pdf = pdf(c, id, field);
        boolean existed = image.isFile() || pdf.isFile();
        boolean imageDeleted = !image.exists() || image.delete();
        boolean pdfDeleted = !pdf.exists() || pdf.delete();
        // Returns false when neither file existed, even though nothing failed.
        return existed && imageDeleted && pdfDeleted;
    }

    /**
     * Copies a document into private storage as a PDF or JPEG file. An existing
     * document is restored if the new one or its metadata cannot be saved.
     */
    static File installDocument(Context c, String id, String field,
            File source) throws IOException {
        return installDocument(c, id, field, source, null);
    }

    static File installDocument(Context c, String id, String field,
            File source, JSONObject purchase) throws IOException {
        boolean pdf = DocumentPdf.isPdf(source);
        File target = pdf ? pdf(c, id, field) : photo(c, id, field);
        // The other format's file is deleted only after success, so document stops finding a stale
        // file.
        File oldTarget = pdf ? photo(c, id, field) : pdf(c, id, field);
        // The temporary file is created in the target directory so that renameTo stays on one
        // filesystem.
        File pending = File.createTempFile("attach-", ".tmp", c.getFilesDir());
        File backup = null;
        boolean staged = false;
        boolean written = false;
        boolean installed = false;
        try {
            try (InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(pending)) {
                // Docs.copy is given a 48 MiB limit.
                Docs.copy(in, out, 48L * 1024L * 1024L);
            }
            // An existing document is moved aside rather than overwritten, so it can be renamed
            // back if a later step fails.
            if (target.isFile()) {
                backup = File.createTempFile("previous-", ".tmp", c.getFilesDir());
                if (!target.renameTo(backup))
                    throw new IOException("Previous file could not be staged");
                staged = true;
            }
            if (!pending.renameTo(target))
                throw new IOException("Could not save document");
            written = true;
            // Metadata is saved only after the file is in place. A failed put triggers the
            // rollback below.
            if (purchase != null && !put(c, purchase))
                throw new IOException("Document metadata could not be saved");
            installed = true;
            if (oldTarget.exists()) oldTarget.delete();
            return target;
        } finally {
            // pending is already gone after a successful rename, so this delete only matters on
            // failure. On rollback the new file is deleted and the backup renamed back. After a
            // restore the backup name no longer exists, so the final delete removes only a
            // superseded old file.
            pending.delete();
            if (!installed) {
                if (written) target.delete();
                if (staged && !backup.renameTo(target))
                    throw new IOException("Previous document could not be restored");
            }
            if (backup != null) backup.delete();
        }
    }

    static String receiptKey(JSONObject purchase) {
        // A stored receipt_identity wins. Otherwise the key is built by ReceiptMatch.key from the
        // receipt_details fields and the purchase field, and it is empty when there are no
        // details.
        if (purchase.has("receipt_identity"))
            return purchase.optString("receipt_identity");
        JSONObject details = purchase.optJSONObject("receipt_details");
        if (details == null) return "";
        return ReceiptMatch.key(details.optString("memory"), details.optString("number"),
                purchase.optString("purchase"));
    }

    static ArrayList<JSONObject> sameReceipts(Context c, String candidate,
            String sha, File candidateFile) {
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray a = read(c);
        // Walks from the end of the array, so the most recently appended purchases come first. A
        // key match is enough. Otherwise the file sizes must be equal and the hashes must match,
        // using the stored receipt_sha when present or hashing the old file. Ids rejected by
        // photo, and read errors, just skip that entry.
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject p = a.optJSONObject(i);
            if (p == null) continue;
            String id = p.optString("id");
            try {
                File old = document(c, id, "receipt");
                if (!old.isFile()) continue;
                String oldKey = receiptKey(p);
                if (ReceiptMatch.same(candidate, oldKey)) {
                    result.add(p);
                    continue;
                }
                if (sha.isEmpty() || old.length() != candidateFile.length()) continue;
                String oldSha = p.optString("receipt_sha");
                if (oldSha.isEmpty()) oldSha = ReceiptMatch.hash(old);
                if (ReceiptMatch.same(sha, oldSha)) result.add(p);
            } catch (IOException | IllegalArgumentException ignored) {}
        }
        return result;
    }

    static String show(Context c, String iso) {
        // Empty or unparsable input gives the fallback string.
        if (iso.isEmpty()) return c.getString(R.string.t149);
        try {
            Locale locale = LocalePrefs.locale(c);
            DateTimeFormatter formatter = "bg".equals(locale.getLanguage())
                    ? SHOW : DateTimeFormatter
                    .ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(locale);
            return LocalDate.parse(iso).format(formatter);
        } catch (Exception e) { return c.getString(R.string.t149); }
    }

    static boolean matches(JSONObject p, String query) {
        JSONObject details = p.optJSONObject("receipt_details");
        String v = p.optString("name") + " " + p.optString("shop") + " "
                + p.optString("serial") + " "
                + (details == null ? "" : details.optString("number"));
        // Case-insensitive substring search over the name, shop, serial and receipt number. A
        // blank query matches every purchase.
        return v.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }
}
