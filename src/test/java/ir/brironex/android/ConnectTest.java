/*
 * End-to-end Robolectric tests that drive MainActivity by content descriptions and run the service
 * intents it starts through a ServiceController, as the system would. They cover a real connection
 * through the engine checked with a local SOCKS round trip, BEST ending in error when no server
 * answers, the consent path and the notification's connect extra, handing an OpenVPN profile to
 * another app through the provider, and the quick tile. Service state is read from
 * BrironexVpnService's static fields and polled with TestSupport.until.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ir.brironex.android.core.Store;
import ir.brironex.android.ui.Language;
import ir.brironex.android.ui.MainActivity;
import ir.brironex.android.vpn.BrironexVpnService;
import ir.brironex.android.vpn.QuickTile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import ir.brironex.android.core.ExternalProfiles;
import tunnel.Tunnel;

/**
 * The tests share BrironexVpnService's static state and the application's started-service queue,
 * and each test pops the intents it expects with nextService.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** Runs the service intent that the app started, as the system would. */
    private static ServiceController<BrironexVpnService> run(Intent started) {
        // Checks that the intent targets the VPN service before building the service from it.
        assertEquals(BrironexVpnService.class.getName(), started.getComponent().getClassName());
        // The first command uses startId 1; a later command to the same service uses 2.
        return Robolectric.buildService(BrironexVpnService.class, started).create().startCommand(0, 1);
    }

    private static Intent nextService() {
        // Pops the next started service from the application's shadow, or gives null when there is
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void connectsThroughTheEngineReportsTrafficAndDisconnects() throws Exception {
        Store store = TestSupport.freshStore();
        int socksPort = TestSupport.freePort();
        // A free port for the SOCKS inbound, so the test's own client can reach it.
        store.prefs.edit().putInt("socksPort", socksPort).commit();
        try (ServerSocket proxyServer = new ServerSocket(0); ServerSocket echo = new ServerSocket(0)) {
            // proxyServer sits at the profile's address and closes each connection it accepts. The
            // loop ends when the socket is closed and accept throws.
            new Thread(() -> { try { while (true) proxyServer.accept().close(); } catch (Exception closed) { } }).start();
            // The echo server sends back whatever its one peer writes.
            new Thread(() -> { try (Socket peer = echo.accept()) { peer.getInputStream().transferTo(peer.getOutputStream()); } catch (Exception closed) { } }).start();
            TestSupport.add(store, TestSupport.vless(proxyServer.getLocalPort(), "Local"));
            // A null prepare result means consent is already granted, so connect starts the
            // service at once.
            ShadowVpnService.setPrepareResult(null);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            // Taps the power view, found by its Persian content description.
            TestSupport.described(screen, "اتصال").performClick();
            ServiceController<BrironexVpnService> service = run(nextService());
            TestSupport.until(() -> BrironexVpnService.phase.equals("ready") || BrironexVpnService.phase.equals("connected"), 20000);
            assertTrue(Tunnel.isTunnelRunning());
            // The on-screen text must match the phase, which shows that the broadcast reached
            // refresh.
            assertNotNull(TestSupport.find(screen, BrironexVpnService.phase.equals("ready") ? "آماده" : "متصل"));

            // A client through the app's SOCKS inbound to the echo server; the four bytes of
            // "ping" must come back.
            try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
                client.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                OutputStream output = client.getOutputStream();
                output.write("ping".getBytes(StandardCharsets.UTF_8));
                InputStream input = client.getInputStream();
                assertEquals("ping", new String(input.readNBytes(4), StandardCharsets.UTF_8));
            }
            // Each counter must reach at least the 4 bytes of the round trip.
            TestSupport.until(() -> BrironexVpnService.up >= 4 && BrironexVpnService.down >= 4, 5000);

            // A second tap while ready or connected makes toggle send STOP.
            TestSupport.described(screen, "اتصال").performClick();
            Intent stop = nextService();
            assertEquals(BrironexVpnService.STOP, stop.getAction());
            // STOP is delivered to the same running service as its second command.
            service.withIntent(stop).startCommand(0, 2);
            TestSupport.until(() -> BrironexVpnService.phase.equals("idle"), 5000);
            assertFalse(Tunnel.isRunning());
            assertFalse(Tunnel.isTunnelRunning());
            service.destroy();
        }
    }

    @Test
    public void bestServerWithNoAnsweringServerEndsInError() throws Exception {
        Store store = TestSupport.freshStore();
        store.prefs.edit().putInt("socksPort", TestSupport.freePort()).commit();
        // A free port is used as the server's address, so no server answers there.
        TestSupport.add(store, TestSupport.vless(TestSupport.freePort(), "Silent"));
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Best server passes BEST as the action, which the next assertion checks on the started
        // intent.
        TestSupport.described(activity.getWindow().getDecorView(), "بهترین سرور").performClick();
        Intent best = nextService();
        assertEquals(BrironexVpnService.BEST, best.getAction());
        ServiceController<BrironexVpnService> service = run(best);
        TestSupport.until(() -> BrironexVpnService.phase.equals("error"), 20000);
        // The service message must equal Language.t of the core's Persian text.
        assertEquals(Language.t("سرور در دسترس نیست یا تأیید اتصال ناموفق بود"), BrironexVpnService.message);
        assertFalse(Tunnel.isRunning());
        service.destroy();
    }

    @Test
    public void connectWaitsForConsentAndTheNotificationExtraConnects() throws Exception {
        Store store = TestSupport.freshStore();
        TestSupport.add(store, TestSupport.vless(443, "Remote"));
        // A non-null prepare result makes connect launch that intent for result instead of
        // starting the service.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // The connect extra makes onCreate call connect, the same path as the notification's
        // Connect action.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("connect", true)).setup().get();
        assertNull(nextService());
        // The consent intent is started for a result, which MainActivity handles under request
        // code 40.
        assertEquals("consent", shadowOf(asked).getNextStartedActivityForResult().intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("connect", true)).setup();
        // With consent granted, the same extra starts the service directly.
        Intent started = nextService();
        assertEquals(BrironexVpnService.class.getName(), started.getComponent().getClassName());
        // A plain connect has a null action, unlike the BEST path.
        assertNull(started.getAction());
    }

    @Test
    public void openVpnProfileIsHandedToAnotherAppThroughTheProvider() throws Exception {
        Store store = TestSupport.freshStore();
        // Minimal OpenVPN text that parseOrV2Ray turns into an external profile.
        String raw = "client\ndev tun\nremote vpn.example.org 1194\n";
        store.add(Collections.singletonList(ExternalProfiles.parseOrV2Ray(raw)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.described(activity.getWindow().getDecorView(), "اتصال").performClick();
        // An external profile is handed off, so no service is started.
        assertNull(nextService());
        // The export file is written on the io pool, so the test waits for the view intent.
        TestSupport.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://ir.brironex.android.profiles/Brironex.ovpn"), view.getData());
        assertEquals("application/x-openvpn-profile", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
            // Reading the link back must give the profile text, trimmed.
            assertEquals(raw.trim(), new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tileStopsARunningConnectionAndOtherwiseOpensTheApp() throws Exception {
        TestSupport.freshStore();
        QuickTile tile = Robolectric.setupService(QuickTile.class);
        // While the service is idle, the tile opens MainActivity.
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Setting the static phase is enough for the tile to treat the connection as running.
        BrironexVpnService.phase = "connected";
        tile.onClick();
        assertEquals(BrironexVpnService.STOP, nextService().getAction());
    }
}
