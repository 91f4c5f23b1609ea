// Stand-in for Minecraft 1.21.1 GuiNavigationPath (intermediary class_8016).
package net.minecraft;

public interface class_8016 {
}
