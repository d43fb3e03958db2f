/*
 * Stand-in for the outside ihs framework's download file helper (obfuscated com.ihs.b.a.a_2, not
 * served by any registry): the cache file a URL is saved to, and the saving of a downloaded body.
 */
package com.ihs.b.a;

import com.ihs.app.framework.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class a_2 {

    private a_2() {
    }

    /** The cache file for a URL: downloads/<md5 of the URL> in the app's cache directory. */
    public static String a(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            String name = String.format("%032x", new BigInteger(1, digest));
            return new File(AppContextHolder.getContext().getCacheDir(), "downloads/" + name).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the body to the path, making its folders; false when it cannot be written. */
    public static boolean a(String path, byte[] body) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (body == null || (dir != null && !dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
