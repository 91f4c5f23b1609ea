/*
 * Shows an image file scaled into a centred panel three quarters the size of the screen, with
 * buttons to open ImageEditorScreen on it, hand its absolute path to a SendFileScreen, or go back
 * to the parent. method_25426 decodes the file once into a class_1043 registered under its own id,
 * method_25394 fits it to the panel each frame, and method_25432 unregisters and closes it. A
 * missing or unreadable file still gives the panel and buttons, with no image.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.Constants;
import com.ixrorel.chatfs.gui.components.M3Button;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Modal dialog that shows an image with buttons to edit it, attach it, or cancel.
 */
public class ImageActionScreen extends class_437 {

    private final File imageFile;
    private final class_437 parent;
    /**
     * Once set, it stops loadTexture from decoding the file again if method_25426 runs a second
     * time.
     */
    private class_1043 dynamicTexture;
    private class_2960 textureLocation;
    /**
     * Both sizes stay 0 when loading fails, and the draw step then skips the image.
     */
    private int imgWidth = 0;
    private int imgHeight = 0;

    private static final class_2960 ICON_DRAW = class_2960.method_60655("chatfs", "textures/gui/icons/draw.png");
    private static final class_2960 ICON_SEND = class_2960.method_60655("chatfs", "textures/gui/icons/send.png");
    private static final class_2960 ICON_CLOSE = class_2960.method_60655("chatfs", "textures/gui/icons/close.png");

    public ImageActionScreen(File imageFile, class_437 parent) {
        super(class_2561.method_43471("chatfs.gui.image_action_title"));
        this.imageFile = imageFile;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        loadTexture();

        // The same panel geometry is recomputed in method_25394. On a 400x300 screen the panel is
        // 300x225 at (50, 37) and the buttons sit at y 230, 32 above its bottom edge.
        int modalW = (int) (field_22789 * 0.75);
        int modalH = (int) (field_22790 * 0.75);
        int mx = (field_22789 - modalW) / 2;
        int my = (field_22790 - modalH) / 2;
        int btnY = my + modalH - 32;

        int btnWidth = 125;
        int btnHeight = 22;

        this.method_37063(new M3Button(mx + 15, btnY, btnWidth, btnHeight, class_2561.method_43471("chatfs.gui.edit_image"), ICON_DRAW, M3Button.Style.SECONDARY, btn -> {
            // The editor is given this screen's parent, not this screen.
            this.field_22787.method_1507(new ImageEditorScreen(this.imageFile, this.parent));
        }));

        this.method_37063(new M3Button(mx + modalW / 2 - btnWidth / 2, btnY, btnWidth, btnHeight, class_2561.method_43471("chatfs.gui.attach_image"), ICON_SEND, M3Button.Style.PRIMARY, btn -> {
            // An existing SendFileScreen parent gets the path and is shown again. Any other parent
            // is dropped, and a new SendFileScreen built with null takes the path.
            if (this.parent instanceof SendFileScreen sendScreen) {
                sendScreen.setFilePath(this.imageFile.getAbsolutePath());
                this.field_22787.method_1507(this.parent);
            } else {
                SendFileScreen sendScreen = new SendFileScreen(null);
                sendScreen.setFilePath(this.imageFile.getAbsolutePath());
                this.field_22787.method_1507(sendScreen);
            }
        }));

        this.method_37063(new M3Button(mx + modalW - btnWidth - 15, btnY, btnWidth, btnHeight, class_2561.method_43471("chatfs.gui.cancel"), ICON_CLOSE, M3Button.Style.OUTLINED, btn -> {
            this.field_22787.method_1507(this.parent);
        }));
    }

    private void loadTexture() {
        if (this.dynamicTexture != null)
            return;

        // textureLocation stays null here, so nothing is drawn and method_25432 has nothing to
        // release.
        if (imageFile == null || !imageFile.exists())
            return;
        try (InputStream in = new FileInputStream(imageFile)) {
            class_1011 nativeImage = class_1011.method_4309(in);
            this.imgWidth = nativeImage.method_4307();
            this.imgHeight = nativeImage.method_4323();

            dynamicTexture = new class_1043(nativeImage);

            // The millisecond timestamp gives each loaded image its own id.
            textureLocation = class_2960.method_60655("chatfs", "action_texture_" + System.currentTimeMillis());
            class_310.method_1551().method_1531().method_4616(textureLocation, dynamicTexture);
        } catch (Throwable t) {
            Constants.LOG.error("Failed to load image texture for action screen", t);
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent background
        gui.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0080808);

        // Background rectangle 75% of screen
        int modalW = (int) (field_22789 * 0.75);
        int modalH = (int) (field_22790 * 0.75);
        int mx = (field_22789 - modalW) / 2;
        int my = (field_22790 - modalH) / 2;

        // Modal background
        gui.method_25294(mx, my, mx + modalW, my + modalH, 0xEE1E1E1E);
        gui.method_25294(mx, my, mx + modalW, my + 1, 0xFF3C3C3C);
        gui.method_25294(mx, my + modalH - 1, mx + modalW, my + modalH, 0xFF3C3C3C);
        gui.method_25294(mx, my, mx + 1, my + modalH, 0xFF3C3C3C);
        gui.method_25294(mx + modalW - 1, my, mx + modalW, my + modalH, 0xFF3C3C3C);

        // File name
        String fileName = imageFile != null ? imageFile.getName() : "Image";
        gui.method_51433(this.field_22793, fileName, mx + 16, my + 12, 0xFFFFFF, true);

        // Image display area
        int imgAreaPadding = 16;
        // The area starts 32 below the panel top, below the file name at my+12, and ends 42 above
        // the bottom, above the buttons. It is inset 16 on each side.
        int imgAreaTop = my + 32;
        int imgAreaBottom = my + modalH - 42;
        int imgAreaW = modalW - imgAreaPadding * 2;
        int imgAreaH = imgAreaBottom - imgAreaTop;

        if (textureLocation != null && imgWidth > 0 && imgHeight > 0) {
            // The smaller ratio keeps the whole image inside the area and may scale up as well as
            // down. With a 268x151 area and a 1920x1080 image, scale is 268/1920 = 0.1396, so the
            // drawn size is 268x150 and centring offsets it by 0 and 0.
            double scaleX = (double) imgAreaW / imgWidth;
            double scaleY = (double) imgAreaH / imgHeight;
            double scale = Math.min(scaleX, scaleY);

            int drawW = (int) (imgWidth * scale);
            int drawH = (int) (imgHeight * scale);
            int drawX = mx + imgAreaPadding + (imgAreaW - drawW) / 2;
            int drawY = imgAreaTop + (imgAreaH - drawH) / 2;

            // Border
            gui.method_25294(drawX - 2, drawY - 2, drawX + drawW + 2, drawY + drawH + 2, 0xFF2A2A2A);

            RenderSystem.setShaderTexture(0, textureLocation);
            RenderSystem.enableBlend();
            gui.method_25290(textureLocation, drawX, drawY, 0f, 0f, drawW, drawH, drawW, drawH);
            RenderSystem.disableBlend();
        }

        super.method_25394(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25432() {
        // Both must be set, since a failed load leaves nothing registered.
        if (textureLocation != null && dynamicTexture != null) {
            // The texture is unregistered and closed whenever this screen is left, by ESC or a
            // button.
            class_310.method_1551().method_1531().method_4615(textureLocation);
            dynamicTexture.close();
        }
    }

    @Override
    public void method_25419() {
        // Escape returns to the parent directly, without running super's close handling.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
