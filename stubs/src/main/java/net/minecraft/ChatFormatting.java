// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft;

public enum ChatFormatting { BOLD, ITALIC, UNDERLINE }
