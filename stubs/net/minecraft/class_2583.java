// Stand-in for Minecraft 1.21.1 Style (intermediary class_2583): colour, bold, italic, click and hover.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    public final Integer color;
    public final Boolean bold;
    public final Boolean italic;
    public final class_2558 clickEvent;
    public final class_2568 hoverEvent;

    private class_2583(Integer color, Boolean bold, Boolean italic, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10977(class_124 color) { return new class_2583(color.color, bold, italic, clickEvent, hoverEvent); }
    public class_2583 method_10982(Boolean bold) { return new class_2583(color, bold, italic, clickEvent, hoverEvent); }
    public class_2583 method_10958(class_2558 click) { return new class_2583(color, bold, italic, click, hoverEvent); }
    public class_2583 method_10949(class_2568 hover) { return new class_2583(color, bold, italic, clickEvent, hover); }

    /** withFormatting: a colour replaces the colour, a modifier switches itself on. */
    public class_2583 method_27706(class_124 formatting) {
        // Any modifier sets italic, where the real style sets the flag that matches.
        return formatting.color != null ? method_10977(formatting) : new class_2583(color, bold, true, clickEvent, hoverEvent);
    }

    /** withParent: values this style leaves unset come from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
