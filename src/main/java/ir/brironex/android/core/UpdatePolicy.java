/*
 * Fetches and validates an update policy: fetch downloads a small JSON document over HTTPS and
 * hands its text to parse, which checks version codes and restricts the download URL to HTTPS on
 * one of two fixed hosts.
 */
package ir.brironex.android.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public final class UpdatePolicy {
    public int latest;
    public int minimum;
    public String url;
    public String notesFa;
    public String notesEn;

    public static UpdatePolicy parse(String text) throws Exception {
        JSONObject object = new JSONObject(text);
        UpdatePolicy policy = new UpdatePolicy();
        policy.latest = object.getInt("latestVersionCode");
        policy.minimum = object.optInt("minimumVersionCode", 0);
        // Requires latest ≥ 1 and 0 ≤ minimum ≤ latest, with minimum defaulting to 0 when absent;
        // latest 5 with minimum 7 throws.
        if (policy.minimum > policy.latest || policy.minimum < 0 || policy.latest < 1) {
            throw new IOException("INVALID_VERSION");
        }
        URI uri = new URI(object.getString("downloadUrl"));
        // The host must match one of the two names exactly, so a subdomain fails, and any user
        // info is refused.
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || (!"brironex-updates.example".equals(uri.getHost()) && !"github.com".equals(uri.getHost()))) {
            throw new IOException("INVALID_ORIGIN");
        }
        policy.url = uri.toString();
        policy.notesFa = object.optString("notesFa", "نسخه جدید Brironex آماده است.");
        policy.notesEn = object.optString("notesEn", "A new Brironex release is available.");
        return policy;
    }

    public static UpdatePolicy fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://brironex-updates.example/android-update.json").openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setInstanceFollowRedirects(false);
            // Redirects are not followed, so a 3xx answer ends here as an error instead of leading
            // to another host.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is capped at 32768 bytes and decoded as UTF-8 before parsing.
                    if (output.size() + read > 32768) throw new IOException("TOO_LARGE");
                    output.write(buffer, 0, read);
                }
                return parse(output.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect();
        }
    }
}
