package net.vallara.ads.common.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Short stable digests of ad ids for analytics.
 */
public final class EncodeUtils {

    private EncodeUtils() {
    }

    /**
     * The MD5 of the text as 32 hex digits.
     */
    public static String encode(String text) {
        try {
            // A null text throws here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 keeps the number non-negative, and %032x pads leading zeros, so a digest
            // starting with a zero byte still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be present on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
