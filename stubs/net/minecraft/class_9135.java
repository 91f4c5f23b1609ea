// Stand-in for Minecraft 1.21.1 PacketCodecs (intermediary class_9135): strings, VarInts, VarLongs and byte arrays.
package net.minecraft;

import java.nio.charset.StandardCharsets;

/**
 * Failures throw IllegalStateException where the game's codecs throw Netty's DecoderException or
 * EncoderException, and strings are checked only by character count, not also by their encoded
 * byte length.
 */
public final class class_9135 {
    private class_9135() {}

    public static final class_9139<class_9129, Long> field_48551 = new class_9139<>() { // VAR_LONG
        public Long decode(class_9129 buf) {
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 70) throw new IllegalStateException("VarLong too big");
                byte b = buf.buf.readByte();
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }

        public void encode(class_9129 buf, Long value) {
            long v = value;
            while ((v & ~0x7FL) != 0) {
                buf.buf.writeByte((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buf.buf.writeByte((int) v);
        }
    };

    public static final class_9139<class_9129, Integer> field_48550 = new class_9139<>() { // VAR_INT
        public Integer decode(class_9129 buf) {
            long value = field_48551.decode(buf);
            if (value != (int) value) throw new IllegalStateException("VarInt too big");
            return (int) value;
        }

        public void encode(class_9129 buf, Integer value) { field_48551.encode(buf, value & 0xFFFFFFFFL); }
    };

    public static final class_9139<class_9129, byte[]> field_48987 = new class_9139<>() { // BYTE_ARRAY
        public byte[] decode(class_9129 buf) {
            int length = field_48550.decode(buf);
            if (length < 0 || length > buf.buf.readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed");
            byte[] bytes = new byte[length];
            buf.buf.readBytes(bytes);
            return bytes;
        }

        public void encode(class_9129 buf, byte[] value) {
            field_48550.encode(buf, value.length);
            buf.buf.writeBytes(value);
        }
    };

    public static final class_9139<class_9129, String> field_48554 = new class_9139<>() { // STRING, at most 32767 chars
        public String decode(class_9129 buf) {
            String s = new String(field_48987.decode(buf), StandardCharsets.UTF_8);
            if (s.length() > 32767) throw new IllegalStateException("String too long");
            return s;
        }

        public void encode(class_9129 buf, String value) {
            if (value.length() > 32767) throw new IllegalStateException("String too big (was " + value.length() + " characters, max 32767)");
            field_48987.encode(buf, value.getBytes(StandardCharsets.UTF_8));
        }
    };
}
