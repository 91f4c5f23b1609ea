// Stand-in for Minecraft 1.21.1 Text (intermediary class_2561).
package net.minecraft;

import java.util.function.BiConsumer;

public interface class_2561 {
    static class_5250 method_43470(String literal) { return new class_5250(literal, null, new Object[0]); }
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }
    static class_5250 method_43473() { return method_43470(""); }

    /** Walks the text in order, giving each piece its string and its effective style. */
    void visit(BiConsumer<String, class_2583> visitor, class_2583 parent);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((s, style) -> sb.append(s), class_2583.field_24360);
        return sb.toString();
    }
}
