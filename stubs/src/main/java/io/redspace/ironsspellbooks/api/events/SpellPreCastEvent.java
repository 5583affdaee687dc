// Stand-in for Iron's Spells' SpellPreCastEvent: posted before a cast; canceling it stops the cast.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Carries the caster, spell id and level before a cast; when a handler cancels it, the host skips
 * the cast event.
 */
public class SpellPreCastEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final String spellId;
    private final int spellLevel;

    public SpellPreCastEvent(ServerPlayer player, String spellId, int spellLevel) {
        this.player = player;
        this.spellId = spellId;
        this.spellLevel = spellLevel;
    }

    public ServerPlayer getEntity() {
        return player;
    }

    public String getSpellId() {
        return spellId;
    }

    public int getSpellLevel() {
        return spellLevel;
    }
}
