/*
 * Converts between bytes and unpadded URL-safe base64 by streaming bits through an int buffer.
 * Decode takes six bits per character and emits a byte whenever eight are held. Encode does the
 * reverse.
 */
package ir.brironex.android.core;

import java.io.ByteArrayOutputStream;

public final class Base64Url {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    public static byte[] decode(String input) {
        // A length of 4n+1 leaves six spare bits, too few for a byte, so such input is rejected
        // early.
        if (input.length() % 4 == 1) {
            throw new IllegalArgumentException("INVALID_BASE64");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < input.length(); i++) {
            // Padding '=' and the standard '+' and '/' are not in the alphabet and are rejected
            // here.
            int value = ALPHABET.indexOf(input.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("INVALID_BASE64");
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((buffer >> bits) & 255);
            }
        }
        // Leftover bits must be zero. For "AB", 12 bits give one byte and 4 bits of 'B' (value 1)
        // remain, so it is rejected; "AA" passes.
        if (bits > 0 && ((buffer & ((1 << bits) - 1)) != 0)) {
            throw new IllegalArgumentException("INVALID_BASE64");
        }
        return output.toByteArray();
    }

    public static String encode(byte[] data) {
        StringBuilder output = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte datum : data) {
            buffer = (buffer << 8) | (datum & 255);
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                output.append(ALPHABET.charAt((buffer >> bits) & 63));
            }
        }
        if (bits > 0) {
            // The last partial group is right-filled with zero bits. One byte 0xFF yields '_'
            // (63), then 11 shifted to 110000 (48) gives 'w', so the result is "_w".
            output.append(ALPHABET.charAt((buffer << (6 - bits)) & 63));
        }
        return output.toString();
    }
}
