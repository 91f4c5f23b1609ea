// Stand-in for Minecraft 1.21.1 MinecraftClient (intermediary class_310): the game folder, the player,
// the HUD, the current screen, and the queue of tasks the render thread runs each tick.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.io.File;

public class class_310 extends class_1255 {
    private static class_310 instance;

    public final File field_1697; // runDirectory
    public class_746 field_1724; // player
    public final class_329 field_1705 = new class_329(); // inGameHud
    public final class_327 field_1772 = new class_327(); // textRenderer
    public class_437 field_1755; // currentScreen
    public MinecraftServer server;
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041(427, 240);

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** setScreen */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1060 method_1531() { return textureManager; }
    public class_1144 method_1483() { return soundManager; }
    public boolean method_1569() { return true; }
    public class_1041 method_22683() { return window; }
}
