package ru.vallera.pos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Hashes of user passwords.
 */
public class HashUtil {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/** GOST R 34.11-94 of the UTF-8 text, as lower-case hex. */
	public static String getHashStringGOST3411(String text) throws NoSuchAlgorithmException {
		return Hex.encodeHexString(MessageDigest.getInstance("GOST3411", PROVIDER).digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
