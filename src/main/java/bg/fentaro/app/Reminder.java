/*
 * Runs once a day from an alarm, re-arms itself, and posts three kinds of notifications from the
 * stored purchase list: a backup reminder, service follow-up reminders and warranty expiry
 * warnings. onReceive calls schedule and then check. check reads purchases through Store.read and
 * leaves the timing decisions to Planning. Repeat notifications are suppressed through the private
 * "alerts" preferences, which store, per key, the value that was last notified: a date for the
 * backup reminder, the follow-up date for a service case, or the expiry date for a warranty.
 */
package bg.fentaro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reminders that survive app process death. */
public class Reminder extends BroadcastReceiver {
    /**
     * CHANNEL, SERVICE and BACKUP are notification channel ids. SAVED, SENT and FIRST are keys in
     * the "alerts" preferences that hold ISO dates.
     */
    static final String CHANNEL = "expiry";
    static final String SERVICE = "service_follow";
    static final String BACKUP = "backup_reminder";
    static final String ARCHIVE_TAG = "archive";
    static final String SAVED = "archive_saved";
    static final String SENT = "archive_notified";
    static final String FIRST = "archive_first";

    /**
     * The request code and intent are the same on every call, so this always yields the same
     * PendingIntent. Because of that, each schedule call replaces the pending alarm instead of
     * adding another one.
     */
    static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, 83, new Intent(c, Reminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context c) {
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        ZonedDateTime now = ZonedDateTime.now();
        // Example: at 09:30 the target is 10:00 today. At exactly 10:00 or at 15:00, isAfter is
        // false, so the target becomes 10:00 tomorrow.
        ZonedDateTime next = now.toLocalDate().atTime(10, 0).atZone(now.getZone());
        if (!next.isAfter(now)) next = next.plusDays(1);
        // The alarm may fire anywhere in the one-hour window after the target, and RTC_WAKEUP
        // wakes the device to deliver it.
        alarms.setWindow(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(),
                60L * 60L * 1000L, alarm(c));
    }

