// Stand-in for the game's start: boots the client with its integrated server in the game folder, loads
// the mods as Fabric does, then reads standard input a line at a time (see README.md):
//   text or /command       typed into chat and sent by this player
//   OTHER: text            typed by the other player OTHER
//   !chat                  opens the chat screen
//   !click X Y | !press X Y | !drag X Y | !release X Y    the mouse, in GUI units (427 x 240)
//   !key [ctrl+][shift+][alt+]NAME    a key (escape, enter, tab, backspace, a letter, or a GLFW code)
//   !type TEXT             typed characters
//   !suggest TEXT          prints the completions of a command being typed
//   !wait SECONDS          lets the game run
// After each line it runs the queued tasks, prints new chat lines, and writes the open screen as a PNG.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final String EOF = "\u0000EOF";
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259);
    private static Main instance;

    public final class_310 client;
    public final MinecraftServer server;
    private int mouseX, mouseY;
    private class_437 lastScreen;

    private Main(class_310 client, MinecraftServer server) {
        this.client = client;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File gameDir = new File("."), screenshot = null;
        String username = "Player";
        List<String> others = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = new File(args[i + 1]);
                case "--username" -> username = args[i + 1];
                case "--player" -> others.add(args[i + 1]);
                case "--screenshot" -> screenshot = new File(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Main game = boot(gameDir, username, others);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // End of input.
            }
            lines.add(EOF);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        for (String line; !EOF.equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
            if (line != null) game.input(line);
            if (game.tick() | line != null && screenshot != null) game.writeScreenshot(screenshot);
        }
        game.settle();
        if (screenshot != null) game.writeScreenshot(screenshot);
        System.exit(0);
    }

    /** Boots the game once per JVM: mods found and mixed in, client, server and players, entrypoints, commands. */
    public static synchronized Main boot(File gameDir, String username, List<String> others) throws Exception {
        if (instance != null) return instance;
        FabricLoaderImpl.INSTANCE.discover();
        gameDir.mkdirs();
        class_310 client = new class_310(gameDir.getAbsoluteFile());
        MinecraftServer server = new MinecraftServer();
        client.server = server;
        server.players.add(new class_3222(server, profile(username), true));
        for (String other : others) server.players.add(new class_3222(server, profile(other), false));
        client.field_1724 = new class_746(username, new class_634(server, username));
        FabricLoaderImpl.INSTANCE.runEntrypoints();
        class_7157 registryAccess = new class_7157() {};
        CommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(server.dispatcher, registryAccess, class_2170.class_5364.INTEGRATED));
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(ClientCommandManager.getActiveDispatcher(), registryAccess));
        return instance = new Main(client, server);
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** One line of input, as described at the top of this file. */
    public void input(String line) throws ReflectiveOperationException, InterruptedException {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        class_437 screen = client.field_1755;
        switch (w[0]) {
            case "!chat" -> client.method_1507((class_437) Class.forName("net.minecraft.class_408").getConstructor(String.class).newInstance(""));
            case "!click", "!press", "!drag", "!release" -> {
                String[] xy = rest.trim().split("\\s+");
                int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
                int dx = x - mouseX, dy = y - mouseY;
                mouseX = x;
                mouseY = y;
                if (screen == null) return;
                if (!w[0].equals("!release") && !w[0].equals("!drag")) screen.method_25402(x, y, 0);
                if (w[0].equals("!drag")) screen.method_25403(x, y, 0, dx, dy);
                if (!w[0].equals("!press") && !w[0].equals("!drag")) screen.method_25406(x, y, 0);
            }
            case "!key" -> {
                int modifiers = 0;
                String key = rest.trim().toLowerCase();
                for (String[] m : new String[][]{{"shift+", "1"}, {"ctrl+", "2"}, {"alt+", "4"}}) {
                    if (key.contains(m[0])) {
                        modifiers |= Integer.parseInt(m[1]);
                        key = key.replace(m[0], "");
                    }
                }
                int code = KEYS.containsKey(key) ? KEYS.get(key) : key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : Integer.parseInt(key);
                client.method_22683().heldModifiers = modifiers;
                if (screen != null) screen.method_25404(code, 0, modifiers);
                client.method_22683().heldModifiers = 0;
            }
            case "!type" -> {
                if (screen != null) for (char c : rest.toCharArray()) screen.method_25400(c, 0);
            }
            case "!suggest" -> {
                String typed = rest.startsWith("/") ? rest.substring(1) : rest;
                List<String> list = ClientCommandManager.getActiveDispatcher().handles(typed)
                        ? ClientCommandManager.getActiveDispatcher().getCompletionSuggestions(typed, null).getList()
                        : server.dispatcher.getCompletionSuggestions(typed, new class_2168(server, server.players.get(0))).getList();
                System.out.println("[suggestions] " + String.join(" | ", list));
            }
            case "!wait" -> {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest.trim()) * 1000);
                while (System.currentTimeMillis() < end) {
                    tick();
                    Thread.sleep(20);
                }
            }
            default -> {
                class_3222 other = w.length > 1 && w[0].endsWith(":") ? server.getPlayer(w[0].substring(0, w[0].length() - 1)) : null;
                if (other != null && !other.local) {
                    if (rest.startsWith("/")) server.execute(() -> server.runCommand(other, rest.substring(1)));
                    else server.execute(() -> server.chat(other.profile.getName(), rest));
                } else if (line.startsWith("/")) {
                    client.field_1724.field_3944.method_45730(line.substring(1));
                } else if (!line.isBlank()) {
                    client.field_1724.field_3944.method_45729(line);
                }
            }
        }
        tick();
    }

    /** One game tick: the server's tasks, the client's tasks and the screen's tick; true if anything ran or changed. */
    public boolean tick() {
        boolean ran = server.runTasks() | client.runTasks();
        if (client.field_1755 != null) client.field_1755.method_25393();
        ran |= client.runTasks();
        if (client.field_1755 != lastScreen) {
            lastScreen = client.field_1755;
            System.out.println("[screen] " + (lastScreen == null ? "none" : lastScreen.getClass().getSimpleName()));
            ran = true;
        }
        return ran;
    }

    /** Lets the game run until nothing is queued and no worker thread of the mod is left running. */
    public void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300 || workersRunning()) {
            if (tick()) quietSince = System.currentTimeMillis();
            Thread.sleep(20);
        }
    }

    private static boolean workersRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && !t.isDaemon() && t != Thread.currentThread()
                && !t.getName().startsWith("AWT") && !t.getName().equals("DestroyJavaVM"));
    }

    /** The open screen drawn at GUI scale 2 over a plain world background. */
    public BufferedImage screenshot() {
        int width = client.method_22683().method_4486(), height = client.method_22683().method_4502();
        BufferedImage image = new BufferedImage(width * 2, height * 2, BufferedImage.TYPE_INT_RGB);
        class_332 context = new class_332(image, 2);
        context.method_25296(0, 0, width, height, 0xFF7BA4D9, 0xFF5D8A3A);
        if (client.field_1755 != null) client.field_1755.method_25394(context, mouseX, mouseY, 0);
        return image;
    }

    public void writeScreenshot(File file) throws IOException {
        if (client.field_1755 != null) ImageIO.write(screenshot(), "png", file);
    }
}
