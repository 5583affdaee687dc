// The host's part, as a short example: it constructs the mod once, as NeoForge does, makes one player
// on the stand-in server and turns each line of standard input into what the game would do.
package example;

import com.garvotia.ironsmagictrees.IronsMagicTreesBridge;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

/**
 * Stands in for the game: it constructs the mod once, then turns each line of standard input into
 * events or commands for one player. A cast posts its cast event only if the pre-cast event stays
 * uncanceled, and tick posts one player tick. At the end it prints the tags, sorted.
 */
public final class RunMod {
    public static void main(String[] args) throws IOException {
        new IronsMagicTreesBridge();
        ServerPlayer player = new ServerPlayer(new MinecraftServer());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "cast" -> cast(player, words);
                    case "freeze" -> player.setTicksFrozen(Integer.parseInt(words[1]));
                    case "tick" -> {
                        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                        System.out.println("ticks frozen: " + player.getTicksFrozen());
                    }
                    default -> player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println("usage: cast <spellId> <level> <schoolId> [rarity 0-4] | freeze <ticks> | tick | <command>");
            }
        }
        System.out.println("tags: " + String.join(" ", new TreeSet<>(player.getTags())));
    }

    /** As Iron's Spells does: the cast happens only when the pre-cast event was not canceled. */
    private static void cast(ServerPlayer player, String[] words) {
        int level = Integer.parseInt(words[2]);
        SchoolType school = new SchoolType(words[3]);
        if (words.length > 4) {
            SpellRegistry.register(words[1], SpellRarity.values()[Integer.parseInt(words[4])]);
        }
        boolean canceled = NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, words[1], level)).isCanceled();
        if (!canceled) {
            NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, words[1], level, school));
        }
        System.out.println("cast " + words[1] + ": " + (canceled ? "canceled" : "cast"));
    }
}
