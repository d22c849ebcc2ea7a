package ru.cynelin.rutoken;

/**
 * The Rutoken operations the cash desk can have done by a token plugged into another computer.
 */
public interface RemoteRutokenInterface {

	byte[] sign(byte[] data, boolean detached, boolean includeCert, boolean derEncoding) throws RutokenException;

	byte[] decrypt(byte[] data) throws RutokenException;

	RutokenInfo getRutokenInfo() throws RutokenException;
}
