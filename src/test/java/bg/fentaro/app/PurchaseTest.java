/*
 * Exercises the add-purchase dialog and what Store keeps. open() fills the name and purchase date
 * from home, and manual() switches the term spinner to a manual expiry; tests then save and read
 * Store's JSON array back. They cover term versus manual expiry, input refusals, the free limit of
 * 15 active purchases, details with edit and delete, and profile filtering on home.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.Spinner;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase dialog, the free limit, details, edit, delete, profiles. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** Opens the purchase dialog from home and fills its name and purchase date. */
    static Dialog open(Main main, String name, LocalDate bought) {
        // Opens the dialog via t001. The date row is found by its full label with the unset
        // placeholder t149, so this only works while the purchase date is still empty.
        click(main, R.string.t001);
        type(main, R.string.t007, name);
        if (bought != null) {
            click(main, main.getString(R.string.t010) + ": " + main.getString(R.string.t149));
            date(bought);
        }
        return dialog();
    }

    static void manual(Main main, LocalDate expiry) {
        // The manual-expiry entry sits at position TERMS.length + 1, right after the custom-months
        // entry at TERMS.length. Selecting it opens the date picker that date() answers.
        select(spinners(dialog().getWindow().getDecorView()).get(0), Main.TERMS.length + 1);
        date(expiry);
    }

    @Test
    public void addsWithTermAndWithManualExpiry() throws Exception {
        Main main = start();
        // The first purchase keeps the default term, stored as 24 warranty_months and shown as
        // purchase plus 24 months. The second gets a manual expiry and no warranty_months key.
        LocalDate bought = TODAY.minusMonths(2), until = TODAY.plusDays(100);
        open(main, "Лаптоп", bought);
        click(main, R.string.t012);
        open(main, "Пералня", bought);
        manual(main, until);
        click(main, R.string.t012);
        String home = screen(main);
        assertTrue(home, home.contains("Лаптоп") && home.contains("Пералня"));
        assertTrue(home, home.contains(main.getString(R.string.t161) + Store.show(main, bought.plusMonths(24).toString())));
        assertTrue(home, home.contains(main.getString(R.string.t161) + Store.show(main, until.toString())));
        JSONObject laptop = Store.read(main).getJSONObject(0), washer = Store.read(main).getJSONObject(1);
        assertEquals(24, laptop.getInt("warranty_months"));
        assertEquals(bought.toString(), laptop.getString("purchase"));
        assertFalse(washer.has("warranty_months"));
        assertEquals(until.toString(), washer.getString("expiry"));
    }

    @Test
    public void saveRefusesWhatItCannotStore() throws Exception {
        // Each refusal shows its own toast in turn: empty name, a term without purchase date,
        // custom months of 601, then a receipt time of 25:00. Nothing is stored until the last
        // save.
        Main main = start();
        Dialog form = open(main, "", null);
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.t013), toast());
        type(main, R.string.t007, "Телевизор");
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.term_need_purchase), toast());
        Spinner term = spinners(form.getWindow().getDecorView()).get(0);
        // The custom-months entry asks for a count; 601 is accepted by its dialog but refused on
        // save with term_invalid.
        select(term, Main.TERMS.length);
        type(main, R.string.term_months, "601");
        click(main, android.R.string.ok);
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.term_invalid), toast());
        // With a manual expiry the term no longer fails, so the next refusal comes from the time
        // field.
        manual(main, TODAY.plusYears(1));
        type(main, R.string.t151, "25:00");
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.t014, main.getString(R.string.t151)), toast());
        assertEquals(0, Store.read(main).length());
        type(main, R.string.t151, "09:05");
        // A comma decimal is stored with a point: 12,5 becomes the string 12.5.
        type(main, R.string.t152, "12,5");
        click(main, R.string.t012);
        assertEquals("12.5", Store.read(main).getJSONObject(0).getJSONObject("receipt_details").getString("total"));
    }

    @Test
    public void freeLimitRefusesTheSixteenthActiveOnly() throws Exception {
        // Fifteen active purchases fill the free quota, so a sixteenth active one opens the limit
        // dialog and is not stored.
        for (int i = 0; i < 15; i++) purchase("Уред " + i, TODAY.toString(), TODAY.plusYears(1).toString());
        Main main = start();
        open(main, "Шестнайсети", TODAY);
        click(main, R.string.t012);
        assertEquals(main.getString(R.string.plan_limit), ((android.widget.TextView) inDialog(main, R.string.plan_limit)).getText().toString());
        assertEquals(15, Store.read(main).length());
        click(main, android.R.string.cancel);
        // The form is still open after cancelling. An expiry of yesterday makes the purchase
        // inactive, so it is saved as the 16th record.
        manual(main, TODAY.minusDays(1));
        click(main, R.string.t012);
        assertEquals(16, Store.read(main).length());
        // An edited active purchase is not counted twice.
        main.details(Store.read(main).getJSONObject(0).getString("id"));
        // Editing one of the 15 active purchases must pass the limit, since it replaces its own
        // record.
        click(main, R.string.t015);
        type(main, R.string.t008, "Техномаркет");
        click(main, R.string.t012);
        assertEquals("Техномаркет", Store.read(main).getJSONObject(0).getString("shop"));
    }

    @Test
    public void detailsEditAndDelete() throws Exception {
        JSONObject p = purchase("Камера", "2026-01-10", TODAY.plusYears(1).toString());
        p.put("shop", "Фото Маг").put("serial", "SN-77").put("receipt_details",
                new JSONObject().put("number", "42").put("total", "12.50").put("currency", "EUR"));
        Main main = start();
        Store.put(main, p);
        String id = p.getString("id");
        File receipt = Store.photo(main, id, "receipt");
        assertTrue(receipt.createNewFile());
        click(main, "Камера");
        // The total 12.50 EUR is shown as 12,50 EUR, and the date 2026-01-10 as 10.01.2026.
        String details = screen(main);
        for (String shown : new String[]{main.getString(R.string.t068) + "Фото Маг", main.getString(R.string.t069) + "SN-77",
                main.getString(R.string.t160) + "10.01.2026", main.getString(R.string.t164) + "12,50 EUR", main.getString(R.string.t162) + "42"})
            assertTrue(details, details.contains(shown));
        click(main, R.string.t015);
        type(main, R.string.t007, "Фотоапарат");
        click(main, R.string.t012);
        assertEquals(1, Store.read(main).length());
        assertEquals("Фотоапарат", Store.find(main, id).getString("name"));
        assertTrue(screen(main).contains("Фотоапарат"));
        // Delete asks for confirmation under the same label, hence two clicks; the receipt photo
        // is deleted with the record.
        click(main, R.string.t016);
        click(main, R.string.t016);
        assertEquals(0, Store.read(main).length());
        assertFalse(receipt.exists());
    }

    @Test
    public void profileFiltersHome() throws Exception {
        purchase("Бормашина", TODAY.toString(), "");
        Main main = start();
        click(main, main.getString(R.string.home_settings));
        // Turning profiles on adds a profile spinner to the form and a filter spinner to home,
        // shifting spinner indexes.
        click(main, R.string.plan_turn_on);
        main.onBackPressed();
        open(main, "Лаптоп", TODAY);
        List<Spinner> spinners = spinners(dialog().getWindow().getDecorView());
        // Form position 3 stores the profile "work", checked on the second record.
        select(spinners.get(2), 3);
        click(main, R.string.t012);
        assertEquals("work", Store.read(main).getJSONObject(1).getString("profile"));
        // Home filter 4 shows only the purchase saved with that profile; filter 1 shows only the
        // one seeded without a profile.
        select(spinners(main.getWindow().getDecorView()).get(1), 4);
        String home = screen(main);
        assertTrue(home, home.contains("Лаптоп") && !home.contains("Бормашина"));
        select(spinners(main.getWindow().getDecorView()).get(1), 1);
        home = screen(main);
        assertTrue(home, !home.contains("Лаптоп") && home.contains("Бормашина"));
    }
}
