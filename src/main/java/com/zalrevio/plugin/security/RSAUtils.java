/*
 * Turns key text into RSA key objects and encrypts or decrypts one block with them. The loaders
 * decode the whole string as Base64 of DER bytes, so a PEM key must go through convert first: its
 * dash marker lines would not decode.
 */
package com.zalrevio.plugin.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding): public keys X.509, private keys PKCS#8, both as Base64.
 */
public class RSAUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** A PEM key ("-----BEGIN ... KEY-----" lines, line breaks) to its bare Base64. */
    public static String convert(String key) {
        // Removes the marker lines first, then every whitespace character. For example "-----BEGIN
        // PUBLIC KEY-----\nMIIB...\n-----END PUBLIC KEY-----" becomes "MIIB...".
        return key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }

    public static PublicKey loadPublicKey(String publicKey) throws GeneralSecurityException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64Utils.decode(publicKey));
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public static PrivateKey loadPrivateKey(String privateKey) throws GeneralSecurityException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey));
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
        // Each call gets a new Cipher, so the calls share no cipher state between threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS#1 v1.5 padding the input may be at most the key size in bytes minus 11, for
        // example 245 bytes for a 2048-bit key. Longer data makes doFinal throw.
        return cipher.doFinal(data);
    }

    public static byte[] decryptData(byte[] data, PrivateKey privateKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
