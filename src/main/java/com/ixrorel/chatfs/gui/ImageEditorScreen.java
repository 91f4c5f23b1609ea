/*
 * Lets the user paint on a copy of an image file and hand the result back to a send-file screen.
 * Loading keeps two images of the same size: an untouched backup and the editable canvas behind a
 * dynamic texture. The eraser and the reset button copy pixels back from the backup. Mouse presses
 * and drags map screen points to image pixels, push a full-canvas undo snapshot at the start of
 * each stroke, and stamp round dabs. Each edit only sets a dirty flag, and render uploads the
 * texture at most once per frame. Saving writes a PNG to the cache folder and passes its path on.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.Constants;
import com.ixrorel.chatfs.gui.components.M3Button;
import com.ixrorel.chatfs.util.ClipboardHelper;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * 图像编辑 / 涂鸦界面
 */
public class ImageEditorScreen extends class_437 {
    /**
     * Source file; it may be null or missing, and then a blank canvas is used instead.
     */
    private final File originalFile;
    /**
     * Screen shown on cancel, on close and after a failed save; when it is a SendFileScreen, the
     * saved path goes back into it.
     */
    private final class_437 parent;

    // 像素控制
    private class_1011 nativeImage;
    /**
     * Unchanged copy of the loaded pixels, the same size as nativeImage; it is never drawn on, so
     * it is the source for erasing and resetting.
     */
    private class_1011 originalBackup;
    /**
     * Texture wrapping nativeImage, registered under textureLocation; both are released when the
     * screen is removed.
     */
    private class_1043 dynamicTexture;
    private class_2960 textureLocation;

    /**
     * Canvas size in pixels; both stay 0 until loading, and the coordinate mapper returns null
     * while either is 0.
     */
    private int imgWidth = 0;
    private int imgHeight = 0;

    // 工具状态
    private int currentColor = 0xFFFF3B30; // 默认红色
    /**
     * Brush diameter choice; drawBrush halves it into a radius, so 2, 4, 8 and 14 give radii 1, 2,
     * 4 and 7.
     */
    private int brushSize = 4;
    /**
     * Set by the tool buttons and cleared by picking a swatch; render reads it to place the tool
     * underline and the swatch ring.
     */
    private boolean isEraser = false;

    // 拖拽绘制上一个像素坐标
    private int lastDrawX = -1, lastDrawY = -1;
    /**
     * Set by every pixel change; render uploads nativeImage to the texture and clears the flag, so
     * many dabs in one frame cost one upload.
     */
    private boolean isDirty = false;

    // 撤销历史
    private final Deque<int[]> undoStack = new ArrayDeque<>();
    /**
     * Each snapshot holds every pixel as an int: a 640x480 canvas is 307,200 ints, about 1.2 MB,
     * so ten snapshots take about 12 MB.
     */
    private static final int MAX_UNDO = 10;

    // 调色盘
    private static final int[] PALETTE = {
            0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759,
            0xFF007AFF, 0xFFAF52DE, 0xFFFFFFFF, 0xFF111111
    };

    private static final class_2960 ICON_DRAW = class_2960.method_60655("chatfs", "textures/gui/icons/draw.png");
    private static final class_2960 ICON_ERASER = class_2960.method_60655("chatfs", "textures/gui/icons/ink_eraser.png");
    private static final class_2960 ICON_DELETE = class_2960.method_60655("chatfs", "textures/gui/icons/delete.png");
    private static final class_2960 ICON_UNDO = class_2960.method_60655("chatfs", "textures/gui/icons/undo.png");
    private static final class_2960 ICON_SAVE = class_2960.method_60655("chatfs", "textures/gui/icons/check.png");
    private static final class_2960 ICON_CLOSE = class_2960.method_60655("chatfs", "textures/gui/icons/close.png");

