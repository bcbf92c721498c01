// Stand-in for Minecraft's Identifier: a namespace and a path with the game's character checks.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        // Bad characters throw IllegalArgumentException here; Minecraft throws its own identifier
        // exception type.
        if (!namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
