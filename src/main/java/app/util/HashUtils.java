/*
 * Hex MD5 digest of a string's UTF-8 bytes, always 32 lowercase characters or an empty string on
 * failure.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {
    /**
     * 字符串的md5，小写的十六进制，出错时返回空字符串
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned, so -1 prints as "ff" and 10 as "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Throwable th) {
            return "";
        }
    }
}