    public ImageEditorScreen(File originalFile, class_437 parent) {
        super(class_2561.method_43471("chatfs.gui.editor_title"));
        this.originalFile = originalFile;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Loading happens here rather than in the constructor; loadOriginalImage returns early
        // once a canvas exists, so running init again keeps the drawing and its undo history.
        loadOriginalImage();

        // 左上角：撤销 / 重置工具
        int ty = 4;
        // Undo pops the newest snapshot; the delete icon resets the canvas to the backup, pushing
        // a snapshot first so the reset can itself be undone.
        method_37063(new M3Button(6, ty, 22, 20, class_2561.method_43473(), ICON_UNDO, M3Button.Style.ICON_ONLY, b -> performUndo()));
        method_37063(new M3Button(32, ty, 22, 20, class_2561.method_43473(), ICON_DELETE, M3Button.Style.ICON_ONLY, b -> resetCanvas()));

        // 画笔 & 橡皮擦
        method_37063(new M3Button(60, ty, 24, 20, class_2561.method_43473(), ICON_DRAW, M3Button.Style.ICON_ONLY, b -> isEraser = false));
        method_37063(new M3Button(88, ty, 24, 20, class_2561.method_43473(), ICON_ERASER, M3Button.Style.ICON_ONLY, b -> isEraser = true));

        // 笔刷大小
        int[] sizes = {2, 4, 8, 14};
        // Size buttons sit 26 px apart starting at x 118, so the last one ends at 118 + 3 * 26 +
        // 24 = 220.
        for (int i = 0; i < sizes.length; i++) {
            // The copy into a final local lets each lambda keep its own size instead of the
            // changing loop index.
            final int s = sizes[i];
            method_37063(new M3Button(118 + i * 26, ty, 24, 20, class_2561.method_43470(s + "p"), null, M3Button.Style.SECONDARY, b -> brushSize = s));
        }

        // 底部：保存 / 取消
        int bY = this.field_22790 - 28;
        // Two buttons sit either side of the centre with a 16 px gap, each at most 120 px wide; a
        // 200 px wide screen gives 200 / 2 - 20 = 80.
        int bW = Math.min(120, this.field_22789 / 2 - 20);
        method_37063(new M3Button(this.field_22789 / 2 - bW - 8, bY, bW, 22,
                class_2561.method_43471("chatfs.gui.save_and_attach"), ICON_SAVE, M3Button.Style.PRIMARY, b -> saveAndAttach()));
        method_37063(new M3Button(this.field_22789 / 2 + 8, bY, bW, 22,
                class_2561.method_43471("chatfs.gui.cancel"), ICON_CLOSE, M3Button.Style.OUTLINED, b -> this.field_22787.method_1507(parent)));
    }

