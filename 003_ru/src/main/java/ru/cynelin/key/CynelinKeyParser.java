/*
 * Checks a key string against a KKT serial number and builds the CynelinKeyData the form displays.
 * A blank key gives data built from the serial number alone. Otherwise the key's RSA signature
 * must verify with the bundled public key, or an exception is thrown. Every returned result passes
 * through initAlwaysTurnedOn.
 */
package ru.cynelin.key;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CynelinKeyParser {

	private static final Logger log = LoggerFactory.getLogger(CynelinKeyParser.class);

	private static final String PUBLIC_KEY = "key.pub";

	/**
	 * Static flag so the Bouncy Castle provider is registered only once, on the first non-blank
	 * key.
	 */
	private static boolean providerAdded = false;

	public static CynelinKeyData validate(String kktNumber, String key) throws Exception {
		if(StringUtils.isBlank(kktNumber)) throw new Exception("Не указан заводской номер ККТ");
		CynelinKeyData result = new CynelinKeyData(kktNumber);
		if(StringUtils.isNotBlank(key)) {
			if(!providerAdded) {
				Security.addProvider(new BouncyCastleProvider());
				providerAdded = true;
			}
			byte[] data = Base64.getDecoder().decode(key.getBytes(StandardCharsets.US_ASCII));
			// The decoded bytes end with a 256-byte signature, and everything before it is the
			// signed text; for example, 300 decoded bytes give 44 text bytes, while fewer than 256
			// bytes are rejected.
			int lenOfJson = data.length - 256;
			if(lenOfJson < 0) throw new Exception("Неверная длина ключа");
			byte[] dest = new byte[lenOfJson];
			System.arraycopy(data, 0, dest, 0, lenOfJson);
			byte[] sigToVerify = new byte[256];
			System.arraycopy(data, lenOfJson, sigToVerify, 0, 256);
			// The last character of the text is dropped before it is checked and stored.
			String actionsString = new String(dest).substring(0, dest.length -1);
			// The serial number wraps the text on both sides, so a signature only verifies for the
			// serial number it was issued for.
			String toCheck = kktNumber + actionsString + kktNumber;

			try(InputStream keyStream = CynelinKeyParser.class.getResourceAsStream(PUBLIC_KEY)) {
				if(keyStream != null) {
					PEMReader pemReader = new PEMReader(new InputStreamReader(keyStream));
					RSAPublicKey rsaPubKey = (RSAPublicKey)pemReader.readObject();

					Signature sig = Signature.getInstance("SHA512withRSA");
					sig.initVerify(rsaPubKey);
					sig.update(toCheck.getBytes());
					boolean verified = sig.verify(sigToVerify);
					log.debug("Signature verified: " + verified);
					if(verified) {
						result = new CynelinKeyData(kktNumber, actionsString);
					} else {
						throw new Exception("Некорректный Дримкас ключ. Подпись не валидна");
					}
				} else {
					throw new Exception(String.format("Файл публичного ключа '%s' не найден в ресурсах", PUBLIC_KEY));
				}
			}
		}
		return result.initAlwaysTurnedOn();
	}

	public static void main(String[] args) throws Exception {
		new CynelinKeyForm().setVisible(true);
	}

}
