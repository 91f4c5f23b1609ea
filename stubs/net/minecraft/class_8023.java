// Stand-in for Minecraft 1.21.1 GuiNavigation (intermediary class_8023).
package net.minecraft;

public interface class_8023 {
}
