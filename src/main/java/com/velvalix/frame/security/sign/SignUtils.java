/*
 * Hashes text into a fixed-length hex string that serves as a request signature.
 */
package com.velvalix.frame.security.sign;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The request signature: the lower-case hex MD5 of the UTF-8 text (32 characters). */
public class SignUtils {
    public static String sign(String text) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // The signum 1 keeps the BigInteger non-negative, and %032x left-pads with zeros, so a
            // digest that starts with zero bytes still gives exactly 32 characters.
            return String.format("%032x", new BigInteger(1, h));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is treated as unreachable.
            throw new AssertionError(e);
        }
    }
}
