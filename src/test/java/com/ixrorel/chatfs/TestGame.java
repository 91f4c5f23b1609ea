package com.ixrorel.chatfs;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in game booted once for all tests, as the launcher boots it: Alice plays, Bob is on the server. */
public final class TestGame {
    public static final File DIR;
    public static final File DOWNLOADS;
    public static final Main GAME;

    static {
        try {
            DIR = Files.createTempDirectory("chatfs-game").toFile();
            DOWNLOADS = new File(DIR, "downloads");
            DOWNLOADS.mkdirs();
            new File(DIR, "config").mkdirs();
            Files.writeString(new File(DIR, "config/chatfs.json").toPath(), "{\"downloadFolder\": \"" + DOWNLOADS.getAbsolutePath() + "\"}");
            GAME = Main.boot(DIR, "Alice", List.of("Bob"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {}

    /** Lines of input as the launcher takes them; the game then settles. */
    static void play(String... lines) throws Exception {
        for (String line : lines) GAME.input(line);
        GAME.settle();
    }

    static class_437 screen() { return GAME.client.field_1755; }

    static String screenName() { return screen() == null ? "none" : screen().getClass().getSimpleName(); }

    static List<String> aliceChat() { return GAME.client.field_1705.method_1743().messages().stream().map(class_2561::getString).toList(); }

    static List<String> bobChat() { return GAME.server.getPlayer("Bob").received.stream().map(class_2561::getString).toList(); }

    static String lastAlice() { List<String> chat = aliceChat(); return chat.get(chat.size() - 1); }

    /** The texts the open screen draws, as a player reads them. */
    static List<String> drawnText() {
        List<String> drawn = new ArrayList<>();
        screen().method_25394(new class_332(new BufferedImage(427, 240, BufferedImage.TYPE_INT_ARGB), 1) {
            @Override
            public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
                drawn.add(text.getString());
                return super.method_51439(renderer, text, x, y, color, shadow);
            }
        }, 0, 0, 0);
        return drawn;
    }

    /** Clicks, on the chat screen, the part that runs a command of the newest of the last three lines that has one. */
    static void clickChatCommand() throws Exception {
        play("!chat");
        for (int y = 240 - 40 + 3; y > 240 - 40 - 3 * 9; y -= 9) {
            for (int x = 4; x < 420; x++) {
                class_2583 style = GAME.client.field_1705.method_1743().method_1816(x, y, 240);
                if (style != null && style.clickEvent != null) {
                    play("!click " + x + " " + y);
                    return;
                }
            }
        }
        fail("no clickable part in " + lastAlice());
    }

    /** The text of the open screen's n-th text box. */
    static String fieldText(int n) {
        return screen().method_25396().stream().filter(w -> w instanceof class_342).map(w -> ((class_342) w).method_1882()).toList().get(n);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            GAME.tick();
            Thread.sleep(20);
        }
    }
}
