// Stand-in for Minecraft 1.21.1 SoundManager (intermediary class_1144): there is no sound here.
package net.minecraft;

public class class_1144 {
    public void play(String sound) {}
}
