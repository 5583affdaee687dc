/*
 * Connects the spellbook library's cast events to Puffish Skills by reading the player's
 * scoreboard tags and running server commands as that player. The constructor registers three
 * handlers on the NeoForge event bus. The pre-cast handler cancels a cast when the spell exceeds
 * the player's rarity cap or level cap, or when a managed spell lacks its unlock tag. The on-cast
 * handler grants skill XP, throttled per player, spell and level through the shared lastXp map,
 * and then applies crown effects. The tick handler clears freezing for ice-crown holders, and
 * every game interaction goes through the reflective call helper and runCommandAs.
 */
package com.garvotia.ironsmagictrees;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/*
 * Iron's Spells <-> Puffish Skills bridge.
 *
 * Datapack tags control the skill tree. This mod only:
 * - blocks locked spells,
 * - applies level/rarity caps,
 * - grants XP to Puffish Skills on managed spell casts,
 * - handles temporary crown effects.
 */
@Mod(IronsMagicTreesBridge.MODID)
public final class IronsMagicTreesBridge {
    public static final String MODID = "irons_magic_trees_bridge";

    /**
     * Puffish Skills category ids that receive XP. Each school category pairs with one managed
     * spell set below, while ARCANE_CATEGORY gets XP from every cast whose id is in a known
     * namespace, whatever its school.
     */
    private static final String FIRE_CATEGORY = "irons_magic_trees:fire_magic";
    private static final String LIGHTNING_CATEGORY = "irons_magic_trees:lightning_magic";
    private static final String ICE_CATEGORY = "irons_magic_trees:ice_magic";
    private static final String NATURE_CATEGORY = "irons_magic_trees:nature_magic";
    private static final String HOLY_CATEGORY = "irons_magic_trees:holy_magic";
    private static final String EVOCATION_CATEGORY = "irons_magic_trees:evocation_magic";
    private static final String ELDRITCH_CATEGORY = "irons_magic_trees:eldritch_magic";
    private static final String ENDER_CATEGORY = "irons_magic_trees:ender_magic";
    private static final String BLOOD_CATEGORY = "irons_magic_trees:blood_magic";
    private static final String ARCANE_CATEGORY = "irons_magic_trees:arcane_mastery";

    private static final boolean ENFORCE_ONLY_MANAGED_SCHOOLS = true;
    /**
     * Minimum gap in milliseconds between two XP grants for the same player, spell id and level. A
     * cast within 1500 ms of the last granted one gives no XP at all, rather than reduced XP.
     */
    private static final long XP_COOLDOWN_MS = 1500L;

    /**
     * Effect durations in seconds, passed to /effect give when a crown tag matches the cast's
     * school.
     */
    private static final int FIRE_CROWN_SECONDS = 30;
    private static final int LIGHTNING_CROWN_SECONDS = 30;
    private static final int HOLY_CROWN_SECONDS = 5;

    /**
     * Per-player map from a "spellId:level" key to the wall-clock time of that key's last XP
     * grant. Both the outer and inner maps are concurrent maps, and they are filled through
     * computeIfAbsent and put in onSpellCast.
     */
    private final Map<UUID, Map<String, Long>> lastXp = new ConcurrentHashMap<>();
    /**
     * Spell ids whose rarity lookup has already been logged as failing; Set.add returns false for
     * a repeat, so the warning prints at most once per id.
     */
    private static final Set<String> RARITY_WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Besides filling MANAGED_SPELLS, each school set decides which school category gets XP and
     * which crown effect fires. A listed spell therefore counts for its school even when the event
     * reports a different or empty school.
     */
    private static final Set<String> MANAGED_FIRE_SPELLS = Set.of(
            "irons_spellbooks:firebolt",
            "irons_spellbooks:fireball",
            "irons_spellbooks:burning_dash",
            "irons_spellbooks:wall_of_fire",
            "irons_spellbooks:magma_bomb",
            "irons_spellbooks:fire_breath",
            "irons_spellbooks:blaze_storm",
            "irons_spellbooks:scorch",
            "irons_spellbooks:fire_arrow",
            "irons_spellbooks:flaming_strike",
            "irons_spellbooks:flaming_barrage",
            "irons_spellbooks:heat_surge",
            "irons_spellbooks:raise_hell",
            "irons_spellbooks:soulfire_ray"
    );

    private static final Set<String> MANAGED_LIGHTNING_SPELLS = Set.of(
            "irons_spellbooks:electrocute",
            "irons_spellbooks:volt_strike",
            "irons_spellbooks:ball_lightning",
            "irons_spellbooks:shockwave",
            "irons_spellbooks:lightning_lance",
            "irons_spellbooks:chain_lightning",
            "irons_spellbooks:charge",
            "irons_spellbooks:ascension",
            "irons_spellbooks:thunderstorm",
            "irons_spellbooks:lightning_bolt"
    );

    private static final Set<String> MANAGED_ICE_SPELLS = Set.of(
            "irons_spellbooks:icicle",
            "irons_spellbooks:ray_of_frost",
            "irons_spellbooks:cone_of_cold",
            "irons_spellbooks:frostwave",
            "irons_spellbooks:ice_spikes",
            "irons_spellbooks:ice_tomb",
            "irons_spellbooks:snowball",
            "irons_spellbooks:ice_block",
            "irons_spellbooks:frost_step",
            "irons_spellbooks:summon_polar_bear",
            "irons_spellbooks:blizzard",
            "irons_spellbooks:frostbite"
    );

