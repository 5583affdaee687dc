// Stand-in for Minecraft's command dispatcher. It records and prints every command; it carries out
// "tag @s add <tag>" and "function <namespace>:<path>" (read from data/<namespace>/function/ on the
// classpath). Every other command, such as tellraw, effect or puffish_skills, is only recorded.
package net.minecraft.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Commands {
    private final List<String> history = new ArrayList<>();

    /** Every command given so far, in order, functions' lines included. */
    public List<String> getHistory() {
        return history;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        history.add(command);
        System.out.println("/" + command);
        String[] words = command.trim().split("\\s+");
        if (words.length == 4 && words[0].equals("tag") && words[1].equals("@s") && words[2].equals("add")) {
            source.getPlayer().getTags().add(words[3]);
        } else if (words.length == 2 && words[0].equals("function")) {
            runFunction(source, words[1]);
        }
    }

    private void runFunction(CommandSourceStack source, String id) {
        String[] parts = id.split(":", 2);
        String path = parts.length == 2 ? "data/" + parts[0] + "/function/" + parts[1] + ".mcfunction" : "";
        InputStream stream = Commands.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            System.out.println("Unknown function " + id);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    performPrefixedCommand(source, line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
