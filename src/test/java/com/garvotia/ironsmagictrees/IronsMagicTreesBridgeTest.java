/*
 * Drives the bridge mod only through NeoForge events and judges it by what it leaves behind: the
 * commands recorded by each player's server, the player's tags and its frozen ticks. The helpers
 * post a pre-cast event, whose cancel flag is read back, a cast event on its own, or a post-tick
 * event. Each player gets its own server, so its command history starts empty. The spell registry
 * and the mod are static and shared by every test, and fireball is the only spell given a rarity.
 */
package com.garvotia.ironsmagictrees;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod is constructed once, as NeoForge does, and every event goes through NeoForge.EVENT_BUS. */
class IronsMagicTreesBridgeTest {
    private static final String FIRE = "irons_spellbooks:fire";

    @BeforeAll
    static void load() {
        new IronsMagicTreesBridge();
        // Fireball is registered as RARE, which rarityCapBlocksRarerSpells relies on; firebolt and
        // fire_arrow stay unregistered, so the stub registry returns null for them.
        SpellRegistry.register("irons_spellbooks:fireball", SpellRarity.RARE);
    }

    private static ServerPlayer newPlayer() {
        // A new server per player keeps histories apart, which is what lets the tests check that
        // "other" or "plain" got no commands.
        return new ServerPlayer(new MinecraftServer());
    }

    private static List<String> commands(ServerPlayer player) {
        // The stub records a function call before the lines that function runs, so index 0 is the
        // call itself.
        return player.getServer().getCommands().getHistory();
    }

