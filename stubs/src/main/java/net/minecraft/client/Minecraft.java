// Stand-in for Minecraft's client: options, HUD, screens, textures, connection and the client task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    public final Gui gui;
    public final File gameDirectory;
    /** Host side: told of each book the editor saves (false) or signs (true). */
    public final BiConsumer<Boolean, List<String>> bookOutput;
    public LocalPlayer player;
    public Screen screen;
    private final Window window = new Window(480, 270);
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory, Consumer<String> chatOutput, BiConsumer<Boolean, List<String>> bookOutput) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(chatOutput);
        this.bookOutput = bookOutput;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        // A null screen only closes the current one; the game opens the title screen instead when
        // no world is loaded.
        screen = next;
        if (next != null) {
            ScreenMouseEvents.clear(next);
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void tick() {
        // Only the HUD ticks before the end-of-tick event; the game's tick also advances the world
        // and handles input.
        gui.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
