/*
 * A Runnable holding a Main plus nine values, among them three TextViews, two int arrays, a File,
 * an AlertDialog, an ImageView and a Bitmap array, which run passes to Main's showPage. Every
 * field is final and assigned once in the constructor, so each run reuses the same objects.
 */
package bg.fentaro.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public final class ShowPage implements Runnable {
    public final Main main;
    public final TextView previous;
    public final TextView next;
    public final int[] page;
    public final File file;
    public final AlertDialog shown;
    public final ImageView image;
    public final Bitmap[] current;
    public final int[] count;
    public final TextView counter;

    /**
     * Argument order matters: the two int arrays and the three TextViews share types, so swapping
     * them still compiles but changes what the method receives.
     */
    public ShowPage(Main main, TextView previous, TextView next, int[] page, File file, AlertDialog shown, ImageView image, Bitmap[] current, int[] count, TextView counter) {
        this.main = main;
        this.previous = previous;
        this.next = next;
        this.page = page;
        this.file = file;
        this.shown = shown;
        this.image = image;
        this.current = current;
        this.count = count;
        this.counter = counter;
    }

    @Override
    public final void run() {
        this.main.showPage(this.previous, this.next, this.page, this.file, this.shown, this.image, this.current, this.count, this.counter);
    }
}
