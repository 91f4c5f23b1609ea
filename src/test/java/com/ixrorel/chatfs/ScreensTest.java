/*
 * Drives the mod's screens through TestGame.play, clicking GUI points of a 427 x 240 screen and
 * reading back the screen's class name, its text boxes, the text it draws and screenshot pixels.
 * Each test covers one screen flow: the send form, clipboard paste, the browse dialog, settings,
 * the paperclip position editor, the image preview and the image editor. The browse dialog answers
 * with the path stored in target/dialog-answer. leave() puts the config back after every test, so
 * a moved download folder or paperclip never reaches the next test.
 */
package com.ixrorel.chatfs;

import com.ixrorel.chatfs.config.ChatFSConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.ixrorel.chatfs.TestGame.drawnText;
import static com.ixrorel.chatfs.TestGame.fieldText;
import static com.ixrorel.chatfs.TestGame.lastAlice;
import static com.ixrorel.chatfs.TestGame.play;
import static com.ixrorel.chatfs.TestGame.screenName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Screens at 427 x 240 GUI units, clicked where their widgets sit. */
class ScreensTest {
    /**
     * Its text is taken as the path the browse dialog returns; when the file is missing the dialog
     * acts as cancelled, as the browse test checks.
     */
    private static final File ANSWER = new File("target/dialog-answer");

    @TempDir
    Path dir;

    /**
     * Tests change the download folder and paperclip through the screens, and ChatFSConfig.load
     * reads the file, so the restored values are also saved to disk, not only set in memory.
     */
    @AfterEach
    void leave() throws Exception {
        ANSWER.delete();
        ChatFSConfig config = ChatFSConfig.getInstance();
        config.downloadFolder = TestGame.DOWNLOADS.getAbsolutePath();
        config.paperclipX = config.paperclipY = -1;
        config.save();
        TestGame.GAME.client.method_1507(null);
    }

