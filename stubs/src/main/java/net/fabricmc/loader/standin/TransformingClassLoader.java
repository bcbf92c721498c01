// Stand-in for Fabric Loader: a child-first class loader that runs game and mod classes through Mixin.
package net.fabricmc.loader.standin;

import java.io.IOException;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** One per run, so game and mod statics start fresh; everything else is shared with the parent. */
final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;
    private final List<String> childFirst;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer, List<String> childFirst) {
        super("standin-game", parent);
        this.transformer = transformer;
        this.childFirst = List.copyOf(childFirst);
    }

    boolean isChildFirst(String name) {
        return childFirst.stream().anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isChildFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = StandinMixinService.classBytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        // Mixin errors (bad targets, loading a mixin class directly) propagate as they are.
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
