/*
 * Covers the repair-case form, service contacts taken from pasted or recognised text, and the
 * expiry reminder. Tests seed purchases through Ui.purchase, drive the details screen, and read
 * back the service_case and services fields Store keeps. They also check the service reminder key
 * in the alerts SharedPreferences, which saving or removing a case must clear.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repair case, service contacts, reminders. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Pasted contact text of a name, a place and a labelled phone. The parser must split out the
     * address part and the phone.
     */
    static final String CONTACT = "Сервиз Техно Експерт ООД, гр. София, ул. Витоша 10, тел. 02 123 4567";

    @Test
    public void repairCaseNeedsItsHandedDateAndAnOrderedFollowUp() throws Exception {
        String id = purchase("Пералня", "2026-01-10", "2028-01-10").getString("id");
        Main main = start();
        // A pending service reminder is planted so the test can prove that saving the case, and
        // later removing it, deletes the key service.<id>.
        main.getSharedPreferences("alerts", 0).edit().putString("service." + id, "2026-12-10").commit();
        main.details(id);
        click(main, R.string.service_add);
        // Saving without the handed date is refused first.
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.service_date_required), toast());
        click(main, main.getString(R.string.service_handed) + ": " + main.getString(R.string.t149));
        date(LocalDate.of(2026, 12, 1));
        // A follow-up one day before the handed date is refused with t042. The follow row is then
        // found by its new label showing 30.11.2026.
        click(main, main.getString(R.string.service_follow) + ": " + main.getString(R.string.t149));
        date(LocalDate.of(2026, 11, 30));
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.t042), toast());
        click(main, main.getString(R.string.service_follow) + ": 30.11.2026");
        date(LocalDate.of(2026, 12, 10));
        type(main, R.string.service_protocol, "П-17");
        click(main, R.string.t012);
        JSONObject repair = Store.find(main, id).getJSONObject("service_case");
        // The case is stored as state sent, with ISO dates and the protocol text.
        assertEquals("sent|2026-12-01|П-17|2026-12-10", repair.getString("state") + "|" + repair.getString("handed")
                + "|" + repair.getString("protocol") + "|" + repair.getString("follow"));
        String details = screen(main);
        assertTrue(details, details.contains(main.getString(R.string.service_sent)) && details.contains("10.12.2026"));
        assertFalse(main.getSharedPreferences("alerts", 0).contains("service." + id));
        main.getSharedPreferences("alerts", 0).edit().putString("service." + id, "2026-12-10").commit();
        click(main, R.string.service_remove);
        assertFalse(Store.find(main, id).has("service_case"));
        assertFalse(main.getSharedPreferences("alerts", 0).contains("service." + id));
    }

    @Test
    public void pastedContactIsSavedAndDialled() throws Exception {
        String id = purchase("Телевизор", "2026-01-10", "2028-01-10").getString("id");
        Main main = start();
        main.details(id);
        click(main, R.string.t026);
        // Text with no phone number is refused with t028 and adds nothing.
        type(main, R.string.t026, "Гаранционна карта без телефони");
        click(main, android.R.string.ok);
        assertEquals(main.getString(R.string.t028), toast());
        click(main, R.string.t026);
        type(main, R.string.t026, CONTACT);
        click(main, android.R.string.ok);
        click(main, R.string.t012);
        JSONObject contact = Store.find(main, id).getJSONArray("services").getJSONObject(0);
        assertEquals("02 123 4567", contact.getString("phone"));
        assertEquals("гр. София, ул. Витоша 10", contact.getString("address"));
        click(main, R.string.t029);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the stored phone with its spaces removed.
        assertEquals("tel:021234567", dial.getDataString());
        // t021 removes the contact, leaving an empty services array.
        click(main, R.string.t021);
        assertEquals(0, Store.find(main, id).getJSONArray("services").length());
    }

    @Test
    public void warrantyCardContactsAreReadByOcr() throws Exception {
        String id = purchase("Бойлер", "2026-01-10", "2028-01-10").getString("id");
        Main main = start();
        DocumentTest.printed(Ui.Files.file("card.jpg"), "Сервиз Техно Експерт ООД", "гр. София, ул. Витоша 10", "тел. 02 123 4567");
        // A three-line printed card is installed directly as the warranty. t027 recognises it in
        // the background, so the contact form t025 is awaited.
        Store.installDocument(main, id, "warranty", Ui.Files.file("card.jpg"));
        main.details(id);
        click(main, R.string.t027);
        until(() -> shows(main.getString(R.string.t025)));
        click(main, R.string.t012);
        assertEquals("02 123 4567", Store.find(main, id).getJSONArray("services").getJSONObject(0).getString("phone"));
    }

    @Test
    public void reminderNotifiesAndOpensThePurchase() throws Exception {
        // An expiry ten days ahead makes the purchase due. Calling onReceive directly posts a
        // notification tagged with the purchase id and id 1. Its content intent, started as Main,
        // opens the details titled with the purchase name.
        String id = purchase("Хладилник", "2026-01-10", TODAY.plusDays(10).toString()).getString("id");
        new Reminder().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(id, 1);
        assertNotNull(posted);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        Main main = start(open);
        assertEquals("Хладилник", main.getTitle());
        // Reminder.open with an empty id and true, sent as a new intent to the running activity,
        // leads to the settings screen.
        controller.newIntent(shadowOf(Reminder.open(main, "", true)).getSavedIntent());
        assertEquals(main.getString(R.string.home_settings), main.getTitle());
    }
}
