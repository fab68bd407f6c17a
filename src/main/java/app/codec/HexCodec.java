/*
 * Converts bytes to lowercase hex text through two 256-entry tables filled once in a static block,
 * and holds a reverse table from ASCII hex digits to their values. HEX_DIGITS is declared before
 * that block, so the tables are complete before encodeHex can read them.
 */
package app.codec;

public class HexCodec {
    public static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    // When skipTrailingZero is set, a zero byte at the very end is left out of the result.
    public static String encodeHex(byte[] bytes, boolean skipTrailingZero) {
        // Each byte takes two chars, and pos counts the chars written, so a skipped trailing zero
        // leaves its two slots unused and outside the returned String.
        char[] chars = new char[bytes.length * 2];
        int pos = 0;

        for(int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 255;
            // Example: {0x1f, 0x00} gives "1f" with skipTrailingZero set and "1f00" without it; a
            // zero byte anywhere else is always encoded.
            if (skipTrailingZero && value == 0 && i == bytes.length - 1) {
                break;
            }

            char high = HEX_HIGH[value];
            int next = pos + 1;
            chars[pos] = high;
            pos = next + 1;
            chars[next] = HEX_LOW[value];
        }

        return new String(chars, 0, pos);
    }

    public static final char[] HEX_HIGH = new char[256];

    public static final char[] HEX_LOW = new char[256];

    static {
        for(int i = 0; i < 256; ++i) {
            // Example: 0xAB (171) gets its high digit from 171 >> 4 = 10, which is 'a', and its
            // low digit from 171 & 15 = 11, which is 'b'.
            HEX_HIGH[i] = HEX_DIGITS[i >> 4 & 15];
            HEX_LOW[i] = HEX_DIGITS[i & 15];
        }

    }

    // Lookup from an ASCII hex digit to its value.
    public static final byte[] HEX_DECODE = new byte[103];

    static {
        // Each slot starts at -1, so any char that is not a hex digit maps to -1; the array ends
        // at 'f' (102), so a char must be below 103 before it is used as an index.
        for(int i = 0; i < HEX_DECODE.length; ++i) {
            HEX_DECODE[i] = (byte)-1;
        }

        for(byte digit = 0; digit < 10; ++digit) {
            HEX_DECODE[digit + 48] = digit;
        }

        for(byte i = 0; i < 6; ++i) {
            byte value = (byte)(i + 10);
            // Upper-case 'A' to 'F' and lower-case 'a' to 'f' both map to the values 10 to 15.
            HEX_DECODE[i + 65] = value;
            HEX_DECODE[i + 97] = value;
        }

    }
}
