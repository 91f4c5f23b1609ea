// Stand-in for Minecraft 1.21.1 ClickableWidget (intermediary class_339): position, size, hover, focus and clicks.
package net.minecraft;

public abstract class class_339 {
    /**
     * Position is final here; the real widget can be moved.
     */
    private final int x;
    private final int y;
    public int field_22758; // width
    public int field_22759; // height
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    protected boolean hovered;
    private boolean focused;
    private final class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public class_2561 method_25369() { return message; }
    public boolean method_25367() { return hovered; }
    public boolean method_25370() { return focused; }
    public void method_25365(boolean focused) { this.focused = focused; }

    /** render: works out the hover state, then draws the widget when it is visible. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        // No scissor check and no tooltip here, unlike the real render.
        hovered = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public boolean method_25361(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25361(mouseX, mouseY)) {
            method_25354(class_310.method_1551().method_1483());
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {}

    public void method_25354(class_1144 soundManager) { soundManager.play("ui.button.click"); }

    /**
     * Release and drag always give false here, where the real widget handles them for the left
     * button and returns true.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) { return false; }
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** getNavigationPath: the path to this widget for keyboard navigation, or null if it takes no focus. */
    public class_8016 method_48205(class_8023 navigation) { return field_22763 && field_22764 ? new class_8016() {} : null; }
}
