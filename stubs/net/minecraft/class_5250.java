// Stand-in for Minecraft 1.21.1 MutableText (intermediary class_5250): literal or translatable
// content, a style and appended siblings. Translations come from each loaded mod's
// assets/<id>/lang/en_us.json; an unknown key shows as the key.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.fabricmc.loader.api.FabricLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Imitates Minecraft's mutable text, but translatable content is formatted with String.format, so
 * a text argument is flattened to its plain string and loses its own style, whereas the game keeps
 * argument styles and reads only string placeholders.
 */
public class class_5250 implements class_2561 {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_27696(class_2583 styleOverride) {
        style = styleOverride.method_27702(style);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_27706(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    @Override
    public void visit(BiConsumer<String, class_2583> visitor, class_2583 parent) {
        class_2583 effective = style.method_27702(parent);
        visitor.accept(literal != null ? literal : translate(), effective);
        for (class_2561 sibling : siblings) sibling.visit(visitor, effective);
    }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) return key;
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = args[i] instanceof class_2561 t ? t.getString() : String.valueOf(args[i]);
        try {
            return String.format(Locale.ROOT, pattern, strings);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            for (String modId : FabricLoader.getInstance().getModIds()) {
                InputStream in = class_5250.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json");
                if (in == null) continue;
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    language.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
                } catch (Exception e) {
                    throw new IllegalStateException("Couldn't read the language file of " + modId, e);
                }
            }
        }
        return language;
    }
}
