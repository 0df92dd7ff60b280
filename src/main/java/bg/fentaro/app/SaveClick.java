/*
 * A click listener that captures a Main and sixteen values, including spinners, text fields, two
 * JSONObjects, a File, a PurchaseDate.Result and an AlertDialog. On each click it forwards them,
 * with the clicked View, to Main's save.
 */
package bg.fentaro.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.json.JSONObject;

public final class SaveClick implements View.OnClickListener {
    public final Main main;
    /**
     * Fields are declared in an order of their own, but the constructor fills them by argument
     * position and onClick passes them in that same argument order, followed by the view.
     */
    public final boolean editing;
    public final Spinner category;
    public final Spinner profile;
    public final String id;
    public final File file;
    public final PurchaseDate.Result result;
    public final JSONObject extra;
    public final AlertDialog shown;
    public final Spinner term;
    public final EditText name;
    public final String[] dates;
    public final JSONObject purchase;
    public final EditText[] fields;
    public final EditText shop;
    public final EditText serial;
    public final int[] months;

    /**
     * The boolean is copied at construction, so later changes to the caller's variable never reach
     * this listener; arrays and JSONObjects are shared by reference.
     */
    public SaveClick(Main main, boolean editing, Spinner term, EditText name, String[] dates, JSONObject purchase, EditText[] fields, EditText shop, EditText serial, int[] months, Spinner category, Spinner profile, String id, File file, PurchaseDate.Result result, JSONObject extra, AlertDialog shown) {
        this.main = main;
        this.editing = editing;
        this.term = term;
        this.name = name;
        this.dates = dates;
        this.purchase = purchase;
        this.fields = fields;
        this.shop = shop;
        this.serial = serial;
        this.months = months;
        this.category = category;
        this.profile = profile;
        this.id = id;
        this.file = file;
        this.result = result;
        this.extra = extra;
        this.shown = shown;
    }

    @Override
    public final void onClick(View view) {
        this.main.save(this.editing, this.term, this.name, this.dates, this.purchase, this.fields, this.shop, this.serial, this.months, this.category, this.profile, this.id, this.file, this.result, this.extra, this.shown, view);
    }
}