    /**
     * A solid Color.GRAY fill lets the editor tests tell untouched pixels from painted or erased
     * ones.
     */
    private File image(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * The transferable offers exactly one flavour and returns the data whatever flavour is asked,
     * so a test can put only an image or only a file list on the clipboard.
     */
    private static void clipboard(DataFlavor flavor, Object data) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{flavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(flavor); }
            public Object getTransferData(DataFlavor f) { return data; }
        }, null);
    }

    /**
     * Each press removes one character; callers count what to strip, such as 4 for "nope" or 7 for
     * "big.bin", which leaves the folder part of the path.
     */
    private static void backspaces(int n) throws Exception {
        for (int i = 0; i < n; i++) TestGame.GAME.input("!key backspace");
    }

    /** The brightest red of the open screen's PNG (twice the GUI size) in a GUI-unit box: white or red text that is not dimmed reads 255. */
    private static int brightest(int x1, int y1, int x2, int y2) {
        BufferedImage shot = TestGame.GAME.screenshot();
        int max = 0;
        // Box corners are doubled to reach screenshot pixels, and the red channel is bits 16 to
        // 23; e.g. the box (170, 222) to (260, 230) scans pixels x 340..519 and y 444..459.
        for (int x = x1 * 2; x < x2 * 2; x++) for (int y = y1 * 2; y < y2 * 2; y++) max = Math.max(max, shot.getRGB(x, y) >> 16 & 0xFF);
        return max;
    }

    /**
     * The send button reports problems in a fixed order: an empty path, then a missing player name
     * before a missing file, then a file that does not exist, then the 50 MB limit; big.bin is one
     * byte over 50 MiB.
     */
    @Test
    void sendFormChecksInOrderKeepsItsBoxesAndSends() throws Exception {
        Files.writeString(dir.resolve("ok.txt"), "ok");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(dir.resolve("big.bin").toFile(), "rw")) {
            f.setLength(50L * 1024 * 1024 + 1);
        }
        // A command typed as Bob opens no screen on Alice's client.
        play("Bob: /chatfs menu");
        assertEquals("none", screenName());
        play("/chatfs menu", "!click 150 205");
        assertTrue(drawnText().contains("Choose a file first"));
        // The error hint must be drawn at full brightness, not dimmed.
        assertTrue(brightest(170, 222, 260, 230) > 200);
        play("!click 150 55", "!type " + dir.resolve("nope"), "!click 150 205");
        assertTrue(drawnText().contains("Enter a player name"));
        // Typing A and pressing Tab completes the player box to Alice.
        play("!click 150 125", "!type A", "!key tab", "!click 150 205");
        assertEquals("Alice", fieldText(1));
        assertTrue(drawnText().contains("File not found"));
        play("!click 150 55");
        // Removing "nope" keeps the folder and its trailing separator, so big.bin can be typed
        // after it.
        backspaces(4);
        play("!type big.bin", "!click 150 205");
        assertTrue(drawnText().contains("The file is larger than 50 MB"));
        play("!click 150 55");
        backspaces(7);
        // After the clicks at (328, 20) and (275, 181) the form must still hold the path, the
        // player and the comment.
        play("!type ok.txt", "!click 150 170", "!type see this", "!click 328 20", "!click 275 181");
        assertEquals(List.of(dir.resolve("ok.txt").toString(), "Alice", "see this"), List.of(fieldText(0), fieldText(1), fieldText(2)));
        play("!click 150 205");
        assertEquals("none", screenName());
        // Alice sent the file to herself, so her own chat gets the offer with the mc_ prefix, the
        // size and the comment in guillemets.
        assertTrue(lastAlice().endsWith("mc_ok.txt (0.00 MB) «see this» [Accept]"), lastAlice());
        // The button at (275, 205) closes the form without sending.
        play("/chatfs menu", "!click 275 205");
        assertEquals("none", screenName());
    }

    /**
     * A clipboard image is written once into chatfs_cache and opens the image choice screen.
     * Leaving the editor frees its textures. A file list or a quoted path fills the path box, and
     * an empty text clipboard leaves the box as it was.
     */
    @Test
    void pasteTakesAnImageAFileOrAPathAndIgnoresAnEmptyClipboard() throws Exception {
        File cache = new File(TestGame.DIR, "chatfs_cache");
        // Earlier tests may have left cache files, so the count is taken first; the paste must add
        // exactly one.
        int cached = cache.exists() ? cache.list().length : 0;
        int textures = TestGame.GAME.client.method_1531().textures.size();
        clipboard(DataFlavor.imageFlavor, new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB));
        play("/chatfs menu", "!click 323 55");
        assertEquals("ImageActionScreen", screenName());
        assertEquals(cached + 1, cache.list().length);
        play("!click 290 189");
        assertEquals("SendFileScreen", screenName());
        play("!click 323 55", "!click 130 189");
        assertEquals("ImageEditorScreen", screenName());
        play("!click 280 223");
        assertEquals("SendFileScreen", screenName());
        // The texture count is back at its start value, so opening and leaving the editor leaves
        // no texture behind.
        assertEquals(textures, TestGame.GAME.client.method_1531().textures.size());

        File notes = Files.writeString(dir.resolve("notes.txt"), "n").toFile();
        clipboard(DataFlavor.javaFileListFlavor, List.of(notes));
        play("!key ctrl+v");
        assertEquals(notes.getAbsolutePath(), fieldText(0));
        assertTrue(drawnText().contains("File pasted from the clipboard"));

        // The quotes around the copied path are stripped before it goes into the box.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("\"" + dir + "\""), null);
        play("!click 323 55");
        assertEquals(dir.toString(), fieldText(0));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
        // An empty clipboard changes nothing, so the path from the previous paste stays.
        play("!click 323 55", "!key ctrl+v");
        assertEquals(dir.toString(), fieldText(0));
    }

    /**
     * The answer arrives only after some game ticks, so waitFor ticks the game until the box
     * changes. An image path opens the image choice screen instead of going straight into the box.
     */
    @Test
    void browseFillsThePathOpensImagesAndIgnoresACancelledDialog() throws Exception {
        Files.writeString(ANSWER.toPath(), dir.toString());
        play("/chatfs menu", "!click 275 80");
        TestGame.waitFor(() -> fieldText(0).equals(dir.toString()));
        Files.writeString(ANSWER.toPath(), image("shot.png", 8, 8).toString());
        play("!click 150 80");
        TestGame.waitFor(() -> screenName().equals("ImageActionScreen"));
        play("!click 213 189");
        assertEquals(dir.resolve("shot.png").toString(), fieldText(0));
        // With no answer file the dialog counts as cancelled, and after 1.5 seconds the box still
        // holds the last path.
        ANSWER.delete();
        play("!click 150 80", "!wait 1.5");
        assertEquals(dir.resolve("shot.png").toString(), fieldText(0));
    }

    /**
     * Save writes the edited folder to the config file. A folder chosen by browsing and then
     * cancelled leaves the config at the saved value.
     */
    @Test
    void settingsSaveWritesTheConfigAndCancelDiscards() throws Exception {
        String folder = TestGame.DOWNLOADS.getAbsolutePath();
        play("/chatfs settings");
        // The settings screen draws the text in this box undimmed.
        assertTrue(brightest(170, 44, 260, 54) > 200);
        play("!click 150 90");
        // The folder box starts with the download folder that leave() restored, so its whole
        // length is removed.
        backspaces(folder.length());
        play("!type " + dir, "!click 150 181");
        assertEquals("none", screenName());
        assertEquals(dir.toString(), ChatFSConfig.load().downloadFolder);

        Files.writeString(ANSWER.toPath(), folder);
        play("/chatfs config", "!click 320 90");
        TestGame.waitFor(() -> fieldText(0).equals(folder));
        play("!click 275 181");
        assertEquals(dir.toString(), ChatFSConfig.getInstance().downloadFolder);
    }

    /**
     * Escape in an untouched editor goes straight back to the config screen; after a drag it asks
     * first, and one answer discards while the other saves. A drag to (500, 300), past the 427 x
     * 240 screen, is stored as (403, 216), so the paperclip stays on screen.
     */
    @Test
    void positionEditorKeepsThePaperclipOnScreenAndAsksOnEscape() throws Exception {
        play("/chatfs config", "!click 150 131", "!key escape");
        assertEquals("ConfigScreen", screenName());
        play("!click 150 131", "!press 405 205", "!drag 500 300", "!release 500 300", "!key escape");
        assertEquals("PositionEditorScreen", screenName());
        assertTrue(drawnText().contains("Save the new position?"));
        play("!click 270 135");
        assertEquals("ConfigScreen", screenName());
        assertEquals(-1, ChatFSConfig.load().paperclipX);

        play("!click 150 131", "!press 405 205", "!drag 500 300", "!release 500 300", "!key escape", "!click 150 135");
        assertEquals(List.of(403, 216), List.of(ChatFSConfig.load().paperclipX, ChatFSConfig.load().paperclipY));
        // The click at (410, 225), near the saved spot, opens the form instead of the default
        // (410, 210).
        play("!chat", "!click 410 225");
        assertEquals("SendFileScreen", screenName());
        // The clicks at (268, 20) and (158, 20) in the editor move the paperclip to (399, 198).
        play("/chatfs config", "!click 150 131", "!click 268 20", "!click 158 20");
        assertEquals(List.of(399, 198), List.of(ChatFSConfig.load().paperclipX, ChatFSConfig.load().paperclipY));
    }

    /**
     * The preview shows the name and pixel size, logs "Opening" for the file and for its folder,
     * and opens the editor. A text file named .png shows a load error, and its close button leaves
     * no screen open.
     */
    @Test
    void previewShowsTheImageOpensItAndEditsIt() throws Exception {
        File photo = image("photo.png", 4, 3);
        play("/chatfs_view " + photo);
        assertTrue(drawnText().contains("photo.png (4x3)"));
        // The two open buttons log to standard error, which is captured and restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            play("!click 100 189", "!click 180 189");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Opening " + photo) && log.toString().contains("Opening " + dir), log.toString());
        play("!click 250 189");
        assertEquals("ImageEditorScreen", screenName());
        play("/chatfs view " + Files.writeString(dir.resolve("fake.png"), "text"));
        assertTrue(drawnText().contains("Could not load the image"));
        play("!click 330 189");
        assertEquals("none", screenName());
    }

    /** Opens the editor on a grey 200 x 120 image (drawn 290 x 174 at (68, 32)), plays the actions, saves. */
    private BufferedImage edit(String... actions) throws Exception {
        // Each call writes a fresh canvas.png, so strokes never carry over. At a scale of 1.45,
        // GUI point (x, y) maps to image point ((x - 68) / 1.45, (y - 32) / 1.45); e.g. (100, 60)
        // lands on pixel (22, 19).
        play("/chatfs view " + image("canvas.png", 200, 120), "!click 250 189");
        play(actions);
        play("!click 145 223");
        assertEquals("SendFileScreen", screenName());
        // Saving goes back to the send form with the edited file in the first box, and that file
        // is read back as the result.
        return ImageIO.read(new File(fieldText(0)));
    }

    /**
     * After the palette click at (350, 13), the stroke from GUI x 100 to 200 on row 60 paints
     * image x 22 to 91 on row 19. The click at (208, 14) changes the brush size: a dab at (200,
     * 100), about image (91, 47), reaches row 53 but not row 54.
     */
    @Test
    void editorBrushUsesThePaletteColourAndTheChosenSize() throws Exception {
        BufferedImage out = edit("!click 350 13", "!press 100 60", "!drag 200 60", "!release 200 60", "!click 208 14", "!click 200 100");
        assertEquals(0xFF007AFF, out.getRGB(50, 19));
        assertEquals(0xFF007AFF, out.getRGB(91, 53));
        assertEquals(Color.GRAY.getRGB(), out.getRGB(91, 54));
        // Edited images are saved under chatfs_cache with the edited_ prefix.
        assertTrue(fieldText(0).startsWith(new File(TestGame.DIR, "chatfs_cache/edited_").getPath()));
    }

    @Test
    void eraserRestoresTheOriginalAndUndoAndResetStepBack() throws Exception {
        // The brush stroke covers image x 22 to 91 on row 19. The eraser stroke from GUI x 130 to
        // 170 covers about x 43 to 70, so x 56 is grey again and x 30 keeps the colour the brush
        // paints without a palette pick.
        BufferedImage erased = edit("!press 100 60", "!drag 200 60", "!release 200 60", "!click 100 14", "!press 130 60", "!drag 170 60", "!release 170 60");
        assertEquals(Color.GRAY.getRGB(), erased.getRGB(56, 19));
        assertEquals(0xFFFF3B30, erased.getRGB(30, 19));

        // Dabs land at (22, 19) and about (22, 47), then one undo removes only the second.
        BufferedImage undone = edit("!click 100 60", "!click 100 100", "!click 17 14");
        assertEquals(0xFFFF3B30, undone.getRGB(22, 19));
        assertEquals(Color.GRAY.getRGB(), undone.getRGB(22, 46));

        BufferedImage reset = edit("!click 100 60", "!click 43 14");
        assertEquals(Color.GRAY.getRGB(), reset.getRGB(22, 19));
        // Undo after reset brings the dab back, so reset is itself a step that undo takes back.
        assertEquals(0xFFFF3B30, edit("!click 100 60", "!click 43 14", "!click 17 14").getRGB(22, 19));

        // Dabs at GUI x 80, 95, ... on row 150 land at image x 8, 18, ... on row 81. Eleven undos
        // clear every dab except the first, so the history keeps ten steps.
        String[] elevenDabsElevenUndos = new String[22];
        for (int i = 0; i < 11; i++) {
            elevenDabsElevenUndos[i] = "!click " + (80 + i * 15) + " 150";
            elevenDabsElevenUndos[11 + i] = "!click 17 14";
        }
        BufferedImage limited = edit(elevenDabsElevenUndos);
        assertEquals(0xFFFF3B30, limited.getRGB(8, 81));
        assertEquals(Color.GRAY.getRGB(), limited.getRGB(18, 81));
    }
}
