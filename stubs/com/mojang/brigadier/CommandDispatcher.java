// Stand-in for Brigadier's CommandDispatcher: registers literal and argument trees, executes typed
// input and completes it. The builders themselves serve as the tree's nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** True when the first word of the input names a registered root literal. */
    public boolean handles(String input) {
        // Unlike Brigadier's CommandDispatcher, which has no such method, this compares only the
        // first space-separated word with the root literals and ignores their requirements.
        String first = input.split(" ", 2)[0];
        return roots.stream().anyMatch(n -> n instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(first));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        Command<S> command = parse(roots, new StringReader(input), context);
        return command.run(context);
    }

    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.canUse(context.getSource())) continue;
            reader.setCursor(start);
            try {
                node.parse(reader, context);
                if (!reader.canRead()) {
                    if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
                    return node.getCommand();
                }
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument");
                reader.skip();
                return parse(node.getArguments(), reader, context);
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Incorrect argument for command");
    }

    /** The completions for the text typed so far, as the chat screen lists them. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Brigadier takes parse results and returns a future; here the raw text is walked at once
        // and the completions are plain strings with no text ranges.
        List<String> out = new ArrayList<>();
        suggest(roots, new StringReader(input), new CommandContext<>(source), out);
        return new Suggestions(out);
    }

    private void suggest(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, CommandContext<S> context, List<String> out) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.canUse(context.getSource())) continue;
            reader.setCursor(start);
            boolean parsed;
            try {
                node.parse(reader, context);
                parsed = true;
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (!parsed || !reader.canRead()) {
                try {
                    out.addAll(node.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start)).join().getList());
                } catch (CommandSyntaxException ignored) {
                }
            } else if (reader.peek() == ' ') {
                reader.skip();
                suggest(node.getArguments(), reader, context, out);
            }
        }
    }
}
