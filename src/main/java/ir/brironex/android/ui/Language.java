/*
 * Holds a process-wide English switch and a dictionary loaded from a bundled JSON asset. t and tr
 * read both, so load should run first; until then english is false and t returns its input
 * unchanged.
 */
package ir.brironex.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class Language {
    public volatile static boolean english;
    private static JSONObject dictionary = new JSONObject();

    public static void load(Context context) {
        try (InputStream input = context.getAssets().open("en.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1)
                buffer.write(chunk, 0, count);
            // If the asset is missing or is not valid JSON, the exception is swallowed and the
            // earlier dictionary (empty at first) stays. The language flag is still read.
            dictionary = new JSONObject(buffer.toString("UTF-8"));
        } catch (Exception ignored) {
        }
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Any stored value other than "en", including the "fa" default, leaves english false.
        english = "en".equals(preferences.getString("language", "fa"));
    }

    public static String t(String value) {
        if (!english) return value;
        // Falls back to a whitespace-normalized key when the exact text is not in the dictionary.
        String normalized = value.trim().replaceAll("\\s+", " ");
        return dictionary.optString(value, dictionary.optString(normalized, value));
    }

    public static String tr(String persian, String latin) {
        return english ? latin : persian;
    }
}
