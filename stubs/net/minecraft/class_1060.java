// Stand-in for Minecraft 1.21.1 TextureManager (intermediary class_1060): registered dynamic textures,
// and textures read from assets/<namespace>/<path> on the class path; a missing one is logged.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureManager");
    /**
     * Putting a second texture under an id leaves the old one open, where the real manager closes
     * it.
     */
    public final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();
    private final Map<class_2960, BufferedImage> resources = new ConcurrentHashMap<>();

    /** registerTexture */
    public void method_4616(class_2960 id, class_1043 texture) { textures.put(id, texture); }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    public BufferedImage image(class_2960 id) {
        class_1043 texture = textures.get(id);
        if (texture != null) return texture.uploaded();
        return resources.computeIfAbsent(id, this::load);
    }

    private BufferedImage load(class_2960 id) {
        // Reads from the class path, not from loaded resource packs as the real manager does.
        try (InputStream in = class_1060.class.getClassLoader().getResourceAsStream("assets/" + id.method_12836() + "/" + id.method_12832())) {
            if (in == null) throw new FileNotFoundException(id.toString());
            return ImageIO.read(in);
        } catch (Exception e) {
            LOGGER.warn("Failed to load texture: {}", id, e);
            BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 256; i++) missing.setRGB(i % 16, i / 16, (i % 16 < 8) == (i / 16 < 8) ? 0xFFF800F8 : 0xFF000000);
            return missing;
        }
    }
}
