// Stand-in for Minecraft 1.21.1 Screen (intermediary class_437): init with the window's scaled size,
// children, focus, mouse and key events (ESC closes), rendering of the children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes events to its children as Minecraft's screen does, except that Escape closes it even when
 * method_25421 returns false, and there is no Tab or arrow-key focus navigation.
 */
public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** init(client, width, height): rebuilds the widgets. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public List<class_339> method_25396() { return children; }

    public class_339 method_25399() { return focused; }

    public void method_25395(class_339 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_339 child : children) child.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, dx, dy);
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public void method_25393() {}

    public void method_25419() { field_22787.method_1507(null); }

    /** removed: the client calls it when another screen, or none, replaces this one. */
    public void method_25432() {}

    public boolean method_25421() { return true; }

    /** isPaste: V with Control held, and neither Shift nor Alt. */
    public static boolean method_25437(int keyCode) {
        // Reads the modifier bits from the window stub's heldModifiers field, where the game asks
        // GLFW which keys are held; bit 2 is Control, 1 is Shift and 4 is Alt, as in GLFW.
        int held = class_310.method_1551().method_22683().heldModifiers;
        return keyCode == 86 && (held & 2) != 0 && (held & 5) == 0;
    }
}
