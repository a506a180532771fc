/*
 * Packs an int into a big-endian byte array: toBytes(258, 2) gives 0x01 0x02, and with length 1
 * only 0x02 is kept.
 */
package cn.jpush.android.util;

public final class ByteUtils {
    /** The low `length` bytes of value, most significant first. */
    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return bytes;
    }
}
