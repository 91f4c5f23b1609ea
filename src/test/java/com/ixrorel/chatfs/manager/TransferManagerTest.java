/*
 * Tests the transfer helpers without the screens: splitting a compressed file or a zipped folder
 * into chunks, saving received data under a free name in the download folder, the image-file
 * check, the incoming-file bookkeeping and the zstd wrapper. join concatenates chunks in list
 * order so they can be decompressed with the known size or the size stated in the frame.
 */
package com.ixrorel.chatfs.manager;

import com.github.luben.zstd.Zstd;
import com.ixrorel.chatfs.TestGame;
import com.ixrorel.chatfs.util.ZstdUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferManagerTest {
    @TempDir
    Path dir;

    private static byte[] join(List<byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunks.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /**
     * 4,000,000 random bytes compress to about the same size, so two full chunks of 1,572,864
     * bytes take 3,145,728 and the rest forms a shorter third chunk. An empty file yields no
     * chunks.
     */
    @Test
    void chunksAreFullSlicesOfTheCompressedFileButTheLast() throws Exception {
        byte[] data = new byte[4_000_000];
        new Random(7).nextBytes(data);
        List<byte[]> chunks = TransferManager.prepareChunks(Files.write(dir.resolve("r.bin"), data).toFile());
        assertEquals(3, chunks.size());
        assertEquals(1536 * 1024, chunks.get(0).length);
        assertEquals(1536 * 1024, chunks.get(1).length);
        assertArrayEquals(data, ZstdUtil.decompress(join(chunks), data.length));
        assertTrue(TransferManager.prepareChunks(Files.write(dir.resolve("empty"), new byte[0]).toFile()).isEmpty());
    }

    @Test
    void aFolderIsZippedUnderItsOwnNameWithoutEmptySubfolders() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root/sub"));
        Files.createDirectories(dir.resolve("root/empty"));
        Files.writeString(root.resolve("b.txt"), "bee");
        Files.writeString(dir.resolve("root/a.txt"), "ay");
        byte[] compressed = join(TransferManager.prepareChunks(dir.resolve("root").toFile()));
        // The zip's size is not known in advance, so the original length is read from the zstd
        // frame.
        byte[] zip = ZstdUtil.decompress(compressed, (int) Zstd.decompressedSize(compressed));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertEquals(List.of("root/a.txt", "root/sub/b.txt"), names.stream().sorted().toList());
    }

    /**
     * The counter goes before the last dot, so t.tar.gz becomes t.tar (1).gz. A name whose only
     * dot leads, like .hidden, gets it at the end, and ../escape.txt is saved as escape.txt inside
     * the downloads folder. A negative length is refused with IOException.
     */
    @Test
    void savedFilesTakeTheNextFreeNameSplitAtTheLastDot() throws Exception {
        Path downloads = TestGame.DOWNLOADS.toPath();
        byte[] compressed = ZstdUtil.compress("data".getBytes());
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"t.tar.gz", "t.tar.gz", "t.tar.gz", ".hidden", ".hidden", "../escape.txt"}) {
            names.add(TransferManager.saveReceivedFile("id", name, new byte[][]{compressed}, 4).getName());
        }
        assertEquals(List.of("t.tar.gz", "t.tar (1).gz", "t.tar (2).gz", ".hidden", ".hidden (1)", "escape.txt"), names);
        assertEquals("data", Files.readString(downloads.resolve("t.tar (2).gz")));
        assertThrows(java.io.IOException.class, () -> TransferManager.saveReceivedFile("id", "n", new byte[][]{compressed}, -1));
    }

    @Test
    void imagesAreExistingFilesWithAnImageExtension() throws Exception {
        // The extension check ignores case, and the file must exist.
        assertTrue(TransferManager.isImageFile(Files.writeString(dir.resolve("A.JPEG"), "x").toFile()));
        assertFalse(TransferManager.isImageFile(Files.writeString(dir.resolve("a.txt"), "x").toFile()));
        assertFalse(TransferManager.isImageFile(new File(dir.toFile(), "missing.png")));
        assertFalse(TransferManager.isImageFile(null));
    }

    /**
     * An offer of zero chunks and zero bytes gets an empty chunk array, while a negative count or
     * size is rejected.
     */
    @Test
    void anIncomingFileTakesTheOffersEmptyPlaceholderButNoNegativeCounts() {
        assertEquals(0, new TransferManager.IncomingFile("id", "f", 0, 0).chunks.length);
        assertEquals(2, new TransferManager.IncomingFile("id", "f", 2, 10).chunks.length);
        assertThrows(IllegalArgumentException.class, () -> new TransferManager.IncomingFile("id", "f", -1, 0));
        assertThrows(IllegalArgumentException.class, () -> new TransferManager.IncomingFile("id", "f", 1, -1));
    }

    /**
     * Decompressing to any length other than the original fails. Compressing nothing gives an
     * empty array, and null input decompresses to an empty array.
     */
    @Test
    void zstdRoundTripsKeepsEmptyInputEmptyAndRefusesAnotherLength() throws Exception {
        byte[] text = "hello hello hello hello".getBytes();
        assertArrayEquals(text, ZstdUtil.decompress(ZstdUtil.compress(text), text.length));
        assertThrows(java.io.IOException.class, () -> ZstdUtil.decompress(ZstdUtil.compress(text), text.length + 1));
        assertEquals(0, ZstdUtil.compress(new byte[0]).length);
        assertEquals(0, ZstdUtil.decompress(null, 5).length);
    }
}
