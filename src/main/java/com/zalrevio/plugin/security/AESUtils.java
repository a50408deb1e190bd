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
    private static final String type = "AES";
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

    private static Key getKey(String password) throws NoSuchAlgorithmException, NoSuchProviderException {
        // API 24+ refuses the "Crypto" provider to apps that target 24+ (28 removes it): 128-bit key from the password's SHA-256
        if (Build.VERSION.SDK_INT >= 24)
            return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes()), 16), type);
        KeyGenerator kgen = KeyGenerator.getInstance(type);
        SecureRandom sr;
        if(Build.VERSION.SDK_INT >= 17)
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        else
            sr= SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(password.getBytes());
        kgen.init(128, sr);
        return kgen.generateKey();
    }

    private static void crypt(InputStream in, OutputStream out, Cipher cipher) throws IOException,
            GeneralSecurityException {
        int blockSize = cipher.getBlockSize() * 1000;
        int outputSize = cipher.getOutputSize(blockSize) + cipher.getBlockSize();
        byte[] bytes = new byte[blockSize];
        byte[] buffer = new byte[outputSize];
        boolean noMoreBytes = false;
        while (true) {
            if (noMoreBytes)
                break;
            int input = in.read(bytes);
            if (input == blockSize) {
                int output_length = cipher.update(bytes, 0, blockSize, buffer);
                out.write(buffer, 0, output_length);
            } else {
                noMoreBytes = true;
                if (input > 0) {
                    buffer = cipher.doFinal(bytes, 0, input);
                    out.write(buffer);
                } else {
                    buffer = cipher.doFinal();
                    out.write(buffer);
                }
            }
        }
    }
}
