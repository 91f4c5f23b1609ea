// Stand-in for Minecraft 1.21.1 ChatScreen (intermediary class_408): the chat field, the chat lines
// above it (a click on a RUN_COMMAND part runs that command), Enter sends the text.
package net.minecraft;

/**
 * Works as a bare chat box: unlike Minecraft's chat screen it shows no command suggestions and has
 * no Tab completion or sent-message history, and a click on a chat line acts only on RUN_COMMAND
 * events.
 */
public class class_408 extends class_437 {
    protected class_342 field_2382;
    private final String originalChatText;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_25395(field_2382);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode != 257 && keyCode != 335) return false;
        String text = field_2382.method_1882().trim();
        if (text.startsWith("/")) {
            field_22787.field_1724.field_3944.method_45730(text.substring(1));
        } else if (!text.isEmpty()) {
            field_22787.field_1724.field_3944.method_45729(text);
        }
        field_22787.method_1507(null);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_2583 style = field_22787.field_1705.method_1743().method_1816(mouseX, mouseY, field_22790);
        if (style == null || style.clickEvent == null || style.clickEvent.method_10845() != class_2558.class_2559.field_11750) return false;
        String command = style.clickEvent.method_10844();
        if (command.startsWith("/")) field_22787.field_1724.field_3944.method_45730(command.substring(1));
        return true;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_22787.field_1705.method_1743().render(context, field_22790);
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
