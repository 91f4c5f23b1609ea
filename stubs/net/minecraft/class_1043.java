// Stand-in for Minecraft 1.21.1 NativeImageBackedTexture (intermediary class_1043): shows the pixels
// of its image as they were at the last upload.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1043 implements AutoCloseable {
    private class_1011 image;
    private BufferedImage uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    /** upload */
    public void method_4524() { uploaded = image.toBufferedImage(); }

    public BufferedImage uploaded() { return uploaded; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
