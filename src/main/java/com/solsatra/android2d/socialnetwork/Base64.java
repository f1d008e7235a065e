package com.solsatra.android2d.socialnetwork;

import java.io.UnsupportedEncodingException;

public class Base64
{

    // Utility class; don't instantiate.
    private Base64() { }

    /**
     * Base64-encodes the given data and returns a newly allocated
     * String with the result.
     *
     * @param input  the data to encode
     * @param flags  ignored; the default encoding is always used
     */
    public static String encodeToString(byte[] input, int flags) {
        try {
            byte[] output = encode(input, flags);
            return new String(output, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is guaranteed to be available.
            throw new AssertionError(e);
        }
    }

    /**
     * Base64-encodes the given data and returns a newly allocated
     * byte[] with the result.
     *
     * @param input  the data to encode
     * @param flags  ignored; the default encoding is always used
     */
    private static byte[] encode(byte[] input, int flags) {
        // flags is ignored. Mode 0 means padding on, line wrapping on, LF line ends and the
        // standard alphabet.
        Base64Encoder encoder = new Base64Encoder(0, null);
        int len = input.length;

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.padding) {
            // Example: 5 input bytes give 5/3*4 = 4, plus 4 for the padded tail, for 8 characters.
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
                case 0: break;
                case 1: output_len += 2; break;
                case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.wrapLines && len > 0) {
            // One newline is counted per started 57-byte line. A 20-byte digest gives 24 + 4 + 1 =
            // 29 bytes.
            output_len += (((len-1) / (3 * Base64Encoder.LINE_GROUPS)) + 1) *
                (encoder.crlf ? 2 : 1);
        }

        encoder.buffer = new byte[output_len];
        encoder.encode(input, 0, len, true);
        assert encoder.bufferLength == output_len;
        return encoder.buffer;
    }
}
