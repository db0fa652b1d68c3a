/*
 * Checks the update prompt that MainActivity shows at launch from the JSON policy a local HTTPS
 * server returns, and the rules UpdatePolicy.parse applies. A minimum above the app's version
 * gives a dialog that can't be cancelled; its positive button opens the download URL and the
 * dialog stays up. A latest above the app's version gives a cancellable offer. A latest equal to
 * it shows nothing.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import ir.brironex.android.core.UpdatePolicy;
import ir.brironex.android.ui.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The update host is pointed at this machine by src/test/resources/hosts; the app's versionCode is 1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String URL = "https://github.com/brironex/releases";

    private static String policy(int latest, int minimum, String url) {
        // Builds policy JSON with English notes only; url is inserted without escaping, so it must
        // not contain a quote.
        return "{\"latestVersionCode\":" + latest + ",\"minimumVersionCode\":" + minimum + ",\"downloadUrl\":\"" + url + "\",\"notesEn\":\"Faster\"}";
    }

    /** Launches MainActivity against a local update server and gives its dialog, or null once the check ended without one. */
    private static AlertDialog launch(String policy) throws Exception {
        TestSupport.freshStore();
        AtomicInteger served = new AtomicInteger();
        // Fixed at 443, the default HTTPS port, since the update host is reached by name through
        // the hosts file and not on a port the test picks; any path other than the policy file
        // gets 404 with the same body.
        HttpsServer server = TestSupport.https(443, exchange -> {
            byte[] body = policy.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/android-update.json") ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
            // Counted after the body is written, so served reaching 1 means the whole response has
            // gone out.
            served.incrementAndGet();
        });
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // served reaching 1 only shows the response was sent; the sleep and the final idle
            // give the handling of that response time to reach the main looper.
            TestSupport.until(() -> served.get() == 1, 10000);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            // Gives null when no dialog was shown in this test, which atTheLatestNothingIsShown
            // relies on.
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void belowTheMinimumAnUpdateIsRequired() throws Exception {
        AlertDialog dialog = launch(policy(3, 2, URL));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("به‌روزرسانی لازم است", shadowOf(dialog).getTitle().toString());
        // The click must start a VIEW intent for the download URL, and the required-update dialog
        // ("update required") must still be showing afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void belowTheLatestAnUpdateIsOffered() throws Exception {
        AlertDialog dialog = launch(policy(2, 1, URL));
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("نسخه جدید آماده است", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void atTheLatestNothingIsShown() throws Exception {
        assertNull(launch(policy(1, 1, URL)));
    }

    @Test
    public void policyRulesRefuseBadVersionsAndOrigins() throws Exception {
        // A minimum of 3 above a latest of 2, and a latest of 0, are both refused as
        // INVALID_VERSION.
        assertEquals("INVALID_VERSION", assertThrows(IOException.class, () -> UpdatePolicy.parse(policy(2, 3, URL))).getMessage());
        assertEquals("INVALID_VERSION", assertThrows(IOException.class, () -> UpdatePolicy.parse(policy(0, 0, URL))).getMessage());
        // The refused URLs cover a plain http scheme, user info before the host, a foreign host
        // and a different host under the same domain.
        for (String url : new String[]{"http://github.com/x", "https://user@github.com/x", "https://evil.example/x", "https://api.github.com/x"})
            assertEquals("INVALID_ORIGIN", assertThrows(IOException.class, () -> UpdatePolicy.parse(policy(2, 1, url))).getMessage());
        // A policy without minimumVersionCode or notes: the minimum becomes 0, the English notes a
        // fixed sentence and the Persian notes non-empty text, and this download URL on the update
        // host is accepted.
        UpdatePolicy policy = UpdatePolicy.parse("{\"latestVersionCode\":2,\"downloadUrl\":\"https://brironex-updates.example/app.apk\"}");
        assertEquals(0, policy.minimum);
        assertEquals("A new Brironex release is available.", policy.notesEn);
        assertFalse(policy.notesFa.isEmpty());
    }
}
