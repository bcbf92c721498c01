// Stand-in for the game itself: an integrated server and one local client, driven by typed actions.
package net.minecraft.standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

public final class Game {
    private final Consumer<String> out;
    private final MinecraftServer server;
    private final Minecraft client;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private final Set<Thread> startThreads = Thread.getAllStackTraces().keySet();
    private List<String> lastBook = List.of();
    private Screen shownScreen;
    private int mouseX;
    private int mouseY;

    private Game(Path directory, String playerName, Consumer<String> out) {
        this.out = out;
        this.server = new MinecraftServer(directory);
        this.client = new Minecraft(directory.toFile(), text -> chatLine("chat", text), (signed, pages) -> {
            lastBook = pages;
            for (int i = 0; i < pages.size(); i++) {
                out.accept("book " + (signed ? "signed" : "saved") + " page " + (i + 1) + ": " + pages.get(i).replace("\n", "\\n"));
            }
        });
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
        GameProfile profile = profile(playerName);
        client.player = new LocalPlayer(profile);
        ServerPlayer player = new ServerPlayer(profile, Set.copyOf(ClientPlayNetworking.channels()), ClientPlayNetworking::receive,
            message -> client.execute(() -> client.gui.getChat().addClientSystemMessage(message)));
        client.setConnection(new ClientPacketListener(server, player));
        join(player);
    }

    public static void run(Path directory, String playerName, Iterator<String> actions, Consumer<String> out) {
        Game game = new Game(directory, playerName, out);
        game.settle();
        while (actions.hasNext()) {
            String action = actions.next().trim();
            if (action.equals("quit")) {
                break;
            }
            if (!action.isEmpty()) {
                try {
                    game.perform(action);
                } catch (Exception error) {
                    out.accept("error: " + error);
                }
                game.settle();
                game.frame();
                if (game.client.screen != game.shownScreen) {
                    game.shownScreen = game.client.screen;
                    out.accept("screen: " + (game.shownScreen == null ? "none" : game.shownScreen.getClass().getSimpleName()));
                }
            }
        }
    }

