// Stand-in for Minecraft 1.21.1 TextFieldWidget (intermediary class_342): a one-line text box with a
// maximum length; typing, Backspace and Ctrl+V go to it while it has the focus.
package net.minecraft;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.function.Consumer;

/**
 * Keeps no cursor or selection, unlike Minecraft's text field: typing and Ctrl+V always add to the
 * end, Backspace removes the last character, and pasting reads the AWT system clipboard rather
 * than the game window's.
 */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() { return text; }

    public void method_1863(Consumer<String> changedListener) { this.changedListener = changedListener; }

    private void write(String s) {
        StringBuilder valid = new StringBuilder();
        s.codePoints().filter(c -> c >= ' ' && c != 127 && c != '§').forEach(valid::appendCodePoint);
        method_1852(text + valid);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || !field_22763) return false;
        write(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22763) return false;
        if (keyCode == 259) { // Backspace
            if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        if (class_437.method_25437(keyCode)) {
            try {
                write((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch (Exception ignored) {
                // Nothing usable on the clipboard.
            }
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        String shown = text + (method_25370() ? "_" : "");
        while (shown.length() > 1 && textRenderer.width(shown) > field_22758 - 8) shown = shown.substring(1);
        context.method_51433(textRenderer, shown, x + 4, y + (field_22759 - 8) / 2, 0xE0E0E0, true);
    }
}
