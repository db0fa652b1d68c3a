/*
 * Robolectric tests of app start-up: one stores two servers, selects the second and launches
 * MainActivity to check that the home screen shows the Persian label "قطع" and that server's name;
 * the other switches the stored language to English and checks a Persian service message comes
 * back in English.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import ir.brironex.android.core.Store;
import ir.brironex.android.ui.Language;
import ir.brironex.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeWithIdleStatusAndSelectedServer() throws Exception {
        Store store = TestSupport.freshStore();
        TestSupport.add(store, TestSupport.vless(443, "First"), TestSupport.vless(8443, "Second"));
        // snapshot() index 1 is the second profile added, "Second", so the name check below passes
        // only if the selected server is the one on screen.
        store.select(store.snapshot().get(1));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View screen = activity.getWindow().getDecorView();
        assertNotNull(TestSupport.find(screen, "قطع"));
        assertNotNull(TestSupport.find(screen, "Second"));
    }

    @Test
    public void serviceMessagesAreEnglishWhenTheLanguageIsEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "en").commit();
        Language.load(context);
        assertEquals("The server did not answer", Language.t("سرور پاسخ نداد"));
        // Language is used through static methods, so the loaded setting outlasts this test;
        // writing "fa" back and reloading keeps later tests, which match Persian text, working.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "fa").commit();
        Language.load(context);
    }
}