    private void perform(String action) throws Exception {
        if (action.startsWith("/")) {
            command(action.substring(1));
            return;
        }
        String[] words = action.split(" ");
        String rest = action.contains(" ") ? action.substring(action.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "console" -> server.execute(() -> server.getCommands().performPrefixedCommand(
                new CommandSourceStack(server, null, message -> chatLine("console", message.getString())), rest));
            case "join" -> joinOther(words[1], words.length > 2 && words[2].equals("vanilla"));
            case "op" -> server.getPlayerList().op(new NameAndId(profile(words[1])));
            case "deop" -> server.getPlayerList().deop(new NameAndId(profile(words[1])));
            case "chat" -> client.setScreen(new ChatScreen());
            case "esc" -> key(256, 0);
            case "key" -> key(Integer.parseInt(words[1]), (rest.contains("shift") ? 1 : 0) | (rest.contains("ctrl") ? 2 : 0));
            case "type" -> rest.codePoints().forEach(codepoint -> {
                if (client.screen != null) {
                    client.screen.charTyped(new CharacterEvent(codepoint, 0));
                }
            });
            case "click", "drag", "release", "scroll" -> mouse(words);
            case "book" -> book(words, rest);
            case "clipboard" -> {
                if (rest.isEmpty()) {
                    out.accept("clipboard: " + client.keyboardHandler.getClipboard());
                } else {
                    client.keyboardHandler.setClipboard(rest);
                }
            }
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    client.tick();
                    settle();
                }
            }
            case "wait" -> waitFor(rest.isEmpty() ? -1 : Long.parseLong(rest));
            case "shot" -> shot(Path.of(rest));
            default -> out.accept("unknown action: " + action);
        }
    }

    private void command(String line) {
        // A client command runs when one matches the first word; anything else goes to the server.
        if (clientCommands.getRoot().getChild(line.split(" ")[0]) == null) {
            client.getConnection().sendCommand(line);
            return;
        }
        try {
            clientCommands.execute(line, () -> client);
        } catch (CommandSyntaxException error) {
            client.gui.getChat().addClientSystemMessage(Component.literal(error.getMessage()).withStyle(ChatFormatting.RED));
        }
    }

    private void key(int key, int modifiers) {
        client.getWindow().setKeyDown(340, (modifiers & 1) != 0);
        client.getWindow().setKeyDown(341, (modifiers & 2) != 0);
        if (client.screen != null) {
            client.screen.keyPressed(new KeyEvent(key, 0, modifiers));
        } else {
            KeyMapping.click(key);
        }
        client.tick();
        settle();
        client.getWindow().setKeyDown(340, false);
        client.getWindow().setKeyDown(341, false);
    }

    private void mouse(String[] words) {
        int x = Integer.parseInt(words[1]);
        int y = Integer.parseInt(words[2]);
        mouseX = x;
        mouseY = y;
        Screen screen = client.screen;
        if (screen == null) {
            return;
        }
        switch (words[0]) {
            case "click" -> {
                MouseButtonEvent event = new MouseButtonEvent(x, y, button(words, 3));
                if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
                    screen.mouseClicked(event, false);
                }
            }
            case "drag" -> {
                int dx = Integer.parseInt(words[3]);
                int dy = Integer.parseInt(words[4]);
                mouseX = x + dx;
                mouseY = y + dy;
                screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, button(words, 5)), dx, dy);
            }
            case "release" -> screen.mouseReleased(new MouseButtonEvent(x, y, button(words, 3)));
            default -> screen.mouseScrolled(x, y, 0, Double.parseDouble(words[3]));
        }
    }

    private static int button(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 0;
    }

    private void book(String[] words, String rest) {
        String pagesText = rest.substring(words[1].length()).trim();
        List<String> pages = pagesText.isEmpty() ? List.of() : Arrays.asList(pagesText.split(" \\| ", -1));
        if (words[1].equals("edit")) {
            client.setScreen(new BookEditScreen(pages));
        } else {
            List<Component> view = new ArrayList<>();
            (pagesText.equals("saved") ? lastBook : pages).forEach(page -> view.add(Component.literal(page)));
            client.setScreen(new BookViewScreen(new BookViewScreen.BookAccess(view)));
        }
    }

    /** Draws one frame, as the game does between inputs: the chat, then the open screen. */
    private GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), client.getTextureManager());
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF4A6E3A);
        ChatComponent chat = client.gui.getChat();
        chat.extractRenderState(graphics, client.gui.getGuiTicks(), chat.isChatFocused() ? ChatComponent.DisplayMode.FOCUSED : ChatComponent.DisplayMode.UNFOCUSED);
        if (client.screen != null) {
            client.screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }

    private void shot(Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(frame().image(), "png", file.toFile());
        out.accept("shot: " + file);
    }

    /** Runs queued server and client tasks until neither has any. */
    private void settle() {
        // Both loops run their queued tasks on the calling thread here, whereas the game runs the
        // integrated server on a thread of its own.
        while (server.runTasks() | client.runTasks()) {
            Thread.onSpinWait();
        }
    }

    /**
     * Lets background work run for the given time, or else until no task is queued and no worker
     * the game started is left (at most a minute).
     */
    private void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + (millis < 0 ? 60000 : millis);
        int idle = 0;
        while (System.currentTimeMillis() < end && (millis >= 0 || idle < 10)) {
            boolean busy = server.runTasks() | client.runTasks() | !ForkJoinPool.commonPool().isQuiescent()
                | Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> !thread.isDaemon() && !startThreads.contains(thread));
            idle = busy ? 0 : idle + 1;
            frame();
            Thread.sleep(20);
        }
        settle();
    }

    private void joinOther(String name, boolean vanilla) {
        Set<CustomPacketPayload.Type<?>> channels = vanilla ? Set.of() : Set.copyOf(ClientPlayNetworking.channels());
        join(new ServerPlayer(profile(name), channels, payload -> out.accept(name + " received " + payload.type().id()),
            message -> out.accept(name + " message: " + ChatFormatting.stripFormatting(message.getString()))));
    }

    private void join(ServerPlayer player) {
        server.getPlayerList().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), payload -> ServerPlayNetworking.send(player, payload), server);
    }

    private void chatLine(String prefix, String text) {
        String plain = ChatFormatting.stripFormatting(text);
        out.accept(prefix + ": " + (plain.isBlank() ? "[" + plain.split("\n", -1).length + " blank lines]" : plain.replace("\n", "\\n")));
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
