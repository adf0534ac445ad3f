// Stand-in server start (no registry serves a Minecraft server): runs a StandInServer in a folder with the
// plug-ins of <folder>/plugins, ticks 20 times a second and takes commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.Material;

public final class Main {
    private static final String USAGE = "Lines: join <name> [op] | quit <name> | move <name> <x> <y> <z> [air] [<yaw> <pitch>] | look <name> <yaw> <pitch>"
            + " | attack <name> <target> | block <x> <y> <z> <MATERIAL> | as <name> <command> | sleep <ms> | stop | <console command>";

    private final StandInServer server;

    private Main(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        new File(folder, "plugins").mkdirs();
        StandInServer server = new StandInServer(folder);
        server.loadPlugins();
        server.enablePlugins();
        server.print("Stand-in server ready in " + folder.getAbsolutePath() + ". " + USAGE);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readInput(lines), "Stand-in console reader");
        reader.setDaemon(true);
        reader.start();

        Main main = new Main(server);
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.print("Stopping server");
                    server.shutdown();
                    System.exit(0);
                }
                main.handle(line.trim());
            }
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            // A Minecraft server runs ticks back to back to make up a short delay; here a late
            // tick moves the schedule to now, so missed ticks are dropped.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    /** Hands each line to the main thread; "sleep <ms>" waits here; the end of input stops the server. */
    private static void readInput(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("sleep") && parts.length == 2 && parts[1].matches("\\d+")) Thread.sleep(Long.parseLong(parts[1]));
                else lines.add(line);
            }
        } catch (Exception ignored) {
        }
        lines.add("stop");
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join":
                    // A Minecraft server admits a second login under an online name and kicks the
                    // first player; here the join is refused.
                    if (a.length < 2 || a.length > 3 || (a.length == 3 && !a[2].equals("op"))) usage("join <name> [op]");
                    else if (server.getPlayer(a[1]) != null) server.print(a[1] + " is already online");
                    else server.join(a[1], a.length == 3);
                    break;
                case "quit":
                    if (a.length != 2) usage("quit <name>");
                    else if (!server.quit(a[1])) server.print("No such player: " + a[1]);
                    break;
                case "move":
                    boolean air = a.length > 5 && a[5].equals("air");
                    int facing = a.length - (air ? 6 : 5);
                    if (a.length < 5 || (facing != 0 && facing != 2)) usage("move <name> <x> <y> <z> [air] [<yaw> <pitch>]");
                    else if (player(a[1]) != null) {
                        StandInPlayer player = player(a[1]);
                        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
                        if (facing == 0) server.move(player, x, y, z, !air);
                        else server.move(player, x, y, z, Float.parseFloat(a[a.length - 2]), Float.parseFloat(a[a.length - 1]), !air);
                    }
                    break;
                case "look":
                    if (a.length != 4) usage("look <name> <yaw> <pitch>");
                    else if (player(a[1]) != null) server.look(player(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                    break;
                case "attack":
                    if (a.length != 3) usage("attack <name> <target>");
                    else if (player(a[1]) != null && player(a[2]) != null) server.attack(player(a[1]), player(a[2]));
                    break;
                case "block":
                    if (a.length != 5) usage("block <x> <y> <z> <MATERIAL>");
                    else if (Material.getMaterial(a[4].toUpperCase()) == null) server.print("Unknown material: " + a[4]);
                    else server.setBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.getMaterial(a[4].toUpperCase()));
                    break;
                case "as":
                    if (a.length < 3) usage("as <name> <command>");
                    else if (player(a[1]) != null) player(a[1]).performCommand(line.split("\\s+", 3)[2]);
                    break;
                case "sleep":
                    usage("sleep <ms>");
                    break;
                default:
                    server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (NumberFormatException e) {
            server.print("Bad number in: " + line);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayer(name);
        if (player == null) server.print("No such player: " + name);
        return player;
    }

    private void usage(String form) {
        server.print("Usage: " + form);
    }
}
