/*
 * Moves files between players with custom NeoForge network payloads. The host of an integrated
 * server runs /chatfs send, and the server stores the offer in PENDING and sends an offer payload
 * to the target. The target's client prints a chat line with an accept button that runs /chatfs
 * accept. That command removes the offer and starts a thread that streams the file to the receiver
 * as numbered chunks. The receiving client collects the chunks in TransferManager's incoming map,
 * saves the file once the count reaches the total, and for images adds a button that runs the
 * client command /chatfs_view.
 */
package com.ixrorel.chatfs;

import com.github.luben.zstd.Zstd;
import com.ixrorel.chatfs.gui.ConfigScreen;
import com.ixrorel.chatfs.gui.ImagePreviewScreen;
import com.ixrorel.chatfs.gui.SendFileScreen;
import com.ixrorel.chatfs.manager.TransferManager;
import com.ixrorel.chatfs.network.AcceptRequestPayload;
import com.ixrorel.chatfs.network.FileChunkPayload;
import com.ixrorel.chatfs.network.FileOfferPayload;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Offer state lives in static fields, so every handler and command registered by this class shares
 * the same map and stream limit.
 */
@Mod("chatfs")
public class Chatfs {
    /**
     * Offer held on the server between send and accept. sender and receiver are the player objects
     * captured when the offer was made, and fileSize is the size shown to the receiver.
     */
    public record PendingTransfer(String transferId, ServerPlayer sender, ServerPlayer receiver, File file, String fileName, long fileSize) {}
    /**
     * Keyed by the 8-character transfer id. An entry leaves the map when it is accepted or when
     * the same sender makes a new offer.
     */
    private static final Map<String, PendingTransfer> PENDING = new ConcurrentHashMap<>();
    /**
     * Caps concurrent streaming threads at 10. An eleventh accepted transfer waits inside its own
     * thread until one of the ten releases its permit.
     */
    private static final Semaphore ACTIVE_STREAMS = new Semaphore(10);