    private static boolean preCast(ServerPlayer player, String spellId, int level) {
        // True means some listener canceled the pre-cast, so the cast would not happen.
        return NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, spellId, level)).isCanceled();
    }

    private static void cast(ServerPlayer player, String spellId, int level, String school) {
        // Only the cast event is posted, with no pre-cast first, so no setup runs; that is why the
        // XP test expects exactly two commands.
        NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, spellId, level, new SchoolType(school)));
    }

    @Test
    void loadsUnderItsModIdAndReceivesEvents() throws Exception {
        try (InputStream toml = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            // A missing toml resource would throw here rather than fail the assertion, and only
            // the first modId entry is compared.
            Matcher modId = Pattern.compile("modId=\"([^\"]+)\"").matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(modId.find());
            assertEquals(IronsMagicTreesBridge.class.getAnnotation(Mod.class).value(), modId.group(1));
        }
        ServerPlayer player = newPlayer();
        preCast(player, "irons_spellbooks:firebolt", 1);
        // Setup is the very first command on a new player's first pre-cast.
        assertEquals("function irons_magic_trees:setup_player", commands(player).get(0));
    }

    @Test
    void castGrantsXpOncePerCooldownAndLevel() {
        ServerPlayer player = newPlayer();
        cast(player, "irons_spellbooks:fireball", 3, FIRE);
        // A fireball at level 3 in the fire school gives 9 XP both to arcane_mastery and to the
        // fire_magic tree.
        assertEquals(List.of(
                "puffish_skills experience add @s irons_magic_trees:arcane_mastery 9",
                "puffish_skills experience add @s irons_magic_trees:fire_magic 9"), commands(player));

        cast(player, "irons_spellbooks:fireball", 3, FIRE);
        // Repeating the same spell at the same level right away adds nothing, so the history stays
        // at 2 entries.
        assertEquals(2, commands(player).size());
        cast(player, "irons_spellbooks:fireball", 2, FIRE);
        // Level 2 counts as new and adds two more XP commands.
        assertEquals(4, commands(player).size());

        ServerPlayer other = newPlayer();
        // A spell outside the irons_spellbooks namespace gets no XP, even in the fire school.
        cast(other, "othermod:fireball", 3, FIRE);
        assertTrue(commands(other).isEmpty());
    }

    @Test
    void fireCrownGivesFireResistanceOnlyWithItsTag() {
        ServerPlayer crowned = newPlayer();
        crowned.getTags().add("ims_fire_crown");
        cast(crowned, "irons_spellbooks:firebolt", 1, FIRE);
        // The effect lasts 30 seconds at amplifier 0 with hidden particles.
        assertTrue(commands(crowned).contains("effect give @s minecraft:fire_resistance 30 0 true"));

        ServerPlayer plain = newPlayer();
        cast(plain, "irons_spellbooks:firebolt", 1, FIRE);
        assertTrue(commands(plain).stream().noneMatch(command -> command.startsWith("effect")));
    }

    @Test
    void iceCrownClearsFrozenTicksOnTick() {
        ServerPlayer crowned = newPlayer();
        crowned.getTags().add("ims_ice_crown");
        crowned.setTicksFrozen(140);
        // One post-tick with the ice crown tag takes the frozen ticks from 140 to 0, while the
        // untagged player keeps 140.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(crowned));
        assertEquals(0, crowned.getTicksFrozen());

        ServerPlayer plain = newPlayer();
        plain.setTicksFrozen(140);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(plain));
        assertEquals(140, plain.getTicksFrozen());
    }

    @Test
    void firstCastSetsUpANewPlayer() {
        ServerPlayer player = newPlayer();
        // A new player's first firebolt at level 1 must not be canceled.
        assertFalse(preCast(player, "irons_spellbooks:firebolt", 1));
        // Setup must leave the ready tag plus nine starter unlock tags.
        assertTrue(player.getTags().containsAll(List.of("ims_magic_system_ready", "ims_unlock_firebolt",
                "ims_unlock_electrocute", "ims_unlock_icicle", "ims_unlock_poison_arrow", "ims_unlock_guiding_bolt",
                "ims_unlock_firecracker", "ims_unlock_eldritch_blast", "ims_unlock_magic_missile",
                "ims_unlock_ray_of_siphoning")));
    }

    @Test
    void laterCastMigratesAMissingStarter() {
        ServerPlayer player = newPlayer();
        preCast(player, "irons_spellbooks:firebolt", 1);
        player.getTags().remove("ims_unlock_icicle");
        // Setup is already done, but a missing starter tag makes the next pre-cast run
        // migrate_ice_start, which gives the tag back.
        preCast(player, "irons_spellbooks:firebolt", 1);
        assertTrue(commands(player).contains("function irons_magic_trees:migrate_ice_start"));
        assertTrue(player.getTags().contains("ims_unlock_icicle"));
    }

    @Test
    void rarityCapBlocksRarerSpells() {
        ServerPlayer player = newPlayer();
        player.getTags().add("ims_unlock_fireball");
        // Unlocked but RARE with no cap tag, the cast is canceled and the last command is a
        // tellraw naming both Common and Rare.
        assertTrue(preCast(player, "irons_spellbooks:fireball", 1));
        String told = commands(player).get(commands(player).size() - 1);
        assertTrue(told.startsWith("tellraw") && told.contains("§eCommon") && told.contains("§eRare"), told);

        player.getTags().add("ims_rarity_cap_rare");
        assertFalse(preCast(player, "irons_spellbooks:fireball", 1));
    }

    @Test
    void levelCapBlocksHigherLevels() {
        ServerPlayer player = newPlayer();
        // Firebolt is a starter, yet level 2 is canceled with no level cap tag;
        // ims_spell_level_cap_3 lets it through.
        assertTrue(preCast(player, "irons_spellbooks:firebolt", 2));
        String told = commands(player).get(commands(player).size() - 1);
        assertTrue(told.startsWith("tellraw") && told.contains("poziom §e2"), told);

        player.getTags().add("ims_spell_level_cap_3");
        assertFalse(preCast(player, "irons_spellbooks:firebolt", 2));
    }

    @Test
    void managedSpellNeedsItsUnlockTag() {
        ServerPlayer player = newPlayer();
        // fire_arrow is not among the starters, so it needs its own unlock tag; the refusal names
        // the spell id.
        assertTrue(preCast(player, "irons_spellbooks:fire_arrow", 1));
        String told = commands(player).get(commands(player).size() - 1);
        assertTrue(told.startsWith("tellraw") && told.contains("irons_spellbooks:fire_arrow"), told);

        player.getTags().add("ims_unlock_fire_arrow");
        assertFalse(preCast(player, "irons_spellbooks:fire_arrow", 1));
    }

    @Test
    void spellsOfOtherModsAreLeftAlone() {
        ServerPlayer player = newPlayer();
        // Even at level 5, another mod's spell is not canceled and runs no command, not even
        // setup.
        assertFalse(preCast(player, "othermod:fire_arrow", 5));
        assertTrue(commands(player).isEmpty());
    }
}
