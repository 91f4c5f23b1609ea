/*
 * Network payload for one slice of a transfer: the id, the slice's index, the chunk count, the
 * whole file's uncompressed size and the slice bytes, registered as chatfs:file_chunk.
 */
package com.ixrorel.chatfs.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record FileChunkPayload(String transferId, int chunkIndex, int totalChunks, int originalUncompressedSize, byte[] data) implements class_8710 {
    public static final class_9154<FileChunkPayload> TYPE = new class_9154<>(class_2960.method_60655("chatfs", "file_chunk"));
    /**
     * The codec writes the five fields in record order and reads them back into the canonical
     * constructor in that order, so adding or moving a field means changing both sender and
     * receiver.
     */
    public static final class_9139<class_9129, FileChunkPayload> STREAM_CODEC = class_9139.method_56906(
            class_9135.field_48554, FileChunkPayload::transferId,
            class_9135.field_48550, FileChunkPayload::chunkIndex,
            class_9135.field_48550, FileChunkPayload::totalChunks,
            class_9135.field_48550, FileChunkPayload::originalUncompressedSize,
            class_9135.field_48987, FileChunkPayload::data,
            FileChunkPayload::new
    );
    public class_9154<? extends class_8710> method_56479() { return TYPE; }
}
