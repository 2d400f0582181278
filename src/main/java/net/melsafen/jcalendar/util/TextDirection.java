/*
 * Scans the characters in order and returns at the first one with a strong direction; null, empty
 * or neutral-only text gives "ltr".
 */
package net.melsafen.jcalendar.util;

/**
 * Tells the direction of a text from its first strong letter.
 */
public class TextDirection {

    public static String detect(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Digits, spaces and punctuation are not strong, so they are skipped; "12 "
                // followed by an Arabic letter gives "rtl".
                byte d = Character.getDirectionality(text.charAt(i));
                if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    return "rtl";
                }
                if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return "ltr";
                }
            }
        }
        return "ltr";
    }
}
