package com.mivovel.apps.helper;

import android.os.Environment;
import android.util.Base64;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * AES-256 in CBC mode; the 16-byte IV is written before the cipher text.
 */
public final class AES256 {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PASSPHRASE = "com.mivovel.apps.authentication";

    private AES256() {
    }

    static byte[] encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    static String decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * The stored sign-in: the login request, encrypted in a file on external storage, and the
     * login response kept in Hawk under "login".
     */
    public static final class Authentication {

        private Authentication() {
        }

        static File authFile() {
            return new File(Environment.getExternalStorageDirectory(), ".mivovel/auth.dat");
        }

        public static void writeFileAuth(String json) {
            File file = authFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.encode(encrypt(json), Base64.NO_WRAP));
            } catch (IOException | GeneralSecurityException e) {
                Timber.e(e);
            }
        }

        /**
         * The decrypted login request, or "" when none is stored or it cannot be read.
         */
        public static String readFileAuth() {
            File file = authFile();
            if (!file.isFile()) return "";
            try {
                return decrypt(Base64.decode(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                Timber.e(e);
                return "";
            }
        }

        public static void logout() {
            authFile().delete();
            Hawk.delete("login");
        }
    }
}
