/*
 * Keeps the chosen UI language as a CODES tag in the settings preferences and builds a Context
 * whose resources use it. CODES and NAMES are parallel, so one index both names and identifies a
 * language.
 */
package bg.fentaro.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

final class LocalePrefs {
    static final String[] CODES = {"bg", "en", "ru", "es", "zh-CN"};
    static final String[] NAMES = {"Български", "English", "Русский", "Español", "简体中文"};

    static int index(Context context) {
        String code = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", "bg");
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return i;
        }
        // A missing or unknown stored code falls back to index 0, "bg".
        return 0;
    }

    static boolean save(Context context, int index) {
        // An out-of-range index returns false and writes nothing.
        return index >= 0 && index < CODES.length
                && context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("language", CODES[index]).commit();
    }

    static Locale locale(Context context) {
        return Locale.forLanguageTag(CODES[index(context)]);
    }

    static Context localized(Context context) {
        Locale desired = locale(context);
        Locale current = context.getResources().getConfiguration().getLocales().get(0);
        // Returns the given context unchanged when its first locale already matches, avoiding a
        // new configuration context.
        if (desired.equals(current)) return context;
        Configuration configuration =
                new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(desired));
        return context.createConfigurationContext(configuration);
    }
}
