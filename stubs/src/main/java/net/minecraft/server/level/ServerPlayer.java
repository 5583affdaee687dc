// Stand-in for Minecraft's ServerPlayer: a player's tags, id, frozen ticks and the server it plays on.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ServerPlayer {
    private final MinecraftServer server;
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private int ticksFrozen;

    public ServerPlayer(MinecraftServer server) {
        this.server = server;
    }

    /** The live set: what is added here is the player's tag. */
    public Set<String> getTags() {
        return tags;
    }

    public UUID getUUID() {
        return uuid;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }
}
