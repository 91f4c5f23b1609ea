// Stand-in for Minecraft 1.21.1 ChatHud (intermediary class_338): keeps the chat lines, prints each new
// one with the player's name, and draws the last ones above the chat field.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    private static final int SHOWN = 20;
    private final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /** addMessage */
    public void method_1812(class_2561 message) {
        messages.add(message);
        System.out.println("[" + class_310.method_1551().field_1724.method_5477().getString() + "] " + describe(message));
    }

    public List<class_2561> messages() { return messages; }

    /** The line's text, then what a click on each clickable part runs. */
    public static String describe(class_2561 text) {
        StringBuilder sb = new StringBuilder(text.getString());
        text.visit((s, style) -> {
            if (style.clickEvent != null && !s.isBlank()) sb.append("  [click \"").append(s.trim()).append("\": ").append(style.clickEvent.method_10844()).append(']');
        }, class_2583.field_24360);
        return sb.toString();
    }

    private int lineY(int index, int screenHeight) { return screenHeight - 40 - (messages.size() - 1 - index) * 9; }

    public void render(class_332 context, int screenHeight) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        for (int i = Math.max(0, messages.size() - SHOWN); i < messages.size(); i++) {
            int y = lineY(i, screenHeight);
            context.method_25294(0, y - 1, 330, y + 8, 0x80000000);
            context.method_51439(textRenderer, messages.get(i), 4, y, 0xFFFFFF, true);
        }
    }

    /** getTextStyleAt: the style of the chat text under the mouse, or null. */
    public class_2583 method_1816(double x, double y, int screenHeight) {
        for (int i = Math.max(0, messages.size() - SHOWN); i < messages.size(); i++) {
            int top = lineY(i, screenHeight) - 1;
            if (y >= top && y < top + 9) return class_310.method_1551().field_1772.styleAt(messages.get(i), 4, x);
        }
        return null;
    }
}
