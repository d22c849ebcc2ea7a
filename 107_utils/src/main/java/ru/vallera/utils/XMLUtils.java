package ru.vallera.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class XMLUtils {
	private static final String BOM = "\uFEFF";

	public static String removeBOM(String s) {
		// Only one leading BOM is removed, and a null argument throws NullPointerException.
		if (s.startsWith(BOM)) {
			s = s.substring(1);
		}
		return s;
	}

	public static void main(String[] args) {
		Path path = Paths.get("D:", "SVNAll", "SetStart", "SetRetail10_Commons", "EgaisDataStruct", "src", "main", "resources");

		AtomicInteger counter = new AtomicInteger(0);

		Stream.of(Objects.requireNonNull(path.toFile().listFiles())).forEach((file) -> {
			try {
				String before = FileUtils.readFileToString(file, Charset.defaultCharset());
				// Only files that start with a BOM and can be made writable are rewritten, and
				// both read and write use the platform default charset.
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
