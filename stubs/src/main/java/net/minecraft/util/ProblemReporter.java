// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.util;

/** Where problems found while reading data go; DISCARDING drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = message -> {};

    void report(String message);
}
