// Part of the Paper server stand-in (stubs/): the console host that loads and drives the plugin as its server does.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Starts the stand-in server in target/console with a flat world "world", enables the plugin and
 * reads lines from standard input until its end, then disables the plugin. Lines:
 * op NAME | NAME /COMMAND | console /COMMAND | tick [N] | NAME attack OTHER DAMAGE | NAME move X Y Z |
 * NAME break X Y Z | NAME place X Y Z MATERIAL | NAME loot X Y Z | NAME quit | block X Y Z MATERIAL
 */
public final class ConsoleHost {
    private static final Map<String, int[]> printed = new HashMap<>();

    private ConsoleHost() {}

    public static void main(String[] args) throws Exception {
        Server s = Server.start(new File("target/console"));
        s.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) run(s, line.trim());
            } catch (RuntimeException ex) {
                System.out.println("! " + ex);
            }
            print(s);
        }
        s.disable();
        print(s);
    }

    private static void run(Server s, String line) {
        String[] w = line.split("\\s+");
        World world = s.getWorld("world");
        if (w[0].equals("tick")) {
            s.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
        } else if (w[0].equals("op")) {
            s.join(w[1]).setOp(true);
        } else if (w[0].equals("block")) {
            block(world, w, 1).setType(material(w[4]));
        } else if (w[1].startsWith("/")) {
            String cmd = line.substring(line.indexOf('/') + 1);
            s.dispatch(w[0].equals("console") ? s.getConsoleSender() : s.join(w[0]), cmd);
        } else {
            Player p = s.join(w[0]);
            switch (w[1]) {
                case "attack" -> s.attack(p, s.join(w[2]), Double.parseDouble(w[3]));
                case "move" -> s.move(p, new Location(world, num(w[2]), num(w[3]), num(w[4])));
                case "break" -> s.breakBlock(p, block(world, w, 2));
                case "place" -> s.place(p, block(world, w, 2), material(w[5]));
                case "loot" -> s.loot(p, block(world, w, 2));
                case "quit" -> s.quit(p);
                default -> System.out.println("! Unknown line: " + line);
            }
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt((int) Math.floor(num(w[i])), (int) Math.floor(num(w[i + 1])), (int) Math.floor(num(w[i + 2])));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    /** Prints what each player (and the console) received since the last line. */
    private static void print(Server s) {
        show("console", s.getConsoleSender().messages, List.of(), List.of());
        for (Player p : s.getOnlinePlayers()) show(p.getName(), p.messages, p.titles, p.actionBars);
    }

    private static void show(String who, List<Component> messages, List<Title> titles, List<Component> bars) {
        int[] n = printed.computeIfAbsent(who, k -> new int[3]);
        for (; n[0] < messages.size(); n[0]++) System.out.println(who + ": " + plain(messages.get(n[0])));
        for (; n[1] < titles.size(); n[1]++) {
            Title t = titles.get(n[1]);
            System.out.println(who + " [title] " + plain(t.title()) + " | " + plain(t.subtitle()));
        }
        if (bars.size() > n[2]) {
            n[2] = bars.size();
            System.out.println(who + " [action bar] " + plain(bars.get(bars.size() - 1)));
        }
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
