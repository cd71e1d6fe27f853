/*
 * Formats bytes as uppercase hex, two digits per byte.
 */
package com.callebex.sdk.core.util;

public final class HexConverter {
    private HexConverter() {
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Negative bytes print unsigned, so (byte) -1 gives FF, and an empty array gives an
            // empty string.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
