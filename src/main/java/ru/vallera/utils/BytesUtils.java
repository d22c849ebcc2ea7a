package ru.vallera.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Bits, bytes, checksums and hex text. File reading errors come as {@link UncheckedIOException}.
 */
public class BytesUtils {

	public static boolean hasBit(long value, int bit) {
		return (value >> bit & 1) == 1;
	}

	public static int setBit(int value, int bit, boolean set) {
		return set ? value | 1 << bit : value & ~(1 << bit);
	}

	/** The low byte as 0..255. */
	public static int toUnsignedByte(int b) {
		return b & 0xFF;
	}

	/** Bytes as upper-case hex pairs separated by spaces, e.g. "0A FF". */
	public static String toString(byte[] bytes) {
		return toString(bytes, null, " ", null);
	}

	/**
	 * Bytes as upper-case hex pairs; each pair gets the prefix and suffix, pairs are joined by the delimiter. Null
	 * parts are left out.
	 */
	public static String toString(byte[] bytes, String prefix, String delimiter, String suffix) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0 && delimiter != null) {
				sb.append(delimiter);
			}
			sb.append(prefix == null ? "" : prefix).append(String.format("%02X", bytes[i])).append(suffix == null ? "" : suffix);
		}
		return sb.toString();
	}

	/** "43525054" gives {0x43, 0x52, 0x50, 0x54}. */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** MD5 as lower-case hex. */
	public static String calcMD5(byte[] bytes) {
		return Hex.encodeHexString(DigestUtils.md5(bytes));
	}

	public static String calcMD5(Path file) {
		return calcMD5(readAllBytes(file));
	}

	public static String calcMD5(File file) {
		return calcMD5(file.toPath());
	}

	public static long calculateCRC32(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	/** CRC-16/CCITT-FALSE: polynomial 0x1021, initial 0xFFFF, no reflection. */
	public static int calculateCRC16(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	public static byte[] readAllBytes(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The first file directly in the folder that the filter accepts, or null. */
	public static Path getChildFile(Path folder, Predicate<Path> filter) {
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(Files::isRegularFile).filter(filter).findFirst().orElse(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
