/*
 * Holds the server's video size limit and an owner name, reads them from
 * config/photochat.properties, and sends the limit to clients as a PhotoConfigPayload. All state
 * is static and shared by the command handlers and the join hook. setVideoMax and reset both
 * follow the same order: change the in-memory limit, write the file with save(), then sync every
 * online player. load must run first, because save() does nothing until load has set configPath.
 */
package com.brareren.photochat;

import com.brareren.photochat.net.PhotoConfigPayload;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class PhotoChatConfig {
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    public static final long DEFAULT_MAX_VIDEO_BYTES = 256L * 1024L * 1024L;

    /**
     * Held in bytes, but written to the file and shown in whole megabytes.
     */
    private static long maxVideoBytes = DEFAULT_MAX_VIDEO_BYTES;
    // The player named by the "owner" setting may use /photocfg without being an operator.
    private static String ownerName = "";
    private static Path configPath;

    private PhotoChatConfig() {
    }

    public static long maxVideoBytes() {
        return maxVideoBytes;
    }

    /**
     * If the file is missing or cannot be read, properties stays empty, so the limit falls back to
     * the default and the owner becomes empty. The join hook calls this for every joining player,
     * so edits to the file take effect at the next join and replace any value set by command.
     */
    public static void load(MinecraftServer server) {
        configPath = server.getFile("config/photochat.properties");
        Properties properties = new Properties();
        if (Files.isRegularFile(configPath)) {
            try (InputStream in = Files.newInputStream(configPath)) {
                properties.load(in);
            } catch (IOException error) {
                PhotoChatMod.LOGGER.warn("Failed to load PhotoChat config", error);
            }
        }

        maxVideoBytes = parseMegabytes(properties.getProperty("maxVideoMb"), DEFAULT_MAX_VIDEO_BYTES);
        ownerName = properties.getProperty("owner", "").trim();
    }

    /**
     * Sources without a player, such as the server console, are always allowed.
     */
    public static boolean canUse(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            return true;
        }

        String name = player.getGameProfile().name();
        // The owner name must match exactly, including case; any other player needs operator
        // status.
        return ownerName.equals(name) || source.getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }

    public static int show(CommandContext<CommandSourceStack> context) {
        // Integer division drops any fraction, so 268,435,456 bytes is shown as 256.
        long mb = maxVideoBytes / 1024L / 1024L;
        context.getSource().sendSuccess(() -> Component.literal("§b[PhotoChat] §f" + "maxVideoMb = " + mb), false);
        context.getSource().sendSuccess(() -> Component.literal("§7/photo cfg video-max-mb <1-2048> — изменить лимит видео"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7/photo cfg reset — сбросить настройки"), false);
        return 1;
    }

    public static int setVideoMax(CommandContext<CommandSourceStack> context) {
        int mb = IntegerArgumentType.getInteger(context, "mb");
        // The multiplication runs in long arithmetic, so 2048 MB gives 2,147,483,648 bytes without
        // the int overflow it would cause.
        maxVideoBytes = mb * 1024L * 1024L;
        save();
        syncAll(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.literal("§a[PhotoChat] Лимит видео: " + mb + " МБ."), true);
        return 1;
    }

    /**
     * Only the video limit is reset; the owner name stays.
     */
    public static int reset(CommandContext<CommandSourceStack> context) {
        maxVideoBytes = DEFAULT_MAX_VIDEO_BYTES;
        save();
        syncAll(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.literal("§a[PhotoChat] Настройки сброшены."), true);
        return 1;
    }

    /**
     * Players whose client has not registered the payload type are skipped.
     */
    public static void sync(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, PhotoConfigPayload.TYPE)) {
            ServerPlayNetworking.send(player, new PhotoConfigPayload(maxVideoBytes));
        }
    }

    private static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    /**
     * Writes a new Properties object, so only maxVideoMb and owner end up in the file and any
     * other keys in it are lost.
     */
    private static void save() {
        if (configPath == null) {
            return;
        }

        Properties properties = new Properties();
        properties.setProperty("maxVideoMb", Long.toString(maxVideoBytes / 1024L / 1024L));
        // The owner key is left out when no owner is set.
        if (!ownerName.isEmpty()) {
            properties.setProperty("owner", ownerName);
        }

        try {
            Files.createDirectories(configPath.getParent());
            try (OutputStream out = Files.newOutputStream(configPath)) {
                properties.store(out, "PhotoChat server config");
            }
        } catch (IOException error) {
            PhotoChatMod.LOGGER.warn("Failed to save PhotoChat config", error);
        }
    }

    /**
     * A missing or non-numeric value gives the fallback; numbers are clamped to 1 to 2048 and then
     * converted to bytes. For example, "5000" becomes 2048 MB, and "0" or "-3" becomes 1 MB.
     */
    private static long parseMegabytes(String raw, long fallback) {
        if (raw == null) {
            return fallback;
        }

        try {
            long mb = Long.parseLong(raw.trim());
            return Math.max(1L, Math.min(2048L, mb)) * 1024L * 1024L;
        } catch (NumberFormatException error) {
            return fallback;
        }
    }
}
