// Stand-in for Brigadier: com.mojang.brigadier.arguments.IntegerArgumentType, holding only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Brigadier also has integer() with no bounds, which this stub lacks.
     */
    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = ArgumentType.readNumber(reader, "Integer", false);
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException tooLong) {
            reader.setCursor(start);
            throw reader.error("Invalid integer '" + word + "'");
        }
        return ArgumentType.checkRange(reader, start, "Integer", value, minimum, maximum);
    }
}
