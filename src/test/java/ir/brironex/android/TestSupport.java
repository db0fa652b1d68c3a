/*
 * Tests call freshStore to reset static app state before touching the Store, then seed profiles
 * from share links that vless builds, find views by text or content description through one
 * depth-first search, and wait on background work by pumping the main looper. The TLS context
 * behind https() is built once per JVM from a keystore file reused across runs. Each call installs
 * it as HttpsURLConnection's default, so connections opened afterwards accept the local server.
 */
package ir.brironex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ir.brironex.android.core.CoreRuntime;
import ir.brironex.android.core.LinkParser;
import ir.brironex.android.core.QualityTester;
import ir.brironex.android.core.Store;
import ir.brironex.android.vpn.BrironexVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: fresh app state, view lookups, waiting, and a local HTTPS server with its own certificate. */
final class TestSupport {
    /**
     * Built by the first https() call and reused for every later server in the same JVM.
     */
    private static SSLContext tls;

    /** The process-wide statics outlive a test in Robolectric's sandbox; each test starts from none. */
    static Store freshStore() throws Exception {
        // Clears the private static singleton by reflection, so Store.get below builds a new
        // instance instead of returning one left by an earlier test.
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BrironexVpnService.phase = "idle";
        BrironexVpnService.message = BrironexVpnService.diagnostic = "";
        QualityTester.RESULTS.clear();
        // drainPermits then release leaves exactly one permit whatever an earlier test left, for
        // example 0 if a run still held it or 2 after an extra release.
        CoreRuntime.LEASE.drainPermits();
        CoreRuntime.LEASE.release();
        return Store.get(RuntimeEnvironment.getApplication());
    }

    static void add(Store store, String... links) throws Exception {
        // Each link is parsed and added as its own one-element list, one Store.add call per link.
        for (String link : links) store.add(Collections.singletonList(LinkParser.parse(link)));
    }

    static String vless(int port, String name) {
        // Every profile shares this UUID and the loopback host; only the port and the name after #
        // differ, and the name is what tests look for on screen.
        return "vless://6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f@127.0.0.1:" + port + "?type=tcp#" + name;
    }

    static int freePort() throws Exception {
        // The socket closes on return, so the port is free then but another process could take it
        // before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static TextView find(View view, String text) {
        // Matches by contains, so "Team" also finds a row whose text is "Team" followed by a usage
        // line; the first match, depth first, wins.
        return (TextView) first(view, item -> item instanceof TextView && ((TextView) item).getText().toString().contains(text));
    }

    static View described(View view, String description) {
        // A missing description is compared as empty text, so it never matches a non-empty
        // description.
        return first(view, item -> description.contentEquals(item.getContentDescription() == null ? "" : item.getContentDescription()));
    }

    /** The first view, depth first, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper until the condition holds, for work that background threads post back. */
    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before the first check lets a condition that pending posts already satisfy
            // return without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the deadline passes; each round is one idle plus a 20 ms sleep,
            // so 10000 ms allows about 500 rounds.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** An HTTPS server on this machine whose certificate (made by keytool) the JVM's default connections trust. */
    static HttpsServer https(int port, HttpHandler handler) throws Exception {
        if (tls == null) {
            File store = new File("target/test-https.p12");
            // Generated only when missing, so later runs reuse the file; keytool's -validity 3
            // makes the certificate valid for three days from its creation.
            if (!store.exists()) {
                // The SAN lists the names and the loopback IP the tests connect by, so hostname
                // checks pass for each of them.
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "local",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3", "-dname", "CN=localhost", "-ext",
                        "SAN=dns:localhost,dns:brironex-updates.example,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
                assertTrue(keytool.waitFor() == 0);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream input = new FileInputStream(store)) {
                keys.load(input, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore is used as the trust store, so clients using this context trust
            // the self-signed certificate.
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        }
        // Installed on every call, so any HttpsURLConnection opened afterwards without its own
        // socket factory trusts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Binds the loopback address only; port 0 picks a free port, as SubscriptionTest does,
        // while UpdateTest asks for 443.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return server;
    }
}
