// Stand-in for Minecraft's CommandSourceStack: the player a command runs as. This stand-in checks no
// permission and prints every command, so the two withers keep the source as it is.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public CommandSourceStack withSuppressedOutput() {
        return this;
    }

    public CommandSourceStack withPermission(int level) {
        return this;
    }
}
