/*
 * Provides static helpers for reading text and CSV files, copying files from disk or assets,
 * unzipping, moving and deleting. One internal copy loop does all stream copying, and it closes
 * both streams. CSV reading splits lines on commas only, so a quoted comma still splits the field.
 * Most methods report failure by returning false, null or an empty list; readCsv, readCsvColumn,
 * unzipFile, unzipAssetFile and moveFile throw IOException instead.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ihs.app.framework.AppContextHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, asset and CSV helpers. A CSV here is plain comma-separated UTF-8 with a header row and no
 * quoting.
 */
public final class FileUtils {

    /**
     * One map per row, keyed by the header row's column names.
     */
    public static List<Map<String, String>> readCsv(String path) throws IOException {
        List<String[]> rows = readCsvRows(path, "UTF-8");
        List<Map<String, String>> result = new ArrayList<>();
        if (rows.isEmpty()) {
            return result;
        }
        // The first non-blank line is the header; a file holding only a header gives an empty
        // list.
        String[] header = rows.get(0);
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i);
            Map<String, String> line = new LinkedHashMap<>();
            for (int c = 0; c < header.length; c++) {
                // Short rows are padded with "", and cells past the header are dropped. A repeated
                // header name keeps the later column.
                line.put(header[c], c < row.length ? row[c] : "");
            }
            result.add(line);
        }
        return result;
    }

    /**
     * As readCsv, but an unreadable file gives an empty list.
     */
    public static List<Map<String, String>> readCsvSafe(String path) {
        try {
            return readCsv(path);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Maps the first column of each row after the header to the given column.
     */
    public static Map<String, String> readCsvColumn(String path, int column, String charset) throws IOException {
        List<String[]> rows = readCsvRows(path, charset);
        Map<String, String> result = new HashMap<>();
        // Starts at 1 to skip the header. Rows too short for the column are skipped, and a
        // repeated first cell keeps its last row.
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i);
            if (row.length > column) {
                result.put(row[0], row[column]);
            }
        }
        return result;
    }

    private static List<String[]> readCsvRows(String path, String charset) throws IOException {
        List<String[]> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A byte-order mark is removed only until the first row is stored.
                if (rows.isEmpty() && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.trim().length() > 0) {
                    // The limit of -1 keeps trailing empty fields: "a,b," gives three fields.
                    rows.add(line.split(",", -1));
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    /**
     * The file's text, or null if it cannot be read.
     */
    public static String readFile(String path) {
        try {
            // readText closes the stream, and the text is decoded as UTF-8.
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The text of a file in the app's assets, or null if it cannot be read.
     */
    public static String readAssetFile(Context context, String path) {
        try {
            return readText(context.getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when reading fails, so callers must not reuse them.
            in.close();
            out.close();
        }
    }

    public static boolean copyFile(String from, String to) {
        try {
            // createFile makes the parent folders, and any existing file is overwritten.
            copy(new FileInputStream(from), new FileOutputStream(createFile(to)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyAssetFile(String from, String to) {
        try {
            copy(AppContextHolder.getContext().getAssets().open(from), new FileOutputStream(createFile(to)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean unzipFile(String from, String toDir) throws IOException {
        return unzip(new FileInputStream(from), toDir);
    }

    public static boolean unzipAssetFile(String from, String toDir) throws IOException {
        return unzip(AppContextHolder.getContext().getAssets().open(from), toDir);
    }

    private static boolean unzip(InputStream in, String toDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(toDir, entry.getName());
                // Entries must stay inside the target folder.
                if (!file.getCanonicalPath().startsWith(new File(toDir).getCanonicalPath())) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here because a file entry may come before its folder
                    // entry or without one.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    /**
     * Creates the file's folders if missing; writing the file creates the file itself.
     */
    public static File createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * Moves the file into the folder, under its own name (the folder is made if missing).
     */
    public static void moveFile(File from, File toDir) throws IOException {
        toDir.mkdirs();
        File to = new File(toDir, from.getName());
        // renameTo can fail, for example across storage volumes; the fallback copies and then
        // deletes the source.
        if (!from.renameTo(to)) {
            copy(new FileInputStream(from), new FileOutputStream(to));
            from.delete();
        }
    }

    public static void deleteDir(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file, so the recursion deletes children first and the
        // folder last.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void deleteFiles(File dir, FilenameFilter filter) {
        // The filter applies only to the direct entries; a matching folder is removed whole.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A name usable as a folder name: characters other than letters, digits, '.', '_' and '-'
     * become '_'.
     */
    public static String toFolderName(String name) {
        // For example, "My Pic#1" becomes "My_Pic_1".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
