/*
 * Stand-in for the platform digest helper (com.watchmark.common.util), which is not available:
 * a deterministic 16-bit digest (CRC-16/CCITT over the UTF-8 bytes) of the accumulated strings,
 * given as 4 upper-case hex digits.
 */
package com.watchmark.common.util;

import java.nio.charset.StandardCharsets;

public class Digester {
    private int crc = 0xFFFF;

    public void accumulate(String text) {
        if (text == null) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
    }

    public String get16BitDigestHex() {
        return String.format("%04X", crc);
    }
}
