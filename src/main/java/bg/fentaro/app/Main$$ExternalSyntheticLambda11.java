/*
 * A Runnable that stores a Main, an int array, a String array, a TextView array and another
 * Runnable, then on run passes f$1 to f$4 in order to Main's _lambda$87$bg_fentaro_app_Main.
 * Only references are kept, so the arrays remain shared.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final /* synthetic */ class Main$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ TextView[] f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ Main$$ExternalSyntheticLambda11(Main main, int[] ints, String[] strings, TextView[] textViews, Runnable runnable) {
        this.f$0 = main;
        this.f$1 = ints;
        this.f$2 = strings;
        this.f$3 = textViews;
        this.f$4 = runnable;
    }

    @Override
    public final void run() {
        this.f$0._lambda$87$bg_fentaro_app_Main(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
