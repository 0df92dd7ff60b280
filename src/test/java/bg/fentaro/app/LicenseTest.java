/*
 * Tests the plan screen's licence entry and the rules behind it. A UI test types keys and checks
 * the statuses shown. Two plain tests feed GumroadLicense.parse canned HTTP replies built by
 * reply(), and step GumroadLicense.apply through a sequence in which each call acts on what the
 * previous one stored.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence on the plan screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Upper-case form of the key; tests pass it lower-cased or padded with spaces, and it must
     * still be accepted.
     */
    static final String KEY = "0123ABCD-0123ABCD-0123ABCD-0123ABCD";

    @Test
    public void planScreenVerifiesKeysAndStaysFree() throws Exception {
        Main main = start();
        click(main, R.string.home_settings);
        click(main, R.string.plan_menu);
        ((android.widget.TextView) find(main.getWindow().getDecorView(), main.getString(R.string.license_enter))).setText("abc");
        click(main, R.string.license_verify);
        until(() -> screen(main).contains(main.getString(R.string.license_invalid)));
        ((android.widget.TextView) find(main.getWindow().getDecorView(), "abc")).setText(" " + KEY.toLowerCase() + " ");
        click(main, R.string.license_verify);
        // A well-formed key first shows the checking state; here it then ends as unavailable, and
        // the plan stays free at 0 of 15.
        assertTrue(screen(main).contains(main.getString(R.string.license_checking)));
        until(() -> screen(main).contains(main.getString(R.string.license_unavailable)));
        String plan = screen(main);
        assertTrue(plan, plan.contains(main.getString(R.string.plan_free)) && plan.contains(main.getString(R.string.plan_quota, 0, 15)));
        assertFalse(Plans.pro(main));
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // buy button's error toast is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(main, R.string.license_buy);
        assertEquals(main.getString(R.string.license_buy_error), toast());
    }

    /**
     * Builds a reply with success at the top and the purchase flags nested. Nothing is escaped, so
     * arguments must not contain quotes.
     */
    static String reply(boolean success, String product, String key, boolean refunded, boolean disputed, boolean won) {
        return "{\"success\":" + success + ",\"purchase\":{\"product_id\":\"" + product + "\",\"license_key\":\"" + key
                + "\",\"refunded\":" + refunded + ",\"disputed\":" + disputed + ",\"dispute_won\":" + won + "}}";
    }

    @Test
    public void repliesDecideTheKey() {
        String product = LicenseRules.PRODUCT;
        // A refund or an open dispute makes the key invalid, and a won dispute keeps it valid. So
        // does a product id mismatch or a 404 failure reply; a reply without the purchase, or a
        // 500 with non-JSON text, is unavailable.
        assertEquals(LicenseRules.Result.VALID, GumroadLicense.parse(200, reply(true, product, KEY.toLowerCase(), false, false, false), KEY));
        assertEquals(LicenseRules.Result.INVALID, GumroadLicense.parse(200, reply(true, product, KEY, true, false, false), KEY));
        assertEquals(LicenseRules.Result.INVALID, GumroadLicense.parse(200, reply(true, product, KEY, false, true, false), KEY));
        assertEquals(LicenseRules.Result.VALID, GumroadLicense.parse(200, reply(true, product, KEY, false, true, true), KEY));
        assertEquals(LicenseRules.Result.INVALID, GumroadLicense.parse(200, reply(true, "other", KEY, false, false, false), KEY));
        assertEquals(LicenseRules.Result.INVALID, GumroadLicense.parse(404, "{\"success\":false}", KEY));
        assertEquals(LicenseRules.Result.UNAVAILABLE, GumroadLicense.parse(200, "{\"success\":true}", KEY));
        assertEquals(LicenseRules.Result.UNAVAILABLE, GumroadLicense.parse(500, "not json", KEY));
    }

    @Test
    public void applyKeepsOrDropsOnlyWhatItMay() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertFalse(GumroadLicense.apply(context, KEY, LicenseRules.Result.INVALID, false));
        assertFalse(GumroadLicense.apply(context, KEY, LicenseRules.Result.VALID, true));
        assertTrue(GumroadLicense.due(context));
        assertTrue(GumroadLicense.apply(context, KEY, LicenseRules.Result.VALID, false));
        assertTrue(Plans.pro(context) && !GumroadLicense.due(context));
        assertFalse(GumroadLicense.apply(context, KEY, LicenseRules.Result.UNAVAILABLE, true));
        assertFalse(GumroadLicense.apply(context, "FFFFFFFF-0123ABCD-0123ABCD-0123ABCD", LicenseRules.Result.INVALID, true));
        assertTrue(Plans.pro(context));
        assertTrue(GumroadLicense.apply(context, KEY, LicenseRules.Result.INVALID, true));
        assertFalse(Plans.pro(context));
    }
}
