package com.belvovik.mobileads;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Appends the prefix, then the value padded with zeros to at least digits digits.
     */
    public static void appendField(StringBuilder builder, String prefix, int digits, long value) {
        builder.append(prefix);
        String text = String.valueOf(value);
        for (int i = text.length(); i < digits; i++) {
            builder.append('0');
        }
        builder.append(text);
    }
}
