// Stand-in for Minecraft 1.21.1 ClientPlayNetworkHandler (intermediary class_634): sends the player's
// chat and commands (a client command runs here, any other on the server) and lists the players.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.server.MinecraftServer;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Hands commands and chat straight to the in-process server's task queue instead of sending
 * packets, and lists the server's own players, where Minecraft's handler lists the entries the
 * server sent it.
 */
public class class_634 {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {};
    private final MinecraftServer server;
    private final String name;

    public class_634(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** sendChatCommand, without the leading slash */
    public void method_45730(String command) {
        CommandDispatcher<FabricClientCommandSource> client = ClientCommandManager.getActiveDispatcher();
        if (!client.handles(command)) {
            server.execute(() -> server.runCommand(server.getPlayer(name), command));
            return;
        }
        try {
            client.execute(command, SOURCE);
        } catch (CommandSyntaxException e) {
            class_310.method_1551().field_1724.method_43496(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
        }
    }

    /** sendChatMessage */
    public void method_45729(String message) {
        server.execute(() -> server.chat(name, message));
    }

    /** getPlayerList */
    public Collection<class_640> method_2880() {
        return server.players.stream().map(p -> new class_640(p.profile)).collect(Collectors.toList());
    }
}
