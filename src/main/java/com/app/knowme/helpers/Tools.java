/*
 * Masks a sign-extended byte: bitAnd((byte)-128, 0xFF) returns 128.
 */
package com.app.knowme.helpers;

public class Tools {
    public static int bitAnd(byte value, int mask) {
        return value & mask;
    }
}
