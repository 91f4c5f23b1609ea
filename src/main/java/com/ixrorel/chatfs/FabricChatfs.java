/*
 * Sets up the server side of sending files between players: payload codecs, a receiver for accept
 * payloads and the /chatfs command tree. The send subcommand checks the path and size, stores a
 * PendingTransfer in PENDING under a short id and sends a FileOfferPayload to the target. An
 * accept, by payload or by command, reaches handleAcceptRequest. That method removes the entry and
 * starts a thread that chunks the file and streams FileChunkPayloads to the recorded receiver.
 * ACTIVE_STREAMS caps how many such threads stream at once, and isHost gates the subcommands that
 * read local paths or open screens.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3222;

public class FabricChatfs implements ModInitializer {
    // Map of active pending offers on the server (limited to 1 per sender)
    private static final Map<String, PendingTransfer> PENDING = new ConcurrentHashMap<>();

    // Global semaphore limiting how many chunk streams run at once server-wide
    private static final Semaphore ACTIVE_STREAMS = new Semaphore(10);

    /**
     * Payload types are registered before the receiver and the commands that use their TYPE
     * values, and CommonClass.init is called only after all of these.
     */
    @Override
    public void onInitialize() {
        Constants.LOG.info("Initializing ChatFS Fabric!");

        // Registration of payload types
        PayloadTypeRegistry.playS2C().register(FileOfferPayload.TYPE, FileOfferPayload.STREAM_CODEC);
        // Each of the three payloads gets a codec for both directions, although in this class the
        // server only receives AcceptRequestPayload and only sends FileOfferPayload and
        // FileChunkPayload.
        PayloadTypeRegistry.playC2S().register(FileOfferPayload.TYPE, FileOfferPayload.STREAM_CODEC);
        
        PayloadTypeRegistry.playS2C().register(AcceptRequestPayload.TYPE, AcceptRequestPayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(AcceptRequestPayload.TYPE, AcceptRequestPayload.STREAM_CODEC);
        
        PayloadTypeRegistry.playS2C().register(FileChunkPayload.TYPE, FileChunkPayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(FileChunkPayload.TYPE, FileChunkPayload.STREAM_CODEC);

        // Server-side accept request listener
        registerServerReceivers();

        registerCommands();
        
        CommonClass.init();
    }

    private void registerServerReceivers() {
        // The network callback does no work itself: it queues handleAcceptRequest through execute
        // on the player's method_5682(), so PENDING is read and changed on the thread named in
        // that method's doc, the same path the accept command takes.
        ServerPlayNetworking.registerGlobalReceiver(AcceptRequestPayload.TYPE, (payload, context) -> {
            context.player().method_5682().execute(() -> handleAcceptRequest(payload, context.player()));
        });
    }

    /**
     * Runs on the server thread for the player who accepts, whether the accept came as a payload or
     * as the accept command.
     */
    private void handleAcceptRequest(AcceptRequestPayload payload, class_3222 receiver) {
        // Removing rather than reading makes each offer single-use: a second accept for the same
        // id finds nothing and gets the error below.
        PendingTransfer transfer = PENDING.remove(payload.transferId());

        // A null entry covers an id that was never issued, one already accepted, and one dropped
        // when the same sender started a newer offer.
        if (transfer == null) {
            class_2561 errorMsg = class_2561.method_43470("[ChatFS] Этот запрос устарел или был отменён. Попросите заново выслать файл")
                    .method_27692(class_124.field_1061);
            receiver.method_43496(errorMsg);
            return;
        }

        class_2561 senderMsg = class_2561.method_43470("[ChatFS] ")
                .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                .method_10852(class_2561.method_43469("chatfs.message.accepted", receiver.method_5477().getString(), transfer.fileName)
                        .method_27692(class_124.field_1060));
        transfer.sender().method_43496(senderMsg);

        // Start background thread to slice and dispatch packet chunks
        new Thread(() -> {
            // The flag records whether a permit is held, so the finally block releases only what
            // this thread took; if acquire is interrupted, nothing is released.
            boolean permitAcquired = false;
            try {
                // With all ten permits in use, tryAcquire fails and the thread waits in acquire
                // until a running stream frees one, so an eleventh accepted transfer is delayed,
                // not refused.
                if (!ACTIVE_STREAMS.tryAcquire()) {
                    ACTIVE_STREAMS.acquire();
                }
                permitAcquired = true;

                // Reading and chunking happen on this new thread, so a large file or folder does
                // not hold up the thread that handled the accept.
                List<byte[]> chunks = TransferManager.prepareChunks(transfer.file);
                int totalChunks = chunks.size();
                // The zstd frame header holds the uncompressed length: for a folder that of its
                // zip, which file.length() is not.
                int originalSize = totalChunks > 0 ? (int) Zstd.decompressedSize(chunks.get(0)) : 0;
                
                // Chunks are sent in index order from 0, and every packet repeats the total count
                // and original size, so the client can size its buffers from whichever chunk it
                // sees first.
                for (int i = 0; i < totalChunks; i++) {
                    byte[] part = chunks.get(i);
                    FileChunkPayload packet = new FileChunkPayload(
                            transfer.transferId,
                            i,
                            totalChunks,
                            originalSize,
                            part
                    );
                    
                    // Chunks go to transfer.receiver, the player fixed when the offer was made,
                    // not to the player passed into this method.
                    ServerPlayNetworking.send(transfer.receiver, packet);
                    // The 200 ms pause paces the stream: a file cut into 25 chunks takes about
                    // five seconds to send, plus the time to prepare it.
                    Thread.sleep(200);
                }
                
                // Reached only after the last chunk is handed to send, so the success note means
                // every chunk was dispatched, not that the receiver saved the file.
                class_2561 successMsg = class_2561.method_43470("[ChatFS] ")
                        .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                        .method_10852(class_2561.method_43469("chatfs.message.sent_success", transfer.fileName)
                                .method_27692(class_124.field_1077));
                transfer.sender().method_43496(successMsg);
            } catch (Exception ex) {
                Constants.LOG.error("Failed to send file chunks", ex);
            } finally {
                if (permitAcquired) {
                    ACTIVE_STREAMS.release();
                }
            }
        }).start();
    }

    /**
     * send, menu, settings, config and view are limited through isHost; accept carries no
     * requirement.
     */
    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                class_2170.method_9247("chatfs")
                    .then(class_2170.method_9247("send").requires(FabricChatfs::isHost)
                        .then(class_2170.method_9244("targetPlayer", class_2186.method_9305())
                            .then(class_2170.method_9244("filePath", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    // getRemaining gives the filePath text typed so far, which
                                    // decides both the folder to list and the name prefix to
                                    // match.
                                    String input = builder.getRemaining();
                                    File dir;
                                    String prefix = "";
                                    
                                    // Empty input lists the whole downloads folder with no filter.
                                    if (input.isEmpty()) {
                                        dir = TransferManager.getDownloadsFolder().toFile();
                                    } else {
                                        File inputFile = new File(input);
                                        if (inputFile.isDirectory()) {
                                            dir = inputFile;
                                        } else {
                                            // For a partial name such as C:/Users/me/Do, the
                                            // existing parent C:/Users/me is listed and only
                                            // entries starting with do, in any case, are offered.
                                            File parent = inputFile.getParentFile();
                                            if (parent != null && parent.exists()) {
                                                dir = parent;
                                                prefix = inputFile.getName().toLowerCase();
                                            } else {
                                                // With no usable parent, as for a bare name like
                                                // rep, the downloads folder is searched for entries
                                                // starting with that name.
                                                dir = TransferManager.getDownloadsFolder().toFile();
                                                prefix = inputFile.getName().toLowerCase();
                                            }
                                        }
                                    }
                                    
                                    // listFiles returns null when the folder cannot be read, and
                                    // the inner check turns that into no suggestions.
                                    if (dir != null && dir.exists() && dir.isDirectory()) {
                                        File[] files = dir.listFiles();
                                        if (files != null) {
                                            for (File f : files) {
                                                // Фильтруем по префиксу или просто предлагаем файлы/папки
                                                if (prefix.isEmpty() || f.getName().toLowerCase().startsWith(prefix)) {
                                                    // Suggestions are absolute paths, so choosing one
                                                    // leaves a full path for the executes block to open.
                                                    builder.suggest(f.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    class_3222 sender = context.getSource().method_9207();
                                    class_3222 receiver = class_2186.method_9315(context, "targetPlayer");
                                    // The greedy argument takes everything after the player name;
                                    // it is split into a path and an optional comment that goes
                                    // into the offer.
                                    String rawArg = StringArgumentType.getString(context, "filePath").trim();
                                    
                                    String filePathStr = rawArg;
                                    String comment = "";
                                    
                                    // Если путь в кавычках, отделяем их и всё что после - это комментарий
                                    if (rawArg.startsWith("\"")) {
                                        int endQuote = rawArg.indexOf("\"", 1);
                                        // endQuote must be past index 1: an unclosed quote (-1) or
                                        // empty quotes (1) leave the whole argument, quote
                                        // included, as the path.
                                        if (endQuote > 1) {
                                            filePathStr = rawArg.substring(1, endQuote);
                                            comment = rawArg.substring(endQuote + 1).trim();
                                        }
                                    } else {
                                        // Если кавычек нет, проверяем существует ли весь аргумент как путь. 
                                        // Если нет, берем до последнего пробела как путь, а остальное как комментарий
                                        int lastSpace = rawArg.lastIndexOf(" ");
                                        // Unquoted form: if the whole text exists as a path, it is
                                        // used with no comment. Otherwise C:/a.png hello splits at
                                        // the last space into the path C:/a.png and the comment
                                        // hello, so only the last word becomes a comment.
                                        if (lastSpace > 0 && !new File(rawArg).exists()) {
                                            filePathStr = rawArg.substring(0, lastSpace).trim();
                                            comment = rawArg.substring(lastSpace + 1).trim();
                                        }
                                    }

                                    File file = new File(filePathStr);
                                    
                                    if (!file.exists()) {
                                        class_2561 errorMsg = class_2561.method_43470("[ChatFS] ")
                                                .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                                                .method_10852(class_2561.method_43469("chatfs.message.file_not_found", filePathStr)
                                                        .method_27692(class_124.field_1061));
                                        sender.method_43496(errorMsg);
                                        return 0;
                                    }

                                    // The offered name gets an mc_ prefix, and a folder is named
                                    // as a zip: folder shots becomes mc_shots.zip, and file a.png
                                    // becomes mc_a.png.
                                    String fileName = "mc_" + file.getName() + (file.isDirectory() ? ".zip" : "");
                                    long fileSize = TransferManager.sizeOf(file);
                                    double fileSizeMb = fileSize / (1024.0 * 1024.0);
                                    
                                    // The limit is 50 MiB of what sizeOf reports: 52,428,800 bytes
                                    // gives exactly 50.0 and passes, while one byte more is
                                    // rejected with result 0.
                                    if (fileSizeMb > 50.0) {
                                        class_2561 errorMsg = class_2561.method_43470("[ChatFS] ")
                                                .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                                                .method_10852(class_2561.method_43471("chatfs.message.file_too_large")
                                                        .method_27692(class_124.field_1061));
                                        sender.method_43496(errorMsg);
                                        return 0;
                                    }

                                    // Cancel any previous offers from this sender
                                    PENDING.entrySet().removeIf(entry -> {
                                        // Offers are matched by the sender's method_5667 value.
                                        // Since this runs before every put, PENDING holds one
                                        // offer per sender, and replacing it tells the sender the
                                        // old one was cancelled.
                                        if (entry.getValue().sender().method_5667().equals(sender.method_5667())) {
                                            class_2561 cancelMsg = class_2561.method_43470("[ChatFS] ")
                                                    .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                                                    .method_10852(class_2561.method_43471("chatfs.message.offer_canceled")
                                                            .method_27692(class_124.field_1080));
                                            sender.method_43496(cancelMsg);
                                            return true;
                                        }
                                        return false;
                                    });

                                    // Generate short transfer ID
                                    String transferId = UUID.randomUUID().toString().substring(0, 8);
                                    // The id is the first group of a random UUID, eight hex digits
                                    // such as 3f2a9c1e, which fits the word argument of accept; it
                                    // keys PENDING and travels in the offer payload.
                                    PENDING.put(transferId, new PendingTransfer(transferId, sender, receiver, file, fileName, fileSize));

                                    // Send the file offer to the receiver
                                    ServerPlayNetworking.send(receiver, new FileOfferPayload(
                                            transferId,
                                            sender.method_5477().getString(),
                                            fileName,
                                            fileSize,
                                            comment
                                    ));

                                    class_2561 confirmMsg = class_2561.method_43470("[ChatFS] ")
                                            .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
                                            .method_10852(class_2561.method_43469("chatfs.message.offer_sent", receiver.method_5477().getString())
                                                    .method_27692(class_124.field_1054));
                                    sender.method_43496(confirmMsg);

                                    return 1;
                                })
                            )
                        )
                    )
                    .then(class_2170.method_9247("accept")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                            .executes(context -> {
                                // The command runs on the server, as the player who accepts
                                class_3222 receiver = context.getSource().method_9207();
                                String transferId = StringArgumentType.getString(context, "id");
                                
                                // The accepting player is the command source, and a payload is
                                // built around the typed id so this path shares
                                // handleAcceptRequest with the network receiver.
                                handleAcceptRequest(new AcceptRequestPayload(transferId), receiver);
                                
                                return 1;
                            })
                        )
                    )
                    .then(class_2170.method_9247("menu").requires(FabricChatfs::isHost)
                        .executes(context -> {
                            // As the doc of isHost says, this reaches the client inside the
                            // server's JVM; the screen is opened from a task passed to execute
                            // rather than directly from the command.
                            class_310.method_1551().execute(() -> {
                                class_310.method_1551().method_1507(new SendFileScreen(null));
                            });
                            return 1;
                        })
                    )
                    .then(class_2170.method_9247("settings").requires(FabricChatfs::isHost)
                        .executes(context -> {
                            // settings and config open the same ConfigScreen and differ only in
                            // name.
                            class_310.method_1551().execute(() -> {
                                class_310.method_1551().method_1507(new ConfigScreen(null));
                            });
                            return 1;
                        })
                    )
                    .then(class_2170.method_9247("config").requires(FabricChatfs::isHost)
                        .executes(context -> {
                            class_310.method_1551().execute(() -> {
                                class_310.method_1551().method_1507(new ConfigScreen(null));
                            });
                            return 1;
                        })
                    )
                    .then(class_2170.method_9247("view").requires(FabricChatfs::isHost)
                        .then(class_2170.method_9244("filePath", StringArgumentType.greedyString())
                            .executes(context -> {
                                String fileName = StringArgumentType.getString(context, "filePath").trim();
                                // One surrounding pair of quotes is stripped, so "C:/a b.png"
                                // becomes C:/a b.png; the length check keeps a lone quote
                                // character as it is.
                                if (fileName.startsWith("\"") && fileName.endsWith("\"") && fileName.length() >= 2) {
                                    fileName = fileName.substring(1, fileName.length() - 1);
                                }
                                
                                File file = new File(fileName);
                                // A missing file opens nothing and still returns 1, with no
                                // message.
                                if (file.exists()) {
                                    class_310.method_1551().execute(() -> {
                                        class_310.method_1551().method_1507(new ImagePreviewScreen(file, null));
                                    });
                                }
                                return 1;
                            })
                        )
                    )
            );
        });
    }

    /**
     * The server reads paths on its own disk and opens screens of the client in its own JVM. Both
     * are the player's own only for the host of an integrated server.
     */
    private static boolean isHost(class_2168 source) {
        class_3222 player = source.method_44023();
        // A source without a player gives null and is refused before method_5682 is called.
        return player != null && player.method_5682().method_19466(player.method_7334());
    }

    /**
     * Holds everything the accept step needs, captured when the offer is made: sender for
     * messages, receiver for chunks, file for chunking, fileName for messages and the id that keys
     * PENDING.
     */
    public record PendingTransfer(String transferId, class_3222 sender, class_3222 receiver, File file, String fileName, long fileSize) {}
}
