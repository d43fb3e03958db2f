package net.vallara.ads.common.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the ads library's theme downloads.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. listFiles is null for
     * a plain file, which ends the recursion. Failed deletes are not reported.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The asset's text as UTF-8, or null when it cannot be read.
     */
    public static String readAssetText(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The app's private files directory, where downloads are kept.
     */
    public static String getStorageDir(Context context) {
        return context.getFilesDir().getPath();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is read fully into memory before decoding, so a multi-byte character split
        // across buffers decodes whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
