// Stand-in for Minecraft 1.21.1 NativeImage (intermediary class_1011): ABGR pixels, read from and written to PNG.
package net.minecraft;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored; the pixels sit in a Java array, where the real image allocates native
     * memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        // ImageIO accepts any format it can read, where the real read accepts only PNG data.
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Could not load image: not a supported image file");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < result.height; y++) {
            for (int x = 0; x < result.width; x++) result.method_4305(x, y, swapRedBlue(image.getRGB(x, y)));
        }
        return result;
    }

    private static int swapRedBlue(int c) { return (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16) & 0xFF; }

    public int method_4307() { return width; }
    public int method_4323() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    /** getColor, ABGR */
    public int method_4315(int x, int y) { return pixels[index(x, y)]; }

    /** setColor, ABGR */
    public void method_4305(int x, int y, int color) { pixels[index(x, y)] = color; }

    /** copyFrom */
    public void method_4317(class_1011 image) {
        // A closed image on either side fails here with a NullPointerException, where the real
        // copy checks allocation first.
        System.arraycopy(image.pixels, 0, pixels, 0, Math.min(pixels.length, image.pixels.length));
    }

    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, swapRedBlue(method_4315(x, y)));
        }
        return image;
    }

    /** writeTo */
    public void method_4325(File file) throws IOException {
        if (!ImageIO.write(toBufferedImage(), "png", file)) throw new IOException("Could not write image to " + file);
    }

    @Override
    public void close() { pixels = null; }
}
