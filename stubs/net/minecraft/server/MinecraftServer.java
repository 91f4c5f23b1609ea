// Stand-in for Minecraft 1.21.1 MinecraftServer: the integrated server's players, its command
// dispatcher and the queue of tasks the server thread runs each tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_124;
import net.minecraft.class_1255;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MinecraftServer extends class_1255 {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_3222 getPlayer(String name) {
        return players.stream().filter(p -> p.profile.getName().equals(name)).findFirst().orElse(null);
    }

    /** isHost: the integrated server's host is the player of the client in this JVM. */
    public boolean method_19466(GameProfile profile) {
        return players.stream().anyMatch(p -> p.local && p.profile.getName().equalsIgnoreCase(profile.getName()));
    }

    /** A player's chat message, as every player sees it. */
    public void chat(String name, String message) {
        class_2561 line = class_2561.method_43470("<" + name + "> " + message);
        players.forEach(p -> p.method_43496(line));
    }

    /** Runs a command as the player; a syntax error or a failure goes back to the player in red. */
    public void runCommand(class_3222 player, String command) {
        try {
            dispatcher.execute(command, new class_2168(this, player));
        } catch (CommandSyntaxException e) {
            player.method_43496(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("Commands").error("Command exception: /{}", command, e);
            player.method_43496(class_2561.method_43470("An unexpected error occurred trying to execute that command").method_27692(class_124.field_1061));
        }
    }
}
