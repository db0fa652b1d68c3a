/*
 * Classifies pasted profile text by checking for an SSH URI, then a WireGuard config, then an
 * OpenVPN config. The first three produce a Profile with protocol "ssh", "wireguard" or "openvpn"
 * plus host and port. Any other text goes to LinkParser.parse.
 */
package ir.brironex.android.core;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExternalProfiles {
    public static Profile parseOrV2Ray(String value) throws Exception {
        String input = value.trim();
        if (input.startsWith("ssh://")) {
            URI uri = new URI(input);
            if (uri.getHost() == null || uri.getRawUserInfo() == null) {
                throw new IllegalArgumentException("SSH endpoint is incomplete");
            }
            // The display name is the URI fragment when present, else the host, and the port
            // defaults to 22 when the URI has none.
            return new Profile(input, uri.getFragment() == null ? uri.getHost() : uri.getFragment(),
                    "ssh", uri.getHost(), uri.getPort() < 0 ? 22 : uri.getPort());
        }
        if (input.contains("[Interface]") && input.contains("[Peer]")) {
            if (!input.contains("PrivateKey") || !input.contains("PublicKey")) {
                throw new IllegalArgumentException("WireGuard keys are required");
            }
            // The greedy host group stops at the last colon, so "Endpoint = [2001:db8::1]:51820"
            // gives host "[2001:db8::1]" and port 51820. The flags allow any line, in any case, to
            // match.
            Matcher matcher = Pattern.compile("(?im)^\\s*Endpoint\\s*=\\s*(.+):([0-9]+)\\s*$").matcher(input);
            if (!matcher.find()) {
                throw new IllegalArgumentException("WireGuard endpoint is required");
            }
            // A digit run too long for an int makes parseInt throw NumberFormatException; smaller
            // values are range-checked next.
            int port = Integer.parseInt(matcher.group(2));
            LinkParser.checkPort(port);
            return new Profile(input, "WireGuard \u00b7 " + matcher.group(1), "wireguard", matcher.group(1), port);
        }
        Matcher matcher = Pattern.compile("(?im)^\\s*remote\\s+(\\S+)\\s+(\\d+).*$").matcher(input);
        // Text counts as OpenVPN only if some line starts with "remote host port" and the text
        // also contains "client" or "dev tun" anywhere.
        if (matcher.find() && (input.contains("client") || input.contains("dev tun"))) {
            int port = Integer.parseInt(matcher.group(2));
            LinkParser.checkPort(port);
            return new Profile(input, "OpenVPN \u00b7 " + matcher.group(1), "openvpn", matcher.group(1), port);
        }
        return LinkParser.parse(input);
    }
}
