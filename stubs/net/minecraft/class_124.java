// Stand-in for Minecraft 1.21.1 Formatting (intermediary class_124): the chat colours and styles the mod uses.
package net.minecraft;

public enum class_124 {
    field_1061(0xFF5555), // RED
    field_1054(0xFFFF55), // YELLOW
    field_1060(0x55FF55), // GREEN
    field_1068(0xFFFFFF), // WHITE
    field_1077(0x00AA00), // DARK_GREEN
    field_1080(0xAAAAAA), // GRAY
    field_1075(0x55FFFF), // AQUA
    field_1056(null);     // ITALIC

    /** RGB colour, or null for a modifier. */
    public final Integer color;

    class_124(Integer color) { this.color = color; }
}
