// Stand-in for Iron's Spells' SchoolType: a school of magic known by its id, such as irons_spellbooks:fire.
package io.redspace.ironsspellbooks.api.spells;

public class SchoolType {
    private final String id;

    public SchoolType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
