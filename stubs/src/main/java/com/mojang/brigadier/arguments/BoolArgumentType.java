// Stand-in for Brigadier: com.mojang.brigadier.arguments.BoolArgumentType, holding only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        reader.setCursor(start);
        // Brigadier words these errors "Expected bool" and "Invalid bool, expected true or false
        // but found ..."; these texts differ.
        throw reader.error(word.isEmpty() ? "Expected boolean"
                : "Invalid boolean, expected 'true' or 'false' but found '" + word + "'");
    }
}
