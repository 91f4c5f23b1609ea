/*
 * Network payload carrying only a transfer id, registered as chatfs:accept_request, with a
 * one-field codec that writes and reads transferId through class_9135.field_48554.
 */
package com.ixrorel.chatfs.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record AcceptRequestPayload(String transferId) implements class_8710 {
    public static final class_9154<AcceptRequestPayload> TYPE = new class_9154<>(class_2960.method_60655("chatfs", "accept_request"));
    public static final class_9139<class_9129, AcceptRequestPayload> STREAM_CODEC = class_9139.method_56434(class_9135.field_48554, AcceptRequestPayload::transferId, AcceptRequestPayload::new);
    public class_9154<? extends class_8710> method_56479() { return TYPE; }
}
