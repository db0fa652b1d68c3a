/*
 * Downloads a subscription body over HTTPS, following redirects by hand and rejecting any hop that
 * is not https. It reads at most MAX_BYTES, parses the text with LinkParser into profiles, and
 * builds a group JSON with id, url, name, update time and any quota fields from the
 * subscription-userinfo header. Failures surface as IOException with Persian messages.
 */
package ir.brironex.android.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Downloads size-bounded subscriptions over HTTPS only. */
public final class SubscriptionClient {
  /**
   * 4 MiB, that is 4,194,304 bytes.
   */
  public static final int MAX_BYTES = 4 * 1024 * 1024;

  public static final class Result {
    public JSONObject group;
    public List<Profile> profiles;
  }

  /**
   * A null id yields a new random UUID. name must be non-null because it is trimmed.
   */
  public static Result fetch(String address, String name, String id) throws Exception {
    URL current = new URL(address);
    HttpURLConnection connection = null;
    try {
      // The protocol is checked on every pass, so an http start or redirect target leaves the loop
      // and reaches the HTTPS error below.
      for (int redirect = 0; current.getProtocol().equals("https"); redirect++) {
        connection = (HttpURLConnection) current.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "Brironex/2.0 (Android)");
        connection.setRequestProperty("Accept", "text/plain, application/json");
        int status = connection.getResponseCode();
        // redirect is 0 on the first response, so a fifth consecutive redirect throws and at most
        // four are followed.
        if (status >= 300 && status < 400) {
          if (redirect >= 4) throw new IOException("تعداد تغییر مسیر زیاد است");
          String next = connection.getHeaderField("Location");
          if (next == null) throw new IOException("تغییر مسیر نامعتبر");
          // A relative Location is resolved against the current URL.
          current = new URL(current, next);
          connection.disconnect();
          continue;
        }
        if (status != 200)
          throw new IOException("خطای دریافت اشتراک: HTTP " + status);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream input = connection.getInputStream()) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            // The limit is checked before writing. For example, 4,190,000 + 8,192 exceeds
            // 4,194,304 and throws.
            if (stream.size() + read > MAX_BYTES) throw new IOException("حجم اشتراک بیش از حد مجاز است");
            stream.write(buffer, 0, read);
          }
        }
        Result result = new Result();
        String text = new String(stream.toByteArray(), StandardCharsets.UTF_8);
        result.profiles = LinkParser.parseList(text);
        result.group = new JSONObject()
            .put("id", id == null ? UUID.randomUUID().toString() : id)
            .put("url", address)
            .put("name", name.trim().isEmpty() ? "اشتراک من" : name)
            .put("updated", System.currentTimeMillis());
        // A header such as "upload=1; download=2; total=3; expire=4" sets those keys. Values are
        // clamped to at least 0, and other or differently cased keys are ignored.
        String quotas = connection.getHeaderField("subscription-userinfo");
        if (quotas != null)
          for (String item : quotas.split(";")) {
            String[] pair = item.trim().split("=", 2);
            if (pair.length == 2 &&
                Arrays.asList("upload", "download", "total", "expire").contains(pair[0]))
              try {
                result.group.put(pair[0], Math.max(0, Long.parseLong(pair[1].trim())));
              } catch (NumberFormatException ignored) {
                // Malformed quota values are skipped.
              }
          }
        return result;
      }
      throw new IOException("لینک اشتراک باید HTTPS باشد");
    } finally {
      // This disconnects the last connection; each redirected one was already closed before
      // continue.
      if (connection != null) connection.disconnect();
    }
  }
}
