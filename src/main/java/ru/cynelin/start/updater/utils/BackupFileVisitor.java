/*
 * Mirrors a directory tree into the target folder as a visitor for Files.walkFileTree. Each folder
 * is created under target at the same relative path, and each file is copied there. The optional
 * BackupVisitor filters entries, and the interrupt predicate is polled at every folder and file.
 */
package ru.cynelin.start.updater.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.Predicate;

import org.apache.commons.io.DirectoryWalker;

/**
 * Copies the tree under source into target, keeping relative paths. Entries the visitor ignores
 * are skipped (a skipped folder with all it holds). An interrupt stops the walk with
 * DirectoryWalker.CancelException.
 */
public class BackupFileVisitor extends SimpleFileVisitor<Path> {

	private final Path source;
	private final Path target;
	private final BackupVisitor visitor;
	/**
	 * By default the walk is never interrupted. setInterrupt returns this, so it can be chained
	 * after the constructor.
	 */
	private Predicate<Void> interrupt = v -> false;

	public BackupFileVisitor(Path source, Path target, BackupVisitor visitor) {
		this.source = source;
		this.target = target;
		this.visitor = visitor;
	}

	public BackupFileVisitor setInterrupt(Predicate<Void> interrupt) {
		this.interrupt = interrupt;
		return this;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		checkInterrupt(dir);
		if (visitor != null && visitor.ignoreForBackup(dir, attrs)) {
			// SKIP_SUBTREE means neither this folder nor anything under it is created or copied.
			return FileVisitResult.SKIP_SUBTREE;
		}
		// For the root, relativize gives an empty path, so target itself is created. Resolving by
		// string lets source and target lie on different file systems.
		Files.createDirectories(target.resolve(source.relativize(dir).toString()));
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		checkInterrupt(file);
		if (visitor == null || !visitor.ignoreForBackup(file, attrs)) {
			// The copy has no options, so an existing file at the target throws
			// FileAlreadyExistsException and ends the walk.
			Files.copy(file, target.resolve(source.relativize(file).toString()));
		}
		return FileVisitResult.CONTINUE;
	}

	private void checkInterrupt(Path path) throws DirectoryWalker.CancelException {
		if (interrupt.test(null)) {
			// CancelException is an IOException, so it can leave the visitor methods and stop
			// walkFileTree.
			throw new DirectoryWalker.CancelException(path.toFile(), 0);
		}
	}
}