    private static final Set<String> MANAGED_NATURE_SPELLS = Set.of(
            "irons_spellbooks:poison_arrow",
            "irons_spellbooks:poison_breath",
            "irons_spellbooks:acid_orb",
            "irons_spellbooks:oakskin",
            "irons_spellbooks:gluttony",
            "irons_spellbooks:poison_splash",
            "irons_spellbooks:root",
            "irons_spellbooks:stomp",
            "irons_spellbooks:firefly_swarm",
            "irons_spellbooks:earthquake",
            "irons_spellbooks:spider_aspect",
            "irons_spellbooks:blight",
            "irons_spellbooks:touch_dig"
    );

    private static final Set<String> MANAGED_HOLY_SPELLS = Set.of(
            "irons_spellbooks:guiding_bolt",
            "irons_spellbooks:wisp",
            "irons_spellbooks:blessing_of_life",
            "irons_spellbooks:divine_smite",
            "irons_spellbooks:healing_circle",
            "irons_spellbooks:fortify",
            "irons_spellbooks:heal",
            "irons_spellbooks:sunbeam",
            "irons_spellbooks:greater_heal",
            "irons_spellbooks:cleanse",
            "irons_spellbooks:haste",
            "irons_spellbooks:angel_wing"
    );

    private static final Set<String> MANAGED_EVOCATION_SPELLS = Set.of(
            "irons_spellbooks:firecracker",
            "irons_spellbooks:fang_strike",
            "irons_spellbooks:throw",
            "irons_spellbooks:shield",
            "irons_spellbooks:fang_ward",
            "irons_spellbooks:scapegoat",
            "irons_spellbooks:summon_horse",
            "irons_spellbooks:gust",
            "irons_spellbooks:lob_creeper",
            "irons_spellbooks:spectral_hammer",
            "irons_spellbooks:arrow_volley",
            "irons_spellbooks:chain_creeper",
            "irons_spellbooks:invisibility",
            "irons_spellbooks:summon_vex",
            "irons_spellbooks:fang_swirl",
            "irons_spellbooks:slow",
            "irons_spellbooks:wololo"
    );

    private static final Set<String> MANAGED_ELDRITCH_SPELLS = Set.of(
            "irons_spellbooks:eldritch_blast",
            "irons_spellbooks:telekinesis",
            "irons_spellbooks:planar_sight",
            "irons_spellbooks:sculk_tentacles",
            "irons_spellbooks:sonic_boom",
            "irons_spellbooks:abyssal_shroud",
            "irons_spellbooks:pocket_dimension"
    );

    private static final Set<String> MANAGED_ENDER_SPELLS = Set.of(
            "irons_spellbooks:magic_missile",
            "irons_spellbooks:shadow_slash",
            "irons_spellbooks:dragon_breath",
            "irons_spellbooks:teleport",
            "irons_spellbooks:recall",
            "irons_spellbooks:starfall",
            "irons_spellbooks:magic_arrow",
            "irons_spellbooks:echoing_strikes",
            "irons_spellbooks:counterspell",
            "irons_spellbooks:summon_ender_chest",
            "irons_spellbooks:summon_swords",
            "irons_spellbooks:evasion",
            "irons_spellbooks:portal",
            "irons_spellbooks:gravity_fissure",
            "irons_spellbooks:black_hole",
            "darkdoppelganger:summon_doppel_minion",
            "darkdoppelganger:doppel_portal"
    );

    private static final Set<String> MANAGED_BLOOD_SPELLS = Set.of(
            "irons_spellbooks:ray_of_siphoning",
            "irons_spellbooks:blood_needles",
            "irons_spellbooks:blood_step",
            "irons_spellbooks:devour",
            "irons_spellbooks:raise_dead",
            "irons_spellbooks:wither_skull",
            "irons_spellbooks:acupuncture",
            "irons_spellbooks:blood_slash",
            "irons_spellbooks:heartstop",
            "irons_spellbooks:sacrifice"
    );

    /**
     * Union of the nine school sets, filled once in the static block below. Only spells in it go
     * through the unlock-tag check in onSpellPreCast.
     */
    private static final Set<String> MANAGED_SPELLS = new HashSet<>();

