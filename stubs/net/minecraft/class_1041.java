// Stand-in for Minecraft 1.21.1 Window (intermediary class_1041): the GUI-scaled size, and the
// modifier keys held (GLFW bits: 1 Shift, 2 Control, 4 Alt).
package net.minecraft;

public class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;
    public int heldModifiers;

    public class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
}
