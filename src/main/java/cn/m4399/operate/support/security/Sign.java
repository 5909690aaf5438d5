/*
 * Computes md5 digests of text or of file content as lower-case hex, and compares a file with an
 * expected digest.
 */
package cn.m4399.operate.support.security;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class Sign {

    /**
     * The 32-digit lower-case hex md5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The md5 of the file's content, or "" when it cannot be read.
     */
    public static String md5(File file) {
        InputStream input = null;
        try {
            // The file is read in 8 KiB chunks, so it is never held in memory whole. Any failure,
            // including a missing file, yields "".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            SdkIO.close(input);
        }
    }

    public static boolean equalMd5(String filePath, String md5Hex) {
        // A null expected value never matches. The comparison ignores case, so upper-case hex
        // digests also match.
        return md5Hex != null && md5Hex.equalsIgnoreCase(md5(new File(filePath)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff"; the 16
            // digest bytes give 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
