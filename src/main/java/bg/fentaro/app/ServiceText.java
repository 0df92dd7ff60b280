/*
 * Turns pasted free text into at most MAX contact records. Each line is scanned in turn: lines
 * naming serials or receipts are skipped, phone numbers are cut out and validated, an address is
 * taken from the first address marker to the end of the line, and a service name is taken from the
 * service word up to that address. One Contact accumulates across lines until a new name, a
 * conflicting address or a second phone forces the current one out through emit, which drops
 * contacts without a phone or address and drops duplicates.
 */
package bg.fentaro.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts service contacts (name, phone, address) from free text. */
final class ServiceText {
    /**
     * A Contact with only a name does not count as filled, so emit never keeps it.
     */
    static final class Contact {
        String name = "";
        String phone = "";
        String address = "";

        boolean filled() {
            return !phone.isEmpty() || !address.isEmpty();
        }
    }

    /**
     * Both emit and the line loop check this cap, so reading stops once it is reached.
     */
    static final int MAX = 20;
    /**
     * Matches a +359, 00359 or 0 prefix followed by 7 to 10 digits, with spaces, dots, brackets,
     * slashes or hyphens allowed between them. The lookarounds reject matches that touch a letter
     * or digit.
     */
    static final Pattern PHONE = Pattern.compile("(?<![\\p{L}\\d])(?:" +
            "\\+359|00359|0)[ .()/-]*(?:\\d[ .()/-]*){6,9}\\d(?![\\p{L}\\d])");
    /**
     * Phone labels, with any dots, colons or spaces after them, are blanked out of name and
     * address text.
     */
    static final Pattern PHONE_WORD = Pattern.compile(
            "(?<![\\p{L}\\p{N}_])(?:тел(?:ефон)?|моб(?:илен)?|gsm|phone|tel)" +
                    "(?![\\p{L}\\p{N}_])[. :]*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * The first of these markers starts the address. STREET is the subset without the town and
     * village markers and is used only in the split decision.
     */
    static final Pattern ADDRESS_WORD = Pattern.compile(
            "(?<!\\p{L})(?:гр\\s*\\.|с\\s*\\.|ул\\s*\\.|бул\\s*\\.|кв\\s*\\.|ж\\s*\\.\\s*к\\s*\\." +
                    "|пл\\s*\\.|адрес\\s*:|street\\b|address\\s*:)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    static final Pattern STREET = Pattern.compile("(?<!\\p{L})(?:ул\\s*\\.|бул\\s*\\." +
            "|кв\\s*\\.|ж\\s*\\.\\s*к\\s*\\.|пл\\s*\\.|street\\b)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    static final Pattern SERVICE = Pattern.compile("(?<![\\p{L}\\p{N}_])(?:сервиз[а-я]*|" +
            "service[ a-z]*)(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matched against the whole candidate. A candidate containing any of the first three words, or
     * ending in the last two, is rejected as a name.
     */
    static final Pattern IGNORED_NAME = Pattern.compile(
            ".*(центрове|мрежа|контакти|център$|сервизи$).*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Any line containing one of these words is dropped whole, so serial and receipt numbers are
     * never read as phones.
     */
    static final Pattern SERIAL = Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" +
            "сериен|serial|фактура|касова бележка|дата на покупка)" +
            "(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static String trim(String value, int max) {
        String result = value == null ? "" : value.trim();
        // Null becomes empty. The value is trimmed first and then cut to max characters.
        return result.length() > max ? result.substring(0, max) : result;
    }

    /** Keeps only the digits and the plus sign of a phone number. */
    static String dial(String value) {
        return value.replaceAll("[^+0-9]", "");
    }

    static boolean validPhone(String value) {
        String digits = dial(value);
        // Example: "+359 88 123 4567" dials to "+359881234567": a 8 after +359, then 8 more
        // digits, so it is valid. "02 123 4567" gives "021234567", which matches 0, then 2, then 7
        // digits.
        return digits.matches("(?:\\+359[1-9]\\d{7,8}|00359[1-9]\\d{7,8}|0[2-9]\\d{6,8})");
    }

    static String clean(String value) {
        // Strips separator runs from both ends and turns inner whitespace runs into a single
        // space.
        return value.replaceAll("^[\\s:;,.|–-]+|[\\s:;,.|–-]+$", "")
                .replaceAll("\\s{2,}", " ").trim();
    }

    static List<Contact> extract(String source) {
        List<Contact> result = new ArrayList<>();
        Contact current = new Contact();
        // Input is capped at 25,000 characters. Non-breaking spaces and the minus sign are
        // normalized so the ASCII patterns match. Splitting on runs of line breaks also skips
        // blank lines.
        for (String line : trim(source, 25_000).replace('\u00A0', ' ').replace('\u2212', '-')
                .split("[\\r\\n]+")) {
            String part = trim(line, 400);
            if (part.isEmpty()) continue;
            if (SERIAL.matcher(part).find()) continue;

            List<String> phones = new ArrayList<>();
            Matcher number = PHONE.matcher(part);
            StringBuffer phonePart = new StringBuffer();
            while (number.find()) {
                String candidate = clean(number.group());
                if (!validPhone(candidate)
                        || candidate.matches("\\d{1,2}[./-]\\d{1,2}[./-]\\d{4}")) {
                    // Not a phone number (e.g. a date): keep the text as it is.
                    number.appendReplacement(phonePart,
                            Matcher.quoteReplacement(number.group()));
                    continue;
                }
                phones.add(candidate);
                // Accepted numbers are replaced with a space in phonePart, so they never appear
                // inside the address or name text extracted later.
                number.appendReplacement(phonePart, " ");
            }
            number.appendTail(phonePart);

            Matcher address = ADDRESS_WORD.matcher(phonePart);
            String addressText = address.find()
                    ? clean(PHONE_WORD.matcher(phonePart.substring(address.start())).replaceAll(" "))
                    : "";

            String name = "";
            Matcher service = SERVICE.matcher(phonePart);
            if (service.find()) {
                // address.start() is read only when addressText is non-empty, which requires
                // address.find() to have succeeded. If the address starts before the service word,
                // end is not past start and no name is taken.
                int end = addressText.isEmpty() ? phonePart.length() : address.start();
                if (end > service.start()) {
                    String candidate = clean(PHONE_WORD
                            .matcher(phonePart.substring(service.start(), end)).replaceAll(" "));
                    // Candidates of 9 characters or fewer are rejected.
                    if (candidate.length() > 9
                            && !IGNORED_NAME.matcher(candidate).matches())
                        name = trim(candidate, 100);
                }
            }
            // A new contact starts when the line brings a different name while the current contact
            // is filled. It also starts when the line brings a second address to a filled contact
            // and one of these holds: the contact has a phone and the new address does not open
            // with a street marker; both the line and the contact have phones; or both addresses
            // contain street markers. In every other case the address is appended, so a town line
            // followed by a street line joins into one address.
            boolean split = (!name.isEmpty() && current.filled() && !name.equals(current.name))
                    || (!addressText.isEmpty() && !current.address.isEmpty()
                    && current.filled()
                    && ((!current.phone.isEmpty() && !STREET.matcher(addressText).lookingAt())
                    || (!phones.isEmpty() && !current.phone.isEmpty())
                    || (STREET.matcher(current.address).find()
                    && STREET.matcher(addressText).find())));
            if (split) {
                emit(result, current);
                current = new Contact();
            }
            if (!name.isEmpty()) current.name = name;
            if (!addressText.isEmpty()) {
                String next = current.address.isEmpty() ? addressText
                        : current.address + ", " + addressText;
                current.address = trim(next, 220);
            }
            // Phones are compared by digits only, so the same number in another format is ignored.
            // A different number closes the current contact and opens a follow-up that copies its
            // name and address.
            for (String phone : phones) {
                if (current.phone.isEmpty()) current.phone = phone;
                else if (!dial(current.phone).equals(dial(phone))) {
                    emit(result, current);
                    Contact followUp = new Contact();
                    followUp.name = current.name;
                    followUp.address = current.address;
                    followUp.phone = phone;
                    current = followUp;
                }
            }
            if (result.size() >= MAX) break;
        }
        // Flushes the last contact.
        emit(result, current);
        return result;
    }

    static void emit(List<Contact> result, Contact candidate) {
        if (!candidate.filled() || result.size() >= MAX) return;
        // Two contacts are duplicates when their phone and address strings are exactly equal. The
        // name is ignored, so the first name seen wins.
        boolean duplicate = result.stream().anyMatch(existing ->
                existing.phone.equals(candidate.phone)
                        && existing.address.equals(candidate.address));
        if (!duplicate) result.add(candidate);
    }
}