    public Chatfs(IEventBus modEventBus) {
        Constants.LOG.info("Initializing ChatFS NeoForge!");
        modEventBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.register(this);
        CommonClass.init();
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload uses version "1.0.0". Each handler defers its work through enqueueWork, so
        // the chat, the maps and the players are handled on the game's main thread rather than the
        // network thread.
        PayloadRegistrar r = event.registrar("1.0.0");

        r.playToClient(FileOfferPayload.TYPE, FileOfferPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> handleClientFileOffer(payload));
        });

        r.playToServer(AcceptRequestPayload.TYPE, AcceptRequestPayload.STREAM_CODEC, (payload, context) -> {
            // The cast to ServerPlayer holds because this payload is registered only for the
            // client-to-server direction.
            context.enqueueWork(() -> handleServerAcceptRequest(payload, (ServerPlayer) context.player()));
        });

        r.playToClient(FileChunkPayload.TYPE, FileChunkPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> handleClientFileChunk(payload));
        });
    }

    /**
     * Stores a placeholder with zero chunks under the offered id so that later chunks for it are
     * not dropped. It then prints the offer with a clickable accept button. The real chunk count
     * and size only arrive with the first chunk.
     */
    private void handleClientFileOffer(FileOfferPayload payload) {
        String acceptCmd = "/chatfs accept " + payload.transferId();
        TransferManager.getIncomingTransfers().put(payload.transferId(), new TransferManager.IncomingFile(payload.transferId(), payload.fileName(), 0, 0));

        // Example: 52,428 bytes gives about 0.05 MB and shows as "0.05 MB", because values below
        // 0.1 get two decimals. 5,242,880 bytes gives exactly 5 and shows as "5.0 MB".
        double sizeMB = payload.fileSize() / (1024.0 * 1024.0);
        String sizeStr;
        if (sizeMB < 0.1) {
            sizeStr = String.format("%.2f MB", sizeMB);
        } else {
            sizeStr = String.format("%.1f MB", sizeMB);
        }

        MutableComponent msg = Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true));
        msg.append(Component.translatable("chatfs.message.sending", payload.senderName(), payload.fileName()).withStyle(ChatFormatting.YELLOW));
        msg.append(Component.literal(" (" + sizeStr + ")").withStyle(ChatFormatting.RED));

        // The comment is optional; a null or empty one adds nothing to the line.
        if (payload.comment() != null && !payload.comment().isEmpty()) {
            msg.append(Component.literal(" «" + payload.comment() + "»").withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        }

        // Clicking the button makes the client run "/chatfs accept <id>" as a command, which is
        // handled by the accept branch in registerCommands. Hovering shows the id.
        MutableComponent acceptBtn = Component.literal(" ").append(Component.translatable("chatfs.message.accept")).withStyle(Style.EMPTY
                .withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, acceptCmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("chatfs.message.accept_hover", payload.transferId()))));
        msg.append(acceptBtn);

        Minecraft.getInstance().gui.getChat().addMessage(msg);
    }

    private void handleServerAcceptRequest(AcceptRequestPayload payload, ServerPlayer acceptor) {
        // Removing the entry before anything else makes each id acceptable only once. An unknown
        // or already accepted id returns silently. The acceptor's name only appears in the note to
        // the sender, and chunks go to the receiver stored with the offer.
        PendingTransfer pt = PENDING.remove(payload.transferId());
        if (pt == null) return;

        pt.sender().sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.accepted", acceptor.getName().getString(), pt.fileName()).withStyle(ChatFormatting.GREEN)));

        // Streaming runs on its own thread because of the sleep between chunks, so the handler
        // returns at once.
        new Thread(() -> {
            boolean locked = false;
            try {
                // Takes a permit immediately if one is free, otherwise blocks until another stream
                // ends. If that wait is interrupted, locked stays false and nothing is released.
                if (!ACTIVE_STREAMS.tryAcquire()) ACTIVE_STREAMS.acquire();
                locked = true;

                List<byte[]> chunks = TransferManager.prepareChunks(pt.file());
                int total = chunks.size();

                for (int i = 0; i < total; i++) {
                    byte[] chunk = chunks.get(i);
                    // The size field read from the first chunk's zstd frame header is sent, cast
                    // to int, with every chunk. The receiver passes it on to saveReceivedFile.
                    FileChunkPayload cp = new FileChunkPayload(pt.transferId(), i, total, (int) Zstd.decompressedSize(chunks.get(0)), chunk);
                    PacketDistributor.sendToPlayer(pt.receiver(), cp);
                    // A 200 ms pause gives at most five chunks a second. For example, 50 chunks
                    // take about 10 seconds.
                    Thread.sleep(200);
                }
                pt.sender().sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.sent_success", pt.fileName()).withStyle(ChatFormatting.DARK_GREEN)));
            } catch (Exception e) {
                // Any read, send or interrupt failure ends the stream here, and the sender then
                // gets no success message.
                Constants.LOG.error("Failed to send file chunks", e);
            } finally {
                // Releases only a permit this thread actually acquired, so a failed acquire cannot
                // push the count above 10.
                if (locked) ACTIVE_STREAMS.release();
            }
        }).start();
    }

    /**
     * Chunks for an id with no entry are dropped. That covers ids never offered to this client and
     * chunks arriving after the file was already saved.
     */
    private void handleClientFileChunk(FileChunkPayload payload) {
        String tid = payload.transferId();
        var incoming = TransferManager.getIncomingTransfers().get(tid);
        if (incoming == null) return;

        // The first chunk replaces the zero-chunk placeholder from the offer with an entry sized
        // by totalChunks and carrying the uncompressed size. The entry is then read back, so the
        // new object is the one filled in.
        if (incoming.chunks == null || incoming.chunks.length == 0) {
            TransferManager.getIncomingTransfers().put(tid, new TransferManager.IncomingFile(tid, incoming.fileName, payload.totalChunks(), payload.originalUncompressedSize()));
            incoming = TransferManager.getIncomingTransfers().get(tid);
        }

        // Chunks are stored by index, so their arrival order does not matter. receivedCount counts
        // arrivals.
        incoming.chunks[payload.chunkIndex()] = payload.data();
        incoming.receivedCount++;

        // With 3 chunks, the third arrival makes receivedCount 3 and triggers the save. The entry
        // is removed first, so any later chunk for this id falls out at the null check.
        if (incoming.receivedCount >= payload.totalChunks()) {
            TransferManager.getIncomingTransfers().remove(tid);
            try {
                // A save failure is only logged, and the player gets no message.
                File dest = TransferManager.saveReceivedFile(tid, incoming.fileName, incoming.chunks, payload.originalUncompressedSize());
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    MutableComponent msg = Component.literal("[ChatFS] ")
                            .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true))
                            .append(Component.translatable("chatfs.message.file_saved", dest.getName()).withStyle(ChatFormatting.GREEN));

                    if (TransferManager.isImageFile(dest)) {
                        // The absolute path is wrapped in quotes so that the greedy argument of
                        // /chatfs_view receives it whole; that command strips the quotes again.
                        String command = "/chatfs_view \"" + dest.getAbsolutePath() + "\"";
                        MutableComponent viewBtn = Component.literal(" ")
                                .append(Component.translatable("chatfs.message.view_image"))
                                .withStyle(Style.EMPTY
                                        .withColor(ChatFormatting.AQUA)
                                        .withBold(true)
                                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("chatfs.message.view_image_hover"))));
                        msg.append(viewBtn);
                    }

                    player.sendSystemMessage(msg);
                }
            } catch (IOException e) {
                Constants.LOG.error("Failed to save received file", e);
            }
        }
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // send, menu, settings and config need the integrated-server host through isHost; accept
        // has no such requirement.
        event.getDispatcher().register(Commands.literal("chatfs")
                .then(Commands.literal("send").requires(Chatfs::isHost)
                        .then(Commands.argument("targetPlayer", EntityArgument.player())
                                .then(Commands.argument("filePath", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // Example: for "/home/u/Do", which is not a directory, dir
                                    // becomes "/home/u" and prefix "do", so entries such as
                                    // "/home/u/Downloads" are suggested. Empty input lists the
                                    // downloads folder, and an existing directory lists all of its
                                    // entries.
                                    String input = builder.getRemaining();
                                    File dir;
                                    String prefix = "";
                                    if (input.isEmpty()) {
                                        dir = TransferManager.getDownloadsFolder().toFile();
                                    } else {
                                        File current = new File(input);
                                        if (current.isDirectory()) {
                                            dir = current;
                                        } else {
                                            File parent = current.getParentFile();
                                            if (parent != null && parent.exists()) {
                                                dir = parent;
                                            } else {
                                                // A path whose parent does not exist falls back to
                                                // the downloads folder but still filters by the
                                                // typed name.
                                                dir = TransferManager.getDownloadsFolder().toFile();
                                            }
                                            prefix = current.getName().toLowerCase();
                                        }
                                    }
                                    if (dir != null && dir.exists() && dir.isDirectory()) {
                                        File[] files = dir.listFiles();
                                        if (files != null) {
                                            for (File f : files) {
                                                if (prefix.isEmpty() || f.getName().toLowerCase().startsWith(prefix)) {
                                                    // Suggestions are absolute paths, so accepting one
                                                    // replaces the typed text with a full path.
                                                    builder.suggest(f.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    ServerPlayer sender = ctx.getSource().getPlayerOrException();
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "targetPlayer");
                                    String raw = StringArgumentType.getString(ctx, "filePath").trim();

                                    String path = raw;
                                    String comment = "";

                                    // Split an optional trailing comment off a quoted path or off the last word
                                    if (raw.startsWith("\"")) {
                                        // Example: "\"C:/my pics/a.png\" look" gives the path
                                        // C:/my pics/a.png and the comment "look". An empty pair
                                        // of quotes leaves endQuote at 1, and the raw text is kept
                                        // as the path.
                                        int endQuote = raw.indexOf("\"", 1);
                                        if (endQuote > 1) {
                                            path = raw.substring(1, endQuote);
                                            comment = raw.substring(endQuote + 1).trim();
                                        }
                                    } else {
                                        // Example: "/tmp/a.txt hi" does not exist as a whole, so
                                        // the path becomes "/tmp/a.txt" and the comment "hi". Only
                                        // the last word is split off, and not at all when the
                                        // whole text names an existing file.
                                        int lastSpace = raw.lastIndexOf(" ");
                                        if (lastSpace > 0) {
                                            File potentialFileWithSpace = new File(raw);
                                            if (!potentialFileWithSpace.exists()) {
                                                path = raw.substring(0, lastSpace).trim();
                                                comment = raw.substring(lastSpace + 1).trim();
                                            }
                                        }
                                    }

                                    File file = new File(path);
                                    if (!file.exists()) {
                                        sender.sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.file_not_found", path).withStyle(ChatFormatting.RED)));
                                        return 0;
                                    }

                                    // Example: file "cat.png" becomes "mc_cat.png", and directory
                                    // "shots" becomes "mc_shots.zip".
                                    String finalFileName = "mc_" + file.getName() + (file.isDirectory() ? ".zip" : "");

                                    long size = TransferManager.sizeOf(file);
                                    // Rejects anything above 52,428,800 bytes; a size of exactly
                                    // 50 MB passes.
                                    if (size / (1024.0 * 1024.0) > 50) {
                                        sender.sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.file_too_large").withStyle(ChatFormatting.RED)));
                                        return 0;
                                    }

                                    // Each sender keeps at most one open offer. Earlier offers
                                    // from the same player, matched by UUID, are dropped, and the
                                    // sender gets one cancel message for each.
                                    PENDING.entrySet().removeIf(entry -> {
                                        if (entry.getValue().sender().getUUID().equals(sender.getUUID())) {
                                            sender.sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.offer_canceled").withStyle(ChatFormatting.GRAY)));
                                            return true;
                                        }
                                        return false;
                                    });

                                    // Takes the first 8 characters of a random UUID. If the same
                                    // id were drawn twice, put would replace the older offer.
                                    String transferId = UUID.randomUUID().toString().substring(0, 8);
                                    PENDING.put(transferId, new PendingTransfer(transferId, sender, target, file, finalFileName, size));

                                    // The offer carries the display name, the mc_ file name, the
                                    // size and the comment. No file data is sent until the offer
                                    // is accepted.
                                    PacketDistributor.sendToPlayer(target, new FileOfferPayload(transferId, sender.getName().getString(), finalFileName, size, comment));
                                    sender.sendSystemMessage(Component.literal("[ChatFS] ").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)).append(Component.translatable("chatfs.message.offer_sent", target.getName().getString()).withStyle(ChatFormatting.YELLOW)));
                                    return 1;
                                }))))
                        .then(Commands.literal("accept")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // The command calls the handler directly on the server
                                            // rather than sending the accept payload. The player
                                            // who runs it becomes the acceptor.
                                            handleServerAcceptRequest(new AcceptRequestPayload(StringArgumentType.getString(ctx, "id")), ctx.getSource().getPlayerOrException());
                                            return 1;
                                        })))
                        .then(Commands.literal("menu").requires(Chatfs::isHost).executes(ctx -> {
                            // Opens a client screen from a server command, which works only
                            // because isHost limits this to the integrated server sharing the
                            // client's JVM. execute moves the screen change onto the client
                            // thread.
                            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new SendFileScreen(null)));
                            return 1;
                        }))
                        .then(Commands.literal("settings").requires(Chatfs::isHost).executes(ctx -> {
                            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ConfigScreen(null)));
                            return 1;
                        }))
                        .then(Commands.literal("config").requires(Chatfs::isHost).executes(ctx -> {
                            // settings and config open the same screen.
                            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ConfigScreen(null)));
                            return 1;
                        }))
        );
    }

    // The server reads paths on its own disk and opens screens of the client in its own JVM; both
    // are the player's own only for the host of an integrated server.
    private static boolean isHost(CommandSourceStack source) {
        // A source that is not a player, such as the console, yields null and fails the check.
        ServerPlayer player = source.getPlayer();
        return player != null && source.getServer().isSingleplayerOwner(player.getGameProfile());
    }

    @SubscribeEvent
    public void registerClientCommands(RegisterClientCommandsEvent event) {
        // Registered only on the client, so the image is opened from the receiver's own disk.
        event.getDispatcher().register(Commands.literal("chatfs_view")
                .then(Commands.argument("filePath", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String path = StringArgumentType.getString(ctx, "filePath").trim();
                            // Strips one pair of surrounding quotes, such as the pair added by the
                            // view button. A lone "\"" has length 1 and is left as it is.
                            if (path.startsWith("\"") && path.endsWith("\"") && path.length() >= 2) {
                                path = path.substring(1, path.length() - 1);
                            }
                            File f = new File(path);
                            // A missing file does nothing, and the command still reports success.
                            if (f.exists()) {
                                Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ImagePreviewScreen(f, null)));
                            }
                            return 1;
                        })));
    }
}
