/*
 * Assembles the proxy core's JSON configuration from a Profile. The five-argument build creates
 * outbounds, a SOCKS inbound, DNS and an ordered rule list. The SharedPreferences overload calls
 * it, then rewrites the SOCKS listen address and port, adds an HTTP inbound, sets the DNS query
 * strategy and can prepend an adult-content block rule. Rules are emitted in this order: DNS
 * capture, ad block, private IPs, user bypass, Iran bypass, then any rules carried by a raw JSON
 * profile.
 */
package ir.brironex.android.core;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigBuilder {
    public static final int SOCKS_PORT = 10808;

    public static JSONObject build(Profile profile, SharedPreferences preferences) throws Exception {
        // Profiles flagged as external cannot be expressed as this config and are refused before
        // any JSON is built.
        if (profile.external()) {
            throw new IllegalArgumentException("External VPN client required");
        }
        JSONObject config = build(
                profile,
                preferences.getBoolean("iran", false),
                preferences.getBoolean("ads", false),
                preferences.getString("dns", "1.1.1.1"),
                preferences.getString("bypass", "")
        );
        // With the "lan" preference set, both inbounds bind all interfaces instead of loopback
        // only.
        String listen = preferences.getBoolean("lan", false) ? "0.0.0.0" : "127.0.0.1";
        JSONArray inbounds = config.getJSONArray("inbounds");
        // Index 0 is the socks-in inbound created by the inner build, so its fixed loopback
        // address and SOCKS_PORT are replaced here.
        inbounds.getJSONObject(0)
                .put("listen", listen)
                .put("port", preferences.getInt("socksPort", SOCKS_PORT));
        inbounds.put(new JSONObject()
                .put("tag", "http-in")
                .put("protocol", "http")
                .put("listen", listen)
                .put("port", preferences.getInt("httpPort", 10809)));
        config.getJSONObject("dns").put("queryStrategy", preferences.getString("dnsStrategy", "UseIPv4"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // A new array is built so the porn block rule comes first, ahead of even the DNS rule. The
        // existing rules are then copied behind it.
        if (preferences.getBoolean("adult", false)) {
            JSONArray adultRules = new JSONArray()
                    .put(rule("block").put("domain", new JSONArray().put("geosite:category-porn")));
            for (int i = 0; i < rules.length(); i++) {
                adultRules.put(rules.get(i));
            }
            config.getJSONObject("routing").put("rules", adultRules);
        }
        return config;
    }

    public static JSONObject build(Profile profile, boolean bypassIran, boolean blockAds, String dns, String userBypass) throws Exception {
        // For protocol "json", raw is parsed as a whole config and must contain "outbounds", or
        // getJSONArray throws. Other protocols get a single outbound from LinkParser.
        JSONObject root = profile.protocol.equals("json") ? new JSONObject(profile.raw) : new JSONObject();
        JSONArray outbounds = profile.protocol.equals("json")
                ? root.getJSONArray("outbounds")
                : new JSONArray().put(LinkParser.outbound(profile));
        // optString yields "" for an outbound without a tag, so untagged outbounds never block the
        // defaults below.
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            tags.add(outbounds.getJSONObject(i).optString("tag"));
        }
        // Each default outbound is added only if no existing outbound already uses its tag, so
        // same-tagged outbounds from a raw JSON profile are kept as written.
        if (!tags.contains("direct")) {
            outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom")
                    .put("settings", new JSONObject().put("domainStrategy", "UseIP")));
        }
        if (!tags.contains("block")) {
            outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
        }
        if (!tags.contains("dns-out")) {
            outbounds.put(new JSONObject().put("tag", "dns-out").put("protocol", "dns"));
        }
        // These keys, like inbounds and dns below, overwrite whatever a raw JSON profile supplied.
        root.put("outbounds", outbounds).put("log", new JSONObject().put("loglevel", "warning"));
        root.put("stats", new JSONObject()).put("policy", new JSONObject().put("system", new JSONObject()
                .put("statsOutboundUplink", true).put("statsOutboundDownlink", true)));
        root.put("inbounds", new JSONArray()
                .put(new JSONObject()
                        .put("tag", "socks-in").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                        .put("protocol", "socks").put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                        .put("sniffing", new JSONObject().put("enabled", true).put("routeOnly", true)
                                .put("destOverride", new JSONArray(Arrays.asList("http", "tls", "quic"))))));
        root.put("dns", new JSONObject()
                .put("servers", new JSONArray().put(dns))
                .put("queryStrategy", "UseIPv4"));
        JSONArray rules = new JSONArray();
        // Port 53 traffic from the SOCKS inbound goes to the dns-out outbound.
        rules.put(rule("dns-out")
                .put("inboundTag", new JSONArray().put("socks-in"))
                .put("port", "53"));
        if (blockAds) {
            rules.put(rule("block").put("domain", new JSONArray().put("geosite:category-ads-all")));
        }
        rules.put(rule("direct").put("ip", new JSONArray().put("geoip:private")));
        JSONArray directDomains = new JSONArray();
        // Splits on newlines and commas and trims each piece. For example, "a.com, b.org\n\n"
        // yields "domain:a.com" and "domain:b.org", and the empty pieces are skipped.
        for (String domain : userBypass.split("[\\n,]")) {
            if (!domain.trim().isEmpty()) {
                directDomains.put("domain:" + domain.trim());
            }
        }
        if (directDomains.length() > 0) {
            rules.put(rule("direct").put("domain", directDomains));
        }
        if (bypassIran) {
            rules.put(rule("direct").put("domain", new JSONArray().put("domain:ir")));
            rules.put(rule("direct").put("ip", new JSONArray().put("geoip:ir")));
        }
        // Rules from a raw JSON profile are appended after all generated rules. The rest of its
        // routing object, such as its domainStrategy, is discarded when routing is replaced below.
        if (profile.protocol.equals("json") && root.has("routing")) {
            JSONArray existing = root.getJSONObject("routing").optJSONArray("rules");
            if (existing != null) {
                for (int i = 0; i < existing.length(); i++) {
                    rules.put(existing.get(i));
                }
            }
        }
        root.put("routing", new JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules));
        return root;
    }

    /**
     * Every rule is a "field" rule that sends matches to the outbound with the given tag.
     */
    private static JSONObject rule(String tag) throws Exception {
        return new JSONObject().put("type", "field").put("outboundTag", tag);
    }
}
