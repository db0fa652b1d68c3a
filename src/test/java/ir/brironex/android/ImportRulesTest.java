/*
 * Checks the parsing and import rules behind every way data enters the app: single links, link
 * lists, external VPN config texts, transfer envelopes, and the store's import of an envelope.
 * Each test feeds hand-built strings to a static parser (LinkParser, ExternalProfiles,
 * TransferCodec) and asserts either the parsed fields or that an exception is thrown. For
 * envelopes the exception message is itself the error code under test. The last test runs
 * Store.importTransfer against the Robolectric application's files directory, so it needs the
 * runner's application context.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.brironex.android.core.Base64Url;
import ir.brironex.android.core.ExternalProfiles;
import ir.brironex.android.core.LinkParser;
import ir.brironex.android.core.Profile;
import ir.brironex.android.core.Store;
import ir.brironex.android.core.TransferCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that importing rests on: links, external profiles, transfer envelopes and the store's merge. */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {
    /**
     * A well-formed UUID, used as the vmess id in the case that parses; the failing vmess case
     * uses the id "x".
     */
    private static final String ID = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * assertThrows returns the thrown exception, so this yields its message, and it fails the test
     * if decode succeeds.
     */
    private static String message(String input) {
        return assertThrows(Exception.class, () -> TransferCodec.decode(input)).getMessage();
    }

    @Test
    public void linksNeedEachSchemesParts() throws Exception {
        // Each of these four links lacks something: an id that is not a UUID, a trojan link with
        // no password, a trojan link with no port, and a wireguard link, which LinkParser refuses.
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("vless://not-a-uuid@h.example:443"));
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("trojan://h.example:443"));
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("trojan://pw@h.example"));
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("wireguard://pw@h.example:1"));
        // The vmess port arrives as the JSON string "8443" and is read as the int 8443; "ps"
        // becomes the name.
        Profile vmess = LinkParser.parse("vmess://" + base64("{\"add\":\"v.example\",\"port\":\"8443\",\"id\":\"" + ID + "\",\"ps\":\"Vm\"}"));
        assertEquals("Vm", vmess.name);
        assertEquals(8443, vmess.port);
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("vmess://" + base64("{\"add\":\"v.example\",\"port\":1,\"id\":\"x\"}")));
        // Legacy ss form: method:password@host:port is Base64-encoded as a whole, and the
        // "#Legacy" fragment becomes the name.
        Profile legacy = LinkParser.parse("ss://" + base64("aes-128-gcm:secret@s.example:8388") + "#Legacy");
        assertEquals("s.example", legacy.host);
        assertEquals("Legacy", legacy.name);
        // SIP002 form: only method:password is encoded (URL-safe), while host and port stay in
        // clear.
        Profile sip002 = LinkParser.parse("ss://" + Base64Url.encode("aes-128-gcm:secret".getBytes(StandardCharsets.UTF_8)) + "@s.example:8388#Sip");
        assertEquals(8388, sip002.port);
        // Decoded userinfo without a colon has no method/password split and is refused.
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parse("ss://" + base64("nocolon") + "@s.example:8388"));
        assertEquals("2001:db8::1", LinkParser.parse("trojan://pw@[2001:db8::1]:443").host);
        // The "hy2" scheme is stored under the protocol name "hysteria2".
        assertEquals("hysteria2", LinkParser.parse("hy2://auth@h.example:443").protocol);
    }

    @Test
    public void listsSkipBadLinesAndDuplicatesAndReadBase64Bodies() throws Exception {
        String good = TestSupport.vless(443, "A"), other = TestSupport.vless(444, "B");
        // Five lines go in: a valid link, junk, a "#" comment, a repeat of the first link and a
        // second link. Only the two distinct links come back.
        List<Profile> list = LinkParser.parseList(good + "\nnot a link\n# note\n" + good + "\n" + other);
        assertEquals(2, list.size());
        // A body that is entirely Base64 is decoded first and then split into lines, giving the
        // same two profiles.
        assertEquals(2, LinkParser.parseList(base64(good + "\n" + other)).size());
        // A list with no usable link throws rather than returning an empty list.
        assertThrows(IllegalArgumentException.class, () -> LinkParser.parseList("nothing://here\n"));
    }

    @Test
    public void externalProfilesAreDetectedAndChecked() throws Exception {
        // An ssh target without a port gets port 22; without a user (next line) it is refused.
        assertEquals(22, ExternalProfiles.parseOrV2Ray("ssh://root@box.example").port);
        assertThrows(IllegalArgumentException.class, () -> ExternalProfiles.parseOrV2Ray("ssh://box.example"));
        String peer = "[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b\n";
        Profile wireguard = ExternalProfiles.parseOrV2Ray(peer + "Endpoint = [2001:db8::1]:51820\n");
        assertEquals("wireguard", wireguard.protocol);
        assertEquals("[2001:db8::1]", wireguard.host);
        assertThrows(IllegalArgumentException.class, () -> ExternalProfiles.parseOrV2Ray(peer));
        // Sections and an endpoint without PrivateKey/PublicKey are refused too.
        assertThrows(IllegalArgumentException.class, () -> ExternalProfiles.parseOrV2Ray("[Interface]\n[Peer]\nEndpoint = h:1\n"));
        assertEquals("openvpn", ExternalProfiles.parseOrV2Ray("client\nremote vpn.example 1194\n").protocol);
        // The remote port 70000 is outside 1–65535, so the OpenVPN text is refused.
        assertThrows(IllegalArgumentException.class, () -> ExternalProfiles.parseOrV2Ray("dev tun\nremote vpn.example 70000\n"));
    }

    @Test
    public void transferEnvelopesAreRefusedWhenMalformed() throws Exception {
        String source = "\"sources\":[{\"kind\":\"configs\",\"value\":\"" + TestSupport.vless(443, "A") + "\"}]";
        // A numeric version 1.0 is accepted as version 1, but the string "1" and the number 2 are
        // refused.
        assertEquals(1, TransferCodec.decode("{\"kind\":\"brironex-sync\",\"version\":1.0," + source + "}").sources.size());
        assertEquals("UNSUPPORTED_VERSION", message("{\"kind\":\"brironex-sync\",\"version\":\"1\"," + source + "}"));
        assertEquals("UNSUPPORTED_VERSION", message("{\"kind\":\"brironex-sync\",\"version\":2," + source + "}"));
        assertEquals("INVALID_TRANSFER_KIND", message("{\"kind\":\"other\",\"version\":1," + source + "}"));
        // An unknown key inside "features" rejects the whole envelope.
        assertEquals("UNKNOWN_FEATURE", message("{\"kind\":\"brironex-sync\",\"version\":1," + source + ",\"features\":{\"fast\":true}}"));
        assertEquals("INVALID_BASE64", message("brironex://import?v=1&data=abc="));
        assertEquals("INVALID_BASE64", message("brironex://import?v=1&data=abcde"));
        assertEquals("UNSUPPORTED_VERSION", message("brironex://import?v=2&data=abcd"));
        // The data alone is MAX_LINK characters, so with the scheme and query prefix the link is
        // over the limit.
        assertEquals("LINK_TOO_LARGE", message("brironex://import?v=1&data=" + "a".repeat(TransferCodec.MAX_LINK)));
    }

    @Test
    public void importRollsBackOnAFailedSaveAndAppliesFeaturesOnce() throws Exception {
        Store store = TestSupport.freshStore();
        TransferCodec.Envelope envelope = TransferCodec.decode("{\"kind\":\"brironex-sync\",\"version\":1,\"features\":{\"blockAds\":true,\"blockMalware\":true},"
                + "\"sources\":[{\"kind\":\"configs\",\"name\":\"Team\",\"value\":\"" + TestSupport.vless(443, "A") + "\"},{\"kind\":\"subscription\",\"value\":\"https://sub.example/x\"}]}");
        // A directory placed where the store writes its temporary profiles file makes the save
        // fail, forcing the rollback path.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles.json.new");
        assertTrue(blocker.mkdirs());
        // The import fails; the next three asserts check that no profile, no group and no ads
        // preference were left behind.
        assertThrows(Exception.class, () -> store.importTransfer(envelope, true));
        assertTrue(store.snapshot().isEmpty());
        assertTrue(store.groups.isEmpty());
        assertFalse(store.prefs.getBoolean("ads", false));
        assertTrue(blocker.delete());

        // With the blocker removed, the same envelope imports and returns 2, one for each of its
        // two sources.
        assertEquals(2, store.importTransfer(envelope, true));
        assertTrue(store.prefs.getBoolean("ads", false));
        // blockAds is stored as "ads", but no "malware" key is written from blockMalware.
        assertFalse(store.prefs.contains("malware"));
        // A named configs source puts its profiles in a group whose id is "import-" plus the hash
        // of the name.
        assertEquals("import-" + Profile.hash("Team"), store.snapshot().get(0).group);
        // The user turns ads back off, and a newly obtained store reads false, so the change is on
        // disk. Importing again with false returns 0.
        store.prefs.edit().putBoolean("ads", false).commit();
        assertFalse(TestSupport.freshStore().prefs.getBoolean("ads", true));
        assertEquals(0, store.importTransfer(envelope, false));
    }
}
