// Stand-in for Fabric Loader: reads fabric.mod.json, applies Mixin, runs the entrypoints and the game.
package net.fabricmc.loader.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private static final List<String> GAME_PREFIXES = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.");
    private static final Set<String> ADDED_CONFIGS = new HashSet<>();
    private static IMixinTransformer transformer;

    private Launcher() { }

    /** Args: [serverDir] [playerName]; actions are read line by line from standard input. */
    public static void main(String[] args) {
        Path serverDir = Path.of(args.length > 0 ? args[0] : "run");
        String player = args.length > 1 ? args[1] : "Player";
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Iterator<String> actions = in.lines().iterator();
        launch(serverDir, player, actions, line -> {
            out.println(line);
            out.flush();
        });
        System.exit(0);
    }

    /** Runs the game in-process with a fresh class loader and returns every output line. */
    public static List<String> run(Path serverDir, String playerName, List<String> actions) {
        List<String> lines = new ArrayList<>();
        launch(serverDir, playerName, actions.iterator(), line -> {
            lines.add(line);
            System.out.println(line);
        });
        return lines;
    }

    private static void launch(Path serverDir, String player, Iterator<String> actions, Consumer<String> out) {
        // The stand-in game draws off screen only, so it needs no X display (the file picker's dialog may).
        System.setProperty("java.awt.headless", "true");
        ClassLoader parent = Launcher.class.getClassLoader();
        Set<String> mainEntries = new LinkedHashSet<>();
        Set<String> clientEntries = new LinkedHashSet<>();
        Set<String> configs = new LinkedHashSet<>();
        Set<String> childFirst = new LinkedHashSet<>(GAME_PREFIXES);
        try {
            for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
                JsonObject mod = readJson(url.openStream());
                // Only entrypoints and mixins are read; mod ids, versions and dependencies go
                // unchecked, whereas Fabric Loader refuses to start when a dependency is unmet.
                JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                strings(entrypoints.get("main"), mainEntries);
                strings(entrypoints.get("client"), clientEntries);
                strings(mod.get("mixins"), configs);
            }
            mainEntries.forEach(entry -> childFirst.add(modPrefix(entry)));
            clientEntries.forEach(entry -> childFirst.add(modPrefix(entry)));
            for (String config : configs) {
                InputStream in = parent.getResourceAsStream(config);
                if (in == null) {
                    throw new IllegalStateException("Mixin config not found on the class path: " + config);
                }
                JsonObject json = readJson(in);
                if (json.has("package")) {
                    childFirst.add(json.get("package").getAsString() + ".");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
        TransformingClassLoader loader = new TransformingClassLoader(parent, mixinTransformer(configs), new ArrayList<>(childFirst));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            for (String entry : mainEntries) {
                call(Class.forName(entry, true, loader), "onInitialize");
            }
            for (String entry : clientEntries) {
                call(Class.forName(entry, true, loader), "onInitializeClient");
            }
            Method run = loader.loadClass("net.minecraft.standin.Game")
                    .getMethod("run", Path.class, String.class, Iterator.class, Consumer.class);
            run.invoke(null, serverDir, player, actions, out);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw rethrow(e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Bootstraps Mixin once per JVM, adds configs not seen before, and returns the single shared transformer. */
    private static synchronized IMixinTransformer mixinTransformer(Set<String> configs) {
        if (transformer == null) {
            MixinBootstrap.init();
        }
        for (String config : configs) {
            if (ADDED_CONFIGS.add(config)) {
                Mixins.addConfiguration(config);
            }
        }
        if (transformer == null) {
            for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) {
                // Always the client side; Fabric Loader sets the side from the environment it
                // launches in.
                MixinEnvironment.getEnvironment(phase).setSide(Side.CLIENT);
            }
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, Phase.INIT);
                gotoPhase.invoke(null, Phase.DEFAULT);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw rethrow(e);
            }
            if (StandinMixinService.transformerFactory == null) {
                throw new IllegalStateException("Mixin did not offer a transformer factory: is StandinMixinService the active service?");
            }
            transformer = StandinMixinService.transformerFactory.createTransformer();
        }
        return transformer;
    }

    private static void call(Class<?> type, String method) throws ReflectiveOperationException {
        // Accepts only a class name with a no-arg constructor; Fabric Loader's default adapter
        // also takes Class::member references to static fields and methods.
        Object instance = type.getDeclaredConstructor().newInstance();
        type.getMethod(method).invoke(instance);
    }

    /** "com.brareren.photochat.client.X" -> "com.brareren.photochat.": covers the mod's sibling packages. */
    private static String modPrefix(String className) {
        String[] parts = className.substring(0, Math.max(0, className.lastIndexOf('.'))).split("\\.");
        return String.join(".", List.of(parts).subList(0, Math.min(3, parts.length))) + ".";
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Adds the strings of a JSON array (entries may also be {"value"/"config": "..."} objects). */
    private static void strings(JsonElement element, Collection<String> into) {
        if (element instanceof JsonArray array) {
            for (JsonElement e : array) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                // Ignores an entry's adapter and environment keys, so every mixin config listed is
                // applied, where Fabric Loader skips configs meant for the other side.
                into.add(o == null ? e.getAsString() : (o.has("value") ? o.get("value") : o.get("config")).getAsString());
            }
        }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) {
            throw r;
        }
        if (t instanceof Error e) {
            throw e;
        }
        throw new IllegalStateException(t);
    }
}
