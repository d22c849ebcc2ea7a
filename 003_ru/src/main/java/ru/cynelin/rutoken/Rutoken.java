/*
 * Singleton that loads the Rutoken native library through JNA and uses it to find the first
 * connected token, list its certificates, sign, decrypt, create certificate requests and import
 * certificates. The constructor adds a platform-specific directory to jna.library.path, and this
 * has to happen before getDevice loads the library on first use. Most operations reach getDevice
 * first, either directly or through a certificate lookup, so the library is loaded before the
 * token field is used. The certificate choice and the PIN come from EdoSettings, while nativeSign
 * and nativeDecrypt take both as arguments. A main method provides a separate tool that
 * Base64-encodes binary files.
 */
package ru.cynelin.rutoken;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.edo.Certificate;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;

public enum Rutoken {

	INSTANCE;

	private static final String WINDIR = "WINDIR";
	private static final String SYSTEM_32 = "system32";
	/**
	 * Name of the PKCS#11 library that getLibraryPath copies into the Windows system32 directory
	 * when it is not already there.
	 */
	private static final String RTPKCS_11_ECP_DLL = "rtpkcs11ecp.dll";
	private static final int GOST_2012_256 = 1;
	/**
	 * Name and value of the key usage extension; createCertificateRequest places them before the
	 * caller's extensions.
	 */
	private static final String[] KEY_USAGE = {"keyUsage", "digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment"};
	/**
	 * Source of the configured certificate serial and the PIN, read again on each call so later
	 * changes are seen.
	 */
	private final EdoSettings settings = SettingsManager.getSettings(EdoSettings.class);
	private final Logger log = LoggerFactory.getLogger(Rutoken.class);
	/**
	 * Null until the first getDevice call loads the library, then reused.
	 */
	private RutokenLib token;
	/**
	 * Cached certificate together with the settings serial it belongs to; getCertificate clears
	 * the cache when the settings serial changes.
	 */
	private @Nullable Certificate certificate;
	private String certificateSerialNumber;

	/**
	 * Runs once when the enum constant is created. It appends the bundled library directory to
	 * jna.library.path and adds a separator when an existing value lacks one, so "/opt/lib"
	 * becomes "/opt/lib:lib/rutoken/armhf" on Linux.
	 */
	Rutoken() {
		String jnaLibPath = StringUtils.trimToEmpty(System.getProperty("jna.library.path"));
		if (StringUtils.isNoneBlank(jnaLibPath) && !StringUtils.endsWith(jnaLibPath, File.pathSeparator)) {
			jnaLibPath += File.pathSeparator;
		}
		jnaLibPath += getLibraryPath();

		System.setProperty("jna.library.path", jnaLibPath);
		log.debug("jna.library.path = {}", System.getProperty("jna.library.path"));
	}

