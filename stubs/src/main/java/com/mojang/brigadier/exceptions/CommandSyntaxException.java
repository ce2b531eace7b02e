// Stand-in for Brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException, holding only what the mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input; // null when the error has no place in a typed line
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String rawMessage() { return rawMessage; }
    public int cursor() { return cursor; }

    /** The typed line around the error: up to ten characters before it, the rest, then "<--[HERE]"; null without a line. */
    public String context() {
        if (input == null || cursor < 0) return null;
        int from = Math.max(0, cursor - 10);
        return (from > 0 ? "..." : "") + input.substring(from, cursor) + input.substring(cursor) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = context();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