    /**
     * Does nothing once a canvas exists. On success the canvas is a fresh image of the file's
     * size, filled by copying from the backup. On a missing file or any load error it falls
     * through to a 640x480 canvas where backup and canvas hold the same solid fill.
     */
    private void loadOriginalImage() {
        if (nativeImage != null) return;
        if (originalFile != null && originalFile.exists()) {
            try (InputStream is = new FileInputStream(originalFile)) {
                originalBackup = class_1011.method_4309(is);
                imgWidth = originalBackup.method_4307();
                imgHeight = originalBackup.method_4323();
                nativeImage = new class_1011(imgWidth, imgHeight, false);
                nativeImage.method_4317(originalBackup);

                dynamicTexture = new class_1043(nativeImage);
                // The texture is uploaded once here; later changes reach it only through the dirty
                // flag checked in render.
                dynamicTexture.method_4524();
                // A time-stamped id keeps this editor's texture name apart from ones registered by
                // earlier editors.
                textureLocation = class_2960.method_60655("chatfs", "editor_texture_" + System.currentTimeMillis());
                class_310.method_1551().method_1531().method_4616(textureLocation, dynamicTexture);
                // Returning here skips the fallback below; an exception jumps to the catch and
                // then continues into the fallback.
                return;
            } catch (Throwable t) {
                Constants.LOG.error("Failed to load editor image file: " + originalFile, t);
            }
        }
        // 文件不可用或加载失败时，初始化空画布
        imgWidth = 640;
        imgHeight = 480;
        originalBackup = new class_1011(imgWidth, imgHeight, false);
        nativeImage = new class_1011(imgWidth, imgHeight, false);
        // 填充默认背景色
        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {
                originalBackup.method_4305(x, y, 0xFF1C1C20);
                nativeImage.method_4305(x, y, 0xFF1C1C20);
            }
        }
        dynamicTexture = new class_1043(nativeImage);
        dynamicTexture.method_4524();
        textureLocation = class_2960.method_60655("chatfs", "editor_fallback_" + System.currentTimeMillis());
        class_310.method_1551().method_1531().method_4616(textureLocation, dynamicTexture);
    }

    /**
     * Copies the whole canvas row by row into a flat array at index y * imgWidth + x. It drops the
     * oldest entry first when ten are stored, so the stack never grows past MAX_UNDO. Callers push
     * once at the start of a stroke, not once per dab.
     */
    private void pushUndoSnapshot() {
        if (this.nativeImage == null) return;
        if (undoStack.size() >= MAX_UNDO) undoStack.removeFirst();
        int[] snapshot = new int[imgWidth * imgHeight];
        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {
                snapshot[y * imgWidth + x] = nativeImage.method_4315(x, y);
            }
        }
        undoStack.addLast(snapshot);
    }

    /**
     * Writes the newest snapshot back over the canvas using the same y * imgWidth + x layout. The
     * popped state is discarded, so there is no redo, and an empty stack leaves the canvas alone.
     */
    private void performUndo() {
        if (undoStack.isEmpty() || this.nativeImage == null) return;
        int[] snapshot = undoStack.removeLast();
        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {
                nativeImage.method_4305(x, y, snapshot[y * imgWidth + x]);
            }
        }
        isDirty = true;
    }

    private void resetCanvas() {
        if (this.nativeImage == null || this.originalBackup == null) return;
        pushUndoSnapshot();
        this.nativeImage.method_4317(this.originalBackup);
        isDirty = true;
    }

    /**
     * Writes the canvas as a PNG named with the current time into the cache folder, then hands its
     * absolute path to a send-file screen. That screen is the parent itself when it is one,
     * otherwise a new one with no parent. Any failure is logged and the user returns to the parent
     * with nothing attached.
     */
    private void saveAndAttach() {
        if (this.nativeImage == null) return;
        try {
            File cacheFolder = ClipboardHelper.getCacheFolder();
            File outFile = new File(cacheFolder, "edited_" + System.currentTimeMillis() + ".png");
            this.nativeImage.method_4325(outFile);

            if (this.parent instanceof SendFileScreen ss) {
                ss.setFilePath(outFile.getAbsolutePath());
                this.field_22787.method_1507(this.parent);
            } else {
                SendFileScreen newScreen = new SendFileScreen(null);
                newScreen.setFilePath(outFile.getAbsolutePath());
                this.field_22787.method_1507(newScreen);
            }
        } catch (Throwable t) {
            Constants.LOG.error("Failed to save edited image", t);
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Left clicks go to the palette first and then the canvas; anything else, including clicks on
     * the toolbar buttons, falls through to super.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // 工具盘颜色选择
            int pW = 15, gap = 4;
            // Uses the same geometry as the palette in render: 8 swatches placed every 19 px give
            // 152 px, so the row starts 160 px from the right edge. The hit test is inclusive at
            // both ends, so each swatch takes clicks over 16 px.
            int palWidth = PALETTE.length * (pW + gap);
            int startX = this.field_22789 - palWidth - 8;
            int startY = 6;
            for (int i = 0; i < PALETTE.length; i++) {
                int cx = startX + i * (pW + gap);
                if (mouseX >= cx && mouseX <= cx + pW && mouseY >= startY && mouseY <= startY + pW) {
                    currentColor = PALETTE[i];
                    // Picking a colour always switches back from the eraser to the brush.
                    isEraser = false;
                    return true;
                }
            }

            // 坐标映射并绘制
            int[] p = screenToImageCoords(mouseX, mouseY);
            if (p != null) {
                // A press on the canvas starts a stroke: the snapshot comes first so one undo
                // removes the whole stroke, then one dab is stamped. The stored point lets the
                // drag handler join the next point to it.
                pushUndoSnapshot();
                drawBrush(p[0], p[1]);
                lastDrawX = p[0]; lastDrawY = p[1];
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 0) {
            int[] p = screenToImageCoords(mouseX, mouseY);
            if (p != null) {
                int curX = p[0], curY = p[1];
                // -1 means no previous point, as after a release or when a drag starts off the
                // canvas; then the stroke starts here with its undo snapshot and a single dab.
                // Leaving the canvas mid-drag keeps the last point, so re-entering draws a line
                // from where the pointer left.
                if (lastDrawX != -1 && lastDrawY != -1) {
                    // 用直线连接拖拽轨迹
                    drawLine(lastDrawX, lastDrawY, curX, curY);
                } else {
                    pushUndoSnapshot();
                    drawBrush(curX, curY);
                }
                lastDrawX = curX;
                lastDrawY = curY;
                return true;
            }
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends the stroke, so the next drag onto the canvas starts a new one
        // with its own snapshot.
        lastDrawX = -1;
        lastDrawY = -1;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Stamps a filled disc of radius halfSize, keeping offsets with dx * dx + dy * dy <= rSq and
     * skipping pixels outside the image, so dabs near an edge are clipped.
     */
    private void drawBrush(int cx, int cy) {
        if (this.nativeImage == null) return;
        // Brush size 4 gives radius 2 and rSq 4, which covers 13 pixels; size 2 still gets radius
        // 1 because of the max.
        int halfSize = Math.max(1, brushSize / 2);
        int rSq = halfSize * halfSize;

        if (isEraser) {
            // 橡皮擦：从原始备份中读取像素进行还原，达到真正的擦除效果
            for (int dy = -halfSize; dy <= halfSize; dy++) {
                int py = cy + dy;
                if (py < 0 || py >= imgHeight) continue;
                for (int dx = -halfSize; dx <= halfSize; dx++) {
                    if (dx * dx + dy * dy > rSq) continue;
                    int px = cx + dx;
                    if (px < 0 || px >= imgWidth) continue;
                    // Erasing restores the backup's pixel, so it brings back the loaded image
                    // instead of clearing to a blank colour.
                    int origColor = originalBackup.method_4315(px, py);
                    nativeImage.method_4305(px, py, origColor);
                }
            }
        } else {
            // 画笔上色：ARGB 转为图像像素使用的 ABGR 顺序
            int argb = currentColor;
            int a = (argb >> 24) & 0xFF;
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            // For 0xFFFF3B30, a = FF, r = FF, g = 3B and b = 30, which recombine as 0xFF303BFF;
            // shifting an a of 0xFF left by 24 sets the sign bit, which does not affect the packed
            // pixel.
            int nativeColor = (a << 24) | (b << 16) | (g << 8) | r;

            for (int dy = -halfSize; dy <= halfSize; dy++) {
                int py = cy + dy;
                if (py < 0 || py >= imgHeight) continue;
                for (int dx = -halfSize; dx <= halfSize; dx++) {
                    if (dx * dx + dy * dy > rSq) continue;
                    int px = cx + dx;
                    if (px < 0 || px >= imgWidth) continue;
                    nativeImage.method_4305(px, py, nativeColor);
                }
            }
        }
        isDirty = true;
    }

    /**
     * Integer Bresenham walk from the previous point to the current one, stamping a full dab at
     * every step including both ends, so fast drags leave no gaps. From (0,0) to (3,1): dx is 3,
     * dy is 1, err starts at 2, and dabs land at (0,0), (1,0), (2,1) and (3,1).
     */
    private void drawLine(int x0, int y0, int x1, int y1) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            drawBrush(x0, y0);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            // Each test can move one axis; when both fire in the same pass, the step is diagonal.
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Must mirror the layout in render exactly: a canvas band from y 32 to height - 34, 10 px side
     * margins, one fit scale for both axes, centred. For a 480x270 screen and a 640x480 image, the
     * scale is min(460/640, 204/480) = 0.425. The canvas is then 272x204 at (104, 32), and the
     * point (240, 134) maps to pixel (320, 240).
     */
    private int[] screenToImageCoords(double mx, double my) {
        if (imgWidth <= 0 || imgHeight <= 0) return null;
        int topY = 32;
        int bottomY = this.field_22790 - 34;
        int availWidth = this.field_22789 - 20;
        int availHeight = bottomY - topY;

        double scale = Math.min((double) availWidth / imgWidth, (double) availHeight / imgHeight);
        int drawW = (int) (imgWidth * scale);
        int drawH = (int) (imgHeight * scale);
        int startX = (this.field_22789 - drawW) / 2;
        int startY = topY + (availHeight - drawH) / 2;

        if (mx >= startX && mx < startX + drawW && my >= startY && my < startY + drawH) {
            int px = (int) ((mx - startX) / scale);
            int py = (int) ((my - startY) / scale);
            // Clamping keeps the index inside the image when the division lands on the far edge.
            return new int[]{Math.max(0, Math.min(imgWidth - 1, px)), Math.max(0, Math.min(imgHeight - 1, py))};
        }
        return null;
    }

    /**
     * Empty, so the only backdrop is the solid fill drawn at the start of render.
     */
    @Override
    public void method_25420(class_332 g, int mx, int my, float pt) {}

    /**
     * Draws back to front: the backdrop, the framed canvas, the toolbar and bottom panel, the
     * palette and tool underline, and finally the widgets through super, so the buttons sit on
     * top.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // 若更新过画笔，重新上传纹理
        if (isDirty && dynamicTexture != null) {
            dynamicTexture.method_4524();
            isDirty = false;
        }

        // 编辑器暗色蒙版
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF141418);

        // 绘制画板区域
        int topY = 32;
        int bottomY = this.field_22790 - 34;
        int availWidth = this.field_22789 - 20;
        int availHeight = bottomY - topY;

        if (textureLocation != null && imgWidth > 0 && imgHeight > 0) {
            double scale = Math.min((double) availWidth / imgWidth, (double) availHeight / imgHeight);
            int drawW = (int) (imgWidth * scale);
            int drawH = (int) (imgHeight * scale);
            int startX = (this.field_22789 - drawW) / 2;
            int startY = topY + (availHeight - drawH) / 2;

            g.method_25294(startX - 2, startY - 2, startX + drawW + 2, startY + drawH + 2, 0xFF3C3C46); // 画框
            g.method_25294(startX, startY, startX + drawW, startY + drawH, 0xFF141418); // 深色画布衬底

            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Blending lets transparent image pixels show the dark underlay; it is switched off
            // again right after the draw.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Passing drawW and drawH as both the drawn size and the texture size makes the whole
            // image stretch over the box.
            g.method_25290(textureLocation, startX, startY, 0.0F, 0.0F, drawW, drawH, drawW, drawH);
            RenderSystem.disableBlend();
        }

        // 顶部工具栏
        g.method_25294(0, 0, this.field_22789, 28, 0xFF1E1E24);
        g.method_25294(0, 27, this.field_22789, 28, 0xFF33333E);

        // 底部保存面板
        g.method_25294(0, this.field_22790 - 32, this.field_22789, this.field_22790, 0xDD18181E);

        // 调色盘绘制
        int pW = 15, gap = 4;
        int palWidth = PALETTE.length * (pW + gap);
        int startX = this.field_22789 - palWidth - 8;
        int startY = 6;
        for (int i = 0; i < PALETTE.length; i++) {
            int cx = startX + i * (pW + gap);
            int c = PALETTE[i];
            boolean hov = mx >= cx && mx <= cx + pW && my >= startY && my <= startY + pW;

            g.method_25294(cx, startY, cx + pW, startY + pW, c);
            g.method_25294(cx, startY, cx + pW, startY + 1, 0x44000000);
            g.method_25294(cx, startY + pW - 1, cx + pW, startY + pW, 0x44000000);
            g.method_25294(cx, startY, cx + 1, startY + pW, 0x44000000);
            g.method_25294(cx + pW - 1, startY, cx + pW, startY + pW, 0x44000000);

            // The selected swatch gets a 2 px white ring only while the brush is active; otherwise
            // a hovered swatch gets a 1 px translucent ring.
            if (!isEraser && currentColor == c) {
                g.method_25294(cx - 2, startY - 2, cx + pW + 2, startY, 0xFFFFFFFF);
                g.method_25294(cx - 2, startY + pW, cx + pW + 2, startY + pW + 2, 0xFFFFFFFF);
                g.method_25294(cx - 2, startY - 2, cx, startY + pW + 2, 0xFFFFFFFF);
                g.method_25294(cx + pW, startY - 2, cx + pW + 2, startY + pW + 2, 0xFFFFFFFF);
            } else if (hov) {
                g.method_25294(cx - 1, startY - 1, cx + pW + 1, startY, 0xAAFFFFFF);
                g.method_25294(cx - 1, startY + pW, cx + pW + 1, startY + pW + 1, 0xAAFFFFFF);
                g.method_25294(cx - 1, startY - 1, cx, startY + pW + 1, 0xAAFFFFFF);
                g.method_25294(cx + pW, startY - 1, cx + pW + 1, startY + pW + 1, 0xAAFFFFFF);
            }
        }

        // 当前工具（画笔 / 橡皮擦）的选中提示线
        if (isEraser) {
            // The underline positions match the eraser button (x 88 to 112) and the brush button
            // (x 60 to 84) laid out in init.
            g.method_25294(88, 25, 112, 27, 0xFF3574D2);
        } else {
            g.method_25294(60, 25, 84, 27, 0xFF3574D2);
        }

        super.method_25394(g, mx, my, pt);
    }

    @Override
    public void method_25432() {
        if (textureLocation != null && dynamicTexture != null) {
            // Leaving the editor by any path releases the texture and the backup image.
            class_310.method_1551().method_1531().method_4615(textureLocation);
            dynamicTexture.close();
        }
        if (originalBackup != null) originalBackup.close();
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen without saving anything.
        this.field_22787.method_1507(this.parent);
    }

    /**
     * False keeps the game from pausing while the editor is open.
     */
    @Override public boolean method_25421() { return false; }
}
