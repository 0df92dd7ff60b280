/*
 * Packs stored purchases and their document files into a ZIP and unpacks such a ZIP back into the
 * store. save writes a JSON index entry first, then one entry per existing document file. restore
 * reads the whole archive into a private cache folder, checks every index record and file, and
 * only then moves files into place and stores each record. The temporary folder is always emptied
 * and removed at the end.
 */
package bg.fentaro.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backup {

    /**
     * Backs up every stored purchase, because a null id set means no filtering.
     */
    static void save(Context context, OutputStream output) throws Exception {
        save(context, output, null);
    }

    /**
     * A non-null id set keeps only the purchases whose "id" is in it. If none match, nothing is
     * written and an IOException is thrown.
     */
    static void save(Context context, OutputStream output, Set<String> ids) throws Exception {
        if (output == null) throw new IOException();
        JSONArray purchases = Store.read(context);
        JSONArray selected = new JSONArray();
        if (ids != null) {
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.optJSONObject(i);
                if (purchase != null && ids.contains(purchase.optString("id")))
                    selected.put(purchase);
            }
            purchases = selected;
        }
        if (ids != null && purchases.length() == 0) throw new IOException("No selected purchases");
        // Closing the ZIP stream also closes the caller's output stream.
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("purchases-v1.json"));
            zip.write(purchases.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (int i = 0; i < purchases.length(); i++) {
                // getString throws if a record has no "id", which aborts the backup part-way.
                String id = purchases.getJSONObject(i).getString("id");
                for (String key : Store.KEYS) {
                    File file = Store.document(context, id, key);
                    // Slots with no saved file are skipped, so a purchase may have zero, one or
                    // more entries.
                    if (!file.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream input = new FileInputStream(file)) {
                        // Each document is copied with a cap of 48 MiB.
                        Docs.copy(input, zip, 48L * 1024 * 1024);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    static int restore(Context context, InputStream input) throws Exception {
        if (input == null) throw new IOException();
        // Every import gets its own random folder, so parallel imports cannot mix their files.
        File folder = new File(context.getCacheDir(), "import-" + UUID.randomUUID());
        if (!folder.mkdir()) throw new IOException();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            Map<String, File> documents = new HashMap<>();
            JSONArray imported = null;
            int entries = 0;
            long total = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // 1201 entries allow one index plus a receipt and a warranty file for each of up
                // to 600 purchases.
                if (++entries > 1201) throw new IOException();
                String name = entry.getName();
                // Only the first index entry is parsed. A second entry with the same name falls
                // through to the file branch and fails its name pattern.
                if (name.equals("purchases-v1.json") && imported == null) {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    Docs.copy(zip, raw, 2L * 1024 * 1024);
                    imported = new JSONArray(raw.toString(StandardCharsets.UTF_8.name()));
                } else {
                    // Names must be 36 hex or dash characters, then _receipt or _warranty, then
                    // .jpg or .pdf. This allows no path separators, so files stay inside the
                    // folder. Repeated names are rejected.
                    if (!name.matches("[0-9a-f-]{36}_(receipt|warranty)\\.(jpg|pdf)") || documents.containsKey(name)) throw new IOException("Invalid entry");
                    File file = new File(folder, name);
                    try (OutputStream output = new FileOutputStream(file)) {
                        // The cap is the smaller of 48 MiB and what is left of a 300 MiB total.
                        // After 280 MiB, for example, the next file may take only 20 MiB.
                        Docs.copy(zip, output, Math.min(48L * 1024 * 1024, 300L * 1024 * 1024 - total));
                    }
                    total += file.length();
                    documents.put(name, file);
                }
                zip.closeEntry();
            }
            // An archive with no index, or one with more than 600 records, is rejected before
            // anything is stored.
            if (imported == null || imported.length() > 600) throw new IOException("Invalid index");
            List<JSONObject> available = new ArrayList<>();
            Set<String> importedIds = new HashSet<>();
            for (int index = 0; index < imported.length(); index++) {
                JSONObject purchase = imported.getJSONObject(index);
                String id = purchase.getString("id");
                // The id must equal its own canonical UUID string. An uppercase id fails because
                // UUID.toString lowercases it. A repeated id also fails.
                if (!UUID.fromString(id).toString().equals(id) || !importedIds.add(id)) throw new IOException("Invalid id");
                // Only the checked fields are copied into a new object, so unknown keys in the
                // archive are dropped.
                JSONObject item = new JSONObject().put("id", id);
                for (String key : new String[]{"name", "shop", "serial", "purchase", "expiry"}) {
                    String value = purchase.optString(key);
                    // Each text field may be at most 120 characters. The name must also contain
                    // something other than whitespace.
                    if (value.length() > 120 || ("name".equals(key) && value.trim().isEmpty())) throw new IOException("Invalid field");
                    // A non-empty date must parse and print back unchanged. A malformed one makes
                    // LocalDate.parse throw.
                    if (("purchase".equals(key) || "expiry".equals(key)) && !value.isEmpty() && !LocalDate.parse(value).toString().equals(value)) throw new IOException("Invalid date");
                    item.put(key, value);
                }
                JSONArray services = purchase.optJSONArray("services");
                if (services != null) {
                    if (services.length() > 20) throw new IOException("Too many contacts");
                    JSONArray saved = new JSONArray();
                    for (int i = 0; i < services.length(); i++) {
                        JSONObject service = services.getJSONObject(i);
                        String serviceName = service.optString("name");
                        String phone = service.optString("phone");
                        String address = service.optString("address");
                        // A contact needs a phone or an address. Any phone given must pass
                        // ServiceText.validPhone.
                        if (serviceName.length() > 100 || phone.length() > 40 || address.length() > 220 || (!phone.isEmpty() && !ServiceText.validPhone(phone)) || (phone.isEmpty() && address.isEmpty())) throw new IOException("Invalid contact");
                        saved.put(new JSONObject().put("name", serviceName).put("phone", phone).put("address", address));
                    }
                    item.put("services", saved);
                }

                JSONObject details = ReceiptFields.copy(purchase.optJSONObject("receipt_details"));
                if (details.length() > 0) item.put("receipt_details", details);
                String category = DeviceCategory.manualCode(purchase.optString("category"));
                if (!"auto".equals(category)) item.put("category", category);
                int monthsValue = purchase.optInt("warranty_months", 0);
                // Months are kept only when they agree with the stored purchase and expiry dates
                if (Planning.validMonths(monthsValue) && Planning.expiry(item.optString("purchase"), monthsValue).equals(item.optString("expiry"))) item.put("warranty_months", monthsValue);
                JSONObject serviceCase = purchase.optJSONObject("service_case");
                if (serviceCase != null) {
                    String state = serviceCase.optString("state");
                    String handed = serviceCase.optString("handed");
                    String protocol = serviceCase.optString("protocol");
                    String followUp = serviceCase.optString("follow");
                    // A repair record needs a known state and a parseable handed date. A follow-up
                    // date is compared as text and may not come before handed.
                    if (!Arrays.asList(Planning.SERVICE_STATES).contains(state) || Planning.date(handed) == null || protocol.length() > 100 || (!followUp.isEmpty() && (Planning.date(followUp) == null || followUp.compareTo(handed) < 0))) throw new IOException("Invalid repair record");
                    item.put("service_case", new JSONObject().put("state", state).put("handed", handed).put("protocol", protocol).put("follow", followUp));
                }
                String identity = purchase.optString("receipt_identity");
                String sha = purchase.optString("receipt_sha");
                // A receipt_identity that is present but empty is kept as an empty string. A
                // missing or malformed one is dropped.
                if (identity.isEmpty() && purchase.has("receipt_identity")) {
                    item.put("receipt_identity", "");
                } else if (identity.matches("[A-Z0-9]{6,16}:[0-9]{1,14}:[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                    item.put("receipt_identity", identity);
                }
                if (sha.matches("[0-9a-f]{64}")) item.put("receipt_sha", sha);
                String profile = PlanRules.profile(purchase.optString("profile"));
                if (!profile.isEmpty()) item.put("profile", profile);
                // Purchases whose id already exists locally are left out and not counted, but
                // their files still go through the checks below.
                if (Store.find(context, id) == null) available.add(item);
            }
            // All files are checked before any is moved, so a bad file aborts the import with
            // nothing stored.
            for (File item : documents.values()) {
                if (DocumentPdf.isPdf(item)) {
                    // A PDF may not share its slot with a JPG of the same base name.
                    if (documents.containsKey(item.getName().replace(".pdf", ".jpg"))) throw new IOException("Multiple files for one slot");
                    DocumentPdf.pages(item);
                } else Docs.bounds(item);
            }
            int restored = 0;
            for (JSONObject purchase : available) {
                String id = purchase.getString("id");
                List<File> moved = new ArrayList<>();
                try {
                    for (String key : Store.KEYS) {
                        // For each slot the PDF name is looked up first, and the photo name only
                        // if no PDF arrived.
                        File target = Store.pdf(context, id, key);
                        File source = documents.get(target.getName());
                        if (source == null) {
                            target = Store.photo(context, id, key);
                            source = documents.get(target.getName());
                        }
                        if (source == null) continue;
                        if (!source.renameTo(target)) throw new IOException();
                        moved.add(target);
                    }
                    if (!Store.put(context, purchase)) throw new IOException();
                    restored++;
                } catch (Exception error) {
                    // On failure only this purchase's moved files are deleted. Purchases stored
                    // earlier in the loop remain, and the error still propagates.
                    for (File done : moved) done.delete();
                    throw error;
                }
            }
            return restored;
        } finally {
            // Files that were renamed away are no longer listed. Leftover files, such as those for
            // skipped purchases, are deleted here. The folder holds no subfolders, so this is
            // enough to empty it.
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) file.delete();
            folder.delete();
        }
    }
}
