/*
 * A Runnable capturing a Main, two String arrays, a PurchaseDate.Result, a TextView and a
 * Runnable; run forwards f$1 to f$5 unchanged to Main's _lambda$88$bg_fentaro_app_Main. The
 * fields are final and set once, so every run passes the same objects, though the arrays' contents
 * may differ between calls.
 */
package bg.fentaro.app;

import android.widget.TextView;

public final /* synthetic */ class Main$$ExternalSyntheticLambda12 implements Runnable {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ PurchaseDate.Result f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ Main$$ExternalSyntheticLambda12(Main main, String[] strings, String[] otherStrings, PurchaseDate.Result result, TextView textView, Runnable runnable) {
        this.f$0 = main;
        this.f$1 = strings;
        this.f$2 = otherStrings;
        this.f$3 = result;
        this.f$4 = textView;
        this.f$5 = runnable;
    }

    @Override
    public final void run() {
        this.f$0._lambda$88$bg_fentaro_app_Main(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
