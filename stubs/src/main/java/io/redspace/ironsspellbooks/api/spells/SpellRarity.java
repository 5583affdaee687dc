// Stand-in for Iron's Spells' SpellRarity: the five rarities, valued 0 (Common) to 4 (Legendary).
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY;

    public int getValue() {
        return ordinal();
    }
}
