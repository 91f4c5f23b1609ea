// Stand-in for Minecraft 1.21.1 ServerPlayerEntity (intermediary class_3222). A message to this JVM's
// player reaches its chat through the client's queue; one to another player is printed and kept.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3222 {
    private final MinecraftServer server;
    public final GameProfile profile;
    /** True for the player of the client in this JVM. */
    public final boolean local;
    public final List<class_2561> received = new CopyOnWriteArrayList<>();

    public class_3222(MinecraftServer server, GameProfile profile, boolean local) {
        this.server = server;
        this.profile = profile;
        this.local = local;
    }

    /** sendMessage */
    public void method_43496(class_2561 message) {
        if (local) {
            class_310 client = class_310.method_1551();
            client.execute(() -> client.field_1724.method_43496(message));
        } else {
            received.add(message);
            System.out.println("[" + profile.getName() + "] " + class_338.describe(message));
        }
    }

    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    public java.util.UUID method_5667() { return profile.getId(); }
    public MinecraftServer method_5682() { return server; }
    /** getGameProfile */
    public GameProfile method_7334() { return profile; }
}
