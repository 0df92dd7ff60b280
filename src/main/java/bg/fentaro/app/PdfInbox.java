/*
 * Keeps a small store of imported PDFs in app-private files named by UUID, with their ids and
 * display labels listed as a JSON array under "list" in the pdf_inbox preferences. add copies a
 * content Uri into a new file and then commits the list. list reads back only entries whose id is
 * canonical and whose file still exists. draft hands out a cache copy whose name embeds the id, so
 * consumeDraft can later call remove. The mutating and reading methods synchronize on the class so
 * the list and the files change together.
 */
package bg.fentaro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PdfInbox {
    static final int LIMIT = 10;
    /**
     * Byte budget for all inbox files together, 160 × 1024 × 1024, checked in add against the
     * summed File.length of the live entries.
     */
    static final long TOTAL = 160L * 1024L * 1024L;
    /**
     * Name prefix of draft copies; consumeDraft reads the 36-character id that directly follows
     * it.
     */
    static final String PREFIX = "from-inbox-";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pdf_inbox", Context.MODE_PRIVATE);
    }

    static File file(Context context, String id) {
        // Only a canonical UUID reaches the file name, so other characters from stored JSON or
        // draft names never become part of the path.
        if (!valid(id)) throw new IllegalArgumentException();
        return new File(context.getFilesDir(), "inbox-" + id + ".pdf");
    }

    static boolean valid(String id) {
        // Round-tripping through UUID rejects anything but the exact lower-case 36-character form,
        // such as upper-case hex, and a null id throws inside fromString and yields false.
        try { return UUID.fromString(id).toString().equals(id); }
        catch (RuntimeException ignored) { return false; }
    }

    static final class Entry {
        final String id, label;
        Entry(String id, String label) { this.id = id; this.label = label; }
    }

    static JSONArray items(Context context) {
        // A missing key yields "[]", and unparseable stored JSON yields an empty array instead of
        // an error.
        try { return new JSONArray(prefs(context).getString("list", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    static synchronized ArrayList<Entry> list(Context context) {
        ArrayList<Entry> out = new ArrayList<>();
        JSONArray array = items(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            // Entries with a malformed id or a deleted file are dropped from the result, and since
            // add rebuilds the stored list from this result, such stale entries vanish on the next
            // add.
            if (!valid(id) || !file(context, id).isFile()) continue;
            out.add(new Entry(id, item.optString("label", "PDF")));
        }
        return out;
    }

    static String name(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null) {
                    // Line breaks and other control characters become spaces so the label stays on
                    // one line; the result is capped at 100 characters and falls back to "PDF"
                    // when empty or unreadable.
                    value = value.replaceAll("[\\r\\n\\p{Cntrl}]", " ").trim();
                    if (!value.isEmpty()) return value.substring(0, Math.min(100, value.length()));
                }
            }
        } catch (Exception ignored) {}
        return "PDF";
    }

    static synchronized void add(Context context, Uri uri) throws Exception {
        if (!"content".equals(uri.getScheme())) throw new IOException();
        ArrayList<Entry> items = list(context);
        JSONArray next = new JSONArray();
        long total = 0;
        // With LIMIT at 10, ten live entries already fill the inbox, so an eleventh add fails
        // before anything is copied.
        if (items.size() >= LIMIT) throw new IOException("Inbox is full");
        for (Entry item : items) {
            total += file(context, item.id).length();
            next.put(new JSONObject().put("id", item.id).put("label", item.label));
        }
        if (total >= TOTAL) throw new IOException("Inbox is full");

        String id = UUID.randomUUID().toString();
        File file = file(context, id);
        boolean committed = false;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(file)) {
                // The cap passed to the copy is the smaller of the fixed limit and the room left
                // under TOTAL; with 150 × 1024 × 1024 bytes stored, only 10 × 1024 × 1024 remain.
                Docs.copy(input, output, Math.min(Docs.IMAGE_MAX, TOTAL - total));
            }
            // Runs after the copy and before the list is written; if it throws, committed stays
            // false and the finally block deletes the new file.
            DocumentPdf.pages(file);
            next.put(new JSONObject().put("id", id).put("label", name(context, uri)));
            // commit rather than apply, so a failed write surfaces as an exception and the copied
            // file is deleted instead of lingering without a list entry.
            if (!prefs(context).edit().putString("list", next.toString()).commit()) throw new IOException("Inbox could not be written");
            committed = true;
        } finally {
            if (!committed) file.delete();
        }
    }

    static synchronized File draft(Context context, Entry entry) throws IOException {
        // The temp name is PREFIX, the entry id, a dash, a random part and .pdf, which is exactly
        // the layout consumeDraft parses.
        File out = File.createTempFile(PREFIX + entry.id + "-", ".pdf", context.getCacheDir());
        try (InputStream input = new FileInputStream(file(context, entry.id));
             OutputStream output = new FileOutputStream(out)) {
            Docs.copy(input, output, Docs.IMAGE_MAX);
            return out;
        } catch (Throwable ex) {
            // Do not leave a partial copy behind.
            out.delete();
            throw ex;
        }
    }

    static synchronized boolean remove(Context context, String id) {
        if (!valid(id)) return false;
        JSONArray array = items(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                array.remove(i);
                // The list is committed before the file is deleted; if the commit fails the method
                // returns false and both entry and file stay. Only the first entry with the id is
                // removed.
                if (!prefs(context).edit().putString("list", array.toString()).commit()) return false;
                file(context, id).delete();
                return true;
            }
        }
        return false;
    }

    static void consumeDraft(Context context, File file) {
        if (file == null) return;
        String name = file.getName();
        // A real draft name is longer than PREFIX plus the 36-character id, so shorter names or
        // names without the prefix are ignored, and valid then rejects any non-UUID in those 36
        // characters.
        if (!name.startsWith(PREFIX) || name.length() <= PREFIX.length() + 36) return;
        String id = name.substring(PREFIX.length(), PREFIX.length() + 36);
        if (valid(id)) remove(context, id);
    }
}
