/*
 * Static helpers that each return null for null input. format maps both ASCII and Arabic-Indic
 * digits to the extended Arabic-Indic range and keeps every other character. formatRtl adds a
 * right-to-left mark in front of the formatted text.
 */
package net.melsafen.jcalendar.util;

/**
 * Prepares text for Persian display: Persian digits, Persian forms of Arabic letters and
 * right-to-left marking.
 */
public class TextFormatter {

    private static final char RTL_MARK = '\u200F';

    /** Writes the digits of the text in Persian. */
    public static String format(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') {
                // The offset from '0' is added to U+06F0, e.g. '7' becomes U+06F7.
                sb.append((char) ('\u06F0' + c - '0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                // Arabic-Indic digits move to the same range by their own offset, e.g. U+0663
                // becomes U+06F3.
                sb.append((char) ('\u06F0' + c - '\u0660'));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Replaces the Arabic forms of yeh and kaf with the Persian ones. */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // Both Arabic yeh forms map to the same Persian yeh.
        return text.replace('\u064A', '\u06CC').replace('\u0649', '\u06CC').replace('\u0643', '\u06A9');
    }

    /** Persian digits, marked to run right to left. */
    public static String formatRtl(String text) {
        if (text == null) {
            return null;
        }
        // The mark goes before the digits so the string starts right to left even when it begins
        // with a digit.
        return RTL_MARK + format(text);
    }
}
