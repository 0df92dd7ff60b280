/*
 * A Runnable capturing a Main, two String arrays, a PurchaseDate.Result, a TextView and a
 * Runnable; run forwards them unchanged to Main's fillFromScan. The fields are final and set once,
 * so every run passes the same objects, though the arrays' contents may differ between calls.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final class FillFromScan implements Runnable {
    public final Main main;
    public final String[] dates;
    public final String[] fields;
    public final PurchaseDate.Result result;
    public final TextView note;
    public final Runnable refresh;

    public FillFromScan(Main main, String[] dates, String[] fields, PurchaseDate.Result result, TextView note, Runnable refresh) {
        this.main = main;
        this.dates = dates;
        this.fields = fields;
        this.result = result;
        this.note = note;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        this.main.fillFromScan(this.dates, this.fields, this.result, this.note, this.refresh);
    }
}
