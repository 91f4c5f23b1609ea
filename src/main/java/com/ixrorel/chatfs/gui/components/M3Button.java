/*
 * Draws a button in one of four colour styles: it picks background and border colours from the
 * style and the hover state, then paints a filled box, a one-pixel border and a centred icon, text
 * or both. The constructor stores the icon and style, and method_48579 reads them on every draw
 * together with the hover flag and field_22763. When field_22763 is false, every style is replaced
 * by the same faded colours. Layout depends only on the button's position and size, plus the
 * measured text width when both an icon and text are shown.
 */
package com.ixrorel.chatfs.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class M3Button extends class_4185 {
    /**
     * Optional texture; null gives a text-only button, while a non-null icon with blank text takes
     * the icon-only branch.
     */
    private final class_2960 icon;
    private final Style style;

    /**
     * ICON_ONLY has no case of its own in the render switch and uses the default colours; whether
     * text is hidden depends only on the message being blank.
     */
    public enum Style { PRIMARY, SECONDARY, OUTLINED, ICON_ONLY }

    public M3Button(int x, int y, int width, int height, class_2561 message, class_2960 icon, Style style, class_4241 onPress) {
        super(x, y, width, height, message, onPress, field_40754);
        this.icon = icon;
        this.style = style;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Cores baseadas no estilo e estado
        int bgColor, borderColor;
        // Read once so that the fill colours and the text colour chosen further down agree within
        // one draw.
        boolean isHovered = this.method_25367();

        // The top byte of each colour is alpha: PRIMARY is fully opaque (0xFF), while the other
        // styles use 0x88 to 0xDD so what lies behind shows through.
        switch (this.style) {
            case PRIMARY -> { // M3 Primary (Azul)
                bgColor = isHovered ? 0xFF3574D2 : 0xFF245BB0; // Azul M3
                borderColor = isHovered ? 0xFF6BA3FF : 0xFF3C7BE6;
            }
            case SECONDARY -> { // M3 Secondary (Cinza/Transparente)
                bgColor = isHovered ? 0xDD3A3A3A : 0xAA252525;
                borderColor = isHovered ? 0xFF777777 : 0xFF444444;
            }
            case OUTLINED -> {
                bgColor = isHovered ? 0xDD2F2F2F : 0x881E1E1E;
                borderColor = isHovered ? 0xFF888888 : 0xFF555555;
            }
            default -> {
                bgColor = isHovered ? 0xDD3E3E3E : 0xAA242424;
                borderColor = isHovered ? 0xFF888888 : 0xFF444444;
            }
        }

        // Applied after the switch so an inactive button gets the same faded colours whatever its
        // style, with the border alpha dropping to 0x55 as well.
        if (!this.field_22763) {
            bgColor = 0x55222222;
            borderColor = 0x55444444;
        }

        // Desenha a base do botão
        context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, bgColor);
        // The background is filled first and the four one-pixel strips are drawn over its edges,
        // so the border lies inside the bounds; for example, a 100x20 button at (10,5) gets its
        // right strip from x=109 to 110.
        context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + 1, borderColor); // Top
        context.method_25294(this.method_46426(), this.method_46427() + this.field_22759 - 1, this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor); // Bottom
        context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + 1, this.method_46427() + this.field_22759, borderColor); // Left
        context.method_25294(this.method_46426() + this.field_22758 - 1, this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor); // Right

        // Renderiza o ícone + texto se houver
        int iconSize = 14;
        String text = this.method_25369().getString();
        // A whitespace-only message counts as no text, so an icon with a blank label is drawn
        // alone.
        boolean hasText = text != null && !text.trim().isEmpty();
        
        if (this.icon != null && !hasText) {
            // Só ícone (centralizado)
            int iconX = this.method_46426() + (this.field_22758 - iconSize) / 2;
            // Integer division rounds the margin down; a 22-pixel button and the 14-pixel icon
            // give a 4-pixel offset, and an odd leftover puts the extra pixel on the right or
            // bottom.
            int iconY = this.method_46427() + (this.field_22759 - iconSize) / 2;
            // Blending is turned on only around the texture draw so the icon's alpha is honoured,
            // and is turned off again straight after.
            RenderSystem.enableBlend();
            context.method_25290(this.icon, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
            RenderSystem.disableBlend();
        } else if (this.icon != null) {
            // Ícone + Texto centralizados em grupo
            int textWidth = class_310.method_1551().field_1772.method_27525(this.method_25369());
            // The icon, a 6-pixel gap and the text are centred as one group; a 120-pixel button
            // with 40-pixel text gives a total of 60 and a start 30 pixels in.
            int totalWidth = iconSize + 6 + textWidth;
            int startX = this.method_46426() + (this.field_22758 - totalWidth) / 2;
            int iconY = this.method_46427() + (this.field_22759 - iconSize) / 2;
            
            RenderSystem.enableBlend();
            context.method_25290(this.icon, startX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
            RenderSystem.disableBlend();
            
            // White on hover, light grey otherwise, and a darker grey when inactive whatever the
            // hover state.
            int textColor = this.field_22763 ? (isHovered ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFFA0A0A0;
            // The text starts right after the icon and the gap; (height - 8) / 2 centres an
            // 8-pixel-high line vertically.
            context.method_51439(class_310.method_1551().field_1772, this.method_25369(), startX + iconSize + 6, this.method_46427() + (this.field_22759 - 8) / 2, textColor, true);
        } else {
            // Só texto
            int textColor = this.field_22763 ? (isHovered ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFFA0A0A0;
            // Without an icon, the button's horizontal midpoint is passed as the x position
            // instead of a start computed from the measured width.
            context.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
        }
    }
}
