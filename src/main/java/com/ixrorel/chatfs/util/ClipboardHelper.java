/*
 * Turns what the system clipboard holds into a file on disk. getAnyFileFromClipboard tries sources
 * in a fixed order and the first non-null result wins: on Windows a PNG read straight through
 * user32 and kernel32 with JNA, then AWT image flavors, then an AWT file list, then clipboard text
 * taken as a path. Images are written as PNG into a cache folder, while file-list and text sources
 * return the existing file where it is. The two image readers share MAX_RETRIES and sleepBackoff
 * so that a clipboard held by another program gets retried.
 */
package com.ixrorel.chatfs.util;

import com.ixrorel.chatfs.Constants;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.minecraft.class_310;

public class ClipboardHelper {

    /**
     * Attempts per image read; with sleepBackoff the waits are 25, 50, 100, 200, then 400 ms four
     * times, so a read that fails every time sleeps 1975 ms.
     */
    private static final int MAX_RETRIES = 8;
    private static final long INITIAL_BACKOFF_MS = 25;

    /**
     * INSTANCE loads user32 when the interface is first used, so it is reached only behind
     * isWindows().
     */
    public interface WinUser32 extends Library {
        WinUser32 INSTANCE = Native.load("user32", WinUser32.class);
        boolean OpenClipboard(Pointer hWndNewOwner);
        boolean CloseClipboard();
        int RegisterClipboardFormatA(String lpszFormat);
        boolean IsClipboardFormatAvailable(int format);
        Pointer GetClipboardData(int uFormat);
    }

    public interface WinKernel32 extends Library {
        WinKernel32 INSTANCE = Native.load("kernel32", WinKernel32.class);
        Pointer GlobalLock(Pointer hMem);
        boolean GlobalUnlock(Pointer hMem);
        long GlobalSize(Pointer hMem);
    }

    /**
     * Resolves "chatfs_cache" under the directory in field_1697 of the class_310 instance from
     * method_1551, creating it and any missing parents when absent.
     */
    public static File getCacheFolder() {
        class_310 client = class_310.method_1551();
        File mcDir = client.field_1697;
        File cacheFolder = new File(mcDir, "chatfs_cache");
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }

    /**
     * If the JNA path yields an image, its save result is returned even when null, without trying
     * later sources. An exception from that path is logged at debug level and falls through to
     * AWT. Returns null when no source yields anything.
     */
    public static File getAnyFileFromClipboard() {
        if (isWindows()) {
            try {
                BufferedImage img = readViaWin32JNA();
                if (img != null) {
                    return saveBufferedImageToCache(img);
                }
            } catch (Throwable t) {
                Constants.LOG.debug("JNA Clipboard read bypassed", t);
            }
        }

        BufferedImage imgVal = readViaAwtWithRetry();
        if (imgVal != null) {
            return saveBufferedImageToCache(imgVal);
        }

        File fileVal = getFileFromClipboardIfPresent();
        if (fileVal != null) {
            return fileVal;
        }

        File fileFromText = getFileFromClipboardText();
        if (fileFromText != null) {
            return fileFromText;
        }

        return null;
    }

    /**
     * Writes the image as clipboard_<current millis>.png in the cache folder and returns that
     * file, or logs the failure and returns null.
     */
    private static File saveBufferedImageToCache(BufferedImage img) {
        try {
            File cacheFolder = getCacheFolder();
            File outFile = new File(cacheFolder, "clipboard_" + System.currentTimeMillis() + ".png");
            ImageIO.write(img, "PNG", outFile);
            return outFile;
        } catch (Throwable e) {
            Constants.LOG.error("Failed to save clipboard image to disk", e);
            return null;
        }
    }

