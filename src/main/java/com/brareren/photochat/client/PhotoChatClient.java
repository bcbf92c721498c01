/*
 * Client side of a chat media feature. It registers network receivers, commands, a key binding and
 * click hooks. Incoming photo payloads become ChatPhoto entries in a bounded list, each tied to a
 * title chat message and a block of blank spacer lines. renderChatPhotos locates those messages
 * among the chat's visible lines, draws each preview over its spacers, and records the drawn
 * rectangle on the photo so the click handlers can hit-test it. Sending is asynchronous through
 * PhotoSender, and results and status lines are posted back to the client thread with execute.
 */
package com.brareren.photochat.client;

import com.brareren.photochat.PhotoChatMod;
import com.brareren.photochat.mixin.BookViewScreenAccessor;
import com.brareren.photochat.mixin.ChatComponentAccessor;
import com.brareren.photochat.net.BookImagePayload;
import com.brareren.photochat.net.ChatMediaPayload;
import com.brareren.photochat.net.PhotoConfigPayload;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class PhotoChatClient implements ClientModInitializer {
   /**
    * Outer box a preview is shrunk to fit, in unscaled chat units; previews are never enlarged
    * beyond their image size.
    */
   private static final int MAX_RENDER_WIDTH = 220;
   private static final int MAX_RENDER_HEIGHT = 132;
   /**
    * Cap on tracked photos; once it is exceeded, the oldest entries are removed and closed.
    */
   private static final int MAX_HISTORY_PHOTOS = 30;
   /**
    * Age in ticks after which an unfocused preview is fully faded; see fadeFactor for the curve.
    */
   private static final int UNFOCUSED_LIFETIME_TICKS = 200;
   /**
    * Tracked photos, oldest first. New entries are appended and trimming removes index 0. In the
    * shown code it is used only from client-thread callbacks and rendering.
    */
   private static final List<ChatPhoto> PHOTOS = new ArrayList<>();
   private static KeyMapping openPickerKey;

   /**
    * Every receiver defers its work to the client thread with execute, so payload handling never
    * touches chat, textures or caches from the networking thread. Media payloads are routed to
    * receivePhoto directly or through ChatMediaCache, and config payloads only update the video
    * size limit used by PhotoSender.
    */
   public void onInitializeClient() {
      ClientPlayNetworking.registerGlobalReceiver(PhotoPayload.TYPE, (payload, context) -> context.client().execute(() -> receivePhoto(payload)));
      ClientPlayNetworking.registerGlobalReceiver(PhotoConfigPayload.TYPE, (payload, context) -> context.client().execute(() -> PhotoSender.setMaxVideoSourceBytes(payload.maxVideoBytes())));
      ClientPlayNetworking.registerGlobalReceiver(VideoFilePayload.TYPE, (payload, context) -> context.client().execute(() -> receiveVideoFile(payload)));
      ClientPlayNetworking.registerGlobalReceiver(ChatMediaPayload.TYPE, (payload, context) -> context.client().execute(() -> ChatMediaCache.receive(payload, PhotoChatClient::receivePhoto)));
      ClientPlayNetworking.registerGlobalReceiver(BookImagePayload.TYPE, (payload, context) -> context.client().execute(() -> BookImageCache.receive(payload)));
      registerCommands();
      registerKeybind();
      registerPreviewClicks();
   }

   /**
    * Builds two client-side command roots, /photo and /bookimage. A greedyString argument takes
    * the rest of the input, so paths and URLs containing spaces arrive whole. Both "/photo select
    * spoiler" and "/photo spoiler select" open the picker in spoiler mode. Each executes lambda
    * returns 1 to report success to Brigadier.
    */
   private static void registerCommands() {
      ClientCommandRegistrationCallback.EVENT
         .register(
            (dispatcher, registryAccess) -> dispatcher.register(
               ClientCommands.literal("photo")
                  .then(
                     ClientCommands.literal("select").executes(ctx -> {
                        openFilePicker(false);
                        return 1;
                     }).then(ClientCommands.literal("spoiler").executes(ctx -> {
                        openFilePicker(true);
                        return 1;
                     }))
                  )
                  .then(
                     ClientCommands.literal("file")
                        .then(ClientCommands.argument("path", StringArgumentType.greedyString()).executes(ctx -> {
                           sendFile(Path.of(StringArgumentType.getString(ctx, "path")), false);
                           return 1;
                        }))
                  )
                  .then(
                     ClientCommands.literal("url")
                        .then(ClientCommands.argument("url", StringArgumentType.greedyString()).executes(ctx -> {
                           sendUrl(StringArgumentType.getString(ctx, "url"), false);
                           return 1;
                        }))
                  )
                  .then(
                     ClientCommands.literal("spoiler")
                        .then(ClientCommands.literal("select").executes(ctx -> {
                           openFilePicker(true);
                           return 1;
                        }))
                        .then(
                           ClientCommands.literal("file")
                              .then(ClientCommands.argument("path", StringArgumentType.greedyString()).executes(ctx -> {
                                 sendFile(Path.of(StringArgumentType.getString(ctx, "path")), true);
                                 return 1;
                              }))
                        )
                        .then(
                           ClientCommands.literal("url")
                              .then(ClientCommands.argument("url", StringArgumentType.greedyString()).executes(ctx -> {
                                 sendUrl(StringArgumentType.getString(ctx, "url"), true);
                                 return 1;
                              }))
                        )
                  )
                  .then(
                     ClientCommands.literal("cfg")
                        .executes(ctx -> forwardPhotoConfigCommand("photocfg"))
                        .then(ClientCommands.literal("show").executes(ctx -> forwardPhotoConfigCommand("photocfg show")))
                        .then(ClientCommands.literal("reset").executes(ctx -> forwardPhotoConfigCommand("photocfg reset")))
                        .then(
                           ClientCommands.literal("video-max-mb")
                              .then(
                                 ClientCommands.argument("mb", IntegerArgumentType.integer(1, 2048))
                                    .executes(ctx -> forwardPhotoConfigCommand("photocfg video-max-mb " + IntegerArgumentType.getInteger(ctx, "mb")))
                              )
                        )
                  )
            )
         );
      // In the place variants the url uses StringArgumentType.string(), a single word or a quoted
      // string, because the coordinates follow it. In the file variant the path comes last, so it
      // can stay greedy after the four integers. The integer bounds are enforced by Brigadier
      // before copyBookImageMarker is reached.
      ClientCommandRegistrationCallback.EVENT
         .register(
            (dispatcher, registryAccess) -> dispatcher.register(
               ClientCommands.literal("bookimage")
                  .then(ClientCommands.literal("url").then(ClientCommands.argument("url", StringArgumentType.greedyString()).executes(ctx -> {
                     copyBookImageMarker(StringArgumentType.getString(ctx, "url"));
                     return 1;
                  })))
                  .then(
                     ClientCommands.literal("file")
                        .then(ClientCommands.argument("path", StringArgumentType.greedyString()).executes(ctx -> {
                           copyBookImageMarker(Path.of(StringArgumentType.getString(ctx, "path")).toAbsolutePath().toUri().toString());
                           return 1;
                        }))
                  )
                  .then(
                     ClientCommands.literal("place")
                        .then(
                           ClientCommands.literal("url")
                              .then(
                                 ClientCommands.argument("url", StringArgumentType.string())
                                    .then(
                                       ClientCommands.argument("x", IntegerArgumentType.integer(0, 113))
                                          .then(
                                             ClientCommands.argument("y", IntegerArgumentType.integer(0, 115))
                                                .then(
                                                   ClientCommands.argument("width", IntegerArgumentType.integer(1, 114))
                                                      .then(
                                                         ClientCommands.argument("height", IntegerArgumentType.integer(1, 116))
                                                            .executes(
                                                               ctx -> {
                                                                  copyBookImageMarker(
                                                                     StringArgumentType.getString(ctx, "url"),
                                                                     IntegerArgumentType.getInteger(ctx, "x"),
                                                                     IntegerArgumentType.getInteger(ctx, "y"),
                                                                     IntegerArgumentType.getInteger(ctx, "width"),
                                                                     IntegerArgumentType.getInteger(ctx, "height")
                                                                  );
                                                                  return 1;
                                                               }
                                                            )
                                                      )
                                                )
                                          )
                                    )
                              )
                        )
                        .then(
                           ClientCommands.literal("file")
                              .then(
                                 ClientCommands.argument("x", IntegerArgumentType.integer(0, 113))
                                    .then(
                                       ClientCommands.argument("y", IntegerArgumentType.integer(0, 115))
                                          .then(
                                             ClientCommands.argument("width", IntegerArgumentType.integer(1, 114))
                                                .then(
                                                   ClientCommands.argument("height", IntegerArgumentType.integer(1, 116))
                                                      .then(
                                                         ClientCommands.argument("path", StringArgumentType.greedyString())
                                                            .executes(
                                                               ctx -> {
                                                                  copyBookImageMarker(
                                                                     Path.of(StringArgumentType.getString(ctx, "path")).toAbsolutePath().toUri().toString(),
                                                                     IntegerArgumentType.getInteger(ctx, "x"),
                                                                     IntegerArgumentType.getInteger(ctx, "y"),
                                                                     IntegerArgumentType.getInteger(ctx, "width"),
                                                                     IntegerArgumentType.getInteger(ctx, "height")
                                                                  );
                                                                  return 1;
                                                               }
                                                            )
                                                      )
                                                )
                                          )
                                    )
                              )
                        )
                  )
            )
         );
   }

   /**
    * Returns 0 without sending when there is no server connection, for example on the title
    * screen, and posts a red status explaining the command only works on a server. Otherwise the
    * text is sent without a leading slash, which sendCommand expects.
    */
   private static int forwardPhotoConfigCommand(String command) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.getConnection() == null) {
         setStatus("§c[PhotoChat] Команда настроек доступна только на сервере.");
         return 0;
      } else {
         minecraft.getConnection().sendCommand(command);
         return 1;
      }
   }

   /**
    * Puts the marker text produced by BookImageRenderer on the system clipboard so the player can
    * paste it into a book. The clipboard write and the status run inside execute, so the command
    * callback only schedules them.
    */
   private static void copyBookImageMarker(String source) {
      Minecraft minecraft = Minecraft.getInstance();
      minecraft.execute(() -> {
         minecraft.keyboardHandler.setClipboard(BookImageRenderer.marker(source));
         setStatus("§a[PhotoChat] Маркер картинки скопирован. Вставьте его в книгу через Ctrl+V.");
      });
   }

   /**
    * Same as the single-argument form, but the marker also carries the x, y, width and height
    * already range-checked by the command tree.
    */
   private static void copyBookImageMarker(String source, int x, int y, int width, int height) {
      Minecraft minecraft = Minecraft.getInstance();
      minecraft.execute(() -> {
         minecraft.keyboardHandler.setClipboard(BookImageRenderer.marker(source, x, y, width, height));
         setStatus("§a[PhotoChat] Маркер картинки с позицией скопирован. Вставьте его в книгу через Ctrl+V.");
      });
   }

   /**
    * Registers the picker key, defaulting to P in its own photochat:main category. At the end of
    * every tick the loop drains consumeClick, so two presses within one tick open two pickers.
    * Holding either Shift at that moment selects spoiler mode.
    */
   private static void registerKeybind() {
      openPickerKey = KeyMappingHelper.registerKeyMapping(
         new KeyMapping(
            "key.photochat.open_picker", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, KeyMapping.Category.register(Identifier.fromNamespaceAndPath("photochat", "main"))
         )
      );
      ClientTickEvents.END_CLIENT_TICK.register(client -> {
         while (openPickerKey.consumeClick()) {
            openFilePicker(isShiftDown());
         }
      });
   }

   /**
    * Click hooks are attached per screen instance on every init, because the mouse events are
    * registered on the screen object itself. Returning false from allowMouseClick stops the screen
    * from handling that click.
    */
   private static void registerPreviewClicks() {
      ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
         if (screen instanceof ChatScreen) {
            ScreenMouseEvents.allowMouseClick(screen).register((currentScreen, event) -> {
               // A right-click on a preview flips its spoiler state and a left-click opens it;
               // each consumes the click. Any other click, or one outside every preview, passes
               // through to the chat screen.
               if (event.button() == 1 && toggleHiddenAt(event.x(), event.y())) {
                  return false;
               } else {
                  return !(event.button() == 0 && openPhotoAt(event.x(), event.y()));
               }
            });
         } else if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
            // Only left-clicks are inspected, and only a hit on an image marker consumes the
            // click; other clicks reach the book screen normally.
            ScreenMouseEvents.allowMouseClick(screen).register((currentScreen, event) -> event.button() != 0 || !openBookImageAt(currentScreen, event.x(), event.y()));
         }
      });
   }

   /**
    * Only a BookViewScreen yields page text here. For an edit screen pageText stays null and the
    * method returns false, leaving the click to the screen. The page index is range-checked before
    * getPage. The mouse coordinates are truncated to ints for BookImageRenderer.sourceAt, which
    * maps them to a marker source or null. On a hit the viewer is opened with the current book
    * screen as its parent, and true is returned so the click is consumed.
    */
   private static boolean openBookImageAt(Object screen, double mouseX, double mouseY) {
      Minecraft minecraft = Minecraft.getInstance();
      String pageText = null;
      if (screen instanceof BookViewScreen) {
         BookViewScreenAccessor accessor = (BookViewScreenAccessor)screen;
         BookViewScreen.BookAccess access = accessor.photochat$getBookAccess();
         int page = accessor.photochat$getCurrentPage();
         if (page >= 0 && page < access.getPageCount()) {
            pageText = access.getPage(page).getString();
         }
      }

      if (pageText == null) {
         return false;
      } else {
         String source = BookImageRenderer.sourceAt(
            pageText, minecraft.getWindow().getGuiScaledWidth(), (int)mouseX, (int)mouseY
         );
         if (source == null) {
            return false;
         } else {
            minecraft.setScreen(new BookImageViewerScreen(source, (Screen)screen));
            return true;
         }
      }
   }

   /**
    * PhotoSender prepares the payload off the client thread. exceptionally is attached after
    * thenAccept, so a failure in preparation or in the sendPayload call becomes a red status line
    * with the message PhotoSender extracts.
    */
   private static void sendFile(Path path, boolean spoiler) {
      setStatus("§7[PhotoChat] Готовлю медиа...");
      PhotoSender.sendFile(path, spoiler).thenAccept(PhotoChatClient::sendPayload).exceptionally(error -> {
         setStatus("§c[PhotoChat] " + PhotoSender.message(error));
         return null;
      });
   }

   /**
    * URL counterpart of sendFile: same asynchronous chain, same error reporting.
    */
   private static void sendUrl(String url, boolean spoiler) {
      setStatus("§7[PhotoChat] Загружаю медиа...");
      PhotoSender.sendUrl(url, spoiler).thenAccept(PhotoChatClient::sendPayload).exceptionally(error -> {
         setStatus("§c[PhotoChat] " + PhotoSender.message(error));
         return null;
      });
   }

   /**
    * All sending happens on the client thread. If the server never registered the PhotoPayload
    * channel, nothing is sent. The preview payload goes out first. For video and gif-preview media
    * the full file is then streamed in chunks, each posted back to the client thread and dropped
    * if the chunk channel is unavailable at that moment. The success status is shown as soon as
    * streaming starts, not when it finishes.
    */
   private static void sendPayload(PhotoPayload payload) {
      Minecraft.getInstance().execute(() -> {
         if (!ClientPlayNetworking.canSend(PhotoPayload.TYPE)) {
            setStatus("§c[PhotoChat] Сервер не поддерживает PhotoChat.");
         } else {
            ClientPlayNetworking.send(payload);
            if (payload.mime().startsWith("video/") || payload.mime().equals("image/gif-preview")) {
               PhotoSender.sendVideoFile(payload.fileName(), chunk -> Minecraft.getInstance().execute(() -> {
                     if (ClientPlayNetworking.canSend(VideoFilePayload.TYPE)) {
                        ClientPlayNetworking.send(chunk);
                     }
                  }))
                  .exceptionally(
                     error -> {
                        setStatus("§c[PhotoChat] Не удалось отправить полный видеофайл: " + PhotoSender.message(error));
                        return null;
                     }
                  );
            }

            // Status choice: any video/ type reports a video, image/gif and image/gif-preview
            // report a GIF, everything else a photo. For example "image/gif-preview" yields the
            // GIF line even though it also triggered the full-file stream above.
            setStatus(
               payload.mime().startsWith("video/") ? "§a[PhotoChat] Видео отправлено."
                  : !payload.mime().equals("image/gif") && !payload.mime().equals("image/gif-preview") ? "§a[PhotoChat] Фото отправлено."
                  : "§a[PhotoChat] GIF отправлен."
            );
         }
      });
   }

   /**
    * Any exception from a single chunk is only logged, so one bad chunk never escapes into the
    * client task queue.
    */
   private static void receiveVideoFile(VideoFilePayload payload) {
      try {
         PhotoSender.receiveVideoFile(payload);
      } catch (Exception error) {
         PhotoChatMod.LOGGER.warn("Failed to receive video file chunk", error);
      }
   }

   private static boolean isShiftDown() {
      Window window = Minecraft.getInstance().getWindow();
      return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
   }

   /**
    * The native dialog blocks until the user chooses, so it runs on its own daemon thread. That
    * keeps the game loop responsive and lets the JVM exit while the dialog is open. MemoryStack is
    * thread-local, so the stack is pushed inside this thread. The ten filter strings fill the
    * buffer exactly, and flip sets its limit for the native call. A cancelled dialog returns null,
    * and null or blank results send nothing. Throwable is caught so native loading failures also
    * end up as a status line.
    */
   private static void openFilePicker(boolean spoiler) {
      Thread pickerThread = new Thread(() -> {
         try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(10);
            filters.put(stack.UTF8("*.png"));
            filters.put(stack.UTF8("*.jpg"));
            filters.put(stack.UTF8("*.jpeg"));
            filters.put(stack.UTF8("*.webp"));
            filters.put(stack.UTF8("*.bmp"));
            filters.put(stack.UTF8("*.gif"));
            filters.put(stack.UTF8("*.mp4"));
            filters.put(stack.UTF8("*.webm"));
            filters.put(stack.UTF8("*.mov"));
            filters.put(stack.UTF8("*.mkv"));
            filters.flip();
            String selected = TinyFileDialogs.tinyfd_openFileDialog("Выбрать медиа для PhotoChat", null, filters, "Media", false);
            if (selected != null && !selected.isBlank()) {
               sendFile(Path.of(selected), spoiler);
            }
         } catch (Throwable error) {
            setStatus("§c[PhotoChat] Не удалось открыть выбор файла: " + errorMessage(error));
         }
      }, "PhotoChat file picker");
      pickerThread.setDaemon(true);
      pickerThread.start();
   }

   /**
    * An empty image array means the payload refers to media sent earlier under mediaId. When the
    * cache lacks those bytes, the payload is handed to ChatMediaCache.await and nothing is shown
    * yet. Otherwise the cached bytes are merged back into the payload. Non-empty images are cached
    * for later references. The photo is appended to PHOTOS only after its chat messages exist, so
    * a decode failure leaves no entry. Overflow beyond MAX_HISTORY_PHOTOS closes the oldest
    * photos. Any failure is logged and reported in chat with the sender's name.
    */
   private static void receivePhoto(PhotoPayload payload) {
      Minecraft minecraft = Minecraft.getInstance();

      try {
         if (payload.image().length == 0) {
            byte[] cached = ChatMediaCache.get(payload.mediaId());
            if (cached == null) {
               ChatMediaCache.await(payload);
               return;
            }

            payload = ChatMediaCache.withImage(payload, cached);
         } else {
            ChatMediaCache.put(payload.mediaId(), payload.image());
         }

         // Video and gif-preview payloads carry only a preview image, so the full file is
         // requested unless PhotoSender already has it locally.
         if ((payload.mime().startsWith("video/") || payload.mime().equals("image/gif-preview")) && PhotoSender.localMediaPath(payload.fileName()) == null) {
            ChatMediaCache.requestVideo(payload.fileName());
         }

         ChatPhoto photo = ChatPhoto.create(payload);
         photo.hidden = payload.spoiler();
         addPhotoMessage(minecraft, photo);
         PHOTOS.add(photo);

         while (PHOTOS.size() > MAX_HISTORY_PHOTOS) {
            PHOTOS.remove(0).close();
         }
      } catch (Exception error) {
         PhotoChatMod.LOGGER.warn("Failed to decode photo", error);
         minecraft.gui
            .getChat()
            .addClientSystemMessage(Component.literal("§c[PhotoChat] Не удалось открыть медиа от " + payload.senderName()));
      }
   }

   /**
    * Adds a title line naming the sender with a colored media label, then a block of blank lines
    * the preview is drawn over. Right after each add, the code takes index 0 of the full message
    * list as the message just added, and stores it on the photo. renderChatPhotos later finds both
    * messages by identity among the wrapped lines.
    */
   private static void addPhotoMessage(Minecraft minecraft, ChatPhoto photo) {
      ChatComponent chat = minecraft.gui.getChat();
      String label = photo.video ? "[Видео]" : (!photo.animated && !photo.gifPreview ? "[Фото]" : "[GIF]");
      chat.addClientSystemMessage(Component.literal("<" + photo.sender + "> ").append(Component.literal(label).withStyle(ChatFormatting.AQUA)));
      List<GuiMessage> messages = ((ChatComponentAccessor)chat).photochat$getAllMessages();
      if (!messages.isEmpty()) {
         photo.chatMessage = messages.get(0);
      }

      // Blank lines reserve room in the chat for the preview drawn over them
      int spacerLines = Math.max(1, (int)Math.ceil((previewHeight(photo) + 4.0F) / lineHeight(minecraft)));
      chat.addClientSystemMessage(Component.literal(" \n".repeat(spacerLines - 1) + " "));
      if (!messages.isEmpty()) {
         photo.spacerMessage = messages.get(0);
      }
   }

   /**
    * Widths and heights are reset first, so any photo not drawn below ends the frame with a zero
    * size; that excludes it from hit-testing and marks its texture for release. The wrapped line
    * list has index 0 at the bottom, which is why entryBottom subtracts visibleIndex times the
    * line height from chatBottom. Positions are computed in unscaled chat units and multiplied by
    * the chat scale for screen pixels. The clip rectangle covers the visible chat lines. The photo
    * stores the clipped rectangle, while drawing uses the unclipped one under a scissor. When
    * unfocused, previews fade with their title message's age and are skipped once fully
    * transparent.
    */
   public static void renderChatPhotos(ChatComponent chat, GuiGraphicsExtractor graphics, int ticks, ChatComponent.DisplayMode displayMode) {
      Minecraft minecraft = Minecraft.getInstance();
      if (!minecraft.options.hideGui && !PHOTOS.isEmpty()) {
         for (ChatPhoto photo : PHOTOS) {
            photo.renderWidth = 0;
            photo.renderHeight = 0;
         }

         ChatComponentAccessor accessor = (ChatComponentAccessor)chat;
         List<GuiMessage.Line> lines = accessor.photochat$getTrimmedMessages();
         int visibleLines = Math.min(lines.size() - accessor.photochat$getChatScrollbarPos(), chat.getLinesPerPage());
         if (visibleLines <= 0) {
            return;
         }

         double chatScale = minecraft.options.chatScale().get();
         int entryHeight = lineHeight(minecraft);
         // Example: gui height 240 at chat scale 1.0 gives chatBottom 200. With 20 visible lines
         // of 9 units each, clipTop is 200 - 180 = 20 and clipBottom is 200.
         int chatBottom = Mth.floor((graphics.guiHeight() - 40) / chatScale);
         int clipLeft = Math.round(4.0F * (float)chatScale);
         int clipTop = Math.round((float)((chatBottom - visibleLines * entryHeight) * chatScale));
         int clipRight = graphics.guiWidth();
         int clipBottom = Math.round((float)(chatBottom * chatScale));
         int scroll = accessor.photochat$getChatScrollbarPos();

         for (ChatPhoto photo : PHOTOS) {
            int titleIndex = findPhotoTitleIndex(photo, lines);
            if (titleIndex >= 0) {
               int topSpacerIndex = findTopPhotoSpacerIndex(photo, lines);
               // The top spacer line anchors the preview, so it hangs down across the whole spacer
               // block. Example: title at index 17 and spacers at 1..16 anchor at 16; with scroll
               // 0 the entry top is chatBottom - 153 and the image starts 2 units below it.
               // Without a spacer, the line just below the title is used.
               int anchorIndex = topSpacerIndex >= 0 ? topSpacerIndex : titleIndex - 1;
               float opacity = 1.0F;
               if (!chat.isChatFocused() && photo.chatMessage != null) {
                  opacity = fadeFactor(ticks - photo.chatMessage.addedTime());
                  if (opacity <= 0.0F) {
                     continue;
                  }
               }

               int renderWidth = previewWidth(photo);
               int renderHeight = previewHeight(photo);
               int visibleIndex = anchorIndex - scroll;
               int entryBottom = chatBottom - visibleIndex * entryHeight;
               int entryTop = entryBottom - entryHeight;
               int x = Math.round((float)(4.0 * chatScale));
               int y = Math.round((float)((entryTop + 2) * chatScale));
               int scaledWidth = Math.max(1, Math.round((float)(renderWidth * chatScale)));
               int scaledHeight = Math.max(1, Math.round((float)(renderHeight * chatScale)));
               photo.x = Math.max(x, clipLeft);
               photo.y = Math.max(y, clipTop);
               // The stored size is the part inside the clip area; a preview scrolled fully out of
               // view gets zero and is neither drawn nor clickable.
               photo.renderWidth = Math.max(0, Math.min(x + scaledWidth, clipRight) - photo.x);
               photo.renderHeight = Math.max(0, Math.min(y + scaledHeight, clipBottom) - photo.y);
               if (photo.renderWidth != 0 && photo.renderHeight != 0) {
                  graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);

                  try {
                     if (photo.hidden) {
                        drawHiddenPlaceholder(minecraft, graphics, x, y, scaledWidth, scaledHeight, opacity);
                     } else {
                        int bgAlpha = Math.round(170.0F * opacity);
                        // Full alpha scaled by opacity over white, so the texture is drawn with
                        // its own colors and only its transparency changes.
                        int tint = Math.round(255.0F * opacity) << 24 | 0xFFFFFF;
                        graphics.fill(x - 2, y - 2, x + scaledWidth + 2, y + scaledHeight + 2, bgAlpha << 24);
                        // The whole texture, from (0,0) with its native width and height, is
                        // stretched into the scaled preview rectangle.
                        graphics.blit(
                           RenderPipelines.GUI_TEXTURED,
                           photo.texture(),
                           x,
                           y,
                           0.0F,
                           0.0F,
                           scaledWidth,
                           scaledHeight,
                           photo.width,
                           photo.height,
                           photo.width,
                           photo.height,
                           tint
                        );
                        if (photo.video) {
                           drawVideoOverlay(minecraft, graphics, photo, x, y, scaledWidth, scaledHeight, opacity);
                        }
                     }
                  } catch (IOException error) {
                     PhotoChatMod.LOGGER.warn("Failed to restore photo texture", error);
                  } finally {
                     graphics.disableScissor();
                  }
               }
            }
         }

         // Free textures of photos that were not drawn this frame
         for (ChatPhoto photo : PHOTOS) {
            if (photo.renderWidth == 0 || photo.renderHeight == 0) {
               photo.releaseTexture();
            }
         }
      }
   }

   /**
    * Compares parents by identity and returns the first match, or -1 when the title message has
    * dropped out of the chat history or the photo has no title message.
    */
   private static int findPhotoTitleIndex(ChatPhoto photo, List<GuiMessage.Line> lines) {
      for (int i = 0; i < lines.size(); i++) {
         GuiMessage parent = lines.get(i).parent();
         if (parent == photo.chatMessage) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Covers the preview area with an almost opaque dark box and two centered text lines: the label
    * sits 9 units above the vertical middle and the click hint 1 unit below it. Opacity scales
    * both the box and the text alpha.
    */
   private static void drawHiddenPlaceholder(Minecraft minecraft, GuiGraphicsExtractor graphics, int x, int y, int width, int height, float opacity) {
      int boxAlpha = Math.round(240.0F * opacity);
      graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, boxAlpha << 24 | 0x141414);
      int textColor = Math.round(255.0F * opacity) << 24 | 0xCCCCCC;
      Font font = minecraft.font;
      String label = "Медиа скрыто";
      String hint = "ЛКМ — показать";
      graphics.text(font, label, x + (width - font.width(label)) / 2, y + height / 2 - 9, textColor, true);
      graphics.text(font, hint, x + (width - font.width(hint)) / 2, y + height / 2 + 1, textColor, true);
   }

   /**
    * Draws the duration in a dark badge in the bottom-right corner, only when durationText is not
    * blank. A square button is centered on the preview, sized to a third of the smaller side and
    * clamped to 28..42. Example: 220 by 124 gives 41, while 60 by 40 gives 13, raised to 28.
    */
   private static void drawVideoOverlay(Minecraft minecraft, GuiGraphicsExtractor graphics, ChatPhoto photo, int x, int y, int width, int height, float opacity) {
      Font font = minecraft.font;
      int alpha = Math.round(204.0F * opacity);
      int panel = alpha << 24 | 0x101010;
      String duration = photo.durationText();
      if (!duration.isBlank()) {
         int textWidth = font.width(duration);
         graphics.fill(x + width - textWidth - 8, y + height - 14, x + width - 2, y + height - 2, panel);
         graphics.text(font, duration, x + width - textWidth - 5, y + height - 12, Math.round(255.0F * opacity) << 24 | 0xFFFFFF, true);
      }

      int buttonSize = Math.max(28, Math.min(42, Math.min(width, height) / 3));
      int bx = x + (width - buttonSize) / 2;
      int by = y + (height - buttonSize) / 2;
      graphics.fill(bx, by, bx + buttonSize, by + buttonSize, panel);
      String icon = "OPEN";
      graphics.text(font, icon, bx + (buttonSize - font.width(icon)) / 2, by + buttonSize / 2 - 4, Math.round(255.0F * opacity) << 24 | 0xFFFFFF, true);
   }

   /**
    * Stays at 1 until 90% of the lifetime, then falls quadratically to 0. With a lifetime of 200:
    * age 180 gives 1, age 190 gives (0.05 * 10)^2 = 0.25, and age 200 or older gives 0. Negative
    * ages clamp to 1.
    */
   private static float fadeFactor(int ageTicks) {
      double f = 1.0 - (double) ageTicks / UNFOCUSED_LIFETIME_TICKS;
      f = Mth.clamp(f * 10.0, 0.0, 1.0);
      return (float)(f * f);
   }

   /**
    * The spacer message wraps into several lines with the same parent; the last matching index is
    * the highest, which is the topmost spacer line on screen. Returns -1 when none are present.
    */
   private static int findTopPhotoSpacerIndex(ChatPhoto photo, List<GuiMessage.Line> lines) {
      int topIndex = -1;

      for (int i = 0; i < lines.size(); i++) {
         if (lines.get(i).parent() == photo.spacerMessage) {
            topIndex = i;
         }
      }

      return topIndex;
   }

   /**
    * Uniform scale that fits the image inside 220 by 132 without enlarging it. Example: 1920 by
    * 1080 gives min(0.1146, 0.1222) = 0.1146, so 220 wide; a 100 by 50 image keeps scale 1 and
    * stays 100 wide. The result is at least 1.
    */
   private static int previewWidth(ChatPhoto photo) {
      float scale = Math.min((float) MAX_RENDER_WIDTH / photo.width, (float) MAX_RENDER_HEIGHT / photo.height);
      scale = Math.min(scale, 1.0F);
      return Math.max(1, Math.round(photo.width * scale));
   }

   /**
    * Same scale as previewWidth, applied to the height: 1920 by 1080 gives round(123.75) = 124,
    * and a 100 by 50 image stays 50 high.
    */
   private static int previewHeight(ChatPhoto photo) {
      float scale = Math.min((float) MAX_RENDER_WIDTH / photo.width, (float) MAX_RENDER_HEIGHT / photo.height);
      scale = Math.min(scale, 1.0F);
      return Math.max(1, Math.round(photo.height * scale));
   }

   /**
    * Chat line height from the line spacing option, truncated: spacing 0 gives 9 and spacing 0.5
    * gives 13. The spacer count and the render positions both use this value, so they stay
    * aligned.
    */
   private static int lineHeight(Minecraft minecraft) {
      return (int)(9.0 * (minecraft.options.chatLineSpacing().get() + 1.0));
   }

   /**
    * Acts on the first photo in list order whose stored rectangle contains the point. A hidden
    * photo is only revealed by this click. Video and gif-preview entries open the full viewer when
    * the full file exists locally; otherwise a status line is posted and the preview image is
    * opened instead. Returns true whenever a photo was hit, so the chat screen ignores the click.
    */
   private static boolean openPhotoAt(double mouseX, double mouseY) {
      for (ChatPhoto photo : PHOTOS) {
         if (photo.contains(mouseX, mouseY)) {
            if (photo.hidden) {
               photo.hidden = false;
            } else if (photo.video || photo.gifPreview) {
               Path mediaPath = PhotoSender.localMediaPath(photo.fileName);
               if (mediaPath != null) {
                  Minecraft.getInstance().setScreen(new FullMediaViewerScreen(photo, mediaPath));
               } else {
                  setStatus(
                     photo.video
                        ? "§7[PhotoChat] Полный видеофайл ещё загружается, показываю превью."
                        : "§7[PhotoChat] Полный GIF ещё загружается, показываю превью."
                  );
                  Minecraft.getInstance().setScreen(new PhotoViewerScreen(photo));
               }
            } else {
               Minecraft.getInstance().setScreen(new PhotoViewerScreen(photo));
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Flips the spoiler state of the first photo under the cursor, so a right-click can hide a
    * revealed preview again.
    */
   private static boolean toggleHiddenAt(double mouseX, double mouseY) {
      for (ChatPhoto photo : PHOTOS) {
         if (photo.contains(mouseX, mouseY)) {
            photo.hidden = !photo.hidden;
            return true;
         }
      }

      return false;
   }

   /**
    * Posts the line through execute, so it can be called from the picker thread or from future
    * callbacks as well as from the client thread.
    */
   private static void setStatus(String text) {
      Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.getChat().addClientSystemMessage(Component.literal(text)));
   }

   /**
    * Falls back to the exception's simple class name when it carries no message, so the status
    * line never shows "null".
    */
   private static String errorMessage(Throwable error) {
      return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
   }

   /**
    * When no local player exists, a fixed all-zero UUID is returned instead of null.
    */
   public static UUID clientSenderId() {
      Minecraft minecraft = Minecraft.getInstance();
      return minecraft.player == null ? new UUID(0L, 0L) : minecraft.player.getUUID();
   }

   /**
    * Returns an empty string rather than null when no local player exists.
    */
   public static String clientSenderName() {
      Minecraft minecraft = Minecraft.getInstance();
      return minecraft.player == null ? "" : minecraft.player.getGameProfile().name();
   }
}
