/*
 * Joins any number of strings in order with a StringBuilder; a null part appears as "null".
 */
package com.zalralor.helpers;

public class Strings {

    public static String build(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
