/*
 * Robolectric tests of what ConfigBuilder.build produces from a parsed profile and the stored
 * settings. They cover inbound ports and listen addresses, the order of routing rules and how the
 * bypass list is split, and that a JSON profile keeps its outbounds while an ssh profile is
 * refused. The tests read the built JSON at fixed indexes, so the order of rules and outbounds is
 * part of what they check.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import ir.brironex.android.core.ConfigBuilder;
import ir.brironex.android.core.ExternalProfiles;
import ir.brironex.android.core.LinkParser;
import ir.brironex.android.core.Profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config rules that connecting rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigBuilderTest {
    /**
     * The tests write this file with commit so the values are in place before build reads them
     * from prefs.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * A vless link on port 443 made by TestSupport; the tests here only build the config and never
     * connect.
     */
    private final String link = TestSupport.vless(443, "Server");

    @Test
    public void inboundsFollowPortsAndLan() throws Exception {
        prefs.edit().putInt("socksPort", 2080).putInt("httpPort", 2081).putBoolean("lan", true).commit();
        JSONArray inbounds = ConfigBuilder.build(LinkParser.parse(link), prefs).getJSONArray("inbounds");
        assertEquals("socks-in", inbounds.getJSONObject(0).getString("tag"));
        assertEquals(2080, inbounds.getJSONObject(0).getInt("port"));
        assertEquals("0.0.0.0", inbounds.getJSONObject(0).getString("listen"));
        assertEquals("http-in", inbounds.getJSONObject(1).getString("tag"));
        assertEquals(2081, inbounds.getJSONObject(1).getInt("port"));
        prefs.edit().putBoolean("lan", false).commit();
        // Switching lan off is checked on the HTTP inbound (index 1), which must fall back to the
        // loopback address.
        assertEquals("127.0.0.1", ConfigBuilder.build(LinkParser.parse(link), prefs).getJSONArray("inbounds").getJSONObject(1).getString("listen"));
    }

    @Test
    public void adultBlockComesFirstAndBypassIsSplit() throws Exception {
        // The bypass text mixes a comma, a newline, a leading space and blank lines, and must
        // still give exactly two domains.
        prefs.edit().putBoolean("adult", true).putBoolean("ads", true).putString("bypass", "a.example,\n b.example\n\n").commit();
        JSONArray rules = ConfigBuilder.build(LinkParser.parse(link), prefs).getJSONObject("routing").getJSONArray("rules");
        // The adult block rule must be first, with the DNS rule second.
        assertEquals("block", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("geosite:category-porn", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        assertEquals("dns-out", rules.getJSONObject(1).getString("outboundTag"));
        // The split bypass domains are expected in rule 4, each prefixed with "domain:".
        JSONArray direct = rules.getJSONObject(4).getJSONArray("domain");
        assertEquals("domain:a.example", direct.getString(0));
        assertEquals("domain:b.example", direct.getString(1));
        // A length of exactly 2 shows that the empty pieces from the blank lines are dropped.
        assertEquals(2, direct.length());
    }

    @Test
    public void jsonProfileKeepsItsOutboundsAndExternalIsRefused() throws Exception {
        // A JSON profile with its own two outbounds, "main" and a freedom "direct".
        String json = new JSONObject().put("outbounds", new JSONArray()
                .put(new JSONObject().put("tag", "main").put("protocol", "trojan").put("settings", new JSONObject().put("servers",
                        new JSONArray().put(new JSONObject().put("address", "t.example").put("port", 443)))))
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))).toString();
        // The profile's outbounds stay first and in order, the builder adds "block" third, and
        // four outbounds are expected in total.
        JSONArray outbounds = ConfigBuilder.build(LinkParser.parse(json), prefs).getJSONArray("outbounds");
        assertEquals("main", outbounds.getJSONObject(0).getString("tag"));
        assertEquals("freedom", outbounds.getJSONObject(1).getString("protocol"));
        assertEquals("block", outbounds.getJSONObject(2).getString("tag"));
        assertEquals(4, outbounds.length());
        // An ssh link parses as an external profile, which build must reject with
        // IllegalArgumentException.
        Profile ssh = ExternalProfiles.parseOrV2Ray("ssh://user@host.example:2222#Box");
        assertThrows(IllegalArgumentException.class, () -> ConfigBuilder.build(ssh, prefs));
    }
}
