/*
 * Cleans, checks and copies the five optional receipt fields stored with a purchase, and merges
 * them with values read from a receipt QR code. KEYS, LABELS and MAX are parallel arrays, so every
 * index from 0 to 4 in clean, valid and suggested depends on their shared order.
 */
package bg.fentaro.app;

import android.content.Context;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceiptFields {
    static final String[] KEYS = {"number", "time", "total", "currency", "memory"};
    static final int[] LABELS = {
            R.string.t150,
            R.string.t151,
            R.string.t152,
            R.string.t153,
            R.string.t154
    };
    /**
     * These are the maximum lengths for each index. valid checks them before the pattern, which
     * lets the patterns stay short.
     */
    static final int[] MAX = {20, 8, 17, 3, 20};
    static String clean(int index, String value) {
        String clean = value.trim();
        // Index 2 is the total, where a comma decimal becomes a dot, so "12,5" is stored as
        // "12.5".
        if (index == 2) {
            clean = clean.replace(',', '.');
        } else if (index == 3 || index == 4) {
            clean = clean.toUpperCase(Locale.ROOT);
        }
        return clean;
    }
    static boolean valid(int index, String value) {
        // An empty value always passes, because that is how a field is left unset.
        if (value.isEmpty()) {
            return true;
        }
        if (value.length() > MAX[index]) {
            return false;
        }
        switch (index) {
            case 0:
                return value.matches("[0-9A-Za-z/-]{1,20}");
            case 1:
                // The hour must have two digits from 00 to 23, and seconds are optional, so
                // "09:05" and "23:59:59" pass while "9:05" and "24:00" fail.
                return value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9](?::[0-5][0-9])?");
            case 2:
                return value.matches("[0-9]{1,13}(?:[.][0-9]{1,2})?");
            case 3:
                return value.matches("[A-Z]{3}");
            case 4:
                return value.matches("[A-Z0-9]{1,20}");
            default:
                return false;
        }
    }
    static JSONObject copy(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        if (source == null) {
            return copy;
        }
        for (int index = 0; index < KEYS.length; index++) {
            String value = clean(index, source.optString(KEYS[index]));
            // One bad field rejects the whole object instead of silently dropping that field.
            if (!valid(index, value)) {
                throw new JSONException("Invalid receipt field");
            }
            if (!value.isEmpty()) {
                copy.put(KEYS[index], value);
            }
        }
        return copy;
    }
    static String[] suggested(JSONObject saved, ReceiptQr.Data parsed) {
        String[] out = new String[KEYS.length];
        for (int index = 0; index < out.length; index++) {
            out[index] = saved == null ? "" : saved.optString(KEYS[index]);
        }
        if (parsed != null) {
            // A QR code with a different receipt number clears the saved currency, since the code
            // carries none. After that, the QR values overwrite number, time, total and memory.
            if (!out[0].isEmpty() && !parsed.number.equals(out[0])) {
                out[3] = "";
            }
            out[0] = parsed.number;
            out[1] = parsed.time;
            out[2] = parsed.total;
            out[4] = parsed.memory;
        }
        return out;
    }
    static String amount(Context ctx, JSONObject fields) {
        String total = fields.optString("total");
        String currency = fields.optString("currency");
        // The stored total always uses a dot, which is swapped for the display locale's separator,
        // so "12.50" with "EUR" becomes "12,50 EUR" where the separator is a comma.
        char dot = DecimalFormatSymbols.getInstance(LocalePrefs.locale(ctx)).getDecimalSeparator();
        return total.isEmpty()
                ? ""
                : total.replace('.', dot) + (currency.isEmpty() ? "" : " " + currency);
    }
}
