// Stand-in for Brigadier: com.mojang.brigadier.CommandDispatcher, holding only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    /** Adds the literal's tree under the root; a literal of the same name merges into the existing one. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses a whole line (no leading '/') against the tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new HashMap<>(), true);
        if (parse.error != null) throw parse.error;
        if (parse.node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, input, input.length());
        return parse.node.getCommand().run(new CommandContext<>(source, parse.arguments));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {}

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, boolean atRoot) {
        if (!reader.canRead()) return new Parse<>(node, arguments, null);
        int start = reader.getCursor();
        // A literal that matches the next word is the only candidate; otherwise every argument child is tried.
        String word = reader.peekWord();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) candidates.add(child);
        }
        if (candidates.isEmpty()) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.isLiteral() && child.canUse(source)) candidates.add(child);
            }
        }
        Parse<S> best = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            Parse<S> result;
            try {
                Object value = child.parse(reader);
                if (!child.isLiteral()) childArguments.put(child.getName(), value);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    reader.skip();
                }
                result = parse(child, reader, source, childArguments, false);
            } catch (CommandSyntaxException exception) {
                result = new Parse<>(child, childArguments, exception);
            }
            if (result.error == null) return result;
            if (best == null || result.error.cursor() > best.error.cursor()) best = result;
        }
        if (best != null) return best;
        reader.setCursor(start);
        return new Parse<>(node, arguments, reader.error(atRoot ? UNKNOWN : "Incorrect argument for command"));
    }
}
