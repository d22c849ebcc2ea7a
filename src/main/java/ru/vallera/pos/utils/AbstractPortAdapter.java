/*
 * Implements the reading and writing of PortAdapter over an InputStream and OutputStream that
 * subclasses set when they open the port and clear through closeStreams. Each write is flushed at
 * once, and reads turn signed bytes into values 0..255. The read and write methods assume the port
 * is open; only isOpen and getInputStreamBufferSize look at null streams.
 */
package ru.vallera.pos.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A port read and written through streams, which the concrete adapter opens.
 */
public abstract class AbstractPortAdapter implements PortAdapter {

	protected InputStream in;
	protected OutputStream out;

	public boolean isOpen() {
		// Open only while both streams are set; closeStreams clears them, so this turns false
		// after close.
		return in != null && out != null;
	}

	/**
	 * Bytes waiting to be read; -1 when the port is not open.
	 */
	public int getInputStreamBufferSize() throws IOException {
		return in == null ? -1 : in.available();
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] bytes) throws IOException {
		return in.read(bytes);
	}

	public byte[] readBytes() throws IOException {
		// Takes only what is already buffered; with nothing available the array is empty and the
		// call returns it at once.
		byte[] bytes = new byte[Math.max(0, in.available())];
		int n = in.read(bytes);
		// Fewer bytes read than were available gives a trimmed copy; -1 at end of stream gives an
		// empty array.
		return n == bytes.length ? bytes : java.util.Arrays.copyOf(bytes, Math.max(n, 0));
	}

	@Override
	public int[] read(int count) throws IOException {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			int b = in.read();
			if (b < 0) {
				// End of stream part way through throws instead of returning a short array, so a
				// caller always gets exactly count bytes.
				throw new EOFException();
			}
			result[i] = b;
		}
		return result;
	}

	@Override
	public int[] readAll() throws IOException {
		byte[] bytes = readBytes();
		int[] result = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a signed byte such as -1 into 255.
			result[i] = bytes[i] & 0xFF;
		}
		return result;
	}

	public void write(byte b) throws IOException {
		out.write(b);
		out.flush();
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		out.flush();
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	protected void closeStreams() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			// the port is being dropped anyway
		}
		in = null;
		// Nulling both streams makes isOpen false and getInputStreamBufferSize return -1 from now
		// on.
		out = null;
	}
}
