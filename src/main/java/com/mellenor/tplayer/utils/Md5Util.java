/*
 * Computes the MD5 digest of a string as lowercase hexadecimal text.
 */
package com.mellenor.tplayer.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util{

    public static String md5(String str) {
        // Null or empty input returns null instead of a digest.
        if (str == null || "".equals(str)) {
            return null;
        }

        String md5Message = "";
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the digest depends on that
            // encoding.
            byte[] encryption = md5.digest(str.getBytes());

            for (byte thisByte : encryption) {
                // Masking with 0xff keeps negative bytes positive, and the padding turns 0x0a into
                // "0a" rather than "a", which keeps the result at 32 characters.
                String temp = Integer.toHexString(thisByte & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                md5Message += temp;
            }

            return md5Message;
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }

}
