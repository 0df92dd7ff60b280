/*
 * A Runnable that stores a Main, an int array, a String array, a TextView array and another
 * Runnable, then on run passes them in order to Main's manualExpiry. Only references are kept, so
 * the arrays remain shared.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final class ManualExpiry implements Runnable {
    public final Main main;
    public final int[] months;
    public final String[] dates;
    public final TextView[] labels;
    public final Runnable refresh;

    public ManualExpiry(Main main, int[] months, String[] dates, TextView[] labels, Runnable refresh) {
        this.main = main;
        this.months = months;
        this.dates = dates;
        this.labels = labels;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        this.main.manualExpiry(this.months, this.dates, this.labels, this.refresh);
    }
}
