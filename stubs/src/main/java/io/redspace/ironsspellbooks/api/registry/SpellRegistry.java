// Stand-in for Iron's Spells' SpellRegistry: spells that the host registers by id, each with its rarity.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpellRegistry {
    private static final Map<String, Spell> SPELLS = new ConcurrentHashMap<>();

    private SpellRegistry() {
    }

    public static void register(String spellId, SpellRarity rarity) {
        SPELLS.put(spellId, new Spell(rarity));
    }

    /** The registered spell, or null for an unknown id. */
    public static Spell getSpell(String spellId) {
        return SPELLS.get(spellId);
    }

    public static final class Spell {
        private final SpellRarity rarity;

        private Spell(SpellRarity rarity) {
            this.rarity = rarity;
        }

        /** This stand-in gives a spell one rarity at every level. */
        public SpellRarity getRarity(int level) {
            return rarity;
        }
    }
}
