// Stand-in for NeoForge's PlayerTickEvent, posted for each player around every server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public abstract class PlayerTickEvent extends Event {
    private final ServerPlayer player;

    protected PlayerTickEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }

    public static class Post extends PlayerTickEvent {
        public Post(ServerPlayer player) {
            super(player);
        }
    }
}
