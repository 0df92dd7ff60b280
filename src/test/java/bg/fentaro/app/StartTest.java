/*
 * Checks the first screen, home filters and search, and language switching. The start test expects
 * an alarm to be scheduled, renders the decor view into target/screen.png and prints the visible
 * texts. The language test picks each language from settings; that recreates Main, so the loop
 * takes the new instance from Ui.controller after each pick.
 */
package bg.fentaro.app;

import static bg.fentaro.app.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, home and language; start also shows the app: it writes target/screen.png and prints the texts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        Main main = Ui.start();
        // Starting Main must schedule an alarm.
        assertNotNull(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        View root = main.getWindow().getDecorView();
        // setup() has already laid out the window, so the decor view's size is usable for the
        // bitmap.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        String shown = screen(main);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Гаранции") && shown.contains("Активни гаранции: 0 от 15"));
    }

    @Test
    public void homeFiltersSearchesAndShowsWhatEndsSoon() throws Exception {
        // One purchase ends in 10 days, one has expired and one runs two years; by default home
        // shows the two active ones and counts them against 15.
        purchase("Слушалки Sony", "2025-01-02", TODAY.plusDays(10).toString());
        purchase("Пералня Bosch", "2020-01-02", "2022-01-02");
        purchase("Лаптоп Lenovo", TODAY.toString(), TODAY.plusYears(2).toString());
        Main main = Ui.start();
        String home = screen(main);
        assertTrue(home, home.contains("Слушалки Sony · изтича след 10 дни") && home.contains("Активни гаранции: 2 от 15"));
        assertTrue(home, home.contains("Лаптоп Lenovo") && !home.contains("Пералня Bosch") && home.contains("2 покупки"));
        // Filter position 1 lists only the expired purchase.
        select(spinners(main.getWindow().getDecorView()).get(0), 1);
        home = screen(main);
        assertTrue(home, home.contains("Пералня Bosch\nИзтича: 02.01.2022") && !home.contains("Лаптоп Lenovo"));
        select(spinners(main.getWindow().getDecorView()).get(0), 2);
        ((EditText) ((ViewGroup) find(main.getWindow().getDecorView(), main.getString(R.string.t002)).getParent()).getChildAt(1)).setText("lenovo");
        home = screen(main);
        assertTrue(home, home.contains("Лаптоп Lenovo") && !home.contains("Слушалки Sony\n") && home.contains("1 покупка"));
        // t003 leads to the settings screen.
        click(main, R.string.t003);
        assertEquals(main.getString(R.string.home_settings), main.getTitle());
    }

    @Test
    public void everyLanguageTurnsTextsAndDates() throws Exception {
        // 400 days ahead keeps the purchase active in every language pass.
        LocalDate end = TODAY.plusDays(400);
        purchase("Телевизор", "2024-03-05", end.toString());
        String[] titles = {"Гаранции", "Warranties", "Гарантии", "Garantías", "保修"};
        String[] expires = {"Изтича: ", "Expires: ", "Истекает: ", "Caduca: ", "到期："};
        Main main = Ui.start();
        // Languages are walked from last to first, so the final pass ends on index 0; each pick
        // recreates Main, hence main is replaced from controller.
        for (int i = 4; i >= 0; i--) {
            click(main, R.string.home_settings);
            click(main, LocalePrefs.NAMES[i]);
            assertNotSame(main, controller.get());
            main = controller.get();
            // Index 0 expects dates through Store.SHOW, the others the platform's medium localized
            // format for their language tag.
            String date = i == 0 ? "" : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(LocalePrefs.CODES[i])).format(end);
            String home = screen(main);
            assertTrue(home, home.startsWith(titles[i]) && home.contains(expires[i] + (i == 0 ? end.format(Store.SHOW) : date)));
        }
    }
}
