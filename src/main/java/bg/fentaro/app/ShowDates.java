/*
 * A Runnable holding a Main, two TextViews, an int array and a String array, which run hands to
 * Main's showDates in field order. The arrays are kept by reference, so later changes to their
 * elements are seen.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final class ShowDates implements Runnable {
    public final Main main;
    public final TextView purchaseLabel;
    public final int[] months;
    public final TextView expiryLabel;
    public final String[] dates;

    public ShowDates(Main main, TextView purchaseLabel, int[] months, TextView expiryLabel, String[] dates) {
        this.main = main;
        this.purchaseLabel = purchaseLabel;
        this.months = months;
        this.expiryLabel = expiryLabel;
        this.dates = dates;
    }

    @Override
    public final void run() {
        this.main.showDates(this.purchaseLabel, this.months, this.expiryLabel, this.dates);
    }
}
