/*
 * Sorts a device into one of a fixed set of category ids, taken either from a manual choice or by
 * matching keywords in free text. WORDS runs parallel to IDS and is normalized once into TERMS
 * when the class loads. infer scans those terms for the longest one found in the normalized text.
 * resolve uses the manual id unless it maps to slot 0, and otherwise falls back to infer.
 */
package bg.fentaro.app;

import java.text.Normalizer;
import java.util.Locale;

final class DeviceCategory {
    /**
     * Slot 0 ("auto") and the last slot ("other") are the two special entries; infer never selects
     * "auto".
     */
    static final String[] IDS = {"auto","game","laundry","audio","computer","phone","tv","camera","kitchen","climate","tool","home","other"};
    /**
     * Row i holds the keywords for IDS[i], so both arrays must keep the same order and length; the
     * rows for "auto" and "other" stay empty.
     */
    static final String[][] WORDS = {{},{"nintendo","playstation","ps5","ps4","xbox","steam deck","gamepad","gaming console","конзола","геймпад","игровая приставка","consola","videojuegos","游戏机","手柄"},
        {"пералня","сушилня","washing machine","washer","tumble dryer","laundry","стиральная","стиралка","сушильная машина","lavadora","secadora","洗衣机","烘干机"},
        {"слушалки","наушники","колонка","soundbar","headphones","earbuds","earphones","airpods","speaker","auriculares","altavoz","耳机","音箱"},
        {"лаптоп","компютър","монитор","клавиатура","дънна платка","видеокарта","pc","laptop","desktop","monitor","macbook","thinkpad","notebook","keyboard","ноутбук","компьютер","монитор","portatil","ordenador","computadora","laptop","笔记本","电脑","显示器"},
        {"телефон","смартфон","таблет","iphone","ipad","smartphone","mobile phone","tablet","телефон","планшет","movil","celular","teléfono","手机","平板"},
        {"телевизор","телевизия","телевизионен","tv","oled tv","television","televisor","电视"},
        {"камера","фотоапарат","фотоаппарат","видеокамера","dvr","nvr","camera","camara","videocamara","相机","摄像头"},
        {"хладилник","фризер","фурна","микровълнова","съдомиялна","кафемашина","котлон","тостер","air fryer","fridge","refrigerator","oven","dishwasher","microwave","coffee machine","el espresso","холодильник","морозильник","духовка","посудомойка","кофемашина","nevera","frigorifico","lavavajillas","microondas","cafetera","冰箱","烤箱","微波炉","洗碗机","咖啡机"},
        {"климатик","кондиционер","вентилатор","вентилятор","печка","air conditioner","heat pump","aire acondicionado","ventilador","空调","风扇"},
        {"бормашина","винтоверт","перфоратор","ъглошлайф","дрель","шуруповерт","drill","grinder","power tool","taladro","atornillador","电钻","电动工具"},
        {"прахосмукачка","пылесос","vacuum","aspiradora","吸尘器","робот прахосмукачка","ютия","утюг","iron","plancha","熨斗"},{}};
    /**
     * Filled by the static block with the same shape as WORDS, so infer compares normalized text
     * against normalized keywords.
     */
    static final String[][] TERMS = new String[WORDS.length][];
    static {
        for (int i = 0; i < WORDS.length; i++) {
            TERMS[i] = new String[WORDS[i].length];
            for (int j = 0; j < TERMS[i].length; j++) TERMS[i][j] = norm(WORDS[i][j]);
        }
    }

    /**
     * Lowercases, splits accents off with NFD and removes them, then folds every run of
     * non-letters and non-digits into one space. For example, "Teléfono!" gives "telefono". Null
     * gives "".
     */
    static String norm(String value) {
        String nfd = Normalizer.normalize(value == null ? "" : value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return nfd.replaceAll("\\p{M}+", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
    /**
     * The search starts at 1, so "auto", null and unknown ids all give 0.
     */
    static int index(String id) { for (int i=1;i<IDS.length;i++) if (IDS[i].equals(id)) return i; return 0; }
    static String manualCode(String id) { return IDS[index(id)]; }
    static String infer(String text) {
        // Padding with spaces lets a keyword match only as whole words. For example, " tv " is
        // found in " oled tv " but not in " tvbox ".
        String value = norm(text); if (value.isEmpty()) return "other"; String padded = " " + value + " ";
        // Starts at "other", so text that matches no keyword is classed as other.
        int best = IDS.length - 1, len = 0;
        for (int i=1;i<TERMS.length-1;i++) for (String term : TERMS[i]) {
            // Han keywords are matched as plain substrings because that text has no spaces between
            // words.
            boolean match = Character.UnicodeScript.of(term.codePointAt(0)) == Character.UnicodeScript.HAN ? value.contains(term) : padded.contains(" " + term + " ");
            // The longest match wins, and a strict > keeps the earlier category on a tie. For
            // example, "xbox wireless headphones" matches xbox (4, game) and headphones (10,
            // audio), so the result is audio.
            if (match && term.length() > len) { len = term.length(); best = i; }
        }
        return IDS[best];
    }
    /**
     * A manual id that maps to slot 0 means "auto", so the category is inferred from the text.
     */
    static String resolve(String manual, String text) { int i = index(manual); return i == 0 ? infer(text) : IDS[i]; }
}
