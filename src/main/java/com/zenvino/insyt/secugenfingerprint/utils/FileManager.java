/*
 * Saves fingerprint bitmaps as JPEG files and encrypts or decrypts them with AES in CBC mode. Each
 * name-only overload resolves to the InsytFingerprint folder on external storage. Writing comes
 * first with saveImageJPEG, and encryptImageFile then rewrites the same file as a 16-byte random
 * IV followed by the cipher text. decryptedImage reverses that into a temporary JPEG.
 */
package com.zenvino.insyt.secugenfingerprint.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fingerprint image files: saved as JPEG under the finger's name in the given folder, or in the
 * app's folder on external storage, then encrypted in place with AES. An encrypted file holds the
 * random IV followed by the cipher text.
 */
public class FileManager {
    private static final String IMAGE_FOLDER = "InsytFingerprint";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Sixteen characters give sixteen key bytes, which makes this AES-128.
     */
    private static final byte[] KEY = "InsytFpImageKey1".getBytes();
    /**
     * Equals the AES block size, which CBC requires of its IV.
     */
    private static final int IV_LENGTH = 16;

    private static String getDefaultDirectory() {
        return new File(Environment.getExternalStorageDirectory(), IMAGE_FOLDER).getPath();
    }

    public static void saveImageJPEG(Bitmap bitmap, String image_name) throws IOException {
        saveImageJPEG(bitmap, image_name, getDefaultDirectory());
    }

    public static void saveImageJPEG(Bitmap bitmap, String image_name, String directory) throws IOException {
        File file = getFingerPrintImageFile(image_name, directory);
        // The folder is created if needed; the result is ignored, and a failure shows up when the
        // stream is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 asks for the least JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    public static File getFingerPrintImageFile(String image_name) {
        return getFingerPrintImageFile(image_name, getDefaultDirectory());
    }

    public static File getFingerPrintImageFile(String image_name, String directory) {
        return new File(directory, image_name);
    }

    public static boolean checkFingerPrintImageFile(String image_name) {
        return checkFingerPrintImageFile(image_name, getDefaultDirectory());
    }

    public static boolean checkFingerPrintImageFile(String image_name, String directory) {
        return getFingerPrintImageFile(image_name, directory).exists();
    }

    public static void encryptImageFile(File file) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per file means the same image encrypts differently each time, so the
        // IV must be stored with the file.
        new SecureRandom().nextBytes(iv);
        // The whole file is read before the stream below truncates it. PKCS5 pads to the next full
        // block, so a 1000-byte JPEG gives 1008 cipher bytes and a 1024-byte file.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(Files.readAllBytes(file.toPath()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            out.write(encrypted);
        }
    }

    /**
     * Writes a decrypted copy of an encrypted image file to a temporary file and returns it.
     */
    public static File decryptedImage(File file) {
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            // The first 16 bytes are the IV written by encryptImageFile.
            byte[] iv = Arrays.copyOf(content, IV_LENGTH);
            // Decrypts from offset 16 to the end and strips the padding, so 1024 stored bytes give
            // back the 1000-byte image.
            byte[] image = cipher(Cipher.DECRYPT_MODE, iv).doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
            // Created in the default temporary folder and not deleted here, so the caller owns its
            // removal.
            File decrypted = File.createTempFile("fingerprint", ".jpg");
            Files.write(decrypted.toPath(), image);
            return decrypted;
        } catch (IOException | GeneralSecurityException e) {
            // Checked failures, including a wrong key or bad padding, come out as one unchecked
            // exception naming the file.
            throw new IllegalStateException("Cannot decrypt " + file, e);
        }
    }

    /**
     * A new Cipher per call, since each use needs its own IV and mode.
     */
    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
