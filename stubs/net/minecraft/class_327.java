// Stand-in for Minecraft 1.21.1 TextRenderer (intermediary class_327): measures and draws styled text
// with a java.awt font; a line is 9 high with its baseline 7 below the top.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public class class_327 {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    private static Font font(class_2583 style) {
        return FONT.deriveFont((Boolean.TRUE.equals(style.bold) ? Font.BOLD : 0) | (Boolean.TRUE.equals(style.italic) ? Font.ITALIC : 0));
    }

    private static double width(String s, class_2583 style) { return font(style).getStringBounds(s, CONTEXT).getWidth(); }

    public int width(String s) { return (int) Math.ceil(width(s, class_2583.field_24360)); }

    /** getWidth */
    public int method_27525(class_2561 text) {
        double[] w = {0};
        text.visit((s, style) -> w[0] += width(s, style), class_2583.field_24360);
        return (int) Math.ceil(w[0]);
    }

    /** The style of the piece of text under x, for text drawn at x0; null past its end. */
    public class_2583 styleAt(class_2561 text, int x0, double x) {
        double[] pos = {x0};
        class_2583[] hit = {null};
        text.visit((s, style) -> {
            double w = width(s, style);
            if (hit[0] == null && x >= pos[0] && x < pos[0] + w) hit[0] = style;
            pos[0] += w;
        }, class_2583.field_24360);
        return hit[0];
    }

    int draw(Graphics2D g, class_2561 text, int x, int y, int color, boolean shadow) {
        int base = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        double[] pos = {x};
        text.visit((s, style) -> {
            int c = style.color != null ? (base & 0xFF000000) | style.color : base;
            g.setFont(font(style));
            if (shadow) {
                g.setColor(new Color((c & 0xFCFCFC) >> 2 | (c & 0xFF000000), true));
                g.drawString(s, (float) pos[0] + 1, y + 8);
            }
            g.setColor(new Color(c, true));
            g.drawString(s, (float) pos[0], y + 7);
            pos[0] += width(s, style);
        }, class_2583.field_24360);
        return (int) Math.ceil(pos[0]);
    }
}
