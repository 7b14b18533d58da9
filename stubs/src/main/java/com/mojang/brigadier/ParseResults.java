// Stand-in for the host (Brigadier): not the real library; a small working dispatcher for what CryoCore calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The outcome of CommandDispatcher.parse: the context, the reader and the first error (or null). */
public record ParseResults<S>(CommandContext<S> context, StringReader reader, CommandSyntaxException error) {
    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
