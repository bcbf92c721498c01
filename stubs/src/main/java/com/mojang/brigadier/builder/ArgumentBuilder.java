// Stand-in for Brigadier's ArgumentBuilder: only what the mod and the stand-in host call.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    final String name;
    Command<S> command;
    Predicate<S> requirement = source -> true;

    ArgumentBuilder(String name) { this.name = name; }

    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public abstract CommandNode<S> build();

    /** Attaches the children collected by then() to a freshly built node. */
    <N extends CommandNode<S>> N withChildren(N node) {
        children.forEach(node::addChild);
        return node;
    }

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }
}
