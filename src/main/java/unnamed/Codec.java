package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64, as the portal sends images in its pages.
 */
public final class Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Characters outside the alphabet (padding, line breaks) are skipped; bits left over at the end
     * are dropped.
     */
    public static byte[] decode(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            int value = ALPHABET.indexOf(data.charAt(i));
            if (value < 0) {
                continue;
            }
            // At most 13 unwritten bits are ever pending, so the 16-bit mask only drops bits that
            // were already output. Four characters give 24 bits, which is three bytes.
            bits = (bits << 6 | value) & 0xffff;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count & 0xff);
            }
        }
        return out.toByteArray();
    }
}
