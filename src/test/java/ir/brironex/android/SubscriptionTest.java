/*
 * Tests subscriptions against a local HTTPS server in two ways: through the UI, by adding one in
 * the servers screen dialog, refreshing it with a changed body and removing it with a long click;
 * and directly, by checking that SubscriptionClient.fetch refuses plain HTTP, long redirect chains
 * and oversized bodies, and how it parses the usage header. The handler reads the volatile body
 * and quota fields when each request arrives. A test therefore sets them before it triggers a
 * fetch to choose what that fetch receives.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import ir.brironex.android.core.Profile;
import ir.brironex.android.core.Store;
import ir.brironex.android.core.SubscriptionClient;
import ir.brironex.android.ui.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * volatile because the server's handler thread reads these while the test thread assigns them;
     * a null quota sends no subscription-userinfo header.
     */
    private volatile String body = "", quota = null;
    private HttpsServer server;

    /**
     * Port 0 lets the system pick a free port; the returned base has no path, so callers append
     * one that answer() handles.
     */
    private String start() throws Exception {
        server = TestSupport.https(0, this::answer);
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/hop")) {
            // /hopN redirects to /hop(N-1) and /hop0 to /sub, so /hop3 reaches the body after four
            // redirects and /hop4 only after five.
            int hop = Integer.parseInt(path.substring(4));
            exchange.getResponseHeaders().add("Location", hop == 0 ? "/sub" : "/hop" + (hop - 1));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/insecure")) {
            // Redirects from this HTTPS server to a plain-HTTP URL, so the HTTPS rule is exercised
            // on a redirect target and not only on the first link.
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:1/sub");
            exchange.sendResponseHeaders(301, -1);
        } else {
            // /huge sends one byte more than SubscriptionClient.MAX_BYTES, the smallest body the
            // size limit has to refuse; every other path sends the current body.
            byte[] bytes = path.equals("/huge") ? new byte[SubscriptionClient.MAX_BYTES + 1] : body.getBytes(StandardCharsets.UTF_8);
            if (quota != null) exchange.getResponseHeaders().add("subscription-userinfo", quota);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
        exchange.close();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private static EditText[] fields(View view) {
        EditText[] found = new EditText[2];
        ViewGroup box = (ViewGroup) view;
        // Collects the EditText children in layout order, URL field first, then name; it looks
        // only at direct children and has room for two.
        for (int i = 0, n = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof EditText) found[n++] = (EditText) box.getChildAt(i);
        return found;
    }

    @Test
    public void addRefreshAndRemoveASubscriptionWithItsUsage() throws Exception {
        Store store = TestSupport.freshStore();
        String base = start();
        body = TestSupport.vless(443, "Alpha") + "\n" + TestSupport.vless(444, "Beta");
        quota = "upload=1024; download=2048; total=1073741824; expire=1893499200";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        TestSupport.described(screen, "سرورها").performClick();
        TestSupport.described(screen, "افزودن اشتراک").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText[] fields = fields(org.robolectric.Shadows.shadowOf(dialog).getView());
        fields[0].setText(base + "/sub");
        fields[1].setText("Team");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fetch result reaches the screen through the main looper, which until() keeps idling
        // until "Beta" appears or ten seconds pass.
        TestSupport.until(() -> TestSupport.find(screen, "Beta") != null, 10000);
        JSONObject group = store.groups.get(0);
        assertEquals(2048, group.getLong("download"));
        assertEquals(2, store.snapshot().size());
        // Worked values: upload 1024 bytes shows as 1.0 KB, download 2048 as 2.0 KB and total
        // 1073741824 (1024³) as 1.0 GB, with the expire seconds shown as a date.
        assertNotNull(TestSupport.find(screen, "Team\n↑ 1.0 KB · ↓ 2.0 KB · کل 1.0 GB · انقضا 2030-01-01"));

        // Beta is made a favourite and Alpha, which the next body drops, is selected: after the
        // refresh Beta, now first, still has its favourite flag and becomes the selection in
        // Alpha's place.
        Profile beta = store.snapshot().get(1);
        beta.favorite = true;
        store.select(store.snapshot().get(0));
        body = TestSupport.vless(444, "Beta") + "\n" + TestSupport.vless(445, "Gamma");
        // A refresh without the usage header clears the stored usage, which the has("download")
        // check below confirms.
        quota = null;
        // A click on the group's row refreshes it; a long click, further down, removes the group
        // together with its profiles.
        TestSupport.find(screen, "Team").performClick();
        TestSupport.until(() -> TestSupport.find(screen, "Gamma") != null, 10000);
        assertNull(TestSupport.find(screen, "Alpha"));
        assertTrue(store.snapshot().get(0).favorite);
        assertEquals("Beta", store.selected().name);
        assertFalse(store.groups.get(0).has("download"));

        // The home screen (خانه) shows the selection, which the refresh moved to Beta.
        TestSupport.described(screen, "خانه").performClick();
        assertNotNull(TestSupport.find(screen, "Beta"));
        TestSupport.described(screen, "سرورها").performClick();
        TestSupport.find(screen, "Team").performLongClick();
        assertTrue(store.groups.isEmpty());
        assertTrue(store.snapshot().isEmpty());
        assertNull(TestSupport.find(screen, "Gamma"));
    }

    @Test
    public void clientRefusesHttpTooManyRedirectsAndLargeBodies() throws Exception {
        TestSupport.freshStore();
        String base = start();
        body = TestSupport.vless(443, "Alpha");
        // Port 1 has no listener, so getting the HTTPS message ("the subscription link must be
        // HTTPS") shows the http scheme is refused before connecting; the second case refuses the
        // http Location of a redirect.
        assertEquals("لینک اشتراک باید HTTPS باشد", assertThrows(IOException.class, () -> SubscriptionClient.fetch("http://127.0.0.1:1/sub", "", null)).getMessage());
        assertEquals("لینک اشتراک باید HTTPS باشد", assertThrows(IOException.class, () -> SubscriptionClient.fetch(base + "/insecure", "", null)).getMessage());
        assertEquals(1, SubscriptionClient.fetch(base + "/hop3", "", null).profiles.size());
        assertEquals("تعداد تغییر مسیر زیاد است", assertThrows(IOException.class, () -> SubscriptionClient.fetch(base + "/hop4", "", null)).getMessage());
        assertEquals("حجم اشتراک بیش از حد مجاز است", assertThrows(IOException.class, () -> SubscriptionClient.fetch(base + "/huge", "", null)).getMessage());
        // Malformed usage values: the negative upload becomes 0, the non-numeric download and
        // empty total are dropped, expire 10 is kept and the unknown key is ignored.
        quota = "upload=-5; download=abc; total=; expire=10; other=3";
        // A blank name falls back to the Persian default "اشتراک من" ("my subscription"), and the
        // third argument is kept as the group's id.
        JSONObject group = SubscriptionClient.fetch(base + "/sub", " ", "kept").group;
        assertEquals(0, group.getLong("upload"));
        assertFalse(group.has("download") || group.has("total") || group.has("other"));
        assertEquals(10, group.getLong("expire"));
        assertEquals("kept", group.getString("id"));
        assertEquals("اشتراک من", group.getString("name"));
    }
}
