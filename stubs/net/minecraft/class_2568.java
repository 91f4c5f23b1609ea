// Stand-in for Minecraft 1.21.1 HoverEvent (intermediary class_2568).
package net.minecraft;

public class class_2568 {
    /** Nothing here shows hover text, so the value is not kept. */
    public <T> class_2568(class_5247<T> action, T value) {}

    /** HoverEvent.Action; field_24342 is SHOW_TEXT. */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
