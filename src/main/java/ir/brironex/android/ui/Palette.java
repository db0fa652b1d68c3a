/*
 * Builds the colour set from saved preferences. The theme key picks a row of the colour table, and
 * the appearance mode may swap that row for a light or dark one. A stored accent string can
 * override the accent. KEYS, FA, EN and COLORS are parallel arrays sharing one index.
 */
package ir.brironex.android.ui;

import android.content.SharedPreferences;
import android.graphics.Color;

public final class Palette {
    public static final String[] KEYS = {"original", "ocean", "gold", "violet", "cedar", "ember", "magenta", "lime", "daylight", "linen", "chalk"};
    public static final String[] FA = {"اصلی Brironex", "اقیانوس", "طلایی", "بنفشه", "سرو", "اخگر", "ارغوانی", "لیمویی", "روشنای روز", "کتان", "گچی"};
    public static final String[] EN = {"Brironex original", "Ocean", "Gold", "Violet", "Cedar", "Ember", "Magenta", "Lime", "Daylight", "Linen", "Chalk"};
    /**
     * By use below, the columns are 0 background, 1 card, 2 accent, 3 ink, 4 muted and 5 line.
     */
    private static final String[][] COLORS = {
            {"#140F08", "#211B14", "#FFB52E", "#F2ECE1", "#9D9485", "#413729"},
            {"#0B1220", "#111A2B", "#22D3EE", "#E6EDF7", "#8B9BB4", "#22304A"},
            {"#08090B", "#131619", "#F0B90B", "#EAECEF", "#8A939C", "#333A42"},
            {"#100D1C", "#1A162E", "#A78BFA", "#EDE9FE", "#9C93B8", "#352C57"},
            {"#0A120D", "#111B15", "#5FCB86", "#E4F1E8", "#87A18F", "#22352A"},
            {"#0A0908", "#141110", "#FB923C", "#F7F1EC", "#9A8E86", "#2E2622"},
            {"#120A14", "#1D0F21", "#F472B6", "#FBE8F3", "#AE90A5", "#3A2340"},
            {"#0B0D08", "#141810", "#A3E635", "#EDF3E4", "#93A084", "#2A3320"},
            {"#F5F7FB", "#FFFFFF", "#0E7490", "#111827", "#5A6678", "#D7DEE9"},
            {"#FAF6EF", "#FFFDF8", "#B45309", "#2A2318", "#6E6353", "#E4DAC7"},
            {"#F3F4F6", "#FFFFFF", "#3F4C5E", "#171A20", "#5C6675", "#CFD4DC"}
    };
    public final int bg, card, ink, muted, line, accent;
    public final boolean light;

    public Palette(SharedPreferences preferences, boolean systemLight) {
        int index = index(preferences.getString("theme", "original"));
        String mode = preferences.getString("appearanceMode", "theme");
        boolean light = mode.equals("light") || (mode.equals("system") && systemLight);
        boolean dark = mode.equals("dark") || (mode.equals("system") && !systemLight);
        // Entries from index 8 on are the light themes.
        int selected = light ? (index >= 8 ? index : 8) : (dark && index >= 8) ? 0 : index;
        bg = Color.parseColor(COLORS[selected][0]);
        card = Color.parseColor(COLORS[selected][1]);
        ink = Color.parseColor(COLORS[selected][3]);
        muted = Color.parseColor(COLORS[selected][4]);
        line = Color.parseColor(COLORS[selected][5]);
        // Starts from the chosen theme's row rather than the selected one, so linen forced dark
        // keeps linen's accent.
        int customAccent = Color.parseColor(COLORS[index][2]);
        try {
            if (!preferences.getString("accent", "").isEmpty())
                customAccent = Color.parseColor(preferences.getString("accent", ""));
        } catch (IllegalArgumentException ignored) {
        }
        // A dark theme forced light, with no custom accent, takes row 8's accent instead of its
        // own.
        accent = (selected >= 8 && index < 8 && preferences.getString("accent", "").isEmpty())
                ? Color.parseColor(COLORS[8][2]) : customAccent;
        this.light = selected >= 8;
    }

    public static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        // Unknown or null keys fall back to the first theme.
        return 0;
    }

    public static int accent(int index) {
        return Color.parseColor(COLORS[index][2]);
    }

    public int tint(float alpha) {
        // alpha is expected in 0..1; for example, .5 gives round(127.5) = 128, alpha 0x80, over
        // the accent's RGB.
        return (Math.round(alpha * 255) << 24) | (accent & 0x00ffffff);
    }
}
