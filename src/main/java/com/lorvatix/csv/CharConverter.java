/*
 * Converts delimiter-like characters to text a user can type, and back, for bean bindings. Tab,
 * newline, carriage return and NUL are shown as two-character backslash escapes, and any other
 * character as itself.
 */
package com.lorvatix.csv;

import java.util.HashMap;

import org.jdesktop.beansbinding.Converter;

public class CharConverter extends Converter<Character, String> {

    /**
     * Inverse of strings, so the two maps must stay in step for a value converted forward to
     * convert back.
     */
    public static HashMap<String, Character> chars = new HashMap<String, Character>();
    public static HashMap<Character, String> strings = new HashMap<Character, String>();

    static {
        chars.put("\\t", '\t');
        chars.put("\\n", '\n');
        chars.put("\\r", '\r');
        chars.put("\\0", '\0');
        strings.put('\t', "\\t");
        strings.put('\n', "\\n");
        strings.put('\r', "\\r");
        strings.put('\0', "\\0");
    }

    @Override
    public String convertForward(Character c) {
        String str = strings.get(c);
        if (str == null) {
            str = c.toString();
        }
        return str;
    }

    @Override
    public Character convertReverse(String str) {
        // Unmapped input keeps only its first character, so "ab" becomes 'a'; an empty string
        // makes charAt throw StringIndexOutOfBoundsException.
        Character res = chars.get(str);
        if (res == null) {
            res = str.charAt(0);
        }
        return res;
    }
}
