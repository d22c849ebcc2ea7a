/*
 * Handles the byte-order mark U+FEFF: removing it from text, adding its UTF-8 bytes when moving a
 * file, and a main routine that strips it from every file in one folder.
 */
package ru.vallera.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class XMLUtils {
	private static final String BOM = "\uFEFF";

	public static String removeBOM(String s) {
		if (s.startsWith(BOM)) {
			s = s.substring(1);
		}
		return s;
	}

	/** Moves the file; with insertBOM it is made to start with the UTF-8 BOM bytes. */
	public static void moveFile(File source, File target, boolean insertBOM) throws IOException {
		byte[] content = FileUtils.readFileToByteArray(source);
		byte[] bom = BOM.getBytes(StandardCharsets.UTF_8);
		// The mark is added only when the file does not already start with its three UTF-8 bytes,
		// so repeated moves do not stack marks. Without insertBOM the bytes are copied unchanged.
		boolean addBOM = insertBOM && !(content.length >= bom.length && Arrays.equals(Arrays.copyOf(content, bom.length), bom));
		FileUtils.writeByteArrayToFile(target, addBOM ? ArrayUtils.addAll(bom, content) : content);
		FileUtils.delete(source);
	}

	public static void main(String[] args) {
		Path path = Paths.get("D:", "SVNAll", "SetStart", "SetRetail10_Commons", "EgaisDataStruct", "src", "main", "resources");

		AtomicInteger counter = new AtomicInteger(0);

		Stream.of(Objects.requireNonNull(path.toFile().listFiles())).forEach((file) -> {
			try {
				String before = FileUtils.readFileToString(file, Charset.defaultCharset());
				// The platform charset decodes the file, so the mark shows up as U+FEFF only when
				// that charset decodes its bytes that way, as UTF-8 does. An AtomicInteger holds
				// the count because the lambda cannot change a local int.
				if (before.startsWith(BOM) && file.setWritable(true)) {
					System.out.println(counter.incrementAndGet() + ". " + file);
					FileUtils.writeStringToFile(file, removeBOM(before), Charset.defaultCharset());
				}
			} catch (IOException e) {
				System.err.println(file.getName() + ' ' + e.getMessage());
			}
		});

		System.out.println("Total " + counter.get());
	}
}