    /**
     * Player tag required to cast each managed spell. A managed spell missing from this map is
     * castable without any tag, because the check only cancels when a tag is found. Keys are fully
     * namespaced ids, the same form normalizeSpellId produces.
     */
    private static final Map<String, String> SPELL_UNLOCK_TAGS = Map.ofEntries(
            Map.entry("irons_spellbooks:firebolt", "ims_unlock_firebolt"),
            Map.entry("irons_spellbooks:fireball", "ims_unlock_fireball"),
            Map.entry("irons_spellbooks:burning_dash", "ims_unlock_burning_dash"),
            Map.entry("irons_spellbooks:wall_of_fire", "ims_unlock_wall_of_fire"),
            Map.entry("irons_spellbooks:magma_bomb", "ims_unlock_magma_bomb"),
            Map.entry("irons_spellbooks:fire_breath", "ims_unlock_fire_breath"),
            Map.entry("irons_spellbooks:blaze_storm", "ims_unlock_blaze_storm"),
            Map.entry("irons_spellbooks:scorch", "ims_unlock_scorch"),
            Map.entry("irons_spellbooks:fire_arrow", "ims_unlock_fire_arrow"),
            Map.entry("irons_spellbooks:flaming_strike", "ims_unlock_flaming_strike"),
            Map.entry("irons_spellbooks:flaming_barrage", "ims_unlock_flaming_barrage"),
            Map.entry("irons_spellbooks:heat_surge", "ims_unlock_heat_surge"),
            Map.entry("irons_spellbooks:raise_hell", "ims_unlock_raise_hell"),
            Map.entry("irons_spellbooks:soulfire_ray", "ims_unlock_soulfire_ray"),
            Map.entry("irons_spellbooks:electrocute", "ims_unlock_electrocute"),
            Map.entry("irons_spellbooks:volt_strike", "ims_unlock_volt_strike"),
            Map.entry("irons_spellbooks:ball_lightning", "ims_unlock_ball_lightning"),
            Map.entry("irons_spellbooks:shockwave", "ims_unlock_shockwave"),
            Map.entry("irons_spellbooks:lightning_lance", "ims_unlock_lightning_lance"),
            Map.entry("irons_spellbooks:chain_lightning", "ims_unlock_chain_lightning"),
            Map.entry("irons_spellbooks:charge", "ims_unlock_charge"),
            Map.entry("irons_spellbooks:ascension", "ims_unlock_ascension"),
            Map.entry("irons_spellbooks:thunderstorm", "ims_unlock_thunderstorm"),
            Map.entry("irons_spellbooks:lightning_bolt", "ims_unlock_lightning_bolt"),
            Map.entry("irons_spellbooks:icicle", "ims_unlock_icicle"),
            Map.entry("irons_spellbooks:ray_of_frost", "ims_unlock_ray_of_frost"),
            Map.entry("irons_spellbooks:cone_of_cold", "ims_unlock_cone_of_cold"),
            Map.entry("irons_spellbooks:frostwave", "ims_unlock_frostwave"),
            Map.entry("irons_spellbooks:ice_spikes", "ims_unlock_ice_spikes"),
            Map.entry("irons_spellbooks:ice_tomb", "ims_unlock_ice_tomb"),
            Map.entry("irons_spellbooks:snowball", "ims_unlock_snowball"),
            Map.entry("irons_spellbooks:ice_block", "ims_unlock_ice_block"),
            Map.entry("irons_spellbooks:frost_step", "ims_unlock_frost_step"),
            Map.entry("irons_spellbooks:summon_polar_bear", "ims_unlock_summon_polar_bear"),
            Map.entry("irons_spellbooks:blizzard", "ims_unlock_blizzard"),
            Map.entry("irons_spellbooks:frostbite", "ims_unlock_frostbite"),
            Map.entry("irons_spellbooks:poison_arrow", "ims_unlock_poison_arrow"),
            Map.entry("irons_spellbooks:poison_breath", "ims_unlock_poison_breath"),
            Map.entry("irons_spellbooks:acid_orb", "ims_unlock_acid_orb"),
            Map.entry("irons_spellbooks:oakskin", "ims_unlock_oakskin"),
            Map.entry("irons_spellbooks:gluttony", "ims_unlock_gluttony"),
            Map.entry("irons_spellbooks:poison_splash", "ims_unlock_poison_splash"),
            Map.entry("irons_spellbooks:root", "ims_unlock_root"),
            Map.entry("irons_spellbooks:stomp", "ims_unlock_stomp"),
            Map.entry("irons_spellbooks:firefly_swarm", "ims_unlock_firefly_swarm"),
            Map.entry("irons_spellbooks:earthquake", "ims_unlock_earthquake"),
            Map.entry("irons_spellbooks:spider_aspect", "ims_unlock_spider_aspect"),
            Map.entry("irons_spellbooks:blight", "ims_unlock_blight"),
            Map.entry("irons_spellbooks:touch_dig", "ims_unlock_touch_dig"),
            Map.entry("irons_spellbooks:guiding_bolt", "ims_unlock_guiding_bolt"),
            Map.entry("irons_spellbooks:wisp", "ims_unlock_wisp"),
            Map.entry("irons_spellbooks:blessing_of_life", "ims_unlock_blessing_of_life"),
            Map.entry("irons_spellbooks:divine_smite", "ims_unlock_divine_smite"),
            Map.entry("irons_spellbooks:healing_circle", "ims_unlock_healing_circle"),
            Map.entry("irons_spellbooks:fortify", "ims_unlock_fortify"),
            Map.entry("irons_spellbooks:heal", "ims_unlock_heal"),
            Map.entry("irons_spellbooks:sunbeam", "ims_unlock_sunbeam"),
            Map.entry("irons_spellbooks:greater_heal", "ims_unlock_greater_heal"),
            Map.entry("irons_spellbooks:cleanse", "ims_unlock_cleanse"),
            Map.entry("irons_spellbooks:haste", "ims_unlock_haste"),
            Map.entry("irons_spellbooks:angel_wing", "ims_unlock_angel_wing"),
            Map.entry("irons_spellbooks:firecracker", "ims_unlock_firecracker"),
            Map.entry("irons_spellbooks:fang_strike", "ims_unlock_fang_strike"),
            Map.entry("irons_spellbooks:throw", "ims_unlock_throw"),
            Map.entry("irons_spellbooks:shield", "ims_unlock_shield"),
            Map.entry("irons_spellbooks:fang_ward", "ims_unlock_fang_ward"),
            Map.entry("irons_spellbooks:scapegoat", "ims_unlock_scapegoat"),
            Map.entry("irons_spellbooks:summon_horse", "ims_unlock_summon_horse"),
            Map.entry("irons_spellbooks:gust", "ims_unlock_gust"),
            Map.entry("irons_spellbooks:lob_creeper", "ims_unlock_lob_creeper"),
            Map.entry("irons_spellbooks:spectral_hammer", "ims_unlock_spectral_hammer"),
            Map.entry("irons_spellbooks:arrow_volley", "ims_unlock_arrow_volley"),
            Map.entry("irons_spellbooks:chain_creeper", "ims_unlock_chain_creeper"),
            Map.entry("irons_spellbooks:invisibility", "ims_unlock_invisibility"),
            Map.entry("irons_spellbooks:summon_vex", "ims_unlock_summon_vex"),
            Map.entry("irons_spellbooks:fang_swirl", "ims_unlock_fang_swirl"),
            Map.entry("irons_spellbooks:slow", "ims_unlock_slow"),
            Map.entry("irons_spellbooks:wololo", "ims_unlock_wololo"),
            Map.entry("irons_spellbooks:eldritch_blast", "ims_unlock_eldritch_blast"),
            Map.entry("irons_spellbooks:telekinesis", "ims_unlock_telekinesis"),
            Map.entry("irons_spellbooks:planar_sight", "ims_unlock_planar_sight"),
            Map.entry("irons_spellbooks:sculk_tentacles", "ims_unlock_sculk_tentacles"),
            Map.entry("irons_spellbooks:sonic_boom", "ims_unlock_sonic_boom"),
            Map.entry("irons_spellbooks:abyssal_shroud", "ims_unlock_abyssal_shroud"),
            Map.entry("irons_spellbooks:pocket_dimension", "ims_unlock_pocket_dimension"),
            Map.entry("irons_spellbooks:magic_missile", "ims_unlock_magic_missile"),
            Map.entry("irons_spellbooks:shadow_slash", "ims_unlock_shadow_slash"),
            Map.entry("irons_spellbooks:dragon_breath", "ims_unlock_dragon_breath"),
            Map.entry("irons_spellbooks:teleport", "ims_unlock_teleport"),
            Map.entry("irons_spellbooks:recall", "ims_unlock_recall"),
            Map.entry("irons_spellbooks:starfall", "ims_unlock_starfall"),
            Map.entry("irons_spellbooks:magic_arrow", "ims_unlock_magic_arrow"),
            Map.entry("irons_spellbooks:echoing_strikes", "ims_unlock_echoing_strikes"),
            Map.entry("irons_spellbooks:counterspell", "ims_unlock_counterspell"),
            Map.entry("irons_spellbooks:summon_ender_chest", "ims_unlock_summon_ender_chest"),
            Map.entry("irons_spellbooks:summon_swords", "ims_unlock_summon_swords"),
            Map.entry("irons_spellbooks:evasion", "ims_unlock_evasion"),
            Map.entry("irons_spellbooks:portal", "ims_unlock_portal"),
            Map.entry("irons_spellbooks:gravity_fissure", "ims_unlock_gravity_fissure"),
            Map.entry("irons_spellbooks:black_hole", "ims_unlock_black_hole"),
            Map.entry("darkdoppelganger:summon_doppel_minion", "ims_unlock_summon_doppel_minion"),
            Map.entry("darkdoppelganger:doppel_portal", "ims_unlock_doppel_portal"),
            Map.entry("irons_spellbooks:ray_of_siphoning", "ims_unlock_ray_of_siphoning"),
            Map.entry("irons_spellbooks:blood_needles", "ims_unlock_blood_needles"),
            Map.entry("irons_spellbooks:blood_step", "ims_unlock_blood_step"),
            Map.entry("irons_spellbooks:devour", "ims_unlock_devour"),
            Map.entry("irons_spellbooks:raise_dead", "ims_unlock_raise_dead"),
            Map.entry("irons_spellbooks:wither_skull", "ims_unlock_wither_skull"),
            Map.entry("irons_spellbooks:acupuncture", "ims_unlock_acupuncture"),
            Map.entry("irons_spellbooks:blood_slash", "ims_unlock_blood_slash"),
            Map.entry("irons_spellbooks:heartstop", "ims_unlock_heartstop"),
            Map.entry("irons_spellbooks:sacrifice", "ims_unlock_sacrifice")
    );

