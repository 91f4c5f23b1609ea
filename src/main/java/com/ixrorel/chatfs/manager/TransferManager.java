/*
 * Turns a file or folder into compressed chunks for sending, and turns received chunks back into a
 * file in the configured download folder. Sending reads the whole file (or zips a folder in
 * memory), compresses the bytes with ZstdUtil and slices the result into CHUNK_SIZE pieces.
 * Receiving joins the non-null chunks in array order, decompresses them using the stated original
 * size and writes the result under a name that does not yet exist. INCOMING maps transfer ids to
 * IncomingFile and is returned as is by getIncomingTransfers, so callers share partial transfers
 * between chunks.
 */
package com.ixrorel.chatfs.manager;

import com.ixrorel.chatfs.config.ChatFSConfig;
import com.ixrorel.chatfs.util.ZstdUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Splits outgoing files into compressed chunks and rebuilds received ones into the download folder. INCOMING
 * is shared static state.
 */
public class TransferManager {
    
    /**
     * 1536 * 1024 is 1,572,864 bytes, so MAX_CHUNKS below works out to 2147483647 / 1572864 + 1 =
     * 1366.
     */
    private static final int CHUNK_SIZE = 1536 * 1024; // chunks de 1.5MB após compressão
    // Maior quantidade de chunks que cabe num único array de bytes comprimido
    private static final int MAX_CHUNKS = Integer.MAX_VALUE / CHUNK_SIZE + 1;
    /**
     * Keyed by transferId; a ConcurrentHashMap lets threads put and look up entries without
     * corrupting the map.
     */
    private static final Map<String, IncomingFile> INCOMING = new ConcurrentHashMap<>();

    /**
     * Receive state for one transfer, filled slot by slot; receivedCount is not advanced here and
     * is left to the callers that store chunks.
     */
    public static class IncomingFile {
        public final String transferId;
        public final String fileName;
        public final int totalChunks;
        public final int originalSize;
        /**
         * Each slot stays null until its chunk is stored; saveReceivedFile skips null slots when
         * joining.
         */
        public final byte[][] chunks;
        public int receivedCount = 0;

        public IncomingFile(String transferId, String fileName, int totalChunks, int originalSize) {
            // Checked before allocating, so an out-of-range count never sizes the chunk array. The
            // accepted range is 0 (the offer's placeholder, replaced by the first chunk) to MAX_CHUNKS.
            if (totalChunks < 0 || totalChunks > MAX_CHUNKS) {
                throw new IllegalArgumentException("Invalid chunk count: " + totalChunks);
            }
            // The same lower bound as saveReceivedFile, so a negative size is refused on both
            // paths.
            if (originalSize < 0) {
                throw new IllegalArgumentException("Invalid original size: " + originalSize);
            }
            this.transferId = transferId;
            this.fileName = fileName;
            this.totalChunks = totalChunks;
            this.originalSize = originalSize;
            this.chunks = new byte[totalChunks][];
        }
    }

    /**
     * The raw bytes, the compressed copy and the chunk copies are all held in memory at once; a
     * zero-length compressed result gives an empty list because the loop never runs.
     */
    public static List<byte[]> prepareChunks(File targetFile) throws IOException {
        byte[] rawData;
        if (targetFile.isDirectory()) {
            // A folder is zipped first so that the whole tree travels as one byte stream.
            rawData = zipDirectoryToBytes(targetFile);
        } else {
            try (FileInputStream fis = new FileInputStream(targetFile)) {
                rawData = fis.readAllBytes();
            }
        }

        byte[] compressed = ZstdUtil.compress(rawData);
        List<byte[]> list = new ArrayList<>();
        int total = compressed.length;
        
        // A 4,000,000-byte compressed stream yields chunks of 1,572,864, 1,572,864 and 854,272
        // bytes; only the last one can be shorter.
        for (int i = 0; i < total; i += CHUNK_SIZE) {
            int len = Math.min(CHUNK_SIZE, total - i);
            list.add(Arrays.copyOfRange(compressed, i, i + len));
        }
        return list;
    }

