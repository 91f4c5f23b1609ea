// Stand-in for Minecraft 1.21.1 ClientPlayerEntity (intermediary class_746): this JVM's player.
package net.minecraft;

public class class_746 {
    public final class_634 field_3944; // networkHandler
    private final String name;

    public class_746(String name, class_634 networkHandler) {
        this.name = name;
        this.field_3944 = networkHandler;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    /** sendMessage: the text goes to this player's chat. */
    public void method_43496(class_2561 message) { class_310.method_1551().field_1705.method_1743().method_1812(message); }
}
