/*
 * Concatenates two byte arrays into a new one; for example, {1,2} and null give {1,2}, and two
 * nulls give an empty array.
 */
package com.lanveria.videodemo.utils;

public class ByteUtils {

    /**
     * 返回 a 后接 b 的新数组；任一为 null 时当作空。
     */
    public static byte[] append(byte[] a, byte[] b) {
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] out = new byte[la + lb];
        if (la > 0) {
            System.arraycopy(a, 0, out, 0, la);
        }
        if (lb > 0) {
            System.arraycopy(b, 0, out, la, lb);
        }
        return out;
    }
}
