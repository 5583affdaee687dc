// Stand-in for Iron's Spells' SpellOnCastEvent: posted when a spell is cast.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Carries the caster, spell id, level and school of a spell cast, all fixed at construction.
 */
public class SpellOnCastEvent extends Event {
    private final ServerPlayer player;
    private final String spellId;
    private final int spellLevel;
    private final SchoolType schoolType;

    public SpellOnCastEvent(ServerPlayer player, String spellId, int spellLevel, SchoolType schoolType) {
        this.player = player;
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.schoolType = schoolType;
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

    public SchoolType getSchoolType() {
        return schoolType;
    }
}
