/*
 * Checks a license key with Gumroad's verification endpoint and records the outcome in private
 * preferences. verify sends the key, reads a size-capped reply and passes it to parse, which pulls
 * the JSON fields out for LicenseRules.decide. apply then saves or clears verified_key and stamps
 * last_check, and due compares that stamp against one day. Network, I/O and JSON failures all end
 * as UNAVAILABLE.
 */
package bg.fentaro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class GumroadLicense {
    static final long DAILY = 86_400_000L;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gumroad_entitlement", Context.MODE_PRIVATE);
    }

    static String activeKey(Context context) {
        return prefs(context).getString("verified_key", "");
    }

    static boolean due(Context context) {
        long elapsed = System.currentTimeMillis() - prefs(context)
                .getLong("last_check", 0L);
        // A negative difference means the stored time is ahead of the clock, which also counts as
        // due; a missing last_check reads as 0.
        return elapsed < 0L || elapsed >= DAILY;
    }

    // With activeOnly, only the currently stored key is touched; an INVALID result removes it only then.
    static synchronized boolean apply(Context context, String key,
            LicenseRules.Result result, boolean activeOnly) {
        SharedPreferences preferences = prefs(context);
        // Discards a result for a key that has since been replaced by a different stored key.
        if (activeOnly && !key.equals(activeKey(context))) return false;
        SharedPreferences.Editor editor = preferences.edit();
        // UNAVAILABLE, or INVALID without activeOnly, writes nothing, not even last_check, so due
        // stays true and the check is retried.
        if (result == LicenseRules.Result.VALID) {
            editor.putString("verified_key", key);
        } else if (result == LicenseRules.Result.INVALID && activeOnly) {
            editor.remove("verified_key");
        } else {
            return false;
        }
        // commit writes synchronously and returns whether the write reached storage.
        return editor.putLong("last_check", System.currentTimeMillis()).commit();
    }

    static Boolean flag(JSONObject object, String name) {
        Object value = object.opt(name);
        // A missing field or a non-boolean such as the string "true" gives null, which decide
        // treats as unknown.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * A body without a purchase object passes all purchase fields as null, so decide yields
     * UNAVAILABLE unless the reply is a 404 with success false.
     */
    static LicenseRules.Result parse(int code, String body, String key) {
        try {
            JSONObject root = new JSONObject(body);
            JSONObject purchase = root.optJSONObject("purchase");
            return LicenseRules.decide(code, flag(root, "success"),
                    purchase == null ? null
                            : purchase.optString("product_id", null),
                    purchase == null ? null
                            : purchase.optString("license_key", null),
                    key,
                    purchase == null ? null : flag(purchase, "refunded"),
                    purchase == null ? null : flag(purchase, "disputed"),
                    purchase == null ? null : flag(purchase, "dispute_won"),
                    purchase == null ? null : flag(purchase, "chargebacked"));
        } catch (Exception e) {
            return LicenseRules.Result.UNAVAILABLE;
        }
    }

    static LicenseRules.Result verify(String key) {
        // Malformed keys are rejected as INVALID without any network traffic; wellFormed accepts
        // only uppercase hex.
        if (!LicenseRules.wellFormed(key)) return LicenseRules.Result.INVALID;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://api.gumroad.com/v2/licenses/verify").openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(7000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = ("product_id=" + URLEncoder.encode(LicenseRules.PRODUCT, "UTF-8")
                    + "&license_key=" + URLEncoder.encode(key, "UTF-8")
                    + "&increment_uses_count=false").getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int code = connection.getResponseCode();
            // 404 is kept because decide treats 404 with success false as a definite INVALID; any
            // other status gives no verdict.
            if (code != 200 && code != 404) return LicenseRules.Result.UNAVAILABLE;

            // HttpsURLConnection throws from getInputStream on a 404, so that body has to come
            // from the error stream.
            try (InputStream input = code == 200
                    ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) return LicenseRules.Result.UNAVAILABLE;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Responses larger than 64 KiB are rejected.
                        if (output.size() + read > 64 * 1024) {
                            return LicenseRules.Result.UNAVAILABLE;
                        }
                        output.write(buffer, 0, read);
                    }
                    return parse(code, output.toString("UTF-8"), key);
                }
            }
        } catch (Exception e) {
            return LicenseRules.Result.UNAVAILABLE;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
