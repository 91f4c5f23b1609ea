package com.ixrorel.chatfs.util;

import com.github.luben.zstd.Zstd;

public class ZstdUtil {

    public static byte[] compress(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }

        return Zstd.compress(data);
    }

    /**
     * originalSize must be the exact uncompressed length; it alone sizes the output. Null or empty
     * input gives an empty array.
     */
    public static byte[] decompress(byte[] compressedData, int originalSize) {
        if (compressedData == null || compressedData.length == 0) {
            return new byte[0];
        }

        byte[] output = new byte[originalSize];
        Zstd.decompress(output, compressedData);
        return output;
    }
}
