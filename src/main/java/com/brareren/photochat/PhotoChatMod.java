/*
 * The mod's entry point on both sides. It registers each payload type, with its maximum size, for
 * the direction or directions it travels. It adds server receivers that queue each incoming
 * payload onto the server thread with server.execute before handing it to the cache or server
 * classes. It also adds a join hook that reloads the config and sends the limit to the joining
 * player, and it builds the /photocfg command tree. Payload types are registered before the
 * receivers that use them.
 */
package com.brareren.photochat;

import com.brareren.photochat.net.BookImagePayload;
import com.brareren.photochat.net.BookImageRequestPayload;
import com.brareren.photochat.net.ChatMediaPayload;
import com.brareren.photochat.net.ChatMediaRequestPayload;
import com.brareren.photochat.net.PhotoConfigPayload;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoChatMod implements ModInitializer {
    public static final String MOD_ID = "photochat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // registerLarge sets the largest encoded payload accepted for this type and direction;
        // photos use the same limit both ways.
        PayloadTypeRegistry.serverboundPlay().registerLarge(
            PhotoPayload.TYPE,
            PhotoPayload.CODEC,
            10486272
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
            PhotoPayload.TYPE,
            PhotoPayload.CODEC,
            10486272
        );
        // Video travels in chunks, one per payload, so this limit is far lower than the photo
        // limit while the whole video can still reach PhotoChatConfig.maxVideoBytes().
        PayloadTypeRegistry.serverboundPlay().registerLarge(
            VideoFilePayload.TYPE,
            VideoFilePayload.CODEC,
            524800
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
            VideoFilePayload.TYPE,
            VideoFilePayload.CODEC,
            524800
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
            ChatMediaPayload.TYPE,
            ChatMediaPayload.CODEC,
            10486272
        );
        // Request payloads only carry ids and names, so they use the default size limit of
        // register().
        PayloadTypeRegistry.serverboundPlay().register(
            ChatMediaRequestPayload.TYPE,
            ChatMediaRequestPayload.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().registerLarge(
            BookImagePayload.TYPE,
            BookImagePayload.CODEC,
            4194816
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
            BookImagePayload.TYPE,
            BookImagePayload.CODEC,
            4194816
        );
        PayloadTypeRegistry.serverboundPlay().register(
            BookImageRequestPayload.TYPE,
            BookImageRequestPayload.CODEC
        );
        // The config payload is only ever sent from server to client.
        PayloadTypeRegistry.clientboundPlay().register(
            PhotoConfigPayload.TYPE,
            PhotoConfigPayload.CODEC
        );

        // The handlers touch static state such as the media upload map and the config, and each
        // one runs as a queued task on the server's main thread.
        ServerPlayNetworking.registerGlobalReceiver(
            PhotoPayload.TYPE,
            (payload, context) -> context.server().execute(() -> PhotoChatServer.handlePhoto(payload, context))
        );
        ServerPlayNetworking.registerGlobalReceiver(
            VideoFilePayload.TYPE,
            (payload, context) -> context.server().execute(() -> PhotoChatServer.handleVideoFile(payload, context))
        );
        ServerPlayNetworking.registerGlobalReceiver(
            ChatMediaRequestPayload.TYPE,
            (payload, context) -> context.server().execute(() -> PhotoChatMediaCache.handleRequest(payload, context))
        );
        ServerPlayNetworking.registerGlobalReceiver(
            BookImagePayload.TYPE,
            (payload, context) -> context.server().execute(() -> PhotoChatBookCache.store(payload, context))
        );
        ServerPlayNetworking.registerGlobalReceiver(
            BookImageRequestPayload.TYPE,
            (payload, context) -> context.server().execute(() -> PhotoChatBookCache.request(payload.id(), context))
        );
        // Reloads the file on every join, replacing in-memory values with what is on disk, and
        // then syncs only the joining player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            PhotoChatConfig.load(server);
            PhotoChatConfig.sync(handler.player);
        });
        // requires() hides the whole tree from sources that canUse rejects; both the bare command
        // and show print the settings, and the argument range of 1 to 2048 matches the clamp used
        // when loading.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
            Commands.literal("photocfg")
                .requires(PhotoChatConfig::canUse)
                .executes(PhotoChatConfig::show)
                .then(Commands.literal("show").executes(PhotoChatConfig::show))
                .then(Commands.literal("reset").executes(PhotoChatConfig::reset))
                .then(Commands.literal("video-max-mb").then(Commands.argument("mb", IntegerArgumentType.integer(
                    1,
                    2048
                )).executes(PhotoChatConfig::setVideoMax)))
        ));
        LOGGER.info("[PhotoChat] Loaded.");
    }
}
