// Stand-in for Brigadier: com.mojang.brigadier.arguments.ArgumentType, holding only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Reads a decimal number token for the numeric types; a bad token is an error at its start. */
    static String readNumber(StringReader reader, String kind, boolean decimal) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (!word.matches(decimal ? "-?(\\d+(\\.\\d*)?|\\.\\d+)" : "-?\\d+")) {
            reader.setCursor(start);
            throw reader.error(word.isEmpty() ? "Expected " + kind.toLowerCase() : "Invalid " + kind.toLowerCase() + " '" + word + "'");
        }
        return word;
    }

    /** The range check shared by the numeric types. */
    static <N extends Comparable<N>> N checkRange(StringReader reader, int start, String kind, N value, N minimum, N maximum)
            throws CommandSyntaxException {
        if (value.compareTo(minimum) < 0 || value.compareTo(maximum) > 0) {
            reader.setCursor(start);
            boolean low = value.compareTo(minimum) < 0;
            throw reader.error(kind + " must not be " + (low ? "less" : "more") + " than " + (low ? minimum : maximum)
                    + ", found " + value);
        }
        return value;
    }
}
