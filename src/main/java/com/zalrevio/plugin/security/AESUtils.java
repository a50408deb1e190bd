/*
 * AES encryption and decryption of whole files with a key derived from a password string. encrypt
 * and decrypt differ only in cipher mode: each builds the key with getKey, opens source and
 * target, and streams the data through crypt, which feeds full chunks to update and finishes with
 * doFinal. A file can only be decrypted with the same password and the same getKey branch that
 * encrypted it.
 */
package com.zalrevio.plugin.security;

import android.os.Build;

import com.zalrevio.core.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    private static final String ALGORITHM = "AES";
    /**
     * The source path is resolved through FileUtils.getAbsolutePath and the target through
     * FileUtils.mkdirFiles. Both streams are closed in finally, whether crypt succeeds or throws.
     */
    public static void encrypt(String source, String target, String key) throws GeneralSecurityException, IOException {
        Key aesKey = getKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(FileUtils.getAbsolutePath(source));
            fos = new FileOutputStream(FileUtils.mkdirFiles(target));
            crypt(fis, fos, cipher);
        } finally {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * A wrong key or corrupted input usually surfaces as a GeneralSecurityException from doFinal
     * inside crypt, after earlier chunks may already have been written to the target.
     */
    public static void decrypt(String source, String target, String key) throws GeneralSecurityException, IOException {
        Key aesKey = getKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(FileUtils.getAbsolutePath(source));
            fos = new FileOutputStream(FileUtils.mkdirFiles(target));
            crypt(fis, fos, cipher);
        } finally {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * password.getBytes uses the platform default charset. The two branches derive keys in
     * different ways, so data encrypted on one side of API 24 needs the same branch to decrypt.
     */
    private static Key getKey(String password) throws NoSuchAlgorithmException, NoSuchProviderException {
        // API 24+ refuses the "Crypto" provider to apps that target 24+ (28 removes it): 128-bit key from the password's SHA-256
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes()), 16), ALGORITHM);
        // Below API 24, SHA1PRNG is seeded with only the password before first use, so its output
        // is fixed by the password and the same password yields the same 128-bit key.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        SecureRandom random;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        else
            random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        keyGenerator.init(128, random);
        return keyGenerator.generateKey();
    }

    private static void crypt(InputStream in, OutputStream out, Cipher cipher) throws IOException,
            GeneralSecurityException {
        // For AES the block size is 16, so chunks are 16,000 bytes. The output buffer leaves an
        // extra block of room for update.
        int chunkSize = cipher.getBlockSize() * 1000;
        int outputSize = cipher.getOutputSize(chunkSize) + cipher.getBlockSize();
        byte[] bytes = new byte[chunkSize];
        byte[] buffer = new byte[outputSize];
        boolean noMoreBytes = false;
        while (!noMoreBytes) {
            int bytesRead = in.read(bytes);
            // Any read shorter than a full chunk ends the loop. A 40,000-byte input is processed
            // as two updates of 16,000 bytes, then doFinal on the last 8,000 bytes. When
            // encrypting with PKCS5 padding, this gives 40,016 bytes.
            if (bytesRead == chunkSize) {
                int outputLength = cipher.update(bytes, 0, chunkSize, buffer);
                out.write(buffer, 0, outputLength);
            } else {
                noMoreBytes = true;
                if (bytesRead > 0) {
                    buffer = cipher.doFinal(bytes, 0, bytesRead);
                    out.write(buffer);
                } else {
                    // A read of -1 or 0 after a full chunk still calls doFinal, which emits any
                    // buffered bytes and, when encrypting, the padding block; for example, an
                    // input of exactly 32,000 bytes ends with a 16-byte padding block.
                    buffer = cipher.doFinal();
                    out.write(buffer);
                }
            }
        }
    }
}
