/*
 * Collects a file or folder path, a target player name and an optional comment, then sends them as
 * a chatfs send command and returns to parent. A path comes from typing, from the clipboard (paste
 * button or paste key), or from tinyfd file and folder dialogs run on a background thread whose
 * result is handed back through field_22787.execute. Image files from the clipboard or the file
 * dialog go to ImageActionScreen instead of filling the path. The selected and comment fields
 * mirror the text boxes so that method_25426 can rebuild them without losing input, and
 * NativeDialogManager.closeOpenDialogs runs before each dialog, when game focus returns and when
 * the screen closes.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.Constants;
import com.ixrorel.chatfs.gui.components.M3Button;
import com.ixrorel.chatfs.manager.TransferManager;
import com.ixrorel.chatfs.util.ClipboardHelper;
import com.ixrorel.chatfs.util.NativeDialogManager;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class SendFileScreen extends class_437 {

    private final class_437 parent;
    private class_342 pathBox;
    private class_342 targetBox;
    private class_342 commentBox;

    /**
     * method_25426 rebuilds the text boxes from these fields. setFilePath and the boxes, as they
     * change, keep them current, so a chosen or typed path, the target and the comment survive the
     * rebuild.
     */
    private String selectedFilePath = "";
    private String selectedTargetPlayer = "";
    private String commentText = "";
    /**
     * Both hold translation keys and an empty string means nothing to show; method_25394 shows the
     * error whenever one is set, hiding any status.
     */
    private String errorMessageKey = "";
    private String statusMessageKey = "";

    // Отслеживает потерю фокуса окном игры, чтобы при его возврате
    // закрыть открытые системные диалоги.
    private boolean wasUnfocused = false;

    private static final class_2960 ICON_SETTINGS = class_2960.method_60655("chatfs", "textures/gui/icons/settings.png");
    private static final class_2960 ICON_PASTE = class_2960.method_60655("chatfs", "textures/gui/icons/content_paste.png");
    private static final class_2960 ICON_UPLOAD = class_2960.method_60655("chatfs", "textures/gui/icons/upload_file.png");
    private static final class_2960 ICON_FOLDER = class_2960.method_60655("chatfs", "textures/gui/icons/drive_folder_upload.png");
    private static final class_2960 ICON_SEND = class_2960.method_60655("chatfs", "textures/gui/icons/send.png");
    private static final class_2960 ICON_CLOSE = class_2960.method_60655("chatfs", "textures/gui/icons/close.png");

    public SendFileScreen(class_437 parent) {
        super(class_2561.method_43471("chatfs.gui.title"));
        this.parent = parent;
    }

    /**
     * Can be called before method_25426 has built pathBox; the field then carries the value into
     * the new box.
     */
    public void setFilePath(String path) {
        this.selectedFilePath = path;
        if (pathBox != null) pathBox.method_1852(path);
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Верх блока формы — на 95 пикселей выше центра экрана
        int baseY = this.field_22790 / 2 - 95;

        // Кнопка настроек справа от заголовка
        this.method_37063(new M3Button(
                centerX + 105, baseY - 15, 20, 20,
                class_2561.method_43473(),
                ICON_SETTINGS,
                M3Button.Style.ICON_ONLY,
                button -> this.field_22787.method_1507(new ConfigScreen(this))
        ));

        // Путь к файлу
        pathBox = new class_342(this.field_22793, centerX - 120, baseY + 20, 215, 20, class_2561.method_43471("chatfs.gui.file_label"));
        pathBox.method_1880(256);
        pathBox.method_1852(selectedFilePath);
        // The responder keeps selectedFilePath in step with typing, which is what lets a rebuild
        // restore it.
        pathBox.method_1863(text -> selectedFilePath = text);
        this.method_37063(pathBox);

        // Кнопка "Вставить" справа от поля пути
        this.method_37063(new M3Button(
                centerX + 100, baseY + 20, 20, 20,
                class_2561.method_43473(),
                ICON_PASTE,
                M3Button.Style.ICON_ONLY,
                button -> handleClipboardPaste()
        ));

        // Кнопка "Файл"
        this.method_37063(new M3Button(
                centerX - 120, baseY + 45, 115, 20,
                class_2561.method_43471("chatfs.gui.browse_file"),
                ICON_UPLOAD,
                M3Button.Style.SECONDARY,
                button -> openNativeFileChooser()
        ));
        // Кнопка "Папка"
        this.method_37063(new M3Button(
                centerX + 5, baseY + 45, 115, 20,
                class_2561.method_43471("chatfs.gui.browse_folder"),
                ICON_FOLDER,
                M3Button.Style.SECONDARY,
                button -> openNativeFolderChooser()
        ));

        // Целевой пользователь
        targetBox = new class_342(this.field_22793, centerX - 120, baseY + 90, 240, 20, class_2561.method_43471("chatfs.gui.target_label"));
        targetBox.method_1880(64);
        targetBox.method_1852(selectedTargetPlayer);
        targetBox.method_1863(text -> selectedTargetPlayer = text);
        this.method_37063(targetBox);

        // Комментарий
        commentBox = new class_342(this.field_22793, centerX - 120, baseY + 135, 240, 20, class_2561.method_43471("chatfs.gui.comment_label"));
        commentBox.method_1880(128);
        commentBox.method_1852(commentText);
        commentBox.method_1863(text -> commentText = text);
        this.method_37063(commentBox);

        // Кнопка "Отправить"
        this.method_37063(new M3Button(
                centerX - 120, baseY + 170, 115, 22,
                class_2561.method_43471("chatfs.gui.send"),
                ICON_SEND,
                M3Button.Style.PRIMARY,
                button -> sendFile()
        ));
        // Кнопка "Отмена"
        this.method_37063(new M3Button(
                centerX + 5, baseY + 170, 115, 22,
                class_2561.method_43471("chatfs.gui.cancel"),
                ICON_CLOSE,
                M3Button.Style.OUTLINED,
                button -> this.field_22787.method_1507(parent)
        ));
    }

    /**
     * Does nothing when the clipboard holds no file; image files open ImageActionScreen with this
     * screen as its parent, other files fill the path and swap any error for a status.
     */
    private void handleClipboardPaste() {
        File clipFile = ClipboardHelper.getAnyFileFromClipboard();
        if (clipFile != null) {
            if (TransferManager.isImageFile(clipFile)) {
                this.field_22787.method_1507(new ImageActionScreen(clipFile, this));
            } else {
                // Вставляем путь из буфера обмена в текстовое поле
                setFilePath(clipFile.getAbsolutePath());
                statusMessageKey = "chatfs.gui.clipboard_file_pasted";
                errorMessageKey = "";
            }
        }
    }

    private void openNativeFileChooser() {
        // Dialogs left open by an earlier click are closed before a new one starts.
        NativeDialogManager.closeOpenDialogs();

        // The blocking tinyfd call runs on a pool thread through supplyAsync, with a MemoryStack
        // frame pushed and popped around it; any Throwable is logged and turned into null, which
        // the next step ignores like an empty result.
        CompletableFuture.supplyAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                return TinyFileDialogs.tinyfd_openFileDialog(
                        "ChatFS — Выберите файл",
                        System.getProperty("user.home") + File.separator + "Downloads" + File.separator,
                        null,
                        "All Files",
                        false
                );
            } catch (Throwable t) {
                Constants.LOG.error("Failed to open tinyfd file chooser", t);
                return null;
            }
        }).thenAccept(result -> {
            // thenAccept runs on the thread that finished the dialog, so the screen switch and the
            // path update are queued through field_22787.execute instead of being done there.
            if (result != null && !result.isEmpty()) {
                this.field_22787.execute(() -> {
                    File file = new File(result);
                    if (TransferManager.isImageFile(file)) {
                        this.field_22787.method_1507(new ImageActionScreen(file, this));
                    } else {
                        setFilePath(result);
                    }
                });
            }
        });
    }

    private void openNativeFolderChooser() {
        NativeDialogManager.closeOpenDialogs();

        CompletableFuture.supplyAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                return TinyFileDialogs.tinyfd_selectFolderDialog(
                        "ChatFS — Выберите папку",
                        System.getProperty("user.home") + File.separator + "Downloads" + File.separator
                );
            } catch (Throwable t) {
                Constants.LOG.error("Failed to open tinyfd folder chooser", t);
                return null;
            }
        }).thenAccept(result -> {
            if (result != null && !result.isEmpty()) {
                this.field_22787.execute(() -> {
                    // Folders are never checked as images and always go straight into the path
                    // box.
                    setFilePath(result);
                });
            }
        });
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // When method_25437 accepts the key and the clipboard holds a file, this repeats
        // handleClipboardPaste and consumes the key; with no file the key falls through to super.
        if (class_437.method_25437(keyCode)) {
            File clipFile = ClipboardHelper.getAnyFileFromClipboard();
            if (clipFile != null) {
                if (TransferManager.isImageFile(clipFile)) {
                    this.field_22787.method_1507(new ImageActionScreen(clipFile, this));
                } else {
                    setFilePath(clipFile.getAbsolutePath());
                    statusMessageKey = "chatfs.gui.clipboard_file_pasted";
                    errorMessageKey = "";
                }
                return true;
            }
        }

        // Авто-дополнение Tab в поле игрока
        if (keyCode == GLFW.GLFW_KEY_TAB && targetBox != null && targetBox.method_25370()) {
            // Takes the first entry of method_2880, in iteration order, whose name starts with the
            // typed text, ignoring case; empty text takes the first entry. With entries Bob, Alex,
            // Alice and typed "al" the box becomes Alex, and a second Tab finds Alex again rather
            // than moving on.
            String current = targetBox.method_1882().toLowerCase();
            if (field_22787.field_1724 != null && field_22787.field_1724.field_3944 != null) {
                for (class_640 info : field_22787.field_1724.field_3944.method_2880()) {
                    String name = info.method_2966().getName();
                    if (current.isEmpty() || name.toLowerCase().startsWith(current)) {
                        targetBox.method_1852(name);
                        return true;
                    }
                }
            }
        }
        // Tab with the target box unfocused, no player list, or no match also ends up here.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void sendFile() {
        // The boxes are read directly and trimmed; the checks run in order (empty path, empty
        // target, missing file, over 50 MB), and the first failure sets its key and returns with
        // the screen still open.
        String path = pathBox.method_1882().trim();
        String to = targetBox.method_1882().trim();
        String msg = commentBox.method_1882().trim();

        if (path.isEmpty()) {
            errorMessageKey = "chatfs.gui.error.no_file";
            return;
        }
        if (to.isEmpty()) {
            errorMessageKey = "chatfs.gui.error.no_target";
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            errorMessageKey = "chatfs.gui.error.not_found";
            return;
        }

        // Bytes from sizeOf become MiB: 52,428,800 bytes is exactly 50.0 and passes, one byte more
        // is rejected.
        double sizeMb = TransferManager.sizeOf(file) / (1024.0 * 1024.0);
        if (sizeMb > 50.0) {
            errorMessageKey = "chatfs.gui.error.too_large";
            return;
        }

        errorMessageKey = "";
        // Without field_1724 no command is sent, yet the screen still returns to parent below.
        if (field_22787.field_1724 != null) {
            // With target Steve, path C:\a b.txt and comment hi this builds chatfs send Steve
            // "C:\a b.txt" hi; only the path is wrapped in quotes, and the comment is appended as
            // typed.
            String cmd = "chatfs send " + to + " \"" + path + "\"" + (msg.isEmpty() ? "" : " " + msg);
            field_22787.field_1724.field_3944.method_45730(cmd);
        }

        // Закрываем окно и возвращаемся на предыдущий экран
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Тёмная градиентная подложка без блюра. It is drawn here, as super's call of method_25420
        // would paint it over the labels drawn below.
        graphics.method_25296(0, 0, this.field_22789, this.field_22790, 0xD0121212, 0xE0121212);

        int centerX = field_22789 / 2;
        // Same baseY as method_25426, so each label sits 12 or 13 pixels above its box (8 vs 20,
        // 77 vs 90, 122 vs 135).
        int baseY = field_22790 / 2 - 95;

        // Заголовок ChatFS в центре наверху формы
        graphics.method_27534(this.field_22793, this.field_22785, centerX, baseY - 15, 0xFFFFFF);

        // Заголовки полей
        graphics.method_51439(this.field_22793, class_2561.method_43471("chatfs.gui.file_label"), centerX - 120, baseY + 8, 0xFFE0E0E0, true);
        graphics.method_51439(this.field_22793, class_2561.method_43471("chatfs.gui.target_label"), centerX - 120, baseY + 77, 0xFFE0E0E0, true);
        graphics.method_51439(this.field_22793, class_2561.method_43471("chatfs.gui.comment_label"), centerX - 120, baseY + 122, 0xFFE0E0E0, true);

        // Сообщение об ошибке или статусе
        if (errorMessageKey != null && !errorMessageKey.isEmpty()) {
            // Error and status share the line at baseY + 197, just under the Send and Cancel row
            // that ends at baseY + 192.
            graphics.method_27534(this.field_22793, class_2561.method_43471(errorMessageKey), centerX, baseY + 197, 0xFFFF5555);
        } else if (statusMessageKey != null && !statusMessageKey.isEmpty()) {
            graphics.method_27534(this.field_22793, class_2561.method_43471(statusMessageKey), centerX, baseY + 197, 0xFF55FF55);
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // При возврате фокуса окну игры закрываем открытые системные диалоги
        if (field_22787 != null) {
            // wasUnfocused latches on any tick without focus; the first focused tick after that
            // closes dialogs once and clears the flag, so a long unfocused spell triggers one
            // close.
            if (!field_22787.method_1569()) {
                wasUnfocused = true;
            } else if (wasUnfocused) {
                wasUnfocused = false;
                NativeDialogManager.closeOpenDialogs();
            }
        }
    }

    @Override
    public void method_25419() {
        // Экран закрывается — закрываем и открытые системные диалоги (файл/папка).
        NativeDialogManager.closeOpenDialogs();
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
