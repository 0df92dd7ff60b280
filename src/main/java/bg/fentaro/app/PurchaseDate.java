/*
 * Finds likely purchase dates in OCR text by scanning each line for year-month-day or
 * day-month-year dates and scoring each by the labels before it. Labels such as purchase date
 * raise the score, while labels such as expiry or valid until reject the date. A date alone at the
 * start of a line borrows the labels of a date-free previous line. The scored candidates come back
 * as up to eight options, with a single suggestion only when one clearly leads. The two-argument
 * Result constructor leaves receipt null.
 */
package bg.fentaro.app;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PurchaseDate {
    static final class Result {
        final String suggested;
        final List<String> options;
        final ReceiptQr.Data receipt;

        Result(String suggested, List<String> options) {
            this(suggested, options, null);
        }

        Result(String suggested, List<String> options, ReceiptQr.Data receipt) {
            this.suggested = suggested;
            this.options = options;
            this.receipt = receipt;
        }
    }

    // OCR may read digits as the letters O, o, I, l or |; these count as digits.
    static final String DIG = "[0-9Oo\u041e\u043eIl\u0406\u0456|]";
    static final String YEAR = "2[0Oo\u041e\u043e]" + DIG + "{2}";
    static final String SEP = "\\s*[-./,\u00b7]\\s*";
    /**
     * Groups 1 to 3 hold a year-first date and groups 4 to 6 a day-first date with a four- or
     * two-digit year. The lookbehind stops a match inside a word or number, and the lookahead
     * allows end of line, a non-letter non-digit, or one specific letter standing alone after the
     * date.
     */
    static final Pattern DATES = Pattern.compile(
            "(?<![\\p{L}\\d])(?:"
                    + "(" + YEAR + ")" + SEP + "(" + DIG + "{1,2})" + SEP + "(" + DIG + "{1,2})"
                    + "|(" + DIG + "{1,2})" + SEP + "(" + DIG + "{1,2})" + SEP
                    + "(" + YEAR + "|" + DIG + "{2})"
                    + ")(?=$|[^\\d\\p{L}]|[\u0433\u0413](?!\\p{L}))");
    static final Pattern GOOD = Pattern.compile("(?:\u0434\u0430\u0442\u0430\\s+(?:\u043d\u0430\\s+)?(?:\u043f\u043e\u043a\u0443\u043f\u043a\u0430(?:\u0442\u0430)?|\u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430(?:\u0442\u0430)?|\u0437\u0430\u043a\u0443\u043f\u0443\u0432\u0430\u043d\u0435)|\u0437\u0430\u043a\u0443\u043f\u0435\u043d[\u0430\u043e\u0438]?\\s+\u043d\u0430|\u043f\u0440\u043e\u0434\u0430\u0434\u0435\u043d[\u0430\u043e\u0438]?\\s+\u043d\u0430|\u043f\u043e\u043a\u0443\u043f\u043a\u0430\\s*:|purchase\\s+date|date\\s+of\\s+purchase|sale\\s+date)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    static final Pattern BAD = Pattern.compile("(?:\u0432\u0430\u043b\u0438\u0434\u043d[\u0430\u043e\u0438]?\\s+\u0434\u043e|\u0438\u0437\u0442\u0438\u0447\u0430\u043d\u0435|\u0438\u0437\u0442\u0438\u0447\u0430|\u0441\u0440\u043e\u043a\\s+\u0434\u043e|\u043a\u0440\u0430\u0439\\s+\u043d\u0430\\s+\u0433\u0430\u0440\u0430\u043d\u0446\u0438\u044f|\u0433\u0430\u0440\u0430\u043d\u0446\u0438\u044f(?:\u0442\u0430)?\\s+\u0434\u043e|\u0433\u0430\u0440\u0430\u043d\u0446\u0438\u043e\u043d\u0435\u043d\\s+\u0441\u0440\u043e\u043a|\u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0441\u0442\u0432\u043e|\u0434\u0430\u0442\u0430\\s+\u043d\u0430\\s+(?:\u0440\u0435\u043c\u043e\u043d\u0442|\u0441\u0435\u0440\u0432\u0438\u0437|\u043f\u0435\u0447\u0430\u0442)|expiry|expire[sd]?|valid\\s+until|manufactur)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    static final Pattern RECEIPT = Pattern.compile("(?:\u0444\u0438\u0441\u043a\u0430\u043b\u0435\u043d\\s+\u0431\u043e\u043d|\u043a\u0430\u0441\u043e\u0432\u0430\\s+\u0431\u0435\u043b\u0435\u0436\u043a\u0430|\u0444\u0438\u0441\u043a\u0430\u043b\u0435\u043d\\s+\u0431o\u043d|fiscal\\s+receipt|cash\\s+receipt)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches a generic date or time label, or a clock time such as 12:30:45, which gives a date
     * on that line the middle score of 50.
     */
    static final Pattern GENERIC = Pattern.compile("(?<!\\p{L})(?:\u0434\u0430\u0442\u0430|date|\u0447\u0430\u0441|time)(?!\\p{L})|\\b\\d{1,2}[:.]\\d{2}:\\d{2}\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static Result find(String text, LocalDate today) {
        Map<String, Integer> candidates = new LinkedHashMap<>();
        // Only the first 25,000 characters are scanned, and the non-breaking space and several
        // dash characters are normalized so SEP matches them.
        String content = text == null ? "" : text.substring(0, Math.min(25_000, text.length()))
                .replace('\u00a0', ' ')
                .replace('\u2212', '-')
                .replace('\u2013', '-')
                .replace('\u2011', '-');
        // A receipt heading anywhere in the text lifts unlabeled dates from 15 to 30.
        boolean fiscal = RECEIPT.matcher(content).find();
        String[] lines = content.split("[\\r\\n]+");
        String previous = "";
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            Matcher matcher = DATES.matcher(line);
            int cursor = 0;
            while (matcher.find()) {
                // Only the text since the previous date on the line is searched, so a label
                // belongs to the nearest following date.
                String before = line.substring(cursor, matcher.start());
                int good = last(GOOD, before);
                int bad = last(BAD, before);
                // A date that starts a line without its own label takes the
                // label of the previous line, if that line holds no date.
                if (before.replaceAll("[\\s:;\u2013-]", "").isEmpty()
                        && cursor == 0 && !DATES.matcher(previous).find()) {
                    good = last(GOOD, previous);
                    bad = last(BAD, previous);
                }
                cursor = matcher.end();
                boolean compact = matcher.group(1) != null;
                try {
                    // A two-digit year such as 24 becomes 2024; impossible dates such as month 13
                    // throw and are skipped.
                    int year = n(compact ? matcher.group(1) : matcher.group(6));
                    if (year < 100) year += 2000;
                    int month = n(compact ? matcher.group(2) : matcher.group(5));
                    int day = n(compact ? matcher.group(3) : matcher.group(4));
                    LocalDate date = LocalDate.of(year, month, day);
                    // The date is dropped when a rejecting label comes after the last accepting
                    // one, which includes any rejecting label with no accepting one since last
                    // returns -1. Future dates and years before 2000 are dropped too.
                    if (bad > good || year < 2000 || date.isAfter(today)) continue;
                    int confidence = good >= 0 ? 100
                            : GENERIC.matcher(line).find() ? 50 : fiscal ? 30 : 15;
                    // Short unlabeled matches lose 5, so 1.2.24 on a receipt scores 25 instead of
                    // 30 and can no longer be suggested.
                    if (matcher.end() - matcher.start() < 8 && confidence < 50) confidence -= 5;
                    // A date seen more than once keeps its highest score.
                    candidates.put(date.toString(), Math.max(confidence, candidates.getOrDefault(date.toString(), 0)));
                } catch (DateTimeException | NumberFormatException ignored) {
                }
            }
            previous = line;
        }
        ArrayList<Map.Entry<String, Integer>> sorted = new ArrayList<>(candidates.entrySet());
        // List.sort is stable, so equal scores keep the order in which the dates were first seen.
        sorted.sort((left, right) -> Integer.compare(right.getValue(), left.getValue()));
        // A suggestion needs a score of at least 30 and a lead of at least 35 over the runner-up:
        // 100 against 50 qualifies, 50 against 30 does not.
        String suggested = !sorted.isEmpty()
                && sorted.get(0).getValue() >= 30
                && (sorted.size() == 1
                || sorted.get(0).getValue() - sorted.get(1).getValue() >= 35)
                ? sorted.get(0).getKey() : "";
        ArrayList<String> options = new ArrayList<>();
        for (Map.Entry<String, Integer> item : sorted) {
            if (options.size() == 8) break;
            options.add(item.getKey());
        }
        return new Result(suggested, options);
    }

    static int n(String value) {
        // The first character class, which includes O and o, becomes 0, and the second, which
        // includes I, l and |, becomes 1 before parsing.
        String normalized = value.replaceAll("[Oo\u041e\u043e]", "0")
                .replaceAll("[Il\u0406\u0456|]", "1");
        return Integer.parseInt(normalized);
    }

    static int last(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        int found = -1;
        while (matcher.find()) found = matcher.start();
        return found;
    }
}