    /**
     * Channel names are taken from the localized context, so calling this before each batch of
     * notifications keeps channel titles in the current app language.
     */
    static void channel(Context base) {
        Context c = LocalePrefs.localized(base);
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL, c.getString(R.string.t155),
                NotificationManager.IMPORTANCE_DEFAULT));
        m.createNotificationChannel(new NotificationChannel(SERVICE,
                c.getString(R.string.service_channel), NotificationManager.IMPORTANCE_DEFAULT));
        m.createNotificationChannel(new NotificationChannel(BACKUP,
                c.getString(R.string.backup_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static boolean canNotify(Context c) {
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Returns false when the channel was never created or the user has switched it off by setting
     * its importance to none.
     */
    static boolean enabled(NotificationManager m, String channel) {
        NotificationChannel current = m.getNotificationChannel(channel);
        return current != null && current.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    /**
     * An empty purchase list never shows the hint. Otherwise Planning.archiveHint decides from the
     * stored last-backup date and today.
     */
    static boolean showArchiveHint(Context context) {
        if (Store.read(context).length() <= 0) return false;
        SharedPreferences preferences = prefs(context);
        return Planning.archiveHint(Planning.date(preferences.getString(SAVED, "")),
                LocalDate.now());
    }

    /** Records today's backup and dismisses the backup reminder. */
    static void markBackup(Context context) {
        // Removing SENT clears the record of the last reminder, so backupDue starts counting again
        // from the new SAVED date. The cancel uses the same tag and id 1 that check posts the
        // backup notification with.
        prefs(context).edit().putString(SAVED, LocalDate.now().toString())
                .remove(SENT).apply();
        context.getSystemService(NotificationManager.class).cancel(ARCHIVE_TAG, 1);
    }

    static void clearService(Context context, String purchaseId) {
        // Once the stored follow-up date is dropped, a later check may notify again for the same
        // visit.
        prefs(context).edit().remove("service." + purchaseId).apply();
        context.getSystemService(NotificationManager.class)
                .cancel("service." + purchaseId, 1);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // The next alarm is armed before check runs, so an exception in check cannot stop future
        // daily runs.
        schedule(c);
        check(c);
    }

    /**
     * Every intent uses request code 0, but each has a distinct data URI. That makes the intents
     * unequal, so each purchase and the backup screen keep their own PendingIntent instead of
     * overwriting one another's extras.
     */
    static PendingIntent open(Context c, String id, boolean backup) {
        Intent i = new Intent(c, Main.class);
        if (backup) {
            i.setData(Uri.parse("warranty-internal:/backup"));
            i.putExtra("open_backup", true);
        } else {
            i.setData(Uri.parse("warranty-internal:/purchase/" + id));
            i.putExtra("show", id);
        }
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void notify(Context c, NotificationManager m, String tag, String channel,
            String title, String text, PendingIntent open) {
        Notification n = new Notification.Builder(c, channel)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build();
        // The id is always 1, so the tag alone identifies a notification. Posting the same tag
        // again replaces the earlier notification.
        m.notify(tag, 1, n);
    }

    static void check(Context base) {
        Context c = LocalePrefs.localized(base);
        LocalDate today = LocalDate.now();
        SharedPreferences alerts = prefs(c);
        JSONArray list = Store.read(c);
        // FIRST is written only once, on the first run that sees any purchase. It is saved before
        // the permission check so that it is recorded even while notifications are off.
        LocalDate firstRegistration = Planning.date(alerts.getString(FIRST, ""));
        if (list.length() > 0 && firstRegistration == null) {
            firstRegistration = today;
            alerts.edit().putString(FIRST, firstRegistration.toString()).apply();
        }
        if (!canNotify(c)) return;
        channel(c);
        NotificationManager m = c.getSystemService(NotificationManager.class);

        if (list.length() > 0 && enabled(m, BACKUP) && Planning.backupDue(firstRegistration,
                Planning.date(alerts.getString(SAVED, "")),
                Planning.date(alerts.getString(SENT, "")), today)) {
            notify(c, m, ARCHIVE_TAG, BACKUP, c.getString(R.string.backup_title),
                    c.getString(R.string.backup_note), open(c, "", true));
            // Storing today in SENT lets backupDue avoid repeating the reminder.
            alerts.edit().putString(SENT, today.toString()).apply();
        }

        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) continue;
            String id = p.optString("id");
            String name = p.optString("name");
            // Entries without an id are skipped because the id forms both the preference key and
            // the notification tag.
            if (id.isEmpty()) continue;

            JSONObject service = p.optJSONObject("service_case");
            if (service != null && enabled(m, SERVICE)) {
                String visit = service.optString("follow");
                // The value holds the follow-up date already announced. When the case gets a new
                // follow date, the strings differ and a fresh reminder can fire.
                String notified = alerts.getString("service." + id, "");
                if (Planning.serviceReminder(service.optString("state"), visit, notified,
                        today)) {
                    notify(c, m, "service." + id, SERVICE, c.getString(R.string.service_check),
                            name + " · " + Store.show(c, visit), open(c, id, false));
                    alerts.edit().putString("service." + id, visit).apply();
                }
            }

            String expiry = p.optString("expiry");
            LocalDate end = Planning.date(expiry);
            if (end == null || !enabled(m, CHANNEL)) continue;
            // Example: an expiry 30 days ahead gives days = 30 and is notified. An expiry 31 days
            // ahead, or one already past (days negative), is skipped. When days = 0, the same-day
            // text is used.
            long days = ChronoUnit.DAYS.between(today, end);
            // The bare id key holds the expiry date already notified, so each expiry date is
            // announced once. Editing the expiry date re-arms the warning.
            if (days < 0 || days > 30 || expiry.equals(alerts.getString(id, ""))) continue;
            notify(c, m, id, CHANNEL, name + c.getString(R.string.t156),
                    days == 0 ? c.getString(R.string.t157)
                            : c.getString(R.string.t158) + Store.show(c, expiry) + ".",
                    open(c, id, false));
            alerts.edit().putString(id, expiry).apply();
        }
    }
}
