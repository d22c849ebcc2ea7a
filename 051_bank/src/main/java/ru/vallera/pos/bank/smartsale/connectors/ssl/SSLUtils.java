/*
 * Converts a PEM client certificate and PEM private key into a PKCS12 KeyStore: it writes both to
 * fixed files in the Java temp directory, runs an external openssl pkcs12 export through the
 * CommandLine bean, and loads the resulting file. The three files are deleted in a finally block
 * whether the conversion succeeds or fails.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;

public class SSLUtils {

	/**
	 * On Windows a bundled openssl.exe relative to the working directory is used; elsewhere
	 * openssl is looked up on the system path.
	 */
	private static final Path OPENSSL_EXE_PATH = SystemUtils.IS_OS_WINDOWS ? Paths.get("bin", "win", "openssl.exe") : Paths.get("openssl");

	private static final String PASS = "changeit";

	private static final Path tmpDir = SystemUtils.getJavaIoTmpDir().toPath();
	/**
	 * File names are fixed, so every conversion reuses and then deletes the same three files.
	 */
	private static final Path RESULT_P12 = tmpDir.resolve("result.p12");
	private static final Path CLIENT_CERT = tmpDir.resolve("client_cert.pem");
	private static final Path CLIENT_KEY = tmpDir.resolve("client_key.pem");

	/**
	 * Создает из клиентского сертификата и ключа P12 Java KeyStore
	 */
	public static KeyStore convertPEMsToPKCS12(String clientCertificate, String clientKey) throws Exception {
		try {
			Files.write(CLIENT_CERT, clientCertificate.getBytes());
			Files.write(CLIENT_KEY, clientKey.getBytes());
			// The export password given to openssl is the one loadKeyStore uses to open the
			// result.
			runOpenSsl(String.format("pkcs12 -export -inkey %s -in %s -out %s -passout pass:%s", CLIENT_KEY.toAbsolutePath().toString(),
					CLIENT_CERT.toAbsolutePath().toString(), RESULT_P12.toAbsolutePath().toString(), PASS));

			return loadKeyStore("PKCS12", RESULT_P12, PASS);
		} finally {
			// Deletion failures are ignored so cleanup never hides the conversion's own result or
			// exception.
			Stream.of(RESULT_P12, CLIENT_CERT, CLIENT_KEY).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					//NOP
				}
			});
		}
	}

	private static KeyStore loadKeyStore(String type, Path keyStorePath, String passphrase) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(keyStorePath.toFile())) {
			ks.load(in, passphrase.toCharArray());
		}
		return ks;
	}

	/**
	 * Synchronized, so this class starts only one openssl process at a time.
	 */
	private static synchronized void runOpenSsl(String parameters) throws BankCommunicationException {
		try {
			VikiBundleManager.getBean(CommandLine.class).execCommand(OPENSSL_EXE_PATH.toString() + " " + parameters,5000l);
		} catch (Exception e) {
			// Any failure is wrapped with the localized EXECUTION_ERROR message.
			throw new BankCommunicationException(ResBundleBank.getString("EXECUTION_ERROR"), e);
		}
	}

}
