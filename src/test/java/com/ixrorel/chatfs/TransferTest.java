/*
 * Runs whole transfers through the server commands: Alice sending to herself, a large file and a
 * folder arriving intact, the path and size checks on send, stale offers and path completion.
 * Alice accepts either by clicking the link in her chat or by typing /chatfs accept with the id
 * taken from the newest chat line. Bob has no client in this JVM, so the id of an offer to him
 * comes from the transferId printed to standard output, and his replies come from his server-side
 * list of received messages.
 */
package com.ixrorel.chatfs;

import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_338;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import static com.ixrorel.chatfs.TestGame.aliceChat;
import static com.ixrorel.chatfs.TestGame.bobChat;
import static com.ixrorel.chatfs.TestGame.lastAlice;
import static com.ixrorel.chatfs.TestGame.play;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferTest {
    @TempDir
    Path src;

    /** The transfer id of the newest chat line, the offer. */
    private static String acceptId() {
        // The offer must be the newest line, so this is read before any other chat line arrives.
        List<class_2561> lines = TestGame.GAME.client.field_1705.method_1743().messages();
        // describe renders the line together with its click commands; the regex keeps the word
        // after /chatfs accept, and if there is none the whole text comes back unchanged.
        return class_338.describe(lines.get(lines.size() - 1)).replaceAll(".*/chatfs accept (\\w+).*", "$1");
    }

    /** Alice offers the file to Bob, whose client is not in this JVM; the id is read from what reaches him. */
    private static String offerToBob(Path file) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured for the offer and restored in finally, even when the command
        // fails.
        System.setOut(new PrintStream(printed, true));
        try {
            play("/chatfs send Bob " + file);
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* span lines, and the greedy leading .* picks the last transferId= printed,
        // the id of this offer.
        return printed.toString().replaceAll("(?s).*transferId=(\\w+).*", "$1");
    }

    /**
     * An image Alice sends herself is offered with the mc_ prefix and saved byte for byte in the
     * downloads folder when Accept is clicked. Its View image link opens the preview, and a second
     * copy is saved as mc_photo (1).png.
     */
    @Test
    void offerAcceptOnTheChatScreenSavesTheFileWithViewImage() throws Exception {
        File image = src.resolve("photo.png").toFile();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", image);
        // Quoting the path makes the word after it the comment.
        play("/chatfs send Alice \"" + image + "\" hello");
        assertTrue(aliceChat().contains("[ChatFS] Offer sent to Alice"));
        assertTrue(lastAlice().matches("\\[ChatFS] Alice wants to send you mc_photo\\.png \\(0\\.00 MB\\) «hello» \\[Accept]"), lastAlice());

        TestGame.clickChatCommand();
        File saved = new File(TestGame.DOWNLOADS, "mc_photo.png");
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(aliceChat().containsAll(List.of("[ChatFS] Alice accepted mc_photo.png, sending...", "[ChatFS] Saved as mc_photo.png [View image]",
                "[ChatFS] mc_photo.png was sent")));

        // Of the last three lines, the newest with a link is the Saved as line, so this click hits
        // View image.
        TestGame.clickChatCommand();
        assertEquals("ImagePreviewScreen", TestGame.screenName());
        play("!key escape", "/chatfs send Alice " + image);
        play("/chatfs accept " + acceptId());
        assertTrue(aliceChat().contains("[ChatFS] Saved as mc_photo (1).png [View image]"));
    }

    @Test
    void multiChunkFileAndFolderArriveWhole() throws Exception {
        // 3 MiB of random bytes barely compress, so the transfer needs more than one 1536 KiB
        // chunk.
        byte[] data = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(data);
        Path big = Files.write(src.resolve("big.bin"), data);
        play("/chatfs send Alice " + big);
        play("/chatfs accept " + acceptId());
        assertArrayEquals(data, Files.readAllBytes(TestGame.DOWNLOADS.toPath().resolve("mc_big.bin")));

        Path folder = Files.createDirectories(src.resolve("album/sub"));
        Files.writeString(folder.resolve("note.txt"), "x".repeat(10_000));
        play("/chatfs send Alice " + src.resolve("album"));
        play("/chatfs accept " + acceptId());
        // A folder arrives as a zip named after it, and its entries sit under the folder's own
        // name.
        try (ZipFile zip = new ZipFile(new File(TestGame.DOWNLOADS, "mc_album.zip"))) {
            assertEquals("x".repeat(10_000), new String(zip.getInputStream(zip.getEntry("album/sub/note.txt")).readAllBytes()));
        }
    }

    /**
     * Exactly 50 MiB passes and one byte more fails, also when the oversized file sits inside a
     * sent folder. An unquoted path with a space is taken whole when it names an existing file,
     * with any words after it as the comment, and a send typed as Bob adds nothing to Alice's
     * chat.
     */
    @Test
    void sendChecksPathAndSizeAndSplitsTheComment() throws Exception {
        play("/chatfs send Alice " + src.resolve("missing.txt"));
        assertEquals("[ChatFS] File not found: " + src.resolve("missing.txt"), lastAlice());

        try (RandomAccessFile f = new RandomAccessFile(src.resolve("limit.bin").toFile(), "rw")) {
            f.setLength(50L * 1024 * 1024);
        }
        try (RandomAccessFile f = new RandomAccessFile(src.resolve("over.bin").toFile(), "rw")) {
            f.setLength(50L * 1024 * 1024 + 1);
        }
        play("/chatfs send Alice " + src.resolve("over.bin"));
        assertEquals("[ChatFS] The file is larger than 50 MB", lastAlice());
        // Moving the oversized file two levels down shows that the limit counts a folder's
        // contents.
        Files.move(src.resolve("over.bin"), Files.createDirectories(src.resolve("folder/sub")).resolve("over.bin"));
        play("/chatfs send Alice " + src.resolve("folder"));
        assertEquals("[ChatFS] The file is larger than 50 MB", lastAlice());
        play("/chatfs send Alice " + src.resolve("limit.bin"));
        assertTrue(lastAlice().contains("mc_limit.bin (50.0 MB)"), lastAlice());

        Files.writeString(src.resolve("my file.txt"), "a");
        play("/chatfs send Alice " + src.resolve("my file.txt"));
        assertTrue(lastAlice().contains("mc_my file.txt (0.00 MB) [Accept]"), lastAlice());
        play("/chatfs send Alice " + src.resolve("my file.txt") + " note");
        assertTrue(lastAlice().contains("mc_my file.txt (0.00 MB) «note»"), lastAlice());
        play("/chatfs send Alice \"" + src.resolve("my file.txt") + "\" two words");
        assertTrue(lastAlice().contains("«two words»"), lastAlice());

        int lines = aliceChat().size();
        play("Bob: /chatfs send Alice " + src.resolve("my file.txt"));
        assertEquals(lines, aliceChat().size());
    }

    /**
     * A second offer from the same sender replaces the first. Accepting the first id gets the
     * stale reply and saves nothing, both for Alice and for Bob, and Bob's accept of the current
     * id still delivers the file.
     */
    @Test
    void aSecondOfferCancelsTheFirstWhoseAcceptIsThenStale() throws Exception {
        Files.writeString(src.resolve("one.txt"), "1");
        play("/chatfs send Alice " + src.resolve("one.txt"));
        String first = acceptId();
        play("/chatfs send Alice " + src.resolve("one.txt"));
        assertTrue(aliceChat().contains("[ChatFS] Your previous offer was canceled"));
        play("/chatfs accept " + first);
        assertTrue(lastAlice().startsWith("[ChatFS] Этот запрос устарел"), lastAlice());
        assertFalse(new File(TestGame.DOWNLOADS, "mc_one.txt").exists());

        // Both offers go to Bob, so their ids come from standard output, not from Alice's chat.
        String old = offerToBob(src.resolve("one.txt"));
        String current = offerToBob(src.resolve("one.txt"));
        play("Bob: /chatfs accept " + old);
        assertTrue(bobChat().stream().anyMatch(line -> line.startsWith("[ChatFS] Этот запрос устарел")), bobChat().toString());
        play("Bob: /chatfs accept " + current);
        assertTrue(aliceChat().containsAll(List.of("[ChatFS] Bob accepted mc_one.txt, sending...", "[ChatFS] mc_one.txt was sent")));
    }

    /**
     * Completion lists the files of the typed folder, narrowed by the typed prefix, and falls back
     * to the download folder for an empty path. Bob gets no suggestions.
     */
    @Test
    void typingAPathSuggestsTheFilesOfItsFolderOrOfTheDownloadFolder() throws Exception {
        Files.writeString(src.resolve("alpha.txt"), "a");
        Files.writeString(src.resolve("beta.txt"), "b");
        Files.writeString(TestGame.DOWNLOADS.toPath().resolve("received.txt"), "r");
        class_2168 source = new class_2168(TestGame.GAME.server, TestGame.GAME.server.getPlayer("Alice"));
        Suggestions all = TestGame.GAME.server.dispatcher.getCompletionSuggestions("chatfs send Alice " + src + "/", source);
        // The suggestions are sorted before comparing, so their order does not affect the check.
        assertEquals(List.of(src + "/alpha.txt", src + "/beta.txt"), all.getList().stream().sorted().toList());
        assertEquals(List.of(src + "/beta.txt"), TestGame.GAME.server.dispatcher.getCompletionSuggestions("chatfs send Alice " + src + "/b", source).getList());
        assertTrue(TestGame.GAME.server.dispatcher.getCompletionSuggestions("chatfs send Alice ", source).getList()
                .contains(TestGame.DOWNLOADS + "/received.txt"));
        class_2168 bob = new class_2168(TestGame.GAME.server, TestGame.GAME.server.getPlayer("Bob"));
        assertEquals(List.of(), TestGame.GAME.server.dispatcher.getCompletionSuggestions("chatfs send Alice " + src + "/", bob).getList());
    }
}
