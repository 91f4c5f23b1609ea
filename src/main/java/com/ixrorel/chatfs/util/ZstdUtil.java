package com.ixrorel.chatfs.util;

import com.github.luben.zstd.Zstd;

import java.io.IOException;

public class ZstdUtil {

    public static byte[] compress(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }

        return Zstd.compress(data);
    }

    /**
     * originalSize must be the exact uncompressed length; it alone sizes the output. Null or empty
     * input gives an empty array. Input that is corrupt, truncated or expands to another length
     * throws.
     */
    public static byte[] decompress(byte[] compressedData, int originalSize) throws IOException {
        if (compressedData == null || compressedData.length == 0) {
            return new byte[0];
        }

        byte[] output = new byte[originalSize];
        // An error code is never a valid length, so this also catches one.
        long size = Zstd.decompress(output, compressedData);
        if (size != originalSize) {
            throw new IOException("Decompressed " + size + " bytes, expected " + originalSize);
        }
        return output;
    }
}
