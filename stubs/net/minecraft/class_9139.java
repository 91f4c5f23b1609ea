// Stand-in for Minecraft 1.21.1 PacketCodec (intermediary class_9139): writes a value to a buffer and reads it back.
package net.minecraft;

import com.mojang.datafixers.util.Function5;

import java.util.function.Function;

/**
 * Offers only the one-field and five-field tuple builders and none of the mapping helpers of the
 * game's packet codec; the fields are written and read in argument order.
 */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec1, Function<C, T1> from1, Function<T1, C> to) {
        return new class_9139<>() {
            public C decode(B buf) { return to.apply(codec1.decode(buf)); }
            public void encode(B buf, C value) { codec1.encode(buf, from1.apply(value)); }
        };
    }

    static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(
            class_9139<? super B, T1> codec1, Function<C, T1> from1, class_9139<? super B, T2> codec2, Function<C, T2> from2,
            class_9139<? super B, T3> codec3, Function<C, T3> from3, class_9139<? super B, T4> codec4, Function<C, T4> from4,
            class_9139<? super B, T5> codec5, Function<C, T5> from5, Function5<T1, T2, T3, T4, T5, C> to) {
        return new class_9139<>() {
            public C decode(B buf) {
                return to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf), codec4.decode(buf), codec5.decode(buf));
            }

            public void encode(B buf, C value) {
                codec1.encode(buf, from1.apply(value));
                codec2.encode(buf, from2.apply(value));
                codec3.encode(buf, from3.apply(value));
                codec4.encode(buf, from4.apply(value));
                codec5.encode(buf, from5.apply(value));
            }
        };
    }
}
