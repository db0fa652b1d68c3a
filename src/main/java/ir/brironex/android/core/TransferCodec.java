/*
 * Converts sync data between one envelope model and three input forms: a custom-scheme link
 * holding gzip-compressed, base64url-encoded JSON, a raw JSON document, or bare text that is
 * either a subscription URL or config lines. decode unwraps a link into JSON. It then validates
 * the JSON into an Envelope of Source entries plus a feature map, or turns bare text into a single
 * Source. A Source constructor throws on invalid input, so a decoded Envelope holds only sources
 * that passed those checks. file and link run the reverse path, and link compresses and encodes
 * the output of file.
 */
package ir.brironex.android.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferCodec {
    /**
     * MAX_JSON bounds the decompressed or raw JSON in UTF-8 bytes, while MAX_LINK bounds the link
     * string in characters.
     */
    public static final int MAX_JSON = 16 * 1024 * 1024;
    public static final int MAX_LINK = 256 * 1024;
    public static final int MAX_QR = 1800;
    /**
     * Only these keys may appear in an envelope's features object; decode rejects any other key.
     */
    public static final String[] FEATURES = {"blockAds", "blockMalware", "blockAdultContent", "fragmentTls", "routeIranDirect"};

    public static final class Source {
        public final String kind;
        public final String name;
        public final String value;
        /**
         * Holds parsed profiles for a configs source; a subscription keeps an empty immutable list
         * because only its URL shape is checked here.
         */
        public final List<Profile> profiles;

        public Source(String kind, String name, String value) throws Exception {
            this.kind = kind;
            this.name = name == null ? "" : name;
            this.value = value;
            if (value == null || value.trim().isEmpty()) throw new IOException("EMPTY_SOURCE");
            // kind is compared exactly, so a variant such as "Configs" falls into the
            // UNKNOWN_SOURCE branch.
            if (kind.equals("subscription")) {
                subscription(value);
                profiles = Collections.emptyList();
            } else if (kind.equals("configs")) {
                profiles = strictProfiles(value);
            } else {
                throw new IOException("UNKNOWN_SOURCE");
            }
        }

        public JSONObject json() throws Exception {
            return new JSONObject().put("kind", kind).put("name", name).put("value", value);
        }
    }

    public static final class Envelope {
        public final List<Source> sources = new ArrayList<>();
        public JSONObject features = new JSONObject();

        public JSONObject json() throws Exception {
            JSONArray sourceArray = new JSONArray();
            for (Source source : sources) sourceArray.put(source.json());
            return new JSONObject()
                    .put("kind", "brironex-sync")
                    .put("version", 1)
                    .put("device", "Brironex Android")
                    .put("sources", sourceArray)
                    .put("features", features);
        }
    }

    public static List<Profile> strictProfiles(String payload) throws Exception {
        String value = payload.trim();
        List<Profile> profiles = new ArrayList<>();
        // A payload that starts with '{', contains an [Interface] section, or has the word remote
        // followed by whitespace is parsed whole as one multi-line profile, and the untrimmed
        // payload is passed on.
        if (value.startsWith("{") || value.contains("[Interface]") || value.matches("(?s).*\\bremote\\s+.*")) {
            profiles.add(ExternalProfiles.parseOrV2Ray(payload));
            return profiles;
        }
        // Otherwise each non-blank line is one profile, so "a\n\nb" yields two parsed profiles; an
        // exception from parsing any line propagates and aborts the whole call.
        for (String line : payload.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            profiles.add(ExternalProfiles.parseOrV2Ray(line));
        }
        if (profiles.isEmpty()) throw new IOException("EMPTY_CONFIGS");
        return profiles;
    }

    /**
     * Checks only the URL shape without fetching it: the scheme must be exactly lowercase http or
     * https, a host must be present, and user info such as user:pass@ is refused; bad syntax
     * throws from the URI constructor.
     */
    public static void subscription(String value) throws Exception {
        URI uri = new URI(value);
        if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            throw new IOException("INVALID_SUBSCRIPTION");
        }
    }

    public static Envelope decode(String input) throws Exception {
        if (input == null) throw new IOException("EMPTY");
        String data = input.trim();
        if (data.startsWith("brironex:")) {
            // Length is checked in characters before parsing, so an oversized link is rejected
            // before any decoding work.
            if (data.length() > MAX_LINK) throw new IOException("LINK_TOO_LARGE");
            URI uri = new URI(data);
            if (!"brironex".equals(uri.getScheme()) || !"import".equals(uri.getHost())
                    || (uri.getPath() != null && !uri.getPath().isEmpty()) || uri.getFragment() != null) {
                throw new IOException("INVALID_TRANSFER_LINK");
            }
            Map<String, String> query = LinkParser.query(uri);
            if (!"1".equals(query.get("v"))) throw new IOException("UNSUPPORTED_VERSION");
            String encoded = query.get("data");
            // Only the unpadded base64url alphabet is accepted, so '=' or '+' is rejected before
            // decoding.
            if (encoded == null || !encoded.matches("[A-Za-z0-9_-]+")) throw new IOException("INVALID_BASE64");
            byte[] compressed = Base64Url.decode(encoded);
            // Decompression stops past MAX_JSON bytes, bounding how far a small compressed payload
            // can expand, and utf8 rejects malformed bytes instead of replacing them.
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                data = utf8(read(gzip, MAX_JSON));
            }
        }
        // Applies to all three forms and counts UTF-8 bytes, so multibyte text can fail even when
        // its character count is under the cap.
        if (data.getBytes(StandardCharsets.UTF_8).length > MAX_JSON) throw new IOException("FILE_TOO_LARGE");
        if (data.startsWith("{")) {
            JSONObject object = new JSONObject(data);
            if (!"brironex-sync".equals(object.optString("kind"))) throw new IOException("INVALID_TRANSFER_KIND");
            Object version = object.get("version");
            // Compared as a double, so 1 and 1.0 both pass while the string "1" or the number 2
            // fail.
            if (!(version instanceof Number) || ((Number) version).doubleValue() != 1) {
                throw new IOException("UNSUPPORTED_VERSION");
            }
            Envelope envelope = new Envelope();
            JSONArray sources = object.getJSONArray("sources");
            if (sources.length() == 0) throw new IOException("EMPTY_SOURCES");
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                Object kind = source.get("kind");
                Object value = source.get("value");
                if (!(kind instanceof String) || !(value instanceof String)) throw new IOException("INVALID_SOURCE");
                Object name = source.opt("name");
                // name may be absent, JSON null or a string; absent and null both become an empty
                // name.
                if (name != null && name != JSONObject.NULL && !(name instanceof String)) {
                    throw new IOException("INVALID_NAME");
                }
                envelope.sources.add(new Source(source.getString("kind"), name instanceof String ? (String) name : "", source.getString("value")));
            }
            Object featureValue = object.opt("features");
            // Missing or null features leave the envelope's default empty object.
            if (featureValue == null || featureValue == JSONObject.NULL) return envelope;
            if (!(featureValue instanceof JSONObject)) throw new IOException("INVALID_FEATURES");
            JSONObject features = (JSONObject) featureValue;
            for (Iterator<String> keys = features.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!Arrays.asList(FEATURES).contains(key)) throw new IOException("UNKNOWN_FEATURE");
                Object item = features.get(key);
                if (item != JSONObject.NULL && !(item instanceof Boolean)) throw new IOException("INVALID_FEATURE");
            }
            // Stored as a fresh copy built from the serialized text rather than the parsed object
            // itself.
            envelope.features = new JSONObject(features.toString());
            return envelope;
        }
        Envelope envelope = new Envelope();
        // For bare text, an http or https prefix marks a subscription URL and anything else is
        // parsed as config lines, both with an empty name.
        boolean subscription = data.startsWith("https://") || data.startsWith("http://");
        envelope.sources.add(new Source(subscription ? "subscription" : "configs", "", data));
        return envelope;
    }

    /**
     * Copies in 8 KiB chunks and throws before writing any chunk that would push the total above
     * limit; with limit 10 and reads of 8 then 4 bytes, the second read throws.
     */
    public static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("FILE_TOO_LARGE");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public static String utf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    public static String file(Envelope envelope) throws Exception {
        String value = envelope.json().toString();
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_JSON) throw new IOException("FILE_TOO_LARGE");
        return value;
    }

    public static String link(Envelope envelope) throws Exception {
        byte[] source = file(envelope).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // The gzip stream must close before toByteArray so the final block and trailer are
        // written; an earlier read gives a truncated payload that GZIPInputStream rejects.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(source);
        }
        String value = "brironex://import?v=1&data=" + Base64Url.encode(compressed.toByteArray());
        // Checked on the full link string after encoding, matching the length check decode makes.
        if (value.length() > MAX_LINK) throw new IOException("LINK_TOO_LARGE");
        return value;
    }
}
