/*
 * Turns settings passwords into Base64 text and back with AES under one fixed key, so
 * decrypt(encrypt(p)) gives p.
 */
package ru.cynelin.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords kept in settings files: AES, as Base64 text. Null stays null.
 */
public class PasswordUtils {

	private static final SecretKeySpec KEY = new SecretKeySpec("ViKi.settings.pw".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String password) {
		return password == null ? null : Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String encrypted) {
		return encrypted == null ? null : new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			// A new Cipher is made on every call because Cipher instances hold state between init
			// and doFinal.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong key or bad padding ends here. Malformed Base64 already fails in the decoder
			// with the same exception type.
			throw new IllegalArgumentException("Can't " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " password", e);
		}
	}
}
