// Stand-in for Minecraft 1.21.1 EntityArgumentType (intermediary class_2186), for one player by name.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public class class_2186 implements ArgumentType<String> {
    private class_2186() {}

    /** player */
    public static class_2186 method_9305() { return new class_2186(); }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_3222 player = context.getSource().server.getPlayer(context.getArgument(name, String.class));
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Only a plain unquoted name is read: a selector such as @s is rejected as empty, and a
        // UUID is looked up as a name.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Expected a player name");
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof class_2168 source) {
            source.server.players.stream().map(p -> p.profile.getName())
                    .filter(n -> n.toLowerCase().startsWith(builder.getRemaining().toLowerCase())).forEach(builder::suggest);
        }
        return builder.buildFuture();
    }
}
