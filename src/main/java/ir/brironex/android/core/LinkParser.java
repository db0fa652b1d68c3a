/*
 * Turns proxy share links, base64 subscription text and JSON configs into Profile objects, and
 * turns a Profile back into one outbound JSON object. parse checks a single entry and extracts
 * only name, host and port; parseList splits a list, skips entries parse rejects and drops repeats
 * by Profile id. outbound keeps no parsed state: it re-reads the Profile's raw text with the same
 * helpers (unbase64, normalize, query), so it expects raw that parse already accepted. Bad input
 * raises IllegalArgumentException or a JSON or URI exception.
 */
package ir.brironex.android.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkParser {
    /**
     * Schemes accepted after lowercasing; the short form hy2 is mapped to hysteria2 before this
     * check, so it needs no entry.
     */
    private static final List<String> SCHEMES = Arrays.asList("vless","vmess","trojan","ss","hysteria2");

    // Literal '+' is kept as '+' instead of being decoded to a space.
    public static String decode(String value) {
        // UTF-8 is always present in Java, so the checked exception can't happen and becomes an
        // AssertionError. Example: a+b%20c decodes to a+b c.
        try { return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name()); }
        catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    /**
     * Decodes standard or URL-safe Base64 by hand: whitespace is dropped, - and _ become + and /,
     * and padding may be absent. Each character adds 6 bits to buffer, and a byte is written
     * whenever 8 or more are pending. Example: TWE= gives T=19 and W=22, so buffer is 1238 with 12
     * bits and the byte is 1238>>4 = 77 (M); E=4 then yields byte 97 (a), so the result is Ma.
     */
    public static String unbase64(String value) {
        String clean = value.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        boolean seenPadding = false;
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // An '=' is skipped, but a data character after it is rejected below, so padding can
            // only come at the end; how many '=' appear is not checked.
            if (c == '=') { seenPadding = true; continue; }
            int index = alphabet.indexOf(c);
            if (index < 0 || seenPadding) throw new IllegalArgumentException("Base64 نامعتبر");
            // Only the lowest bits+8 bits are ever read, so high bits lost as the int shifts past
            // 32 bits never reach the output.
            buffer = (buffer << 6) | index;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        // Six leftover bits means 4k+1 data characters, one character too few to complete a byte.
        if (bits == 6) throw new IllegalArgumentException("Base64 ناقص");
        // The String constructor replaces invalid UTF-8 sequences instead of failing.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The raw query is split on & before decoding, so an encoded %26 stays inside its value. A
     * name without = maps to an empty string, a repeated name keeps its last value, and first-seen
     * order is kept.
     */
    public static Map<String,String> query(URI uri) {
        Map<String,String> result = new LinkedHashMap<>();
        if (uri.getRawQuery() == null) return result;
        for (String part : uri.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            result.put(decode(pair[0]), pair.length == 2 ? decode(pair[1]) : "");
        }
        return result;
    }

    public static Profile parse(String input) throws Exception {
        String raw = input.trim();
        // Only the first outbound is read, for display: its first vnext or servers entry gives
        // address and port, else the host stays JSON and the port 0, which is not range-checked
        // here.
        if (raw.startsWith("{")) {
            JSONObject json = new JSONObject(raw);
            JSONArray outbounds = json.optJSONArray("outbounds");
            if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("کانفیگ JSON خروجی ندارد");
            String entry = "JSON";
            int port = 0;
            JSONObject first = outbounds.getJSONObject(0);
            JSONObject settings = first.optJSONObject("settings");
            if (settings != null) {
                JSONArray endpoints = settings.optJSONArray("vnext");
                if (endpoints == null) endpoints = settings.optJSONArray("servers");
                if (endpoints != null && endpoints.length() > 0) {
                    entry = endpoints.getJSONObject(0).optString("address", entry);
                    port = endpoints.getJSONObject(0).optInt("port");
                }
            }
            return new Profile(raw, json.optString("remarks", "کانفیگ JSON"), "json", entry, port);
        }
        // The scheme is everything before the first ://, compared case-insensitively.
        int separator = raw.indexOf("://");
        if (separator < 0) throw new IllegalArgumentException("لینک کانفیگ معتبر نیست");
        String protocol = raw.substring(0, separator).toLowerCase(Locale.ROOT);
        if (protocol.equals("hy2")) protocol = "hysteria2";
        if (!SCHEMES.contains(protocol)) throw new IllegalArgumentException("پروتکل پشتیبانی نمی‌شود");
        if (protocol.equals("vmess")) {
            // The vmess payload is base64 JSON; any #fragment is cut off first, and the name comes
            // from ps instead.
            JSONObject v = new JSONObject(unbase64(raw.substring(separator + 3).split("#", 2)[0]));
            String host = v.getString("add");
            // port may be a JSON number or a string, so it goes through toString before parsing.
            int port = Integer.parseInt(v.get("port").toString());
            checkPort(port);
            // Called only to validate: an id that is not a UUID throws and rejects the link.
            UUID.fromString(v.getString("id"));
            if (host.trim().isEmpty()) throw new IllegalArgumentException("آدرس سرور خالی است");
            return new Profile(raw, v.optString("ps", host), protocol, host, port);
        }
        // normalize first turns a fully base64 ss link into ordinary URI form.
        URI uri = new URI(normalize(raw));
        String host = uri.getHost();
        int port = uri.getPort();
        // Every URI scheme needs both a host and user info, which carries the UUID, password or ss
        // credentials.
        if (host == null || host.trim().isEmpty() || uri.getRawUserInfo() == null) {
            throw new IllegalArgumentException("آدرس یا اطلاعات سرور ناقص است");
        }
        // URI keeps brackets around IPv6 literals, so [::1] becomes ::1 here.
        if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
        // getPort is -1 when the link has no port, so a missing port fails this check.
        checkPort(port);
        String userInfo = decode(uri.getRawUserInfo());
        if (protocol.equals("vless")) UUID.fromString(userInfo);
        if (protocol.equals("ss")) {
            // ss credentials may be plain method:password or base64 of it; after decoding a colon
            // must be present.
            if (!userInfo.contains(":")) userInfo = unbase64(userInfo);
            if (!userInfo.contains(":")) throw new IllegalArgumentException("رمز Shadowsocks ناقص است");
        }
        if (userInfo.isEmpty()) throw new IllegalArgumentException("اطلاعات احراز هویت خالی است");
        // The display name is the decoded fragment, falling back to the host when the fragment is
        // absent or blank.
        String fragment = uri.getRawFragment() == null ? host : decode(uri.getRawFragment());
        return new Profile(raw, fragment.trim().isEmpty() ? host : fragment, protocol, host, port);
    }

    static void checkPort(int port) {
        if (port < 1 || port > 65535) throw new IllegalArgumentException("پورت معتبر نیست");
    }

    static String normalize(String raw) {
        if (!raw.toLowerCase(Locale.ROOT).startsWith("ss://")) return raw;
        String body = raw.substring(5);
        int index = body.indexOf('#');
        String tag = index >= 0 ? body.substring(index) : "";
        if (index >= 0) body = body.substring(0, index);
        if (!body.contains("@")) body = unbase64(body);
        return "ss://" + body + tag;
    }

    /**
     * Accepts a JSON array, one JSON object, plain text with one link per line, or that text as a
     * single base64 block; a leading byte-order mark is removed first.
     */
    public static List<Profile> parseList(String input) throws Exception {
        String clean = input.trim().replace("\ufeff", "");
        List<Profile> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (clean.startsWith("[")) {
            JSONArray array = new JSONArray(clean);
            // One bad element fails the whole call, repeats are kept, and an empty array returns
            // an empty list rather than throwing.
            for (int i = 0; i < array.length(); i++) result.add(parse(array.getJSONObject(i).toString()));
            return result;
        }
        if (clean.startsWith("{")) return new ArrayList<>(Arrays.asList(parse(clean)));
        // Text without any :// is taken as a base64 subscription and decoded as a whole.
        String text = clean.contains("://") ? clean : unbase64(clean);
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            try {
                Profile p = parse(line);
                // Lines parse rejects are dropped silently. Ids hash the trimmed raw with group
                // manual, so identical lines keep only their first copy.
                if (ids.add(p.id)) result.add(p);
            } catch (Exception ignored) {}
        }
        // Only the line-by-line path throws when nothing usable remains.
        if (result.isEmpty()) throw new IllegalArgumentException("هیچ کانفیگ قابل استفاده‌ای پیدا نشد");
        return result;
    }

    public static JSONObject outbound(Profile p) throws Exception {
        // A JSON profile yields a copy of its first outbound, made by reparsing its string form,
        // with only the tag replaced.
        if (p.protocol.equals("json")) return new JSONObject(new JSONObject(p.raw).getJSONArray("outbounds").getJSONObject(0).toString()).put("tag", "proxy");
        JSONObject out = new JSONObject().put("tag", "proxy");
        JSONObject stream = new JSONObject();
        Map<String,String> q;
        if (p.protocol.equals("vmess")) {
            JSONObject v = new JSONObject(unbase64(p.raw.substring(8).split("#", 2)[0]));
            q = new HashMap<>();
            for (String key : Arrays.asList("host","path","sni","fp","alpn")) q.put(key, v.optString(key));
            q.put("type", v.optString("net", "tcp"));
            // The vmess tls field holds the security kind; an empty value counts as none below.
            q.put("security", v.optString("tls"));
            JSONObject user = new JSONObject().put("id", v.getString("id")).put("alterId", v.optInt("aid", 0)).put("security", v.optString("scy", "auto"));
            out.put("protocol", "vmess").put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", p.host).put("port", p.port).put("users", new JSONArray().put(user)))));
        } else {
            URI uri = new URI(normalize(p.raw));
            q = query(uri);
            String user = decode(uri.getRawUserInfo());
            JSONObject server = new JSONObject().put("address", p.host).put("port", p.port);
            switch (p.protocol) {
                // encryption defaults to none; flow is written only when non-empty.
                case "vless": JSONObject vlessUser = new JSONObject().put("id", user).put("encryption", q.getOrDefault("encryption", "none")); if (!q.getOrDefault("flow", "").isEmpty()) vlessUser.put("flow", q.get("flow"));
                    out.put("protocol", "vless").put("settings", new JSONObject().put("vnext", new JSONArray().put(server.put("users", new JSONArray().put(vlessUser)))));
                    break;
                case "trojan": out.put("protocol", "trojan").put("settings", new JSONObject().put("servers", new JSONArray().put(server.put("password", user))));
                    break;
                // The split is at the first colon, so the password may itself contain colons.
                // Links with a plugin are rejected.
                case "ss": String ssUser = user.contains(":") ? user : unbase64(user); String[] parts = ssUser.split(":", 2); if (q.containsKey("plugin")) throw new IllegalArgumentException("پلاگین Shadowsocks پشتیبانی نمی‌شود");
                    out.put("protocol", "shadowsocks").put("settings", new JSONObject().put("servers", new JSONArray().put(server.put("method", parts[0]).put("password", parts[1]))));
                    break;
                // The server object doubles as settings with version 2; the password goes into
                // hysteriaSettings as auth.
                case "hysteria2": out.put("protocol", "hysteria").put("settings", server.put("version", 2));
                    JSONObject hy = new JSONObject().put("version", 2).put("auth", user);
                    // Only salamander obfs is accepted, and its password defaults to empty.
                    if (!q.getOrDefault("obfs", "").isEmpty()) { if (!q.get("obfs").equals("salamander")) throw new IllegalArgumentException("نوع obfs پشتیبانی نمی‌شود"); stream.put("finalmask", new JSONObject().put("udp", new JSONArray().put(new JSONObject().put("type", "salamander").put("settings", new JSONObject().put("password", q.getOrDefault("obfs-password", "")))))); }
                    stream.put("network", "hysteria").put("hysteriaSettings", hy);
                    // Forcing tls makes the TLS block below always run for hysteria2, with h3 as
                    // the default ALPN.
                    q.put("security", "tls"); q.putIfAbsent("alpn", "h3");
                    break;
            }
        }
        String network = q.getOrDefault("type", "tcp");
        if (network.trim().isEmpty()) network = "tcp";
        // hysteria2 already set network to hysteria, which must not be overwritten.
        if (!p.protocol.equals("hysteria2")) stream.put("network", network);
        // Without a security value, trojan defaults to tls and the others to none.
        String security = q.getOrDefault("security", p.protocol.equals("trojan") ? "tls" : "none");
        if (security.equals("reality")) {
            String key = q.getOrDefault("pbk", "");
            if (key.trim().isEmpty()) throw new IllegalArgumentException("کلید Reality خالی است");
            // Reality requires pbk. serverName falls back from sni to peer to the server host, and
            // fingerprint defaults to chrome.
            stream.put("security", "reality").put("realitySettings", new JSONObject().put("serverName", q.getOrDefault("sni", q.getOrDefault("peer", p.host))).put("fingerprint", q.getOrDefault("fp", "chrome")).put("password", key).put("shortId", q.getOrDefault("sid", "")).put("spiderX", q.getOrDefault("spx", "")));
        } else if (security.equals("tls")) {
            // allowInsecure is always written as false; a fingerprint of unsafe is left out.
            JSONObject tls = new JSONObject().put("serverName", q.getOrDefault("sni", q.getOrDefault("peer", p.host))).put("allowInsecure", false); if (!q.getOrDefault("fp", "").trim().isEmpty() && !q.get("fp").equals("unsafe")) tls.put("fingerprint", q.get("fp"));
            // pcs and vcn are short aliases; each value is a comma-separated list.
            String pin = q.getOrDefault("pcs", q.getOrDefault("pinnedPeerCertSha256", "")); String verified = q.getOrDefault("vcn", q.getOrDefault("verifyPeerCertByName", ""));
            if (!pin.isEmpty()) tls.put("pinnedPeerCertSha256", new JSONArray(Arrays.asList(pin.split(","))));
            if (!verified.isEmpty()) tls.put("verifyPeerCertByName", new JSONArray(Arrays.asList(verified.split(","))));
            // An insecure flag (true or 1, read from allowInsecure, else insecure) is refused
            // unless a pin or peer name is given; even then the output keeps allowInsecure false
            // and carries those lists instead.
            if ((q.getOrDefault("allowInsecure", q.getOrDefault("insecure", "false")).equals("true")||q.getOrDefault("allowInsecure", q.getOrDefault("insecure", "0")).equals("1")) && pin.isEmpty() && verified.isEmpty()) throw new IllegalArgumentException("TLS_INSECURE_REQUIRES_PIN");
            if (!q.getOrDefault("alpn", "").trim().isEmpty()) tls.put("alpn", new JSONArray(Arrays.asList(q.get("alpn").split(","))));
            stream.put("security", "tls").put("tlsSettings", tls);
        } else if (!security.equals("none") && !security.trim().isEmpty()) throw new IllegalArgumentException("نوع امنیت پشتیبانی نمی‌شود");
        // ws and httpupgrade default the path to / and the Host to the server host.
        switch (network) { case "ws": stream.put("wsSettings", new JSONObject().put("path", q.getOrDefault("path", "/")).put("headers", new JSONObject().put("Host", q.getOrDefault("host", p.host)))); break;
            // gRPC serviceName falls back to path, and multiMode is on only when mode is multi.
            case "grpc": stream.put("grpcSettings", new JSONObject().put("serviceName", q.getOrDefault("serviceName", q.getOrDefault("path", ""))).put("multiMode", "multi".equals(q.get("mode")))); break;
            case "httpupgrade": stream.put("httpupgradeSettings", new JSONObject().put("host", q.getOrDefault("host", p.host)).put("path", q.getOrDefault("path", "/"))); break;
            // splithttp is written as xhttp; a non-empty extra must be valid JSON or the call
            // throws.
            case "xhttp": case "splithttp": stream.put("network", "xhttp").put("xhttpSettings", new JSONObject().put("host", q.getOrDefault("host", "")).put("path", q.getOrDefault("path", "/")).put("mode", q.getOrDefault("mode", "auto"))); if (q.containsKey("extra") && !q.get("extra").isEmpty()) stream.getJSONObject("xhttpSettings").put("extra", new JSONObject(q.get("extra"))); break;
            // Unknown transports throw, except for hysteria2, whose own transport ignores type.
            case "raw": case "tcp": break; default: if (!p.protocol.equals("hysteria2")) throw new IllegalArgumentException("ترنسپورت پشتیبانی نمی‌شود: " + network); break; }
        return out.put("streamSettings", stream);
    }
}
