// Stand-in for Brigadier's RootCommandNode: only what the mod and the stand-in host call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super("", null, source -> true); }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) { return false; }
}
