/*
 * Decides whether a warranty counts as active, whether a new one may be created under the free
 * limit, and maps profile names onto a fixed list.
 */
package bg.fentaro.app;

import java.time.LocalDate;

final class PlanRules {
    static final int FREE_ACTIVE = 15;
    static final String[] PROFILES = {"", "home", "family", "work"};

    // A missing or unreadable expiry counts as active.
    static boolean active(String expiry, LocalDate today) {
        LocalDate local = Planning.date(expiry);
        return local == null || !local.isBefore(today);
    }

    static boolean allowCreation(int activeCount, String expiry,
                                 LocalDate today, boolean unlimited) {
        // Creation is refused only for a limited user adding an active warranty while 15 or more
        // are already active; an already expired one is always allowed.
        return unlimited || !active(expiry, today) || activeCount < FREE_ACTIVE;
    }


    static int profileIndex(String profile) {
        // The search starts at 1, so the empty profile, null and unknown names all map to index 0
        // and profile returns "".
        for (int i = 1; i < PROFILES.length; ++i) if (PROFILES[i].equals(profile)) return i;
        return 0;
    }

    static String profile(String profile) { return PROFILES[profileIndex(profile)]; }

}
