package pty;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

/**
 * STAND-IN for the serial cable to a device (bank terminal, customer display): a pseudo-terminal
 * pair (Linux libc posix_openpt through JNA). The cash opens {@link #getPort()} (/dev/pts/N) as the
 * device's serial port; the device's stand-in reads and writes the other end through
 * {@link #getInputStream()} and {@link #getOutputStream()}. The port side is held open here too,
 * so the line stays up while the cash closes and reopens it.
 */
public class PseudoTerminal implements Closeable {

	private static final int O_RDWR = 2;
	private static final int O_NOCTTY = 0400;

	interface LibC extends Library {
		LibC INSTANCE = Native.load("c", LibC.class);

		int posix_openpt(int flags);

		int grantpt(int fd);

		int unlockpt(int fd);

		String ptsname(int fd);

		int open(String path, int flags);

		NativeLong read(int fd, byte[] buffer, NativeLong count);

		NativeLong write(int fd, byte[] buffer, NativeLong count);

		int close(int fd);
	}

	private final int master;
	private final int port;
	private final String portName;

	public PseudoTerminal() throws IOException {
		LibC libc = LibC.INSTANCE;
		master = libc.posix_openpt(O_RDWR | O_NOCTTY);
		if (master < 0 || libc.grantpt(master) != 0 || libc.unlockpt(master) != 0) {
			throw new IOException("Can't open a pseudo-terminal: errno " + Native.getLastError());
		}
		portName = libc.ptsname(master);
		port = libc.open(portName, O_RDWR | O_NOCTTY);
		if (port < 0) {
			throw new IOException("Can't open " + portName + ": errno " + Native.getLastError());
		}
	}

	public String getPort() {
		return portName;
	}

	/**
	 * What the cash writes to the port; read blocks until a byte comes.
	 */
	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) {
					return 0;
				}
				byte[] buffer = new byte[len];
				int n = LibC.INSTANCE.read(master, buffer, new NativeLong(len)).intValue();
				if (n <= 0) {
					return -1;
				}
				System.arraycopy(buffer, 0, b, off, n);
				return n;
			}
		};
	}

	/**
	 * What the cash reads from the port.
	 */
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				byte[] buffer = java.util.Arrays.copyOfRange(b, off, off + len);
				if (LibC.INSTANCE.write(master, buffer, new NativeLong(len)).intValue() != len) {
					throw new IOException("Write to " + portName + " failed: errno " + Native.getLastError());
				}
			}
		};
	}

	@Override
	public void close() {
		LibC.INSTANCE.close(port);
		LibC.INSTANCE.close(master);
	}
}
