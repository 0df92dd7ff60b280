/*
 * Pure rules, with no I/O, for a key's shape and for turning a verification reply into VALID,
 * INVALID or UNAVAILABLE.
 */
package bg.fentaro.app;

import java.util.Locale;

final class LicenseRules {
    static final String PRODUCT = "YOUR_GUMROAD_PRODUCT_ID";

    static String normalize(String key) {
        return key.trim().toUpperCase(Locale.ROOT);
    }

    static boolean wellFormed(String key) {
        // Four groups of eight uppercase hex digits joined by hyphens, 35 characters in all.
        return key.matches("[0-9A-F]{8}(-[0-9A-F]{8}){3}");
    }

    static Result decide(int code, Boolean success, String product, String purchased,
                         String entered, Boolean refunded, Boolean disputed,
                         Boolean disputeWon, Boolean chargedBack) {
        if (code == 404 && Boolean.FALSE.equals(success)) return Result.INVALID;
        if (code != 200 || !Boolean.TRUE.equals(success)) return Result.UNAVAILABLE;
        if (product == null || purchased == null
                || refunded == null || disputed == null) return Result.UNAVAILABLE;
        // A dispute disqualifies only if not won; a null chargedBack or disputeWon counts as
        // false, and keys compare case-insensitively.
        return PRODUCT.equals(product) && entered.equalsIgnoreCase(purchased) && !refunded
                && !Boolean.TRUE.equals(chargedBack) && (!disputed || Boolean.TRUE.equals(disputeWon))
                ? Result.VALID : Result.INVALID;
    }

    enum Result { VALID, INVALID, UNAVAILABLE }
}
