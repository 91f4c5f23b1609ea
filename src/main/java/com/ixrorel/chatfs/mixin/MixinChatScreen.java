/*
 * Mixin on class_408 that adds a 22-pixel attach button which opens SendFileScreen. The button is
 * placed from the config or near the bottom-right corner. The inject runs at the end of the
 * target's init, so the button is added after the screen's own widgets on every init.
 * NonFocusableButton draws its own box and icon, handles clicks itself instead of calling the
 * superclass, and answers the focus queries with constants.
 */
package com.ixrorel.chatfs.mixin;

import com.ixrorel.chatfs.config.ChatFSConfig;
import com.ixrorel.chatfs.gui.SendFileScreen;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_408.class)
public abstract class MixinChatScreen extends class_437 {

    /**
     * A texture in the chatfs namespace, drawn at 16x16 in the centre of the button.
     */
    private static final class_2960 ICON_ATTACH = class_2960.method_60655("chatfs", "textures/gui/icons/attach_file.png");

    protected MixinChatScreen(class_2561 title) {
        super(title);
    }

    @Shadow protected class_342 field_2382;

    /**
     * TAIL places the call before init returns, so the screen's own widgets already exist when the
     * button is added.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void addPaperclipButton(CallbackInfo ci) {
        int buttonSize = 22;
        ChatFSConfig cfg = ChatFSConfig.getInstance();
        // By default the button sits 4 pixels from the right edge and 38 above the bottom, so a
        // 480x270 screen places it at (454, 232).
        int defaultX = this.field_22789 - buttonSize - 4;
        int defaultY = this.field_22790 - 38;
        // -1 means unset, and each axis falls back on its own, so a set X with an unset Y still
        // works.
        int x = cfg.paperclipX != -1 ? cfg.paperclipX : defaultX;
        int y = cfg.paperclipY != -1 ? cfg.paperclipY : defaultY;

        // The empty message gives the button no label; the icon is its only content.
        this.method_37063(new NonFocusableButton(x, y, buttonSize, buttonSize, class_2561.method_43473(), (btn) -> {
            class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new SendFileScreen(this)));
        }));
    }

    /**
     * Botão do paperclip — NÃO focável pelo teclado para não roubar foco do campo de chat.
     */
    private static class NonFocusableButton extends class_4185 {
        public NonFocusableButton(int x, int y, int w, int h, class_2561 msg, class_4241 press) {
            super(x, y, w, h, msg, press, field_40754);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // Fundo
            int bgColor     = this.method_25367() ? 0xDD363636 : 0xAA202020;
            int borderColor = this.method_25367() ? 0xFF888888 : 0xFF444444;
            // Same order as M3Button: the full background first, then four one-pixel edge strips
            // inside the bounds.
            context.method_25294(this.method_46426(), this.method_46427(),
                    this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, bgColor);
            context.method_25294(this.method_46426(), this.method_46427(),
                    this.method_46426() + this.field_22758, this.method_46427() + 1, borderColor);
            context.method_25294(this.method_46426(), this.method_46427() + this.field_22759 - 1,
                    this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);
            context.method_25294(this.method_46426(), this.method_46427(),
                    this.method_46426() + 1, this.method_46427() + this.field_22759, borderColor);
            context.method_25294(this.method_46426() + this.field_22758 - 1, this.method_46427(),
                    this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);
            // Ícone 16x16 centralizado
            int s  = 16;
            // With the 22-pixel size used in init, (22 - 16) / 2 = 3 leaves a 3-pixel margin on
            // each side.
            int ix = this.method_46426() + (this.field_22758 - s) / 2;
            int iy = this.method_46427() + (this.field_22759 - s) / 2;
            RenderSystem.enableBlend();
            context.method_25290(ICON_ATTACH, ix, iy, 0.0F, 0.0F, s, s, s, s);
            RenderSystem.disableBlend();
        }

        /** Clique sem roubar foco do campo de texto */
        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // The mouse button number is never checked, so any button works; the click is consumed
            // only when both flags are set and the pointer is inside the bounds.
            if (this.field_22763 && this.field_22764 && this.method_25361(mouseX, mouseY)) {
                this.method_25354(class_310.method_1551().method_1483());
                this.method_25306();
                return true;
            }
            return false;
        }

        /**
         * Both overrides return constants whatever info or state is passed, so neither depends on
         * the button's flags.
         */
        @Override public class_8016 method_48205(class_8023 info) { return null; }
        @Override public boolean method_25370() { return false; }
    }
}
