/*
 * Date helpers for warranty expiry, backup hints and service reminders; they take ISO yyyy-MM-dd
 * strings or LocalDate values and treat unreadable input as absent.
 */
package bg.fentaro.app;

import java.time.DateTimeException;
import java.time.LocalDate;

final class Planning {
    static final int MAX_MONTHS = 600;
    static final String[] SERVICE_STATES = {"sent", "waiting", "done"};

    static boolean validMonths(int months) { return months > 0 && months <= MAX_MONTHS; }

    static LocalDate date(String value) {
        try {
            LocalDate date = LocalDate.parse(value);
            // Unparseable text, null, and years outside 1900 to 9999 all give null.
            return date.getYear() >= 1900 && date.getYear() <= 9999 ? date : null;
        } catch (RuntimeException ignored) { return null; }
    }

    static String expiry(String purchasedAt, int months) {
        LocalDate purchase = date(purchasedAt);
        if (purchase == null || !validMonths(months)) return "";
        try {
            // plusMonths clamps to the last valid day, so the 31st plus one month into a 30-day
            // month lands on the 30th; a resulting year past 9999 returns an empty string.
            LocalDate expiry = purchase.plusMonths(months);
            return expiry.getYear() > 9999 ? "" : expiry.toString();
        } catch (DateTimeException ignored) {
            return "";
        }
    }

    static boolean archiveHint(LocalDate lastBackup, LocalDate today) {
        // True when no date is known or when at least 30 days have passed since it.
        return lastBackup == null || !today.isBefore(lastBackup.plusDays(30));
    }

    static boolean backupDue(LocalDate createdAt, LocalDate lastBackup,
                             LocalDate lastChange, LocalDate today) {
        // A backup made fewer than 30 days ago means nothing is due.
        if (createdAt == null || !archiveHint(lastBackup, today)) return false;
        // The first backup is due a week after creation, later ones 30 days
        // after the last backup.
        LocalDate due = lastBackup == null
                ? createdAt.plusDays(7) : lastBackup.plusDays(30);
        // Also waits 30 days after the last change; created on day 0 with no backup and no change,
        // a backup is due from day 7.
        return !today.isBefore(due) && (lastChange == null || !today.isBefore(lastChange.plusDays(30)));
    }

    static int state(String value) {
        for (int index = 0; index < SERVICE_STATES.length; ++index)
            if (SERVICE_STATES[index].equals(value)) return index;
        // Unknown or null states map to index 0, the first state.
        return 0;
    }

    static boolean serviceReminder(String state, String dueAt,
                                   String reminded, LocalDate today) {
        LocalDate due = date(dueAt);
        // reminded holds the dueAt of the last reminder, so each due date triggers once and a new
        // dueAt re-arms it.
        return !"done".equals(state) && due != null
                && !today.isBefore(due) && !dueAt.equals(reminded);
    }
}
