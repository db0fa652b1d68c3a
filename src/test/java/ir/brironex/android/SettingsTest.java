/*
 * Exercises the settings page of MainActivity and its advanced dialog. openDialog walks the
 * dialog's view tree into the fields and spinners lists, and the tests fill or check those by
 * index. Results are read back through the store's preferences, through ConfigBuilder.build on a
 * sample vless link, and through Palette and MainActivity.BG. JUnit 4 builds a new test instance
 * per method, so both lists start empty for each test.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import ir.brironex.android.core.ConfigBuilder;
import ir.brironex.android.core.LinkParser;
import ir.brironex.android.core.Store;
import ir.brironex.android.ui.MainActivity;
import ir.brironex.android.ui.Palette;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Filled by collect in depth-first view order, which is what gives each index its meaning in
     * openDialog's comment.
     */
    private final List<EditText> fields = new ArrayList<>();
    private final List<Spinner> spinners = new ArrayList<>();

    /**
     * Recurses into every ViewGroup so inputs nested in layouts are found too.
     */
    private void collect(View view) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof Spinner) spinners.add((Spinner) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
    }

    private static View settingsPage(ActivityController<MainActivity> controller) {
        View screen = controller.get().getWindow().getDecorView();
        TestSupport.described(screen, "تنظیمات").performClick();
        return screen;
    }

    /** Opens the settings dialog; fields are dns, bypass, socks, http, accent, apps and spinners theme, mode, strategy. */
    private AlertDialog openDialog(View screen) throws Exception {
        TestSupport.find(screen, "تنظیمات پیشرفته").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Runs pending main-looper work before the tree is walked. The counts of six fields and
        // three spinners that follow guard the index assumptions the tests rely on.
        ShadowLooper.idleMainLooper();
        collect(shadowOf(dialog).getView());
        assertEquals(6, fields.size());
        assertEquals(3, spinners.size());
        return dialog;
    }

    @Test
    public void dialogSavesValidInputForTheNextConfigAndPalette() throws Exception {
        Store store = TestSupport.freshStore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = openDialog(settingsPage(controller));
        // Theme spinner position 8; the later assert shows it is saved as "daylight".
        spinners.get(0).setSelection(8);
        fields.get(0).setText("9.9.9.9");
        fields.get(2).setText("2080");
        fields.get(3).setText("2081");
        // Two package names on separate lines become a set of size two under "excludedApps".
        fields.get(5).setText("com.example.bank\ncom.example.maps");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Builds a config from the saved prefs: inbound 0 takes the SOCKS port, inbound 1 the HTTP
        // port, and the first DNS server is the typed address.
        JSONObject config = ConfigBuilder.build(LinkParser.parse(TestSupport.vless(443, "A")), store.prefs);
        assertEquals(2080, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
        assertEquals(2081, config.getJSONArray("inbounds").getJSONObject(1).getInt("port"));
        assertEquals("9.9.9.9", config.getJSONObject("dns").getJSONArray("servers").getString(0));
        assertEquals(2, store.prefs.getStringSet("excludedApps", null).size());
        assertEquals("daylight", store.prefs.getString("theme", ""));
        // The theme change reaches the static MainActivity.BG asynchronously, hence the wait.
        TestSupport.until(() -> MainActivity.BG == Color.parseColor("#F5F7FB"), 2000);
    }

    @Test
    public void badPortsKeepTheDialogOpenAndSaveNothing() throws Exception {
        Store store = TestSupport.freshStore();
        AlertDialog dialog = openDialog(settingsPage(Robolectric.buildActivity(MainActivity.class).setup()));
        // 70000 is out of port range and "http" is not a number. After either, the dialog stays
        // open and neither "socksPort" nor "dns" is written, although the DNS field was not
        // touched.
        fields.get(2).setText("70000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fields.get(2).setText("2080");
        fields.get(3).setText("http");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(store.prefs.contains("socksPort") || store.prefs.contains("dns"));
    }

    @Test
    public void switchesChangeTheBuiltConfig() throws Exception {
        Store store = TestSupport.freshStore();
        View screen = settingsPage(Robolectric.buildActivity(MainActivity.class).setup());
        TestSupport.find(screen, "پراکسی برای شبکه محلی").performClick();
        TestSupport.find(screen, "مسدودسازی محتوای بزرگسال").performClick();
        JSONObject config = ConfigBuilder.build(LinkParser.parse(TestSupport.vless(443, "A")), store.prefs);
        assertEquals("0.0.0.0", config.getJSONArray("inbounds").getJSONObject(0).getString("listen"));
        assertEquals("block", config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));
        // The disconnect-notification checkbox is checked without being clicked.
        assertTrue(((android.widget.CheckBox) TestSupport.find(screen, "اعلان قطع اتصال")).isChecked());
    }

    @Test
    public void themeAndAppearanceGiveThePalettesColours() throws Exception {
        SharedPreferences prefs = TestSupport.freshStore().prefs;
        prefs.edit().putString("theme", "daylight").commit();
        assertTrue(new Palette(prefs, false).light);
        prefs.edit().putString("appearanceMode", "dark").commit();
        // With appearanceMode "dark", the palette built with true is dark even under the daylight
        // theme.
        Palette forced = new Palette(prefs, true);
        assertFalse(forced.light);
        assertEquals(Color.parseColor("#140F08"), forced.bg);
        assertEquals(Color.parseColor("#0E7490"), forced.accent);
        // The invalid accent "#nope" falls back to the ocean theme's accent. The ocean light
        // background equals the daylight one.
        prefs.edit().putString("theme", "ocean").putString("appearanceMode", "light").putString("accent", "#nope").commit();
        Palette light = new Palette(prefs, false);
        assertEquals(Color.parseColor("#F5F7FB"), light.bg);
        assertEquals(Color.parseColor("#22D3EE"), light.accent);
        prefs.edit().putString("theme", "linen").commit();
        assertEquals(Color.parseColor("#FAF6EF"), new Palette(prefs, false).bg);
    }

    @Test
    public void switchingToEnglishShowsEnglish() throws Exception {
        TestSupport.freshStore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The language change is applied on the main looper, so the looper is idled before the
        // English labels are looked for.
        TestSupport.find(settingsPage(controller), "English").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(TestSupport.find(controller.get().getWindow().getDecorView(), "Disconnected"));
        assertNotNull(TestSupport.find(controller.get().getWindow().getDecorView(), "Best server"));
    }
}
