// Stand-in for Minecraft 1.21.1 RegistryByteBuf (intermediary class_9129): the bytes a packet is written to and read from.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class class_9129 {
    public final ByteBuf buf;

    public class_9129(ByteBuf buf) { this.buf = buf; }

    public class_9129() { this(Unpooled.buffer()); }
}
