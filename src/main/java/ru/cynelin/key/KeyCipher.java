package ru.cynelin.key;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the licence option bits with a key bound to the device (AES, key from the SHA-256 of
 * the key text).
 */
public class KeyCipher {
	private static final Logger log = LoggerFactory.getLogger(KeyCipher.class);

	private final SecretKeySpec key;

	public KeyCipher(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(int value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Missing data, data made with another key or damaged data give 0: no options.
	 */
	public int decrypt(byte[] value) {
		if (value == null || value.length == 0) {
			return 0;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(value);
			return plain.length == Integer.BYTES ? ByteBuffer.wrap(plain).getInt() : 0;
		} catch (Exception e) {
			log.warn("Unable to decrypt licence options: {}", e.getMessage());
			return 0;
		}
	}
}
