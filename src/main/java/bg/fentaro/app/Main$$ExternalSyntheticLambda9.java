/*
 * A click listener that captures a Main and sixteen values, including spinners, text fields, two
 * JSONObjects, a File, a PurchaseDate.Result and an AlertDialog. On each click it forwards them,
 * with the clicked View, to Main's _lambda$96$bg_fentaro_app_Main.
 */
package bg.fentaro.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.json.JSONObject;

public final /* synthetic */ class Main$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ Main f$0;
    /**
     * Fields are declared in text order (f$1, f$10 to f$16, f$2 to f$9), but the constructor fills
     * them by argument position and onClick passes them numerically, f$1 through f$16, followed by
     * the view.
     */
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ Spinner f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ File f$13;
    public final /* synthetic */ PurchaseDate.Result f$14;
    public final /* synthetic */ JSONObject f$15;
    public final /* synthetic */ AlertDialog f$16;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ EditText[] f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ int[] f$9;

    /**
     * The boolean is copied at construction, so later changes to the caller's variable never reach
     * this listener; arrays and JSONObjects are shared by reference.
     */
    public /* synthetic */ Main$$ExternalSyntheticLambda9(Main main, boolean flag, Spinner spinner, EditText editText, String[] strings, JSONObject json, EditText[] editTexts, EditText secondEditText, EditText thirdEditText, int[] ints, Spinner secondSpinner, Spinner thirdSpinner, String string, File file, PurchaseDate.Result result, JSONObject otherJson, AlertDialog alertDialog) {
        this.f$0 = main;
        this.f$1 = flag;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = strings;
        this.f$5 = json;
        this.f$6 = editTexts;
        this.f$7 = secondEditText;
        this.f$8 = thirdEditText;
        this.f$9 = ints;
        this.f$10 = secondSpinner;
        this.f$11 = thirdSpinner;
        this.f$12 = string;
        this.f$13 = file;
        this.f$14 = result;
        this.f$15 = otherJson;
        this.f$16 = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$96$bg_fentaro_app_Main(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, view);
    }
}
