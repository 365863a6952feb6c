/*
 * Formats positive dimensions as "1920 × 1080"; otherwise it returns an empty string.
 */
package com.calranix.m3uplayer;

/** Resolution label formatting. */
final class StreamResolution {
    static String label(int width, int height) {
        return width > 0 && height > 0 ? width + " × " + height : "";
    }
}
