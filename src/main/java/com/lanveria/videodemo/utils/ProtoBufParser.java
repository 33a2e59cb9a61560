/*
 * Converts an int to four bytes and back, high byte first, so a value written by intToBytes2 reads
 * back unchanged with bytesToInt; for example 300 becomes {0, 0, 1, 44}.
 */
package com.lanveria.videodemo.utils;

/**
 * 帧头长度的编解码：4 字节大端。
 */
public class ProtoBufParser {

    public static byte[] intToBytes2(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Masking each byte with 0xFF stops sign extension from filling the upper bits. src must hold
     * four bytes starting at offset.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
    }
}
