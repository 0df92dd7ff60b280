/*
 * Reads a receipt QR code from text or from pixels and turns its content into a purchase date plus
 * receipt details. parse is the one place that checks the text. scanDetails decodes pixels with
 * ZXing, sends every decoded text through parse and keeps the distinct results in a set. It
 * returns a receipt only when exactly one was found. date and scan are thin wrappers that keep
 * only the date.
 */
package bg.fentaro.app;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ReceiptQr {
    static final class Data {
        final LocalDate date;
        final String time;
        final String total;
        final String number;
        final String memory;
        Data(LocalDate date, String time, String total, String number,
             String memory) {
            this.date = date;
            this.time = time;
            this.total = total;
            this.number = number;
            this.memory = memory;
        }
        /**
         * Equality over all fields lets the LinkedHashSet in scanDetails merge repeated reads of
         * the same code, so only truly different receipts make a scan ambiguous.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Data)) {
                return false;
            }
            Data value = (Data) other;
            return date.equals(value.date)
                    && time.equals(value.time)
                    && total.equals(value.total)
                    && number.equals(value.number)
                    && memory.equals(value.memory);
        }
        @Override
        public int hashCode() {
            return Objects.hash(date, time, total, number, memory);
        }
    }
    static LocalDate date(String content, LocalDate today) {
        Data data = parse(content, today);
        return data == null ? null : data.date;
    }
    static Data parse(String content, LocalDate today) {
        // The 180-character cap rejects long texts before any splitting or matching.
        if (content == null || content.length() > 180) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so text ending in an extra "*" yields six parts and
        // is rejected. The parts run fiscal memory, receipt number, date, time, total.
        String[] parts = content.trim().split("\\*", -1);
        if (parts.length != 5
                || !parts[0].matches("[A-Z0-9]{6,16}")
                || !parts[1].matches("[0-9]{1,14}")
                || !parts[2].matches("20[0-9]{2}-[0-9]{2}-[0-9]{2}")
                || !parts[3].matches("[0-9]{2}:[0-9]{2}:[0-9]{2}")
                || !parts[4].matches("[0-9]{1,13}[.,][0-9]{2}")) {
            return null;
        }
        // The regexes check only the shape. Parsing rejects impossible values such as 2023-02-30
        // or 25:00:00 through DateTimeException, and a date after today is refused as well.
        try {
            LocalTime.parse(parts[3]);
            LocalDate date = LocalDate.parse(parts[2]);
            return date.isAfter(today)
                    ? null
                    : new Data(date, parts[3], parts[4].replace(',', '.'),
                    parts[1], parts[0]);
        } catch (DateTimeException error) {
            return null;
        }
    }
    static LocalDate scan(int width, int height, int[] pixels, LocalDate today) {
        Data data = scanDetails(width, height, pixels, today);
        return data == null ? null : data.date;
    }
    static Data scanDetails(int width, int height, int[] pixels, LocalDate today) {
        // Frames under 32 pixels on a side are rejected before ZXing sees them, and so is a pixel
        // array whose length is not width times height.
        if (width < 32 || height < 32 || pixels.length != width * height) {
            return null;
        }
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints =
                new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Set<Data> found = new LinkedHashSet<>();
        try {
            for (Result result : new QRCodeMultiReader()
                    .decodeMultiple(binary(source), hints)) {
                add(found, result, today);
            }
        } catch (ReaderException ignored) {
        }
        if (!found.isEmpty()) {
            // Several different valid receipts in one frame give null rather than a guess.
            return found.size() == 1 ? found.iterator().next() : null;
        }
        // Nothing usable from the multi-code pass: try a single-code pass on
        // the whole frame, then on a few fixed crops.
        probe(source, found, hints, today);
        if (found.isEmpty()) {
            // The crops run only when the whole-frame pass found nothing. All three always run, so
            // if two crops read different receipts the result is still null.
            probe(crop(source, .07, .35, .87, .57), found, hints, today);
            probe(crop(source, 0, .40, .74, .57), found, hints, today);
            probe(crop(source, .30, .41, .69, .56), found, hints, today);
        }
        return found.size() == 1 ? found.iterator().next() : null;
    }
    static LuminanceSource crop(LuminanceSource source,
                                double left, double top,
                                double right, double bottom) {
        // ZXing's crop takes left, top, width and height, so the last two fractions set the crop's
        // size, not its far edge. The casts truncate, so .07 of a 1000-pixel width starts the crop
        // near x 70.
        return source.crop((int) (source.getWidth() * left),
                (int) (source.getHeight() * top),
                (int) (source.getWidth() * right),
                (int) (source.getHeight() * bottom));
    }

    static BinaryBitmap binary(LuminanceSource source) {
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    static void add(Set<Data> values, Result result, LocalDate today) {
        Data data = parse(result.getText(), today);
        if (data != null) {
            values.add(data);
        }
    }

    static void probe(LuminanceSource source, Set<Data> values,
                      Map<DecodeHintType, Object> hints,
                      LocalDate today) {
        try {
            // A ReaderException only means no code was found in this source, so nothing is added
            // and the next pass goes on.
            add(values, new QRCodeReader().decode(binary(source), hints), today);
        } catch (ReaderException ignored) {
        }
    }
}
