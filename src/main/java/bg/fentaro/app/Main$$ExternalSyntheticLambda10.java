/*
 * A Runnable holding a Main, two TextViews, an int array and a String array, which run hands to
 * Main's _lambda$86$bg_fentaro_app_Main in field order. The arrays are kept by reference, so
 * later changes to their elements are seen.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final /* synthetic */ class Main$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ String[] f$4;

    public /* synthetic */ Main$$ExternalSyntheticLambda10(Main main, TextView textView, int[] ints, TextView secondTextView, String[] strings) {
        this.f$0 = main;
        this.f$1 = textView;
        this.f$2 = ints;
        this.f$3 = secondTextView;
        this.f$4 = strings;
    }

    @Override
    public final void run() {
        this.f$0._lambda$86$bg_fentaro_app_Main(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