    private static byte[] zipDirectoryToBytes(File folder) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            // Entry names start with the folder's own name; for example, folder docs holding
            // a/b.txt yields the entry docs/a/b.txt.
            zipFolderRecursive(folder, folder.getName(), zos);
        }
        // Read only after the try block has closed the ZipOutputStream, since closing writes the
        // zip's central directory and the archive is incomplete without it.
        return baos.toByteArray();
    }

    private static void zipFolderRecursive(File fileToZip, String fileName, ZipOutputStream zos) throws IOException {
        // Only files become entries, so an empty subfolder adds nothing to the archive.
        for (File file : fileToZip.listFiles()) {
            if (file.isDirectory()) {
                zipFolderRecursive(file, fileName + "/" + file.getName(), zos);
            } else {
                zos.putNextEntry(new ZipEntry(fileName + "/" + file.getName()));
                try (FileInputStream fis = new FileInputStream(file)) { fis.transferTo(zos); }
                zos.closeEntry();
            }
        }
    }

    /**
     * A folder's size is that of the files under it, the data its zip holds; a file's is its length.
     */
    public static long sizeOf(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        // Walks the tree the same way as zipFolderRecursive, so the total is the raw bytes fed
        // into the zip, not the size of the zip or the compressed data.
        for (File child : file.listFiles()) total += sizeOf(child);
        return total;
    }

    public static Path getDownloadsFolder() {
        // Read from the config on every call, so a changed downloadFolder applies to the next
        // saved file.
        return Paths.get(ChatFSConfig.getInstance().downloadFolder);
    }

    public static File saveReceivedFile(String transferId, String fileName, byte[][] chunks, int originalSize) throws IOException {
        if (originalSize < 0) {
            throw new IOException("Invalid original size: " + originalSize);
        }
        // The first pass only sums lengths so the output array is allocated once at its exact
        // size; the check before each addition stops the int total from wrapping negative.
        int totalBytes = 0;
        for (byte[] c : chunks) {
            if (c != null) {
                if (c.length > Integer.MAX_VALUE - totalBytes) {
                    throw new IOException("Received data too large");
                }
                totalBytes += c.length;
            }
        }
        byte[] fullCompressed = new byte[totalBytes];
        int offset = 0;
        // Copies in index order, so chunks can arrive in any order as long as each one was stored
        // at its own index.
        for (byte[] c : chunks) {
            if (c != null) {
                System.arraycopy(c, 0, fullCompressed, offset, c.length);
                offset += c.length;
            }
        }

        // originalSize is passed as the expected length of the decompressed output.
        byte[] decompressed = ZstdUtil.decompress(fullCompressed, originalSize);
        // Usa só o nome final para não sair da pasta de downloads
        File savedFile = resolveUniquePath(getDownloadsFolder(), new File(fileName).getName()).toFile();
        
        // The name was checked to be free just before, so an earlier download with the same name
        // is left as it is.
        try (FileOutputStream fos = new FileOutputStream(savedFile)) {
            fos.write(decompressed);
        }
        return savedFile;
    }

    /**
     * Se o arquivo já existe, adiciona (1), (2), etc. Ex: saida.zip -> saida (1).zip
     */
    private static Path resolveUniquePath(Path folder, String fileName) {
        Path target = folder.resolve(fileName);
        if (!target.toFile().exists()) return target;

        // Separa nome e extensão
        String base = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base, so .config becomes .config (1); for
        // archive.tar.gz only .gz is the extension, giving archive.tar (1).gz.
        if (dot > 0) {
            base = fileName.substring(0, dot);
            ext  = fileName.substring(dot); // inclui o ponto
        }

        int counter = 1;
        // Counts up from 1 until a name is free, so with a.txt and a (1).txt present the result is
        // a (2).txt.
        while (target.toFile().exists()) {
            target = folder.resolve(base + " (" + counter + ")" + ext);
            counter++;
        }
        return target;
    }

    public static boolean isImageFile(File file) {
        if (file == null || !file.exists()) return false;
        // Only the lower-cased name is matched; the contents are never read, and a missing file
        // returns false first.
        String name = file.getName().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp") || name.endsWith(".bmp") || name.endsWith(".gif");
    }

    /**
     * Returns the shared map itself, so every caller sees the others' changes.
     */
    public static Map<String, IncomingFile> getIncomingTransfers() { return INCOMING; }
}
