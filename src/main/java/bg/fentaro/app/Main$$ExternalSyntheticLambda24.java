/*
 * A Runnable holding a Main plus nine values, among them three TextViews, two int arrays, a File,
 * an AlertDialog, an ImageView and a Bitmap array, which run passes to Main's
 * _lambda$78$bg_fentaro_app_Main. Every field is final and assigned once in the constructor, so
 * each run reuses the same objects.
 */
package bg.fentaro.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public final /* synthetic */ class Main$$ExternalSyntheticLambda24 implements Runnable {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ File f$4;
    public final /* synthetic */ AlertDialog f$5;
    public final /* synthetic */ ImageView f$6;
    public final /* synthetic */ Bitmap[] f$7;
    public final /* synthetic */ int[] f$8;
    public final /* synthetic */ TextView f$9;

    /**
     * Argument order matters: the two int arrays and the three TextViews share types, so swapping
     * them still compiles but changes what the method receives.
     */
    public /* synthetic */ Main$$ExternalSyntheticLambda24(Main main, TextView textView, TextView secondTextView, int[] ints, File file, AlertDialog alertDialog, ImageView imageView, Bitmap[] bitmaps, int[] otherInts, TextView thirdTextView) {
        this.f$0 = main;
        this.f$1 = textView;
        this.f$2 = secondTextView;
        this.f$3 = ints;
        this.f$4 = file;
        this.f$5 = alertDialog;
        this.f$6 = imageView;
        this.f$7 = bitmaps;
        this.f$8 = otherInts;
        this.f$9 = thirdTextView;
    }

    @Override
    public final void run() {
        this.f$0._lambda$78$bg_fentaro_app_Main(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
