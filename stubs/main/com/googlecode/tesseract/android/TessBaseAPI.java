/*
 * Stand-in for Tesseract's Android binding, whose native library does not run on the JVM: the
 * members WarrantyOcr calls, doing the work with Debian's tesseract command on a PNG of the image.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the tesseract command on the PNG last written by setImage, and returns null when there is
 * no data path or image or when the command fails. init only checks that a traineddata file exists
 * for each '+'-joined language.
 */
public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
        public static final int PSM_SPARSE_TEXT = 11;
    }

    private String data, language;
    private int mode = PageSegMode.PSM_AUTO;
    private File image;

    public boolean init(String datapath, String language) {
        for (String code : language.split("\\+"))
            if (!new File(datapath, "tessdata/" + code + ".traineddata").isFile()) return false;
        this.data = datapath;
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) { this.mode = mode; }

    public void setImage(Bitmap bitmap) {
        try {
            if (image == null) image = File.createTempFile("ocr-", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public String getUTF8Text() {
        if (data == null || image == null) return null;
        try {
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", new File(data, "tessdata").getPath(), "-l", language,
                    "--psm", String.valueOf(mode)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? text : null;
        } catch (IOException | InterruptedException error) {
            return null;
        }
    }

    public void recycle() {
        if (image != null) image.delete();
        image = null;
        data = null;
    }
}
