package ru.cynelin.rutoken;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * STAND-IN for the JNA binding of the Rutoken PKCS#11 wrapper library ("rutoken" native library,
 * shipped with the token driver). Only the declaration of the native calls the program makes;
 * Native.loadLibrary finds no such library on a machine without the driver, and the program then
 * reports that the token library cannot be loaded (its own no-token path). Every call returns 0 on
 * success or the library's error code.
 */
public interface RutokenLib extends Library {

	/**
	 * With null devices only the count and the serial length are reported.
	 */
	int getDevices(Pointer[] devices, NativeLongByReference serialLength, NativeLongByReference deviceCount);

	/**
	 * With null certificates only the count is reported.
	 */
	int getCertificates(String serial, Pointer[] certificates, NativeLongByReference certificatesCount);

	int decrypt(byte[] message, NativeLong messageLength, byte[] certificate, NativeLong certificateLength,
			String pin, NativeLong pinLength, PointerByReference decrypted, NativeLongByReference decryptedSize);

	int cmsSign(byte[] certificate, NativeLong certificateLength, String pin, NativeLong pinLength,
			byte[] data, NativeLong dataLength, int detached, int includeCertificate,
			PointerByReference cms, NativeLongByReference cmsSize, int derEncoding);

	int createCertificateRequest(String serial, String pin, int algorithm, String[] distinguishedName,
			NativeLong distinguishedNameLength, String[] extensions, NativeLong extensionsLength,
			PointerByReference request, NativeLongByReference requestSize);

	int importCertificate(String serial, byte[] certificate, NativeLong certificateLength);
}
