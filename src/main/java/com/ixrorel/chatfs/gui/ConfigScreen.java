/*
 * Lets the user change the download folder stored in the shared ChatFSConfig instance, type it or
 * pick it in a native dialog, open PositionEditorScreen, then save or cancel back to the parent
 * screen. Only the save button writes the field's text into the config and to disk. The folder
 * picker runs on a background thread and hands its result back to the client thread.
 * NativeDialogManager.closeOpenDialogs runs before a picker opens, on the tick focus returns, and
 * on close.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.config.ChatFSConfig;
import com.ixrorel.chatfs.gui.components.M3Button;
import com.ixrorel.chatfs.util.NativeDialogManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class ConfigScreen extends class_437 {
    private final class_437 parent;

    private class_342 folderBox;

    // Icons
    private static final class_2960 ICON_FOLDER = class_2960.method_60655("chatfs", "textures/gui/icons/drive_folder_upload.png");
    private static final class_2960 ICON_SAVE = class_2960.method_60655("chatfs", "textures/gui/icons/check.png");
    private static final class_2960 ICON_CLOSE = class_2960.method_60655("chatfs", "textures/gui/icons/close.png");

    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43471("chatfs.config.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        // The layout hangs off cx and cy, with cy 60 above the vertical centre, and method_25394
        // recomputes both so its text lines up. The title sits at cy-15, the label at cy+8 and the
        // field at cy+20.
        int cy = this.field_22790 / 2 - 60;

        ChatFSConfig config = ChatFSConfig.getInstance();

        // The field spans cx-120 to cx+90, and the 25-wide folder button at cx+95 ends at cx+120,
        // so the row is as wide as the 240-wide button below it.
        this.folderBox = new class_342(this.field_22793, cx - 120, cy + 20, 210, 20, class_2561.method_43470("Download Folder"));
        this.folderBox.method_1880(256);
        this.folderBox.method_1852(config.downloadFolder);
        this.method_37063(this.folderBox);

        this.method_37063(new M3Button(cx + 95, cy + 20, 25, 20, class_2561.method_43473(), ICON_FOLDER, M3Button.Style.ICON_ONLY, btn -> {
            openFolderChooser();
        }));

        this.method_37063(new M3Button(cx - 120, cy + 60, 240, 22, class_2561.method_43471("chatfs.config.move_paperclip"), null, M3Button.Style.SECONDARY, btn -> {
            this.field_22787.method_1507(new PositionEditorScreen(this));
        }));

        this.method_37063(new M3Button(cx - 120, cy + 110, 115, 22, class_2561.method_43471("chatfs.config.save"), ICON_SAVE, M3Button.Style.PRIMARY, btn -> {
            // The trimmed text is stored as it is, so a blank field saves an empty folder string,
            // and the parent screen is shown only after the file is written.
            config.downloadFolder = this.folderBox.method_1882().trim();
            config.save();
            this.field_22787.method_1507(this.parent);
        }));

        this.method_37063(new M3Button(cx + 5, cy + 110, 115, 22, class_2561.method_43471("chatfs.gui.cancel"), ICON_CLOSE, M3Button.Style.OUTLINED, btn -> {
            this.field_22787.method_1507(this.parent);
        }));
    }

    private void openFolderChooser() {
        NativeDialogManager.closeOpenDialogs();
        // tinyfd_selectFolderDialog blocks until the user answers, so it runs on the common pool
        // rather than the game thread. Any Throwable becomes null, which the step below ignores.
        CompletableFuture.supplyAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The dialog starts at the saved folder, not at text typed but not yet saved.
                return TinyFileDialogs.tinyfd_selectFolderDialog("ChatFS", ChatFSConfig.getInstance().downloadFolder);
            } catch (Throwable t) {
                return null;
            }
        }).thenAccept(path -> {
            if (path != null && !path.isEmpty()) {
                // thenAccept runs on the background thread, so the field update is queued onto the
                // client thread. folderBox is checked again when it runs there.
                this.field_22787.execute(() -> {
                    if (this.folderBox != null) {
                        this.folderBox.method_1852(path);
                    }
                });
            }
        });
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, here rather than through super's call of method_25420, so
        // the title, the label and the widgets from super render on top of it.
        gui.method_25296(0, 0, this.field_22789, this.field_22790, 0xD0121212, 0xE0121212);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2 - 60;

        gui.method_27534(this.field_22793, this.field_22785, cx, cy - 15, 0xFFFFFF);

        gui.method_51439(this.field_22793, class_2561.method_43471("chatfs.config.folder_label"), cx - 120, cy + 8, 0xFFE0E0E0, true);

        super.method_25394(gui, mouseX, mouseY, partialTick);
    }

    /**
     * Set on any tick where method_1569 returns false. On the first tick it is true again, the
     * flag is cleared and dialogs are closed once, so ticks false, false, true give a single call.
     */
    private boolean wasUnfocused = false;

    @Override
    public void method_25393() {
        super.method_25393();
        if (this.field_22787 != null) {
            if (!this.field_22787.method_1569()) {
                this.wasUnfocused = true;
            } else {
                if (this.wasUnfocused) {
                    this.wasUnfocused = false;
                    NativeDialogManager.closeOpenDialogs();
                }
            }
        }
    }

    @Override
    public void method_25419() {
        // Any native dialog still open is closed before super's close handling runs.
        NativeDialogManager.closeOpenDialogs();
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
