/*
 * Makes random salts and salted password hashes, both as Base64 text. A salt is 16 random bytes,
 * and a hash is the SHA-256 digest of the salt's UTF-8 bytes followed by the password's.
 */
package com.ixverex.anticheat.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Salted SHA-256 password hashes, on the JDK's own digest.
 */
public final class HashUtil {
    private static final SecureRandom random = new SecureRandom();

    private HashUtil() {
    }

    public static String generateSalt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    public static String hashPasswordWithSalt(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is fed in before the password, so changing this order changes every hash
            // and stored hashes stop matching.
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime ships SHA-256
            throw new IllegalStateException(e);
        }
    }
}
