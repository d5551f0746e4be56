/*
 * Reports the data partition's free and total space in bytes by multiplying the StatFs block size
 * by the block counts.
 */
package me.galnetra.android.freezer.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Access to storage information
 */
public class StorageUtils {

    public static long getAvailableSize() {
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        // The int results are widened to long before multiplying, so 4096 x 1,000,000 blocks gives
        // 4,096,000,000 without int overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    public static long getTotalSize() {
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }
}
