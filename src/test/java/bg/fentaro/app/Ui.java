/*
 * Shared harness for the tests. It registers Files as the provider for test.files, starts Main
 * through an ActivityController kept in controller, and seeds purchases straight into Store. Views
 * are found, clicked and typed into by their visible text, hint or content description, searching
 * the top dialog before the activity window. Most actions end with idle() to run pending
 * main-looper work, and until() polls for work that finishes off the UI thread.
 */
package bg.fentaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: starting Main, finding and clicking what it shows, and other apps' files. */
final class Ui {
    /**
     * Read once when Ui is loaded, so all tests in a run share the same today.
     */
    static final LocalDate TODAY = LocalDate.now();

    /** Plays a picker or file chooser: serves files of one folder as content://test.files/NAME. */
    public static class Files extends ContentProvider {
        /**
         * Files live in the app cache under other-app, apart from where Store keeps its own.
         */
        static File folder() { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "other-app"); }
        static Uri uri(String name) { return Uri.parse("content://test.files/" + name); }
        /**
         * Creates the folder on each call, so a test can write a file before anything else has
         * touched it.
         */
        static File file(String name) { folder().mkdirs(); return new File(folder(), name); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // Matched by extension, case-sensitively: .pdf, .zip, else JPEG, so a name like
            // SCAN.PDF reports image/jpeg.
            return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".zip") ? "application/zip" : "image/jpeg";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file in the requested mode; Main both reads picked files and writes
            // the export through this.
            return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers only the display name, the last path segment, whatever projection is asked.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * Insert, update and delete change nothing and report so.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Controller of the last started Main; tests use it to reach a recreated activity or to
     * deliver a new intent.
     */
    static ActivityController<Main> controller;

    static Main start() { return start(null); }

    static Main start(Intent intent) {
        // The provider is registered before the activity starts, so picked URIs resolve.
        Robolectric.setupContentProvider(Files.class, "test.files");
        // setup() creates, starts, resumes and shows the activity.
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return controller.get();
    }

    static JSONObject purchase(String name, String purchase, String expiry) throws Exception {
        // A random id keeps seeded purchases distinct; expiry may be an empty string.
        JSONObject p = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
                .put("purchase", purchase).put("expiry", expiry);
        // Writes through the application context before Main starts, so start() sees the records.
        assertTrue(Store.put(RuntimeEnvironment.getApplication(), p));
        return p;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets background work finish and its results reach the UI thread. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to two minutes, idling the main looper each time so results
        // posted from background threads run before done is checked.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews count; children are added depth-first in view order, one line each.
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * The title comes first, so tests can check it with startsWith.
     */
    static String screen(Activity main) { idle(); return main.getTitle() + "\n" + texts(main.getWindow().getDecorView()); }

    /** The dialog on top: the last one shown that is still showing. */
    static Dialog dialog() {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched from the newest, so dismissed dialogs still in the list are skipped; null when
        // none is showing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * String.valueOf turns a missing toast into the text "null" instead of throwing.
     */
    static String toast() { idle(); return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    static View clickable(View view) {
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    static View find(View view, String text) { return find(view, text, false); }

    static View find(View view, String text, boolean click) {
        // A shown view matches when its text, hint or content description equals text exactly.
        // With click set, it must also be clickable itself or through an ancestor. The search is
        // depth-first and the first match wins.
        if (view.isShown() && (!click || clickable(view) != null) && (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))
                || text.equals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, click);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing text (a string id) in the top dialog, else on the screen. */
    static void click(Activity main, int id) { click(main, main.getString(id)); }

    static void click(Activity main, String text) {
        // The top dialog is searched first, so a label present both in a dialog and behind it is
        // clicked in the dialog.
        Dialog top = dialog();
        View found = top != null ? find(top.getWindow().getDecorView(), text, true) : null;
        if (found == null) found = find(main.getWindow().getDecorView(), text, true);
        assertNotNull(text, found);
        // performClick returns false when no listener ran, which fails the test.
        assertTrue(text, clickable(found).performClick());
        idle();
    }

    /** Whether the dialog on top shows text. */
    static boolean shows(String text) {
        Dialog top = dialog();
        return top != null && find(top.getWindow().getDecorView(), text) != null;
    }

    static View inDialog(Activity main, int id) {
        // Searches only the top dialog; type relies on this to match fields by their hint.
        View found = find(dialog().getWindow().getDecorView(), main.getString(id));
        assertNotNull(main.getString(id), found);
        return found;
    }

    static void type(Activity main, int hint, String value) { ((TextView) inDialog(main, hint)).setText(value); }

    /** Answers the date picker on top. */
    static void date(LocalDate date) {
        // updateDate takes zero-based months, hence the minus one; the positive button then fires
        // the app's date listener.
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The spinners of a view, in order. */
    static List<Spinner> spinners(View view) {
        List<Spinner> out = new ArrayList<>();
        // Hidden spinners are skipped, so indexes depend on what is visible at the time.
        if (view instanceof Spinner && view.isShown()) out.add((Spinner) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(spinners(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly with a null view and the position as id, so the app's
        // handler must not rely on the view.
        if (spinner.getOnItemSelectedListener() != null)
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /** Picks item of the top dialog's list. */
    static void choose(int item) {
        AlertDialog top = (AlertDialog) dialog();
        // The top dialog must be an AlertDialog with a list, or the cast fails.
        top.getListView().performItemClick(null, item, item);
        idle();
    }

    /** Delivers the result another app gives to Main's last request. */
    static void answer(Main main, Intent data) {
        // Consumes Main's next pending request for a result, so each request is answered once and
        // in order.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(asked);
        // RESULT_OK with data reaches Main's result handler as if the other app had returned.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * The URI points at the provider, so the file must exist in Files.folder() when Main opens it.
     */
    static Intent picked(String name) { return new Intent().setData(Files.uri(name)); }
}