    /**
     * A registration result of 0 means that format name could not be registered, and the checks
     * below then skip it; "PNG" is preferred over "image/png".
     */
    private static BufferedImage readViaWin32JNA() {
        int cfPng = WinUser32.INSTANCE.RegisterClipboardFormatA("PNG");
        int cfPngMime = WinUser32.INSTANCE.RegisterClipboardFormatA("image/png");

        for (int i = 0; i < MAX_RETRIES; i++) {
            // Only a failed OpenClipboard or an exception inside leads to sleepBackoff and another
            // attempt; a clean pass returns at once, with null if neither format is present.
            if (WinUser32.INSTANCE.OpenClipboard(null)) {
                try {
                    int formatToUse = 0;
                    if (cfPng != 0 && WinUser32.INSTANCE.IsClipboardFormatAvailable(cfPng)) {
                        formatToUse = cfPng;
                    } else if (cfPngMime != 0 && WinUser32.INSTANCE.IsClipboardFormatAvailable(cfPngMime)) {
                        formatToUse = cfPngMime;
                    }

                    if (formatToUse != 0) {
                        Pointer hData = WinUser32.INSTANCE.GetClipboardData(formatToUse);
                        if (hData != null) {
                            // The finally after GlobalLock unlocks the handle on every path, and
                            // CloseClipboard in the outer finally releases the clipboard even when
                            // decoding throws.
                            Pointer pData = WinKernel32.INSTANCE.GlobalLock(hData);
                            if (pData != null) {
                                try {
                                    // The whole allocation size is copied and handed to ImageIO,
                                    // which returns null when it finds no reader for the bytes.
                                    long size = WinKernel32.INSTANCE.GlobalSize(hData);
                                    if (size > 0) {
                                        byte[] bytes = pData.getByteArray(0, (int) size);
                                        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                                            return ImageIO.read(bais);
                                        }
                                    }
                                } finally {
                                    WinKernel32.INSTANCE.GlobalUnlock(hData);
                                }
                            }
                        }
                    }
                    return null;
                } catch (Throwable t) {
                    // Ignore
                } finally {
                    WinUser32.INSTANCE.CloseClipboard();
                }
            }
            sleepBackoff(i);
        }
        return null;
    }

    /**
     * A null Transferable or an IllegalStateException leads to backoff and another try; any other
     * error, or contents without a usable image, ends at once with null. PNG and JPEG stream
     * flavors are tried before the generic image flavor.
     */
    private static BufferedImage readViaAwtWithRetry() {
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                Toolkit tk = Toolkit.getDefaultToolkit();
                Clipboard cb = tk.getSystemClipboard();
                Transferable t = cb.getContents(null);
                if (t == null) {
                    sleepBackoff(i);
                    continue;
                }

                for (DataFlavor flavor : t.getTransferDataFlavors()) {
                    if (flavor.isMimeTypeEqual("image/png") || flavor.isMimeTypeEqual("image/jpeg")) {
                        Object data = t.getTransferData(flavor);
                        // Only stream payloads are decoded; a PNG or JPEG flavor with another
                        // representation class is skipped.
                        if (data instanceof InputStream is) {
                            BufferedImage bufferedImg = ImageIO.read(is);
                            if (bufferedImg != null) {
                                return bufferedImg;
                            }
                        }
                    }
                }

                if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                    Object dataImg = t.getTransferData(DataFlavor.imageFlavor);
                    if (dataImg instanceof Image raw) {
                        BufferedImage buffered = toBufferedImage(raw);
                        if (buffered != null) {
                            return buffered;
                        }
                    }
                }

                return null;
            } catch (IllegalStateException ex) {
                sleepBackoff(i);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    /**
     * A BufferedImage is returned as is; anything else is drawn onto a new ARGB canvas of its
     * size, or null is returned when width or height is not positive, as with an image that
     * reports -1.
     */
    public static BufferedImage toBufferedImage(Image img) {
        if (img instanceof BufferedImage buffered) {
            return buffered;
        }

        // Forces the image to load fully so its dimensions are known
        new ImageIcon(img);
        int w = img.getWidth(null), h = img.getHeight(null);
        if (w <= 0 || h <= 0) return null;

        BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();
        return bimage;
    }

    /**
     * Returns the first entry of a copied file list, and only if it exists on disk; later entries
     * are ignored, and failures are logged and give null.
     */
    public static File getFileFromClipboardIfPresent() {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Clipboard cb = tk.getSystemClipboard();
            Transferable t = cb.getContents(null);

            if (t == null || !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return null;
            }

            List<?> rawFiles = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
            if (rawFiles == null || rawFiles.isEmpty()) return null;

            File file = (File) rawFiles.get(0);
            if (file.exists()) {
                return file;
            }
        } catch (Throwable th) {
            Constants.LOG.error("Failed to extract file list from clipboard", th);
        }
        return null;
    }

    /**
     * Treats the clipboard text as a path, returning the file only if it exists.
     */
    public static File getFileFromClipboardText() {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Clipboard cb = tk.getSystemClipboard();
            Transferable t = cb.getContents(null);

            if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return null;
            }

            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            if (text == null) return null;

            text = text.trim();
            // Strips one pair of surrounding quotes, so "a.png" with quotes becomes a.png. A lone
            // quote starts and ends with a quote, but length 1 fails the check, which keeps
            // substring(1, 0) from throwing.
            if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
                text = text.substring(1, text.length() - 1);
            }

            File possible = new File(text);
            if (possible.exists()) {
                return possible;
            }
        } catch (Throwable th) {
            Constants.LOG.error("Failed to check file from clipboard text", th);
        }
        return null;
    }

    /**
     * Waits 25 ms shifted left by min(attempt, 4): attempt 0 waits 25 ms and attempt 4 or later
     * waits 400 ms. An interrupt ends the wait early and sets the interrupt flag again so callers
     * can see it.
     */
    private static void sleepBackoff(int attempt) {
        try {
            Thread.sleep(INITIAL_BACKOFF_MS * (1L << Math.min(attempt, 4)));
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A missing os.name becomes "" and counts as not Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