	/**
	 * Builds the relative directory lib/rutoken/<platform> and prepares the system as a side
	 * effect. On Windows it picks win64 or win32 depending on whether os.arch contains "64"; on
	 * other systems it uses armhf and starts the pcscd daemon.
	 */
	private String getLibraryPath() {
		Path result = Paths.get("lib", "rutoken");
		if (SystemUtils.IS_OS_WINDOWS) {
			Path libPath = Paths.get(SystemUtils.OS_ARCH.contains("64") ? "win64" : "win32");
			result = result.resolve(libPath);
			Path system32 = Paths.get(System.getenv(WINDIR), SYSTEM_32);
			if (Files.exists(system32.resolve(RTPKCS_11_ECP_DLL))) {
				log.debug("Library {} found in {}", RTPKCS_11_ECP_DLL, system32);
			} else {
				try {
					log.debug("Try to copy {} to {}", RTPKCS_11_ECP_DLL, system32);
					// A failed copy is only logged, and construction continues.
					Files.copy(result.resolve(RTPKCS_11_ECP_DLL), system32.resolve(RTPKCS_11_ECP_DLL));
				} catch (IOException e) {
					log.error("Can't copy {} to {} directory", RTPKCS_11_ECP_DLL, system32, e);
				}
			}
		} else {
			result = result.resolve("armhf");
			try {
				CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);
				// A failure to start pcscd is logged and ignored.
				commandLine.execCommand("pcscd");
			} catch (CommandLineException e) {
				log.error("Can't run pcscd. Error: {}", e.getMessage());
			}
		}
		return result.toString();
	}

	/**
	 * Turns each byte into the char with the same code, which suits serials made of ASCII
	 * characters; null or empty input gives an empty string.
	 */
	private String asciiBytesToString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		char[] result = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = (char) bytes[i];
		}
		return new String(result);
	}

	/**
	 * Returns the serial of the first connected token using a two-call pattern: the first
	 * getDevices call passes no buffers and reports the device count and serial length, then
	 * buffers are allocated and the call is repeated to fill them.
	 */
	public String getDevice() throws RutokenException {
		if (token == null) {
			try {
				// Any Throwable, including a link error, is wrapped in a RutokenException; token
				// stays null, so the next call tries to load the library again.
				token = Native.loadLibrary("rutoken", RutokenLib.class);
			} catch (Throwable e) {
				throw new RutokenException("Невозможно загрузить библиотеку Рутокен", e);
			}
		}

		NativeLongByReference deviceCount = new NativeLongByReference();
		NativeLongByReference serialLength = new NativeLongByReference();
		int code = token.getDevices(null, serialLength, deviceCount);
		if (code != 0) {
			throw new RutokenException("Невозможно получить количество ключей криптозащиты Рутокен", code);

		}
		int devicesCnt = deviceCount.getValue().intValue();
		// Having no token attached is treated as an error rather than returned as an empty result.
		if (devicesCnt == 0) {
			throw new RutokenException("Ключ криптозащиты Рутокен не найден");
		}
		Pointer[] devices = new Pointer[devicesCnt];
		for (int i = 0; i < devicesCnt; ++i) {
			// Each buffer holds serialLength plus one units of the native char size that JNA
			// reports, which leaves room for a terminator.
			devices[i] = new Memory((serialLength.getValue().intValue() + 1) * Native.getNativeSize(char.class));
		}
		code = token.getDevices(devices, serialLength, deviceCount);
		if (code != 0) {
			throw new RutokenException("Невозможно список ключей криптозащиты Рутокен", code);
		}

		// Only the first device is read. It takes serialLength minus one bytes, so a reported
		// length of 9 gives an 8-character serial.
		return Stream.of(devices)
				.map(d -> asciiBytesToString(d.getByteArray(0, serialLength.getValue().intValue() - 1)))
				.findFirst()
				.orElse("");
	}

	/**
	 * Returns false on any failure, including a missing library or no token.
	 */
	public boolean exists() {
		try {
			return StringUtils.isNoneBlank(getDevice());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null instead of throwing when no token is present or the serial is blank.
	 */
	public String getSerialNumber() {
		try {
			return StringUtils.trimToNull(getDevice());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lists the certificates on the first token using the same two-call pattern as getDevice, with
	 * a fixed buffer of 4096 native chars for each certificate.
	 */
	public List<Certificate> getCertificates() throws RutokenException {
		// getDevice loads the library, so token is set whenever it returns normally.
		String serial = getDevice();
		if (token == null) {
			throw new RutokenException("Библиотека Рутокен не загружена");
		}
		NativeLongByReference certsCount = new NativeLongByReference();
		int code = token.getCertificates(serial, null, certsCount);
		if (code != 0) {
			throw new RutokenException("Невозможно получить количество сертификатов Рутокен", code);

		}
		Pointer[] certsBuf = new Pointer[certsCount.getValue().intValue()];
		int maxCertSizeInBytes = 4096;
		for (int j = 0; j < certsCount.getValue().intValue(); j++) {
			certsBuf[j] = new Memory(maxCertSizeInBytes * Native.getNativeSize(char.class));
		}
		code = token.getCertificates(serial, certsBuf, certsCount);
		if (code != 0) {
			throw new RutokenException("Невозможно получить сертификаты Рутокен", code);
		}
		// The empty check comes after the second call, so with a count of zero both calls run and
		// the second gets an empty buffer array.
		if (certsCount.getValue().intValue() == 0) {
			throw new RutokenException("Не найдено ни одного сертификата Рутокен");
		}
		ArrayList<Certificate> certificates = new ArrayList<>();
		for (int index = 0; index < certsCount.getValue().intValue(); index++) {
			// Each buffer is read as a NUL-terminated string and encoded again with the platform
			// default charset before it is passed to Certificate.
			certificates.add(new Certificate(certsBuf[index].getString(0).getBytes()));
		}
		return certificates;
	}

	/**
	 * Whether a certificate has been chosen in the settings.
	 */
	public boolean isCertificateSelected() {
		return StringUtils.isNotBlank(settings.getCertificateSerialNumber());
	}

	public Certificate getCertificate() throws RutokenException {
		// Clears the cached certificate whenever the configured serial differs from the remembered
		// one, so a settings change takes effect on the next call.
		if (!StringUtils.equals(this.certificateSerialNumber, settings.getCertificateSerialNumber())) {
			this.certificate = null;
			this.certificateSerialNumber = settings.getCertificateSerialNumber();
		}
		if (this.certificate != null) {
			return this.certificate;
		}
		List<Certificate> certificates = getCertificates();
		// A single certificate is used whatever serial is configured. With several, the one whose
		// serial equals the configured serial is taken, and if none matches the exception below is
		// thrown.
		Certificate cert = (certificates.size() == 1) ?
				certificates.get(0) :
				certificates.stream().filter(item -> item.getInfo().getSerialNumber().equals(this.certificateSerialNumber)).findFirst().orElse(null);

		if (cert == null) {
			throw new RutokenException("Сертификат Рутокен не выбран");
		}
		return cert;
	}

	/**
	 * Standalone tool that asks for a .bin file, Base64-encodes its bytes and writes the result as
	 * UTF-8 text to a file chosen in a save dialog.
	 */
	public static void main(String[] args) throws Exception {
		// Sets Russian labels on the dialog buttons before the chooser is created.
		UIManager.put("FileChooser.cancelButtonText", "Отмена");
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		UIManager.put("OptionPane.yesButtonText", "Да");
		UIManager.put("OptionPane.noButtonText", "Нет");
		JFileChooser chooser = new JFileChooser();
		// The start directory is used only if it exists; otherwise the chooser's default applies.
		File dir = new File("D:\\0\\TaxCom.EDO");
		if (dir.exists()) {
			chooser.setCurrentDirectory(dir);
		}
		chooser.setDialogTitle("Укажите бинарнуй файл");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileFilter(new FileNameExtensionFilter("Бинарные файлы", "bin"));
		chooser.setMultiSelectionEnabled(false);
		int dialogResult = chooser.showDialog(null, "Открыть");
		if (dialogResult == JFileChooser.APPROVE_OPTION) {
			byte[] data = FileUtils.readFileToByteArray(chooser.getSelectedFile());
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			// Suggests the input name with a .txt extension, so report.bin becomes report.txt.
			chooser.setSelectedFile(new File(FilenameUtils.removeExtension(chooser.getSelectedFile().toString()) + ".txt"));
			chooser.setFileFilter(new FileNameExtensionFilter("Текстовые файлы", "txt"));
			chooser.setDialogTitle("Укажите файл для сохранения");
			dialogResult = chooser.showDialog(null, "Сохранить");
			if (dialogResult == JFileChooser.APPROVE_OPTION) {
				// An existing target is overwritten only after the user answers yes; any other
				// answer ends the program without writing.
				if (chooser.getSelectedFile().exists()) {
					int replaceFileDialogResult = JOptionPane.showConfirmDialog(null, String.format("Файл %s уже присутствует.\nПерезаписать?", chooser.getSelectedFile().getName()), "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (replaceFileDialogResult != JOptionPane.YES_OPTION) {
						return;
					}
				}
				FileUtils.writeStringToFile(chooser.getSelectedFile(), Base64.getEncoder().encodeToString(data), StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * Decrypts data with the certificate and PIN chosen in settings and returns the plaintext
	 * decoded with the platform default charset.
	 */
	public String decrypt(final byte[] data) throws RutokenException {
		// The certificate lookup comes before the token check; when nothing is cached it calls
		// getDevice, which loads the library.
		byte[] certificate = getCertificate().getContent();
		if (token == null) {
			throw new RutokenException("Библиотека RUTOKEN не загружена");
		}
		String pin = settings.getPinRutoken();

		NativeLongByReference decryptedMsgSize = new NativeLongByReference();
		PointerByReference decryptedPtr = new PointerByReference();

		// для декода необходимо добавить метки:
		byte[] base64 = ("-----BEGIN CMS-----\n" + Base64.getEncoder().encodeToString(data) + "\n-----END CMS-----\n").getBytes();

		// The PIN length passed is its byte count in the platform default charset, not its number
		// of characters.
		int code = token.decrypt(base64, new NativeLong(base64.length),
				certificate, new NativeLong(certificate.length),
				pin, new NativeLong(pin.getBytes().length),
				decryptedPtr, decryptedMsgSize);
		if (code != 0) {
			throw new RutokenException("Невозможно расшифровать маркер доступа", code);
		}
		// The native result is a pointer plus a size, and exactly decryptedMsgSize bytes are
		// copied from it.
		return new String(decryptedPtr.getValue().getByteArray(0, decryptedMsgSize.getValue().intValue()));
	}

	/**
	 * Signs data as CMS with the certificate and PIN chosen in settings.
	 */
	public byte[] sign(final byte[] data, boolean detached, boolean includeCert, boolean derEncoding) throws RutokenException {
		byte[] certificate = getCertificate().getContent();
		if (token == null) {
			throw new RutokenException("Библиотека Рутокен не загружена");
		}
		String pin = settings.getPinRutoken();

		// The native call takes its flags as ints, 1 for true and 0 for false.
		int isDetachedSign = detached ? 1 : 0;
		int isIncludeCert = includeCert ? 1 : 0;
		int makeDerEncoding = derEncoding ? 1 : 0;
		PointerByReference cmsPtr = new PointerByReference();
		NativeLongByReference cmsSize = new NativeLongByReference();
		int code = token.cmsSign(certificate, new NativeLong(certificate.length),
				pin, new NativeLong(pin.getBytes().length),
				data, new NativeLong(data.length),
				isDetachedSign,
				isIncludeCert,
				cmsPtr, cmsSize, makeDerEncoding);
		if (code != 0) {
			throw new RutokenException("Невозможно подписать документ", code);
		}
		return cmsPtr.getValue().getByteArray(0, cmsSize.getValue().intValue());
	}

	/**
	 * Signs with the certificate of the given serial number (the only one, when the token holds one)
	 * and the given PIN, as the remote Rutoken server is asked to.
	 */
	public byte[] nativeSign(String serialNumber, String pin, final byte[] data, boolean detached, boolean includeCert, boolean derEncoding) throws RutokenException {
		// getCertificate(serialNumber) always reaches getDevice, which loads the library before
		// token is used below.
		byte[] certificate = getCertificate(serialNumber).getContent();
		PointerByReference cmsPtr = new PointerByReference();
		NativeLongByReference cmsSize = new NativeLongByReference();
		int code = token.cmsSign(certificate, new NativeLong(certificate.length),
				pin, new NativeLong(pin.getBytes().length),
				data, new NativeLong(data.length),
				detached ? 1 : 0,
				includeCert ? 1 : 0,
				cmsPtr, cmsSize, derEncoding ? 1 : 0);
		if (code != 0) {
			throw new RutokenException("Невозможно подписать документ", code);
		}
		return cmsPtr.getValue().getByteArray(0, cmsSize.getValue().intValue());
	}

	/**
	 * Decrypts a CMS message with the certificate of the given serial number and the given PIN, as
	 * the remote Rutoken server is asked to.
	 */
	public byte[] nativeDecrypt(String serialNumber, String pin, final byte[] data) throws RutokenException {
		byte[] certificate = getCertificate(serialNumber).getContent();
		NativeLongByReference decryptedMsgSize = new NativeLongByReference();
		PointerByReference decryptedPtr = new PointerByReference();
		// Wraps data in the same BEGIN and END CMS lines as decrypt.
		byte[] base64 = ("-----BEGIN CMS-----\n" + Base64.getEncoder().encodeToString(data) + "\n-----END CMS-----\n").getBytes();
		int code = token.decrypt(base64, new NativeLong(base64.length),
				certificate, new NativeLong(certificate.length),
				pin, new NativeLong(pin.getBytes().length),
				decryptedPtr, decryptedMsgSize);
		if (code != 0) {
			throw new RutokenException("Невозможно расшифровать маркер доступа", code);
		}
		// Returns raw bytes, whereas decrypt converts them to a String.
		return decryptedPtr.getValue().getByteArray(0, decryptedMsgSize.getValue().intValue());
	}

	/**
	 * Uses the same selection rule as getCertificate(), but with the passed serial and no caching.
	 */
	private Certificate getCertificate(String serialNumber) throws RutokenException {
		List<Certificate> certificates = getCertificates();
		Certificate cert = (certificates.size() == 1) ?
				certificates.get(0) :
				certificates.stream().filter(item -> item.getInfo().getSerialNumber().equals(serialNumber)).findFirst().orElse(null);
		if (cert == null) {
			throw new RutokenException("Сертификат Рутокен не выбран");
		}
		return cert;
	}

	/**
	 * Generates a certificate request on the first token using the PIN from settings and returns
	 * the native output as a string in the default charset.
	 */
	public String createCertificateRequest(final String[] distinguishedName, final String[] extensions) {
		String serial = getDevice();
		String pin = settings.getPinRutoken();
		PointerByReference requestPtr = new PointerByReference();
		NativeLongByReference requestSize = new NativeLongByReference();
		// The keyUsage name and value come first, then the caller's entries, and the count passed
		// is the combined length, so 4 extensions give 6.
		String[] ext = (String[]) ArrayUtils.addAll(KEY_USAGE, extensions);
		// distinguishedName must not be null, because its length is passed.
		int code = token.createCertificateRequest(serial, pin, GOST_2012_256,
				distinguishedName, new NativeLong(distinguishedName.length),
				ext, new NativeLong(ext.length),
				requestPtr, requestSize);
		if (code != 0) {
			throw new RutokenException("Невозможно создать запрос на сертификат", code);
		}
		final Pointer value = requestPtr.getValue();
		// A success code with no output pointer is reported as code 6, which RutokenResult
		// describes as wrong arguments.
		if (value == null) {
			throw new RutokenException("Невозможно создать запрос на сертификат", 6);
		}
		byte[] requestBuf = value.getByteArray(0, requestSize.getValue().intValue());
		return new String(requestBuf);
	}

	/**
	 * Writes the certificate to the first token that getDevice finds; a nonzero native code
	 * becomes a RutokenException.
	 */
	public void importCertificate(byte[] cert) {
		String serial = getDevice();
		int code = token.importCertificate(serial, cert, new NativeLong(cert.length));
		if (code != 0) {
			throw new RutokenException("Невозможно импортировать сертификат", code);
		}
	}

}
