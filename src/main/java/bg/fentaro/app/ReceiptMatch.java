/*
 * Builds identity keys for receipts and content hashes for files, so the same receipt or document
 * can be spotted when it is added twice.
 */
package bg.fentaro.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ReceiptMatch {
    static String key(ReceiptQr.Data data) {
        return data == null ? "" : key(data.memory, data.number, data.date.toString());
    }
    static String key(String memory, String number, String date) {
        String fiscal = memory.trim().toUpperCase(Locale.ROOT);
        String receipt = number.trim();
        if (!fiscal.matches("[A-Z0-9]{6,16}")
                || !receipt.matches("[0-9]{1,14}")
                || Planning.date(date) == null) {
            return "";
        }
        // Leading zeros are stripped but one digit is kept, so "0042" and "42" give the same key
        // and "000" becomes "0". The key reads fiscal:number:date.
        return fiscal + ":" + receipt.replaceFirst("^0+(?!$)", "") + ":" + date;
    }
    static boolean same(String left, String right) {
        // An empty key never matches, so receipts without a usable key are not treated as
        // duplicates.
        return left != null && !left.isEmpty() && left.equals(right);
    }
    static String hash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            // The file is read in 32 KiB chunks, so memory use stays fixed whatever its size. The
            // result is 64 lowercase hex characters.
            for (int read; (read = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest.digest()) {
                int unsigned = value & 0xff;
                out.append(Character.forDigit(unsigned >> 4, 16));
                out.append(Character.forDigit(unsigned & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }
}
