/*
 * Network payload announcing a file before its chunks, with transfer id, sender name, file name,
 * size and a comment, registered as chatfs:file_offer.
 */
package com.ixrorel.chatfs.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record FileOfferPayload(String transferId, String senderName, String fileName, long fileSize, String comment) implements class_8710 {
    public static final class_9154<FileOfferPayload> TYPE = new class_9154<>(class_2960.method_60655("chatfs", "file_offer"));
    /**
     * Fields are encoded in record order; fileSize, the only long, uses class_9135.field_48551
     * while the four strings share class_9135.field_48554.
     */
    public static final class_9139<class_9129, FileOfferPayload> STREAM_CODEC = class_9139.method_56906(
            class_9135.field_48554, FileOfferPayload::transferId,
            class_9135.field_48554, FileOfferPayload::senderName,
            class_9135.field_48554, FileOfferPayload::fileName,
            class_9135.field_48551, FileOfferPayload::fileSize,
            class_9135.field_48554, FileOfferPayload::comment,
            FileOfferPayload::new
    );
    
    @Override
    public class_9154<? extends class_8710> method_56479() { return TYPE; }
}
