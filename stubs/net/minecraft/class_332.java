// Stand-in for Minecraft 1.21.1 DrawContext (intermediary class_332): draws fills, gradients, text and
// textures in scaled GUI coordinates into a java.awt image.
package net.minecraft;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class class_332 {
    private final Graphics2D g;

    public class_332(BufferedImage target, double scale) {
        g = target.createGraphics();
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** fillGradient, top colour to bottom colour */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        g.setPaint(new GradientPaint(0, y1, new Color(colorStart, true), 0, y2, new Color(colorEnd, true)));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** drawText */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // The end x returned has no extra pixel for the shadow, which the real renderer adds.
        return textRenderer.draw(g, text, x, y, color, shadow);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return method_51439(textRenderer, class_2561.method_43470(text), x, y, color, shadow);
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_27534(textRenderer, class_2561.method_43470(text), centerX, y, color);
    }

    /** drawTexture: the region (u, v, width, height) of a textureWidth x textureHeight texture at (x, y). */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage image = class_310.method_1551().method_1531().image(texture);
        double sx = (double) image.getWidth() / textureWidth, sy = (double) image.getHeight() / textureHeight;
        g.drawImage(image, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) Math.round((u + width) * sx), (int) Math.round((v + height) * sy), null);
    }
}
