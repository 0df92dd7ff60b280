/*
 * Reports whether a licence key is active, and counts the stored warranties that PlanRules treats
 * as active, including those without a readable expiry.
 */
package bg.fentaro.app;

import android.content.Context;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Plans {
    static boolean pro(Context context) {
        return !GumroadLicense.activeKey(context).isEmpty();
    }

    static int count(Context context, LocalDate today) {
        JSONArray warranties = Store.read(context);
        int count = 0;
        for (int i = 0; i < warranties.length(); ++i) {
            JSONObject warranty = warranties.optJSONObject(i);
            // Array entries that are not JSON objects are skipped.
            if (warranty != null && PlanRules.active(warranty.optString("expiry"), today)) ++count;
        }
        return count;
    }
}
