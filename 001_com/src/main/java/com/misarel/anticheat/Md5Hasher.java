/*
 * Computes the MD5 digest of a stream as a 32-digit lowercase hex string.
 */
package com.misarel.anticheat;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class Md5Hasher {

    /**
     * Throws NullPointerException for a null stream. Otherwise it reads 1024-byte chunks to the
     * end, closes the stream and returns the hex digest, or null if any step throws. A digest
     * whose first byte is 0x0a comes out of BigInteger with 31 digits and gets one zero prepended.
     */
    public static String getMd5(InputStream inputStream) {

        if (inputStream == null) {
            throw new NullPointerException("InputStream is null");
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            while (true) {
                byte[] buffer = new byte[1024];
                int length = inputStream.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }
                messageDigest.update(buffer, 0, length);
            }
            inputStream.close();
            String result = new BigInteger(1, messageDigest.digest()).toString(16);
            // BigInteger drops leading zeros; pad back to 32 hex digits
            while (result.length() < 32)
                result = "0" + result;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
