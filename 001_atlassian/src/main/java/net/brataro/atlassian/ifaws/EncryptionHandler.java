/*
 * Encrypts and decrypts stored secrets with AES-GCM. The key is created on first use and kept,
 * Base64 encoded, in the "keys" directory of the plugin's file storage. Encrypted values are the
 * Base64 of the random IV followed by the cipher text.
 */
package net.brataro.atlassian.ifaws;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.brataro.atlassian.dry.EncryptionFailureException;
import net.brataro.atlassian.dry.PluginFileStorage;

public class EncryptionHandler {
    private static final String KEYS_DIRECTORY = "keys";
    private static final String KEY_FILE_NAME = "secret.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final PluginFileStorage pluginFileStorage;
    private final SecureRandom secureRandom = new SecureRandom();
    private SecretKey key;

    public EncryptionHandler(PluginFileStorage pluginFileStorage) {
        this.pluginFileStorage = pluginFileStorage;
    }

    public String encryptToString(String plainText) throws EncryptionFailureException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException | IOException e) {
            throw new EncryptionFailureException("Unable to encrypt value: " + e.getMessage(), e);
        }
    }

    public String decryptToString(String encryptedText) throws EncryptionFailureException {
        try {
            byte[] encrypted = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, encrypted, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new EncryptionFailureException("Unable to decrypt value: " + e.getMessage(), e);
        }
    }

    private synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
        if (null == key) {
            pluginFileStorage.ensureDirectoryExists(KEYS_DIRECTORY);
            File[] keyFiles = pluginFileStorage.findFiles(KEYS_DIRECTORY, KEY_FILE_NAME);
            if (null != keyFiles && keyFiles.length > 0) {
                byte[] encodedKey = Base64.getDecoder().decode(pluginFileStorage.readTextFile(keyFiles[0]).trim());
                key = new SecretKeySpec(encodedKey, "AES");
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256);
                key = keyGenerator.generateKey();
                pluginFileStorage.writeTextFile(KEYS_DIRECTORY + "/" + KEY_FILE_NAME, Base64.getEncoder().encodeToString(key.getEncoded()));
            }
        }
        return key;
    }
}
