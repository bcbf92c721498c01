// Stand-in for Brigadier's CommandDispatcher: only what the mod and the stand-in host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Return the node now in the tree, which may be an earlier one this was merged into.
        return root.getChild(node.getName()) instanceof LiteralCommandNode<S> inTree ? inTree : node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = search(root, new StringReader(input), source, Map.of(), failure);
        if (match == null) {
            throw failure.error;
        }
        return match.command().run(new CommandContext<>(source, match.arguments()));
    }

    /** Depth-first, backtracking search below node for a path that uses up the input and ends at a command. */
    private Match<S> search(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        Iterable<CommandNode<S>> children = node.getChildren().stream()
            .sorted(Comparator.comparing((CommandNode<S> child) -> !(child instanceof LiteralCommandNode)))
            .toList();
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                failure.offer(start, e);
                continue;
            }
            if (reader.canRead()) {
                reader.skip(); // the space before the next node
                Match<S> match = search(child, reader, source, childArguments, failure);
                if (match != null) {
                    return match;
                }
            } else if (child.getCommand() != null) {
                return new Match<>(child.getCommand(), childArguments);
            } else {
                failure.offer(reader.getCursor(), new CommandSyntaxException("Unknown or incomplete command"));
            }
        }
        failure.offer(start, new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command"));
        return null;
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** Keeps the failure that got furthest into the input: the one reported when nothing matches. */
    private static final class Failure {
        private int position = -1;
        private CommandSyntaxException error;

        void offer(int position, CommandSyntaxException error) {
            if (position > this.position) {
                this.position = position;
                this.error = error;
            }
        }
    }
}