    static {
        // This block must stay below the set declarations. Static initializers run in source
        // order, so moving it earlier would read sets that are still null.
        MANAGED_SPELLS.addAll(MANAGED_FIRE_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_LIGHTNING_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_ICE_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_NATURE_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_HOLY_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_EVOCATION_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_ELDRITCH_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_ENDER_SPELLS);
        MANAGED_SPELLS.addAll(MANAGED_BLOOD_SPELLS);
    }

    /**
     * Hooks up the three handlers at mod construction. Any registration failure throws from
     * registerListener and aborts construction.
     */
    public IronsMagicTreesBridge() {
        registerListener(this::onSpellPreCast);
        registerListener(this::onSpellCast);
        registerListener(this::onPlayerTick);
        // Startup log line written to standard output.
        System.out.println("[IronsMagicTreesBridge] Loaded Fire + Lightning + Ice + Nature + Holy + Evocation + Eldritch + Ender + Blood + Arcane Mastery bridge v1.11.36-new-spells-gravity-fissure-scapegoat.");
    }

    /**
     * Loads the NeoForge class by name and reads its static EVENT_BUS field. It then calls
     * addListener through the call helper, which picks a one-argument addListener whose parameter
     * type accepts the handler object. Any failure is wrapped in a RuntimeException.
     */
    private static <T> void registerListener(Consumer<T> handler) {
        try {
            Class<?> neoForge = Class.forName("net.neoforged.neoforge.common.NeoForge");
            // Field.get with a null receiver reads a static field.
            Object eventBus = neoForge.getField("EVENT_BUS").get(null);
            call(eventBus, "addListener", handler);
        } catch (Throwable e) {
            throw new RuntimeException("Iron's Magic Trees Bridge could not register NeoForge event listener safely", e);
        }
    }

