/*
 * Handles the receiving side on the client. A FileOfferPayload creates an entry in
 * TransferManager's incoming map and posts a message with a clickable accept part.
 * FileChunkPayloads for that id fill the entry until every chunk has arrived; the file is then
 * saved and, for images, a view link is added. Both handlers share that map and run inside client
 * execute tasks. The client command chatfs_view opens a saved image in ImagePreviewScreen.
 */
package com.ixrorel.chatfs;

import com.ixrorel.chatfs.gui.ImagePreviewScreen;
import com.ixrorel.chatfs.manager.TransferManager;
import com.ixrorel.chatfs.network.FileChunkPayload;
import com.ixrorel.chatfs.network.FileOfferPayload;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;
import java.io.IOException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public class FabricClientInitializer implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Constants.LOG.info("Initializing ChatFS Fabric Client!");

        // Client-side receivers
        registerClientReceivers();
        
        registerClientCommands();
    }

    /**
     * chatfs_view is a client-side command with no host check; the view button built below runs it
     * with a quoted absolute path.
     */
    private void registerClientCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                ClientCommandManager.literal("chatfs_view")
                    .then(ClientCommandManager.argument("filePath", StringArgumentType.greedyString())
                        .executes(context -> {
                            String fileName = StringArgumentType.getString(context, "filePath").trim();
                            // Strips one pair of surrounding quotes, as the view button adds them
                            // around the path; a lone quote character is left as it is.
                            if (fileName.startsWith("\"") && fileName.endsWith("\"") && fileName.length() >= 2) {
                                fileName = fileName.substring(1, fileName.length() - 1);
                            }
                            
                            File file = new File(fileName);
                            // A missing file is ignored and the command still returns 1.
                            if (file.exists()) {
                                class_310.method_1551().execute(() -> {
                                    class_310.method_1551().method_1507(new ImagePreviewScreen(file, null));
                                });
                            }
                            return 1;
                        })
                    )
            );
        });
    }

    private void registerClientReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(FileOfferPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                // The offer is recorded in getIncomingTransfers with zero counts before the player
                // answers, so chunk payloads for this id are later matched instead of dropped at
                // the null check below.
                String acceptCommand = "/chatfs accept " + payload.transferId();
                
                // Register the incoming transfer so that its chunks can be matched later
                TransferManager.getIncomingTransfers().put(payload.transferId(), 
                        new TransferManager.IncomingFile(payload.transferId(), payload.fileName(), 0, 0));

                double sizeMb = payload.fileSize() / (1024.0 * 1024.0);
                // Below 0.1 MB two decimals are shown, otherwise one: 61,440 bytes is 0.0586 and
                // prints 0.06 MB, and 5,000,000 bytes is about 4.77 and prints 4.8 MB.
                String sizeStr = sizeMb < 0.1 ? String.format("%.2f MB", sizeMb) : String.format("%.1f MB", sizeMb);

                class_5250 offerMsg = class_2561.method_43470("[ChatFS] ")
                        .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true));
                
                offerMsg.method_10852(class_2561.method_43469("chatfs.message.sending", payload.senderName(), payload.fileName())
                        .method_27692(class_124.field_1054));
                
                offerMsg.method_10852(class_2561.method_43470(" (" + sizeStr + ")")
                        .method_27692(class_124.field_1061));

                // The comment, when non-empty, is appended in guillemets after the size.
                if (payload.comment() != null && !payload.comment().isEmpty()) {
                    offerMsg.method_10852(class_2561.method_43470(" «" + payload.comment() + "»")
                            .method_27695(class_124.field_1068, class_124.field_1056));
                }

                // Clicking the accept part runs /chatfs accept with the id, which the server's
                // accept command passes to handleAcceptRequest; hovering shows text built from the
                // id.
                class_5250 acceptBtn = class_2561.method_43470(" ")
                        .method_10852(class_2561.method_43471("chatfs.message.accept"))
                        .method_27696(class_2583.field_24360
                                .method_10977(class_124.field_1060)
                                .method_10982(true)
                                .method_10958(new class_2558(class_2558.class_2559.field_11750, acceptCommand))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        class_2561.method_43469("chatfs.message.accept_hover", payload.transferId())
                                ))
                        );

                context.client().field_1705.method_1743().method_1812(offerMsg.method_10852(acceptBtn));
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(FileChunkPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                String transferId = payload.transferId();
                TransferManager.IncomingFile incoming = TransferManager.getIncomingTransfers().get(transferId);

                // Chunks whose id has no entry, because no offer arrived or the transfer already
                // finished, are dropped.
                if (incoming == null) {
                    return;
                }

                // This catches the entry made by the offer with zero counts: the first chunk to
                // arrive replaces it with one sized from that chunk's total count and original
                // size.
                if (incoming.chunks == null || incoming.chunks.length == 0) {
                    // Start building the incoming file
                    TransferManager.getIncomingTransfers().put(transferId, 
                            new TransferManager.IncomingFile(transferId, incoming.fileName, payload.totalChunks(), payload.originalUncompressedSize()));
                    incoming = TransferManager.getIncomingTransfers().get(transferId);
                }

                // Save chunk
                incoming.chunks[payload.chunkIndex()] = payload.data();
                // Arrivals are counted, not indexes checked: with totalChunks 3, the transfer
                // completes after the third payload whatever order indexes 0, 1 and 2 came in.
                incoming.receivedCount++;

                if (incoming.receivedCount >= payload.totalChunks()) {
                    // All chunks received! Save to disk
                    TransferManager.getIncomingTransfers().remove(transferId);
                    // The entry is already removed before saving, so later chunks with this id are
                    // dropped and a failed save is not retried.
                    try {
                        File savedFile = TransferManager.saveReceivedFile(transferId, incoming.fileName, incoming.chunks, payload.originalUncompressedSize());
                        
                        // The success note is skipped when field_1724 of the client is null,
                        // though the file is already saved.
                        if (context.client().field_1724 != null) {
                            class_5250 successMsg = class_2561.method_43470("[ChatFS] ")
                                    .method_27696(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true));
                            
                            successMsg.method_10852(class_2561.method_43469("chatfs.message.file_saved", savedFile.getName())
                                    .method_27692(class_124.field_1060));

                            // Only images get the view part; its command wraps the absolute path
                            // in quotes so a path with spaces survives the greedy argument of
                            // chatfs_view.
                            if (TransferManager.isImageFile(savedFile)) {
                                String viewCommand = "/chatfs_view \"" + savedFile.getAbsolutePath() + "\"";
                                class_5250 viewBtn = class_2561.method_43470(" ")
                                        .method_10852(class_2561.method_43471("chatfs.message.view_image"))
                                        .method_27696(class_2583.field_24360
                                                .method_10977(class_124.field_1075)
                                                .method_10982(true)
                                                .method_10958(new class_2558(class_2558.class_2559.field_11750, viewCommand))
                                                .method_10949(new class_2568(
                                                        class_2568.class_5247.field_24342,
                                                        class_2561.method_43471("chatfs.message.view_image_hover")
                                                ))
                                        );
                                successMsg.method_10852(viewBtn);
                            }

                            context.client().field_1724.method_43496(successMsg);
                        }
                    } catch (IOException ex) {
                        // A save failure is only logged, and the receiving player sees no message.
                        Constants.LOG.error("Failed to save received file", ex);
                    }
                }
            });
        });
    }
}
