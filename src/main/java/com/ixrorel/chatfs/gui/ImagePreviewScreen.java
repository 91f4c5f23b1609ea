/*
 * Shows one image file in a centred popup with its name and pixel size, plus buttons to open the
 * file, open its folder, edit it, or close. The image is read once in the constructor into a
 * texture registered under a random id. Render scales that texture into the popup, or shows a
 * failure message when loading failed. Init and render both derive the popup from 75% of the
 * screen, so the buttons and the preview line up. Removing the screen unregisters and closes the
 * texture.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.Constants;
import com.ixrorel.chatfs.gui.components.M3Button;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ImagePreviewScreen extends class_437 {
    private final class_437 parent;
    private final File imageFile;
    /**
     * Owns the decoded image after loading; it and its registration are released when the screen
     * is removed.
     */
    private class_1043 dynamicTexture;
    private class_2960 textureLocation;

    private int imgWidth = 0;
    private int imgHeight = 0;
    /**
     * Set when the file is null, missing or fails to decode; render then shows the failure text
     * instead of an image.
     */
    private boolean loadFailed = false;

    private static final class_2960 ICON_OPEN_FILE   = class_2960.method_60655("chatfs", "textures/gui/icons/open_in_new.png");
    private static final class_2960 ICON_OPEN_FOLDER  = class_2960.method_60655("chatfs", "textures/gui/icons/drive_folder_upload.png");
    private static final class_2960 ICON_DRAW         = class_2960.method_60655("chatfs", "textures/gui/icons/draw.png");
    private static final class_2960 ICON_CLOSE        = class_2960.method_60655("chatfs", "textures/gui/icons/close.png");

    public ImagePreviewScreen(File imageFile, class_437 parent) {
        super(class_2561.method_43470(imageFile != null ? imageFile.getName() : "Image Preview"));
        this.imageFile = imageFile;
        this.parent = parent;
        // Loading here rather than in init runs it once per screen object, however often init is
        // called.
        loadImageTexture();
    }

    /**
     * On success the width and height come from the decoded image, and the texture is registered
     * under a random UUID id with its dashes stripped. Any exception is logged and marks the load
     * as failed, which leaves textureLocation null.
     */
    private void loadImageTexture() {
        if (imageFile == null || !imageFile.exists()) {
            loadFailed = true;
            return;
        }
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            class_1011 nativeImg = class_1011.method_4309(fis);
            imgWidth = nativeImg.method_4307();
            imgHeight = nativeImg.method_4323();
            dynamicTexture = new class_1043(nativeImg);
            textureLocation = class_2960.method_60655("chatfs", "preview_" + UUID.randomUUID().toString().replace("-", ""));
            class_310.method_1551().method_1531().method_4616(textureLocation, dynamicTexture);
        } catch (Throwable t) {
            Constants.LOG.error("Failed to load preview image: " + imageFile.getAbsolutePath(), t);
            loadFailed = true;
        }
    }

    @Override
    protected void method_25426() {
        int popupW = (int) (this.field_22789 * 0.75);
        int popupH = (int) (this.field_22790 * 0.75);
        int startX = (this.field_22789 - popupW) / 2;
        int startY = (this.field_22790 - popupH) / 2;

        // The button row sits 32 px above the popup's bottom edge.
        int btnY = startY + popupH - 32;
        int padding = 8;
        int actionBtnCount = 4;
        // Four buttons share the popup width minus two 15 px margins and three 8 px gaps, with a
        // minimum of 70 px each. On a 480-wide screen popupW is 360, so each button is (360 - 30 -
        // 24) / 4 = 76 px.
        int btnW = Math.max(70, (popupW - 30 - (actionBtnCount - 1) * padding) / actionBtnCount);
        int btnH = 22;

        // Open File
        this.method_37063(new M3Button(startX + 15, btnY, btnW, btnH,
                class_2561.method_43471("chatfs.preview.open_file"), ICON_OPEN_FILE, M3Button.Style.SECONDARY,
                btn -> {
                    // Existence is checked again at click time, since the file can be removed
                    // while the preview is open.
                    if (imageFile != null && imageFile.exists()) {
                        class_156.method_668().method_672(imageFile);
                    }
                }));

        // Open Folder
        this.method_37063(new M3Button(startX + 15 + (btnW + padding), btnY, btnW, btnH,
                class_2561.method_43471("chatfs.preview.open_folder"), ICON_OPEN_FOLDER, M3Button.Style.SECONDARY,
                btn -> {
                    if (imageFile != null && imageFile.exists()) {
                        File folder = imageFile.getParentFile();
                        // A file with no parent directory leaves the folder button doing nothing.
                        if (folder != null) {
                            class_156.method_668().method_672(folder);
                        }
                    }
                }));

        // Edit 编辑图片
        this.method_37063(new M3Button(startX + 15 + (btnW + padding) * 2, btnY, btnW, btnH,
                class_2561.method_43471("chatfs.gui.edit_image"), ICON_DRAW, M3Button.Style.PRIMARY,
                btn -> {
                    if (imageFile != null && imageFile.exists()) {
                        // The editor gets this screen's parent, not this screen. Cancelling there
                        // therefore returns past the preview, and saving hands the path to that
                        // parent when it is a send-file screen.
                        this.field_22787.method_1507(new ImageEditorScreen(imageFile, this.parent));
                    }
                }));

        // Close 关闭
        this.method_37063(new M3Button(startX + 15 + (btnW + padding) * 3, btnY, btnW, btnH,
                class_2561.method_43471("chatfs.gui.cancel"), ICON_CLOSE, M3Button.Style.OUTLINED,
                btn -> this.method_25419()));
    }

    /**
     * Empty; render paints its own translucent full-screen dim instead.
     */
    @Override
    public void method_25420(class_332 g, int mx, int my, float pt) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0080808);

        int popupW = (int) (this.field_22789 * 0.75);
        int popupH = (int) (this.field_22790 * 0.75);
        int startX = (this.field_22789 - popupW) / 2;
        int startY = (this.field_22790 - popupH) / 2;

        // Panel Background
        g.method_25294(startX, startY, startX + popupW, startY + popupH, 0xEE1E1E1E);
        g.method_25294(startX, startY, startX + popupW, startY + 1, 0xFF3C3C3C);
        g.method_25294(startX, startY + popupH - 1, startX + popupW, startY + popupH, 0xFF3C3C3C);
        g.method_25294(startX, startY, startX + 1, startY + popupH, 0xFF3C3C3C);
        g.method_25294(startX + popupW - 1, startY, startX + popupW, startY + popupH, 0xFF3C3C3C);

        // Title
        String title = (imageFile != null ? imageFile.getName() : "Image");
        if (imgWidth > 0 && imgHeight > 0) {
            title += " (" + imgWidth + "x" + imgHeight + ")";
        }
        g.method_25300(this.field_22793, title, this.field_22789 / 2, startY + 12, 0xFFFFFF);

        // Preview Area
        int previewAreaW = popupW - 30;
        // The preview area starts 30 px below the popup top and ends 45 px above its bottom, clear
        // of the title and of the button row at popupH - 32.
        int previewAreaH = popupH - 75;

        if (loadFailed || textureLocation == null) {
            g.method_27534(this.field_22793, class_2561.method_43471("chatfs.preview.load_failed"),
                    this.field_22789 / 2, startY + popupH / 2, 0xFFFF5555);
        } else if (imgWidth > 0 && imgHeight > 0) {
            // One fit scale for both axes, which can also enlarge small images, and each side is
            // kept at least 1 px. A 480x270 screen gives a 330x127 area, so a 1320x254 image gets
            // scale 0.25 and is drawn at 330x63.
            float scale = Math.min((float) previewAreaW / imgWidth, (float) previewAreaH / imgHeight);
            int renderW = Math.max(1, (int) (imgWidth * scale));
            int renderH = Math.max(1, (int) (imgHeight * scale));

            int renderX = startX + (popupW - renderW) / 2;
            // Centred horizontally in the popup and vertically in the preview area below the
            // title.
            int renderY = startY + 30 + (previewAreaH - renderH) / 2;

            // Solid border behind the image
            g.method_25294(renderX - 1, renderY - 1, renderX + renderW + 1, renderY + renderH + 1, 0xFF2A2A30);

            // Draw texture
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.method_25290(this.textureLocation, renderX, renderY, 0.0F, 0.0F, renderW, renderH, renderW, renderH);
            RenderSystem.disableBlend();
        }

        super.method_25394(g, mx, my, pt);
    }

    @Override
    public void method_25432() {
        // Release texture, whenever this screen is left
        if (this.textureLocation != null) {
            class_310.method_1551().method_1531().method_4615(this.textureLocation);
            // The fields are nulled so a second removal call releases nothing twice.
            this.textureLocation = null;
        }
        if (this.dynamicTexture != null) {
            this.dynamicTexture.close();
            this.dynamicTexture = null;
        }
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen.
        this.field_22787.method_1507(this.parent);
    }

    /**
     * False keeps the game from pausing while the preview is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
