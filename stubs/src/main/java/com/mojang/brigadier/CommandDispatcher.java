// Stand-in for the host (Brigadier): not the real library; a small working dispatcher for what CryoCore calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal under the root; a literal of the same name merges with the existing one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        return parse.context().getCommand().run(parse.context());
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> ctx = new CommandContext<>(source, input);
        CommandSyntaxException err = descend(root, reader, ctx);
        return new ParseResults<>(ctx, reader, err);
    }

    /** Depth first: literals before arguments; returns null once a node with a command ends the input. */
    private CommandSyntaxException descend(CommandNode<S> node, StringReader r, CommandContext<S> ctx) {
        if (node != root) {
            if (!r.canRead()) {
                if (node.getCommand() == null) return new CommandSyntaxException("Incomplete command: " + r.getString());
                ctx.setCommand(node.getCommand());
                return null;
            }
            r.skip(); // the space after the previous node
        }
        int start = r.getCursor();
        CommandSyntaxException first = null;
        // Unlike Brigadier, which tries only a literal that matches the next word when one exists,
        // this loop falls back to argument children after a matching literal's branch fails, and
        // it takes the first branch that ends on a command instead of comparing all parses.
        for (int pass = 0; pass < 2; pass++)
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(ctx.getSource())) continue;
                r.setCursor(start);
                try {
                    Object value = child.parse(r);
                    if (value == null) continue; // literal did not match
                    if (r.canRead() && r.peek() != ' ')
                        throw new CommandSyntaxException("Expected whitespace at position " + r.getCursor() + ": " + r.getString());
                    if (!(child instanceof LiteralCommandNode)) ctx.putArgument(child.getName(), value);
                    CommandSyntaxException e = descend(child, r, ctx);
                    if (e == null) return null;
                    ctx.removeArgument(child.getName());
                    if (first == null) first = e;
                } catch (CommandSyntaxException e) {
                    if (first == null) first = e;
                }
            }
        r.setCursor(start);
        return first != null ? first
                : new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + r.getString());
    }
}
