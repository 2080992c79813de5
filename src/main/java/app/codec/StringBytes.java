/*
 * Static helper that turns a string into UTF-8 bytes; null throws.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

final class StringBytes {

    private StringBytes() {}

    static byte[] bytesOf(final String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