    /**
     * Ignores events without a player and ids outside the two known namespaces. It then checks
     * three things in order: the rarity cap, the level cap and, for managed spells only, the
     * unlock tag. Both caps therefore also apply to unmanaged spells in the known namespaces. The
     * first failed check cancels the event, sends one chat message and ends the handler.
     */
    private void onSpellPreCast(SpellPreCastEvent event) {
        try {
            Object player = getPlayer(event);
            if (player == null) return;
            // String.valueOf turns a null id into "null", which normalizeSpellId maps to an empty
            // string; the empty id then fails isKnownSpellNamespace and the handler returns.
            String spellId = normalizeSpellId(String.valueOf(call(event, "getSpellId")));
            // The level falls back to 1 when the getter returns something that is neither a Number
            // nor text that parses as an int.
            int spellLevel = intValue(call(event, "getSpellLevel"), 1);
            if (!isKnownSpellNamespace(spellId)) {
                return;
            }

            // ensureStarter may run setup functions that add tags, so the tags are read again
            // afterwards and the checks see whatever those functions added.
            ensureStarter(player, getTags(player));
            Set<String> tags = getTags(player);

            // Example: a spell that is Rare (2) at this level, cast by a player whose only rarity
            // tag is ims_rarity_cap_uncommon (cap 1), is cancelled. The message names Uncommon as
            // the limit and Rare as the spell's rarity.
            int spellRarity = getSpellRarityValue(spellId, spellLevel);
            int rarityCap = getRarityCap(tags);
            if (spellRarity > rarityCap) {
                cancel(event);
                tell(player, "§cTa rzadkość zaklęcia jest zablokowana. Limit: §e" + rarityName(rarityCap) + "§c, zaklęcie: §e" + rarityName(spellRarity));
                return;
            }

            // Example: a level 3 cast by a player whose only level tag is ims_spell_level_cap_2
            // gives cap 2; since 3 > 2, the cast is cancelled.
            int levelCap = getSpellLevelCap(tags);
            if (spellLevel > levelCap) {
                cancel(event);
                tell(player, "§cTen poziom zaklęcia jest zablokowany. Limit: §e" + levelCap + "§c, zaklęcie: poziom §e" + spellLevel);
                return;
            }

            // An unmanaged spell in a known namespace is allowed once it fits both caps.
            if (!MANAGED_SPELLS.contains(spellId)) {
                return;
            }

            // A null lookup means the spell has no unlock requirement, so the cast proceeds.
            String unlockTag = SPELL_UNLOCK_TAGS.get(spellId);
            if (unlockTag != null && !tags.contains(unlockTag)) {
                cancel(event);
                tell(player, "§cNie odblokowałeś jeszcze zaklęcia: §e" + spellId);
            }
        } catch (Throwable e) {
            // Any reflective failure is logged and swallowed, so a cast whose checks could not
            // finish goes ahead uncancelled.
            System.out.println("[IronsMagicTreesBridge] SpellPreCast error: " + e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Runs for each cast event. It skips the cast if the player's cooldown for this spell and
     * level is still running; otherwise it grants XP and applies crown effects. Arcane always
     * receives the XP amount. Each school whose reported school id or spell set matches receives
     * the same amount. Because both tests are made per school, a spell listed in one set but
     * reported under another school earns XP in both categories.
     */
    private void onSpellCast(SpellOnCastEvent event) {
        try {
            Object player = getPlayer(event);
            if (player == null) return;

            String spellId = normalizeSpellId(String.valueOf(call(event, "getSpellId")));
            int spellLevel = intValue(call(event, "getSpellLevel"), 1);
            // The school is read before the namespace check; if this reflective lookup throws, the
            // handler ends in the catch block.
            String school = getSchoolId(event);
            if (!isKnownSpellNamespace(spellId)) return;

            // getUUID falls back to a name-based UUID built from the player's string form when the
            // getter does not return a UUID.
            UUID playerId = getUUID(player);
            long now = System.currentTimeMillis();
            int spellRarity = getSpellRarityValue(spellId, spellLevel);
            // The level is part of the key, so casting a spell at level 2 right after level 1
            // still earns XP. Example: firebolt level 1 at t=0 grants XP. Again at t=1000 it is
            // skipped, since 1000 < 1500. At t=1600 it grants XP and the stored time becomes 1600.
            String key = spellId + ":" + spellLevel;
            Map<String, Long> playerCooldowns = lastXp.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>());
            // A missing key defaults to 0, so a key's first cast passes, since the current epoch
            // time is far above 1500. A skipped cast does not refresh the timestamp.
            if (now - playerCooldowns.getOrDefault(key, 0L) < XP_COOLDOWN_MS) {
                return;
            }
            // The timestamp is stored before any command runs, so a failing XP command still uses
            // up the cooldown.
            playerCooldowns.put(key, now);

            // Example: a level 3 spell of Rare rarity (2) gives 3 * 3 = 9 XP to arcane and to each
            // matching school.
            int xpAmount = getSpellXpValue(spellLevel, spellRarity);
            // The command runs with the player as source, so @s resolves to that player.
            runCommandAs(player, "puffish_skills experience add @s " + ARCANE_CATEGORY + " " + xpAmount);

            if ("irons_spellbooks:fire".equals(school) || MANAGED_FIRE_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + FIRE_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:lightning".equals(school) || MANAGED_LIGHTNING_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + LIGHTNING_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:ice".equals(school) || MANAGED_ICE_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + ICE_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:nature".equals(school) || MANAGED_NATURE_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + NATURE_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:holy".equals(school) || MANAGED_HOLY_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + HOLY_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:evocation".equals(school) || MANAGED_EVOCATION_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + EVOCATION_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:eldritch".equals(school) || MANAGED_ELDRITCH_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + ELDRITCH_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:ender".equals(school) || MANAGED_ENDER_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + ENDER_CATEGORY + " " + xpAmount);
            }
            if ("irons_spellbooks:blood".equals(school) || MANAGED_BLOOD_SPELLS.contains(spellId)) {
                runCommandAs(player, "puffish_skills experience add @s " + BLOOD_CATEGORY + " " + xpAmount);
            }

            // Tags are read again here, so crown tags granted by the XP commands above already
            // count for this cast.
            applyTemporaryCrownEffects(player, getTags(player), school, spellId);
        } catch (Throwable e) {
            System.out.println("[IronsMagicTreesBridge] SpellOnCast error: " + e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Gives a vanilla effect for each crown tag the player holds whose school matches the cast,
     * using the same school-or-set test as XP. The arguments after the duration are amplifier 0
     * (effect level I) and true to hide particles. Only the fire, lightning and holy crowns act
     * here; the ice crown is handled per tick.
     */
    private static void applyTemporaryCrownEffects(Object player, Set<String> tags, String school, String spellId) {
        if (player == null || tags == null) return;

        if (tags.contains("ims_fire_crown") && ("irons_spellbooks:fire".equals(school) || MANAGED_FIRE_SPELLS.contains(spellId))) {
            runCommandAs(player, "effect give @s minecraft:fire_resistance " + FIRE_CROWN_SECONDS + " 0 true");
        }
        if (tags.contains("ims_lightning_crown") && ("irons_spellbooks:lightning".equals(school) || MANAGED_LIGHTNING_SPELLS.contains(spellId))) {
            runCommandAs(player, "effect give @s minecraft:speed " + LIGHTNING_CROWN_SECONDS + " 0 true");
        }
        if (tags.contains("ims_holy_crown") && ("irons_spellbooks:holy".equals(school) || MANAGED_HOLY_SPELLS.contains(spellId))) {
            runCommandAs(player, "effect give @s minecraft:regeneration " + HOLY_CROWN_SECONDS + " 0 true");
        }
    }

    /**
     * After every player tick, holders of ims_ice_crown get their frozen ticks reset, so freezing
     * built up during that tick is cleared at its end.
     */
    private void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            Object player = call(event, "getEntity");
            if (player == null) return;

            // Any failure is logged on every tick it happens.
            Set<String> tags = getTags(player);
            if (tags.contains("ims_ice_crown")) {
                clearFrozenTicks(player);
            }
        } catch (Throwable e) {
            System.out.println("[IronsMagicTreesBridge] PlayerTick error: " + e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Called on each pre-cast. A player without ims_magic_system_ready gets only the setup
     * function on this call, with no migration checks. Once the ready tag exists, each school
     * whose entry spell's unlock tag is missing gets its start function. The checks are
     * independent, so one call may run several functions.
     */
    private static void ensureStarter(Object player, Set<String> tags) {
        if (!tags.contains("ims_magic_system_ready")) {
            runCommandAs(player, "function irons_magic_trees:setup_player");
            return;
        }

        // Each test uses the entry spell of one school; fire has no migration check here.
        if (!tags.contains("ims_unlock_electrocute")) {
            runCommandAs(player, "function irons_magic_trees:migrate_lightning_start");
        }
        if (!tags.contains("ims_unlock_icicle")) {
            runCommandAs(player, "function irons_magic_trees:migrate_ice_start");
        }
        if (!tags.contains("ims_unlock_poison_arrow")) {
            runCommandAs(player, "function irons_magic_trees:migrate_nature_start");
        }
        if (!tags.contains("ims_unlock_guiding_bolt")) {
            runCommandAs(player, "function irons_magic_trees:migrate_holy_start");
        }
        if (!tags.contains("ims_unlock_firecracker")) {
            runCommandAs(player, "function irons_magic_trees:migrate_evocation_start");
        }
        if (!tags.contains("ims_unlock_eldritch_blast")) {
            runCommandAs(player, "function irons_magic_trees:migrate_eldritch_start");
        }
        if (!tags.contains("ims_unlock_magic_missile")) {
            runCommandAs(player, "function irons_magic_trees:migrate_ender_start");
        }
        if (!tags.contains("ims_unlock_ray_of_siphoning")) {
            runCommandAs(player, "function irons_magic_trees:migrate_blood_start");
        }
    }

    /**
     * Tries setTicksFrozen(0) first and returns if it succeeds. setRemainingFireTicks(0) is tried
     * only when that call throws, and a failure of either is ignored.
     */
    private static void clearFrozenTicks(Object player) {
        try {
            call(player, "setTicksFrozen", 0);
            return;
        } catch (Throwable ignored) {
        }
        try {
            call(player, "setRemainingFireTicks", 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The cap is the highest level tag present, not a count: checks run in ascending order and
     * later matches overwrite earlier ones. Example: tags cap_2 and cap_5 give 5; no tags give 1;
     * cap_10 alone gives 10.
     */
    private static int getSpellLevelCap(Set<String> tags) {
        int cap = 1;
        if (tags.contains("ims_spell_level_cap_2")) cap = 2;
        if (tags.contains("ims_spell_level_cap_3")) cap = 3;
        if (tags.contains("ims_spell_level_cap_4")) cap = 4;
        if (tags.contains("ims_spell_level_cap_5")) cap = 5;
        if (tags.contains("ims_spell_level_cap_6")) cap = 6;
        if (tags.contains("ims_spell_level_cap_7")) cap = 7;
        if (tags.contains("ims_spell_level_cap_8")) cap = 8;
        if (tags.contains("ims_spell_level_cap_9")) cap = 9;
        if (tags.contains("ims_spell_level_cap_10")) cap = 10;
        return cap;
    }

    /**
     * Uses the same highest-tag-wins scheme on 0..4, with numbers matching rarityName. With no tag
     * only Common (0) spells pass the rarity check.
     */
    private static int getRarityCap(Set<String> tags) {
        int cap = 0; // common only by default
        if (tags.contains("ims_rarity_cap_uncommon")) cap = 1;
        if (tags.contains("ims_rarity_cap_rare")) cap = 2;
        if (tags.contains("ims_rarity_cap_epic")) cap = 3;
        if (tags.contains("ims_rarity_cap_legendary")) cap = 4;
        return cap;
    }

    /**
     * Reads the spell's rarity at the given level through the spell registry, clamped to 0..4. If
     * getRarity(int) cannot be called, it uses getMinRarity instead. An unknown spell (null) or
     * any outer failure yields 0, so an unreadable rarity never blocks a cast on rarity and gives
     * the lowest XP multiplier.
     */
    private static int getSpellRarityValue(String spellId, int spellLevel) {
        try {
            Class<?> spellRegistry = Class.forName("io.redspace.ironsspellbooks.api.registry.SpellRegistry");
            // Passing a Class makes call invoke the static getSpell.
            Object spell = call(spellRegistry, "getSpell", spellId);
            if (spell == null) return 0;

            try {
                Object rarity = call(spell, "getRarity", spellLevel);
                // The clamp keeps values inside the range the caps and rarityName use; for
                // example, 7 becomes 4 and -1 becomes 0.
                return Math.max(0, Math.min(4, intValue(call(rarity, "getValue"), 0)));
            } catch (Throwable ignoredLevelRarity) {
                return Math.max(0, Math.min(4, intValue(call(spell, "getMinRarity"), 0)));
            }
        } catch (Throwable e) {
            // Logs only the first failure per spell id; later failures for the same id return 0
            // silently.
            if (RARITY_WARNED.add(spellId)) {
                System.out.println("[IronsMagicTreesBridge] Could not read rarity for " + spellId + " level " + spellLevel + ": " + e);
            }
            return 0;
        }
    }

    /**
     * XP is max(1, level) times the clamp of rarity + 1 to 1..5. Example: level 1 Common gives 1 *
     * 1 = 1, level 5 Legendary gives 5 * 5 = 25, and a level of 0 or below counts as 1.
     */
    private static int getSpellXpValue(int spellLevel, int rarity) {
        return Math.max(1, spellLevel) * Math.max(1, Math.min(5, rarity + 1));
    }

    /**
     * Any value outside 1..4, negatives included, reads as Common.
     */
    private static String rarityName(int rarity) {
        return switch (rarity) {
            case 1 -> "Uncommon";
            case 2 -> "Rare";
            case 3 -> "Epic";
            case 4 -> "Legendary";
            default -> "Common";
        };
    }

    /**
     * Both cast handlers stop here for null, empty or foreign-namespace ids.
     */
    private static boolean isKnownSpellNamespace(String spellId) {
        return spellId != null && (spellId.startsWith("irons_spellbooks:") || spellId.startsWith("darkdoppelganger:"));
    }

    /**
     * Maps null, blank or the literal text "null" to "" and keeps ids that already contain a
     * colon. Bare paths get a namespace: the two doppel names get darkdoppelganger and any other
     * gets irons_spellbooks. Example: "fireball" becomes "irons_spellbooks:fireball".
     */
    private static String normalizeSpellId(String spellId) {
        if (spellId == null || spellId.isBlank() || "null".equals(spellId)) return "";
        if (spellId.contains(":")) return spellId;
        if ("summon_doppel_minion".equals(spellId) || "doppel_portal".equals(spellId)) {
            return "darkdoppelganger:" + spellId;
        }
        return "irons_spellbooks:" + spellId;
    }

    /**
     * Returns "" when the event has no school object. A null id becomes "null" through
     * String.valueOf, which matches no school constant.
     */
    private static String getSchoolId(Object event) throws Exception {
        Object school = call(event, "getSchoolType");
        if (school == null) return "";
        return String.valueOf(call(school, "getId"));
    }

    /**
     * Tries getEntity and falls back to getPlayer; if both throw, the second exception reaches the
     * caller's catch block.
     */
    private static Object getPlayer(Object event) throws Exception {
        try {
            return call(event, "getEntity");
        } catch (Throwable ignored) {
            return call(event, "getPlayer");
        }
    }

    /**
     * Returns getTags's result when it is a Set, otherwise an empty set, so every tag check then
     * fails. The unchecked cast assumes the elements are Strings.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getTags(Object player) throws Exception {
        Object tags = call(player, "getTags");
        return tags instanceof Set<?> ? (Set<String>) tags : Collections.emptySet();
    }

    private static UUID getUUID(Object player) throws Exception {
        Object uuid = call(player, "getUUID");
        // Java's pattern match binds playerId only when the result really is a UUID.
        return uuid instanceof UUID playerId ? playerId : UUID.nameUUIDFromBytes(String.valueOf(player).getBytes());
    }

    /**
     * Tries setCanceled and then setCancelled; if neither can be called, the event is left as it
     * was and nothing is reported.
     */
    private static void cancel(Object event) {
        try {
            call(event, "setCanceled", true);
        } catch (Throwable ignored) {
            try {
                call(event, "setCancelled", true);
            } catch (Throwable ignoredToo) {
            }
        }
    }

    /**
     * Wraps the text in a JSON text component for tellraw after escaping backslashes and quotes,
     * so a quote in a spell id cannot break the JSON.
     */
    private static void tell(Object player, String text) {
        runCommandAs(player, "tellraw @s {\"text\":\"" + escapeJson(text) + "\"}");
    }

    /**
     * Builds the player's command source, then applies suppressed output and permission level 4,
     * skipping each step whose method cannot be called. It finds the server through getServer or a
     * field named server and runs the command through performPrefixedCommand. It returns quietly
     * when no server is found and logs any other failure with the command text.
     */
    private static void runCommandAs(Object player, String command) {
        try {
            Object source = call(player, "createCommandSourceStack");
            try { source = call(source, "withSuppressedOutput"); } catch (Throwable ignored) {}
            // Level 4 is the highest vanilla permission level, so commands such as function and
            // effect run even when the player is not an operator.
            try { source = call(source, "withPermission", 4); } catch (Throwable ignored) {}

            Object server;
            try {
                server = call(player, "getServer");
            } catch (Throwable ignored) {
                server = getField(player, "server");
            }
            if (server == null) return;

            Object commands = call(server, "getCommands");
            // findMethod matches only the name and a two-parameter count, ignoring parameter
            // types; if nothing matches, the command is silently not run.
            Method method = findMethod(commands.getClass(), "performPrefixedCommand", 2);
            if (method != null) {
                method.invoke(commands, source, command);
            }
        } catch (Throwable e) {
            System.out.println("[IronsMagicTreesBridge] Command failed: /" + command + " :: " + e);
        }
    }

    /**
     * A Class target means a static call on that class with a null receiver; any other object gets
     * an instance call on its runtime class. As a result, methods of java.lang.Class itself cannot
     * be reached through this helper. Exceptions thrown by the invoked method arrive wrapped in
     * InvocationTargetException.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> staticType ? staticType : target.getClass();
        Method found = findCompatibleMethod(type, method, args);
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + "." + method + "/" + args.length);
        }
        // setAccessible lets the helper call non-public methods found in the declared-methods
        // pass.
        found.setAccessible(true);
        return found.invoke(target instanceof Class<?> ? null : target, args);
    }

    /**
     * Public methods, including inherited ones, are searched first; only when none fits are
     * declared methods of the class and each superclass tried. This order makes a public overload
     * win over a non-public one.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object... args) {
        Method exact = findCompatibleMethodIn(type, name, args, true);
        if (exact != null) return exact;
        return findCompatibleMethodIn(type, name, args, false);
    }

    /**
     * In public mode the loop runs once, because getMethods already includes inherited public
     * members. In declared mode it walks up the superclass chain. It returns the first name, count
     * and type match, and reflection returns methods in no particular order, so the winner among
     * several fitting overloads is not fixed.
     */
    private static Method findCompatibleMethodIn(Class<?> type, String name, Object[] args, boolean publicOnly) {
        Class<?> current = type;
        while (current != null) {
            Method[] methods = publicOnly ? current.getMethods() : current.getDeclaredMethods();
            for (Method method : methods) {
                if (!method.getName().equals(name)) continue;
                if (method.getParameterCount() != args.length) continue;
                if (areArgumentsCompatible(method.getParameterTypes(), args)) return method;
            }
            current = publicOnly ? null : current.getSuperclass();
        }
        return null;
    }

    /**
     * Each argument must be assignable to its parameter, with primitive parameters compared
     * through their wrapper class; a null argument matches any reference parameter but no
     * primitive. Example: withPermission(4) boxes 4 to Integer, which matches an int parameter.
     * There is no widening, so an Integer argument does not match a long parameter.
     */
    private static boolean areArgumentsCompatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            Class<?> wrapped = wrapPrimitive(params[i]);
            if (arg == null) {
                if (params[i].isPrimitive()) return false;
                continue;
            }
            if (!wrapped.isAssignableFrom(arg.getClass())) return false;
        }
        return true;
    }

    /**
     * Maps each primitive to its wrapper so isAssignableFrom can be used on boxed arguments;
     * reference types are returned unchanged.
     */
    private static Class<?> wrapPrimitive(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == void.class) return Void.class;
        return type;
    }

    /**
     * For each class from the runtime type upward, checks public methods and then declared ones,
     * returning the first with that name and parameter count; returns null when none is found.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
            }
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the field declared nearest the runtime class, or null when no class in the chain
     * declares it. setAccessible lets it read private fields.
     */
    private static Object getField(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * A Number is truncated through intValue, so 2.9 gives 2. Anything else is parsed from its
     * string form; null becomes "null", which fails to parse and returns the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number number) return number.intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Escapes only backslash and double quote. Backslashes are replaced first so the backslashes
     * added for quotes are not doubled; for example, a"b becomes a\"b.
     */
    private static String escapeJson(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
